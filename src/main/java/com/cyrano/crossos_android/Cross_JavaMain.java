package com.cyrano.crossos_android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

/**
 * Bridges this activity's lifecycle, surface, key, touch and accelerometer events to the native
 * side. Every native call except onSensorChangedNative takes mGlueHandle, so none may run before
 * onCreate has set it or after onDestroy has unloaded it.
 */
public class Cross_JavaMain extends Activity implements SurfaceHolder.Callback2, View.OnKeyListener, View.OnTouchListener, SensorEventListener
{
	// Resources' names
	private static final String EXIT_PROMPT		= "EXIT_PROMPT";
	private static final String EXIT_PROMPT_YES = "EXIT_PROMPT_YES";
	private static final String EXIT_PROMPT_NO	= "EXIT_PROMPT_NO";
	private static final String LOADING			= "LOADING";

	// Name of the bundle key (the name of savedInstanceState)
	private static final String KEY_NATIVE_SAVED_STATE = "android:native_state";

	// Timeout values
	public static final long SINGLE_TAP_TIMEOUT	= 150;	// 150 ms
	public static final long DOUBLE_TAP_TIMEOUT	= 350;  // 350 ms
	
	// Action values to be passed to the native side when onTouchNative() is called
	public static final int GLUE_TOUCH1_DOWN			= 0;
	public static final int GLUE_TOUCH1_UP				= 1;
	public static final int GLUE_TOUCH_MOVE				= 2;
	public static final int GLUE_TOUCH_CANCEL			= 3;	
	public static final int GLUE_GESTURE_SINGLE_TAP		= 4;
	public static final int GLUE_GESTURE_DOUBLE_TAP		= 5;

	static
	{
		System.loadLibrary("Cross_App");
	}

	private SurfaceHolder	mSHolder = null;
	private SurfaceView		mSView;
	
	private boolean			mDestroyed = false;
	
	private ProgressDialog	mProgressDialog;
	
	private int				mGlueHandle;
	
	private boolean			mbHasTouchesBegan;
	private boolean			mbIsPtrOneActive;
	
	// these variables are used to compute time between two consecutive touch events
	private long	mjTouchesBeganTime = 0;
	private int		miTouchesBeganCount = 0;

	private SensorManager	mSensorManager;
	private Sensor			mAccelerometer;

	private Handler		mHandler;

	private Runnable	mUpdateTimerTask;	// periodic "master" timer
	private Runnable	mUpdateSpinnerTask;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Cross_JavaLog.d("Cross_JavaMain", "onCreate: started, thread: " + Thread.currentThread().getId());
		
		super.onCreate(savedInstanceState);
        
        // By default, Android sets the ThreadPolicy to "no network on main thread". Override that, 
        // so network activities are allowed in the main thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();  
        StrictMode.setThreadPolicy(policy);  
		
		mSView = new SurfaceView(this);

		mHandler = new Handler();

		// The task re-posts itself before calling native code, so the chain continues until
		// removeCallbacks stops it. 17 ms is 1000 / 60 = 16.7 rounded up.
		mUpdateTimerTask = new Runnable()
		{
			public void run()
			{
				mHandler.postDelayed(this, 17 /* ms */ ); // 1000 / 60 is roughly 17 msec
				onUpdateTimerNative(mGlueHandle);
			}
		};

		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		// Null on a first start or when the previous save produced no native bytes.
		byte[] loadedBundle = savedInstanceState != null ? savedInstanceState.getByteArray(KEY_NATIVE_SAVED_STATE) : null;

		mGlueHandle = loadCrossGlueNative(getFilesDir().toString(), Environment.getExternalStorageDirectory().toString(), getAssets(), loadedBundle);

		mbHasTouchesBegan = false;
		mbIsPtrOneActive = false;
		
		// Show a progress dialog until the rendering surface has been created
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The string is looked up by name at runtime. If LOADING is missing from the string
		// resources, getIdentifier returns 0 and getString throws.
		mProgressDialog.setMessage( getResources().getString( getResources().getIdentifier( LOADING , "string", getPackageName()) ) );
		mProgressDialog.setCancelable(true);
		mProgressDialog.show();
	}

	@Override
	protected void onDestroy()
	{
		Cross_JavaLog.d("Cross_JavaMain", "onDestroy: called, thread: " + Thread.currentThread().getId());

		super.onDestroy();

		// Set before native teardown, so any callback arriving later skips native calls on the
		// handle about to be unloaded.
		mDestroyed = true;

		if (mSHolder != null)
		{
			onSurfaceDestroyedNative(mGlueHandle, mSHolder.getSurface());
			mSHolder = null;
		}

		// Order matters: the surface is released, native destroy runs, one last timer tick runs,
		// and only then is the handle unloaded. The handle must not be used after unload.
		onDestroyNative(mGlueHandle);

		onUpdateTimerNative(mGlueHandle);
		
		unloadCrossGlueNative(mGlueHandle);
		
		finish();
		
		// terminate the whole process
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	protected void onPause()
	{
		Cross_JavaLog.d("Cross_JavaMain", "onPause: called, thread: " + Thread.currentThread().getId());

		super.onPause();

		mSensorManager.unregisterListener(this);

		onPauseNative(mGlueHandle);
	}

	@Override
	protected void onResume()
	{
		Cross_JavaLog.d("Cross_JavaMain", "onResume: called, thread: " + Thread.currentThread().getId());

		super.onResume();

		// unregistered again in onPause
		mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);

		onResumeNative(mGlueHandle);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		Cross_JavaLog.d("Cross_JavaMain", "onSaveInstanceState: called, thread: " + Thread.currentThread().getId());

		super.onSaveInstanceState(outState);

		// call our native to save app status
		byte[] newBundle = onSaveInstanceStateNative(mGlueHandle);
		// if there is data to save, put it into the Bundle
		if(newBundle != null)
		{
			// Key is absent when native code returned null, so onCreate then passes null back.
			outState.putByteArray(KEY_NATIVE_SAVED_STATE, newBundle);
		}
	}

	@Override
	protected void onStart()
	{
		Cross_JavaLog.d("Cross_JavaMain", "onStart: called, thread: " + Thread.currentThread().getId());

		super.onStart();

		// A non-null holder means the surface survived onStop. surfaceCreated will not fire again,
		// so the timer must be restarted here. Otherwise surfaceCreated starts it.
		if (mSHolder != null)
		{
			// we already have a rendering surface, reuse it

			Cross_JavaLog.d("Cross_JavaMain", "---- Old surface has not been destroyed yet, recycling...");

			onStartNative(mGlueHandle);

			mHandler.postDelayed(mUpdateTimerTask, 17 ); // restart timer
		}
		else
		{
			// no surface yet: set up the view and wait for a freshly created surface
			mSHolder = mSView.getHolder();
			mSHolder.addCallback(this);
			mSView.setOnKeyListener(this);
			mSView.setOnTouchListener(this);
			super.setContentView(mSView);

			mSView.setFocusable(true);
			mSView.setFocusableInTouchMode(true);
			mSView.requestFocus();

			onStartNative(mGlueHandle);
		}
	}

	@Override
	protected void onStop()
	{
		Cross_JavaLog.d("Cross_JavaMain", "onStop: called, thread: " + Thread.currentThread().getId());

		super.onStop();

		// Restarted in onStart when the surface was kept, or in surfaceCreated otherwise.
		mHandler.removeCallbacks(mUpdateTimerTask); // stop timer

		onStopNative(mGlueHandle);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		Cross_JavaLog.d("Cross_JavaMain", "onConfigurationChanged: called, thread: " + Thread.currentThread().getId());
		// called when orientation is changed, or keyboard is opened or closed.
		// we let Cross know, so they can change specific values if required

		super.onConfigurationChanged(newConfig);

		if(!mDestroyed)
		{
			onConfigurationChangedNative(mGlueHandle);
		}
	}

	@Override
	public void onLowMemory()
	{
		Cross_JavaLog.d("Cross_JavaMain", "onLowMemory: called, thread: " + Thread.currentThread().getId());
		// called when the system is running low on memory, let's notify Cross's part

		super.onLowMemory();

		if(!mDestroyed)
		{
			onLowMemoryNative(mGlueHandle);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		Cross_JavaLog.d("Cross_JavaMain", "onWindowFocusChanged: called, thread: " + Thread.currentThread().getId());
		
		super.onWindowFocusChanged(hasFocus);
		
		// let the native part know that the window focus changed
		if(!mDestroyed)
		{
			onWindowFocusChangedNative(mGlueHandle, hasFocus);
		}		
	}

	public void surfaceCreated(SurfaceHolder holder)
	{
		Cross_JavaLog.d("Cross_JavaMain", "surfaceCreated: called, thread: " + Thread.currentThread().getId());

		Cross_JavaLog.d("Cross_JavaMain", "    holder == mSHolder is: "								+ (holder == mSHolder)	);
		Cross_JavaLog.d("Cross_JavaMain", "    holder.getSurface() == mSHolder.getSurface() is: "	+ (holder.getSurface() == mSHolder.getSurface()) );

		// restart timer, just in case (in fact stopping timer doesn't destroy it)
		mHandler.removeCallbacks(mUpdateTimerTask);
		mHandler.postDelayed(mUpdateTimerTask, 17 );

		if(!mDestroyed)
		{
			onSurfaceCreatedNative(mGlueHandle, holder.getSurface());
		}

		// The spinner shown in onCreate stays up until a surface exists.
		mProgressDialog.dismiss();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		Cross_JavaLog.d("Cross_JavaMain", "surfaceChanged: called, thread: " + Thread.currentThread().getId());

		Cross_JavaLog.d("Cross_JavaMain", "    holder == mSHolder is: "		+ (holder == mSHolder));
		Cross_JavaLog.d("Cross_JavaMain", "    holder.getSurface() == mSHolder.getSurface() is: " + (holder.getSurface() == mSHolder.getSurface()) );

		if(!mDestroyed)
		{
			onSurfaceChangedNative(mGlueHandle, holder.getSurface(), format, width, height);
		}
	}

	public void surfaceRedrawNeeded(SurfaceHolder holder)
	{
		Cross_JavaLog.d("Cross_JavaMain", "surfaceRedrawNeeded: called, thread: " + Thread.currentThread().getId());

		if(!mDestroyed)
		{
			onSurfaceRedrawNeededNative(mGlueHandle, holder.getSurface());
		}
	}

	/**
	 * Nulling mSHolder makes the next onStart reattach the view and its callbacks.
	 */
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Cross_JavaLog.d("Cross_JavaMain", "surfaceDestroyed: called, thread: " + Thread.currentThread().getId());

		// stop timer
		mHandler.removeCallbacks(mUpdateTimerTask);

		// release surface that is held by glue
		mSHolder.removeCallback(this);
		mSView.setOnKeyListener(null);
		mSView.setOnTouchListener(null);
		mSHolder = null;

		// notify Cross so that they can release surface stuff
		if(!mDestroyed)
		{
			onSurfaceDestroyedNative(mGlueHandle, holder.getSurface());
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		// a new key event was generated, let's pass it along to Cross's part. Any reasoning has to be done there

		int action = event.getAction();
		int unicodechar = event.getUnicodeChar();
		String multichar = event.getCharacters();

        // Back on key-down opens the exit prompt, and the event is still forwarded to native code.
        if ( keyCode == KeyEvent.KEYCODE_BACK && action == KeyEvent.ACTION_DOWN )
        {
			new ExitDialog(this);
        }

		onKeyNative(mGlueHandle, action, keyCode, unicodechar, multichar);

		// volume keys are not consumed here; back is, so that only the exit prompt's Yes ends the activity
		if ( keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN )
		{
			return false;
		}
        
		return true;
	}

	/**
	 * Debug helper. NAMES covers action codes 0 to 9 only.
	 */
	private void dumpEvent(MotionEvent event)
	{
		String[] NAMES =
		{ "DOWN", "UP", "MOVE", "CANCEL", "OUTSIDE", "POINTER_DOWN", "POINTER_UP", "7?", "8?", "9?" };

		StringBuilder sb = new StringBuilder();
		int action		= event.getAction();
		int actionCode	= action & MotionEvent.ACTION_MASK;

		sb.append("---------- event ACTION_").append(NAMES[actionCode]);

		if (actionCode == MotionEvent.ACTION_POINTER_DOWN || actionCode == MotionEvent.ACTION_POINTER_UP)
		{
			sb.append("(pid ").append(action >> MotionEvent.ACTION_POINTER_ID_SHIFT);
			sb.append(")");
		}

		sb.append("[");

		int pointerCount = event.getPointerCount();
		for (int i = 0; i < pointerCount; i++)
		{
			sb.append("#").append(i);
			sb.append("(pid ").append(event.getPointerId(i));
			sb.append(")=").append((int) event.getX(i));
			sb.append(",").append((int) event.getY(i));
			if (i + 1 < event.getPointerCount())
				sb.append(";");
		}

		sb.append("] ----------");
		Cross_JavaLog.d("dumpEvent", sb.toString());

		final int historySize = event.getHistorySize();

		Cross_JavaLog.d("dumpHistory", "historySize: " + historySize);

		for (int h = 0; h < historySize; h++)
		{
			Cross_JavaLog.d("dumpHistory", "At time:" + event.getHistoricalEventTime(h));
			
			for (int p = 0; p < pointerCount; p++)
			{
				Cross_JavaLog.d("dumpHistory", "    pointer" + event.getPointerId(p) + "(" + event.getHistoricalX(p, h) + "," + event.getHistoricalY(p, h) + ")");
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{		
		  int	touchAction = -1;	// signal it hasn't been computed yet
		  float X1 = 0;
		  float Y1 = 0;
		  float X2 = 0;
		  float Y2 = 0;

		  // We're not interested in tracking more than 2 fingers

		  // First, let's see if we can convert event/action/double tap properly.

		  switch ( event.getAction() & MotionEvent.ACTION_MASK )
		  {
			case MotionEvent.ACTION_DOWN:
				{
					// A second DOWN with no UP in between: a TOUCH1_UP is synthesized first, so
					// the native side always sees DOWN/UP pairs.
					if (mbHasTouchesBegan)
					{
						// Shouldn't happen, let's infer an ACTION_UP event was skipped
						touchAction = GLUE_TOUCH1_UP;
						mbHasTouchesBegan = false;
						mbIsPtrOneActive = false;

						X1 = event.getX(0);
						Y1 = event.getY(0);
						X2 = 0;
						Y2 = 0;

						onTouchNative(mGlueHandle, touchAction, mbHasTouchesBegan, mbIsPtrOneActive, X1, Y1, X2, Y2);
					}

					// we have now detected the first finger

					touchAction = GLUE_TOUCH1_DOWN;
					mbHasTouchesBegan = true;
					mbIsPtrOneActive = false;

					X1 = event.getX(0);
					Y1 = event.getY(0);
					X2 = 0;
					Y2 = 0;

					// Tap timing counts from the first DOWN of a burst, not the latest one. The
					// clock resets only when more than DOUBLE_TAP_TIMEOUT has passed. Example:
					// DOWN at 0 ms (count 1), UP at 100 ms gives a single tap (100 <= 150). DOWN
					// at 200 ms does not reset (200 <= 350), so count becomes 2, and UP at 300 ms
					// gives a double tap.
					if ( ( SystemClock.elapsedRealtime() ) - mjTouchesBeganTime > DOUBLE_TAP_TIMEOUT )
					{
						// first touch detection -- by resetting this value, we don't need to check for the double or single tap in ACTION_DOWN detection
						mjTouchesBeganTime = SystemClock.elapsedRealtime();
						miTouchesBeganCount = 0;
					}

					miTouchesBeganCount++;
				}

			break;

			case MotionEvent.ACTION_UP:
				{
					if (!mbHasTouchesBegan)
					{
						Cross_JavaLog.w("Cross_JavaMain", "onTouch: ACTION_UP called, but no motion in progress");
						return true;
					}
					
					// computing time since the beginning of the first touch sequence, to see if this must be interpreted as single or double tap
					long ljTimeDiff = (SystemClock.elapsedRealtime()) - mjTouchesBeganTime;
					
					// A single tap needs exactly one DOWN in the burst and release within 150 ms.
					// In every branch, TOUCH1_UP is still sent after the gesture.
					if ( (ljTimeDiff) <= SINGLE_TAP_TIMEOUT && miTouchesBeganCount == 1)
					{
						// single tap detected
						onTouchNative(mGlueHandle, GLUE_GESTURE_SINGLE_TAP, mbHasTouchesBegan, mbIsPtrOneActive, event.getX(0), event.getY(0), 0, 0);
					}
					else if ( (ljTimeDiff) <= DOUBLE_TAP_TIMEOUT && miTouchesBeganCount == 2 )
					{
						// double tap detected
						onTouchNative(mGlueHandle, GLUE_GESTURE_DOUBLE_TAP, mbHasTouchesBegan, mbIsPtrOneActive, event.getX(0), event.getY(0), 0, 0);
						miTouchesBeganCount = 0;
					}
					else
					{
						// simply ignore events
						miTouchesBeganCount = 0;
					}

					// single touch release
					touchAction = GLUE_TOUCH1_UP;
					mbHasTouchesBegan = false;
					mbIsPtrOneActive = false;

					X1 = event.getX(0);
					Y1 = event.getY(0);
					X2 = 0;
					Y2 = 0;
				}
			break;

			case MotionEvent.ACTION_CANCEL:
				{
					if (!mbHasTouchesBegan)
					{
						Cross_JavaLog.w("Cross_JavaMain", "onTouch: ACTION_CANCEL called, but no motion in progress");
						return true;
					}
					
					// we won't care much about which pointer sent this event

					touchAction = GLUE_TOUCH_CANCEL;
					mbHasTouchesBegan = false;
					mbIsPtrOneActive = false;

					X1 = 0;
					Y1 = 0;
					X2 = 0;
					Y2 = 0;
				}
			break;

			case MotionEvent.ACTION_MOVE:
				{
					// A MOVE with no preceding DOWN synthesizes a TOUCH1_DOWN at the current
					// position, then falls through to the normal move handling.
					if (!mbHasTouchesBegan)
					{
						// we weren't tracking the finger -- start tracking it now

						touchAction = GLUE_TOUCH1_DOWN;
						mbHasTouchesBegan = true;
						mbIsPtrOneActive = false;

						X1 = event.getX(0);
						Y1 = event.getY(0);
						X2 = 0;
						Y2 = 0;

						onTouchNative(mGlueHandle, touchAction, mbHasTouchesBegan, mbIsPtrOneActive, X1, Y1, X2, Y2);
					}

					// report history events
					final int historySize = event.getHistorySize();

					// Pointer id 1 can vanish without a reported POINTER_UP. Clearing the flag
					// here stops the index-1 reads below from being attempted on an event that has
					// only one pointer.
					if (mbIsPtrOneActive)
					{
						// the second pointer may already be gone although its end wasn't reported yet

						if (event.findPointerIndex(1) == -1)
						{
							mbIsPtrOneActive = false;
						}
					}

					// Batched samples go out oldest first, each as its own MOVE, before the
					// current position is sent after the switch.
					for (int h = 0; h < historySize; h++)
					{
						// double or single touch movement

						touchAction = GLUE_TOUCH_MOVE;

						X1 = event.getHistoricalX(0, h);
						Y1 = event.getHistoricalY(0, h);

						if (mbIsPtrOneActive)
						{
							X2 = event.getHistoricalX(1, h);
							Y2 = event.getHistoricalY(1, h);
						}
						else
						{
							X2 = 0;
							Y2 = 0;
						}

						onTouchNative(mGlueHandle, touchAction, mbHasTouchesBegan, mbIsPtrOneActive, X1, Y1, X2, Y2);
					}

					// double or single touch movement

					touchAction = GLUE_TOUCH_MOVE;

					X1 = event.getX(0);
					Y1 = event.getY(0);

					if (mbIsPtrOneActive)
					{
						X2 = event.getX(1);
						Y2 = event.getY(1);
					}
					else
					{
						X2 = 0;
						Y2 = 0;
					}
				}
			break;

			case MotionEvent.ACTION_POINTER_DOWN:
				{
					// Shifting right by ACTION_POINTER_ID_SHIFT drops the low action byte and
					// leaves the pointer index. Only indexes 0 and 1 are tracked. In every branch
					// here touchAction stays -1, so -1 reaches onTouchNative below. The native
					// side sees the second finger come or go only through bIsPtrOneActive.
					switch ( event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT )
					{
						case 0:
							{
								Cross_JavaLog.w("Cross_JavaMain", "onTouch: ACTION_POINTER_DOWN (pid:0) called, missed ACTION_POINTER_UP");
							}
						break;
						
						case 1:
							{
								// we have already detected first finger, let's record the second as well
	
								mbIsPtrOneActive = true;
	
								X1 = event.getX(0);
								Y1 = event.getY(0);
								X2 = event.getX(1);
								Y2 = event.getY(1);
							}
						break;

						default:
						break;
					}
				}
			break;

			case MotionEvent.ACTION_POINTER_UP:
				{					
					switch ( event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT )
					{
						// Lifting the first finger ends the whole sequence, even if the second is
						// still down. A later MOVE then synthesizes a fresh TOUCH1_DOWN.
						case 0:
							{
								// the first finger (with pId == 0) has risen

								// we can now forget about ptr two if it was activated
								touchAction = GLUE_TOUCH1_UP;
								mbHasTouchesBegan = false;
								mbIsPtrOneActive = false;

								X1 = event.getX(0);
								Y1 = event.getY(0);
								X2 = 0;
								Y2 = 0;
							}
							
						break;

						// The flag is cleared, but index 1 is still valid in this event, so the
						// lifted finger's last position is still sent.
						case 1:
							{
								// second finger (with pid == 1) isn't active anymore
								mbIsPtrOneActive = false;
	
								X1 = event.getX(0);
								Y1 = event.getY(0);
								X2 = event.getX(1);
								Y2 = event.getY(1);
							}
						break;

						default:
						break;
					}
				}
			break;

			// Other actions are consumed but never forwarded.
			default:
			{
				Cross_JavaLog.d("Cross_JavaMain", "onTouch: event dropped, not supported by Cross");
				return true;
			}
		  }

		  onTouchNative(mGlueHandle, touchAction, mbHasTouchesBegan, mbIsPtrOneActive, X1, Y1, X2, Y2);
		  return true;
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// values[0..2] are the accelerometer x, y and z. No handle is passed.
		onSensorChangedNative(event.values[0], event.values[1], event.values[2]);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		Cross_JavaLog.d("Cross_JavaMain", "onAccuracyChanged: called, sensor: " + sensor.toString() + " new accuracy: " + accuracy);
	}

	/**
	 * The prompt actually shown is the AlertDialog built by the Builder. This instance is never
	 * shown itself. Choosing yes finishes the outer activity, which leads to onDestroy and process
	 * termination.
	 */
	private class ExitDialog extends AlertDialog
	{
		ExitDialog(final Activity activity)	// param: owner of this dialog
		{
			super(activity);

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			final Resources res = activity.getResources();
			
			builder.setMessage( res.getString( res.getIdentifier( EXIT_PROMPT , "string", activity.getPackageName()) ) )
			.setCancelable(true)
			.setPositiveButton( res.getString( res.getIdentifier( EXIT_PROMPT_YES , "string", activity.getPackageName()) ), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) 
				{
					dialog.cancel();
					finish();
				}
			})
			.setNegativeButton( res.getString( res.getIdentifier( EXIT_PROMPT_NO , "string", activity.getPackageName()) ), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id) 
				{
					dialog.cancel();
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	// Function definition for our native glue wrapper
	private native int		loadCrossGlueNative(String fileDir, String sDCardDir, AssetManager assetManager, byte[] newBundle);
	private native void		unloadCrossGlueNative(int crossGlueHandle);

	private native void		onConfigurationChangedNative(int crossGlueHandle);
	private native void		onDestroyNative(int crossGlueHandle);
	private native byte[]	onSaveInstanceStateNative(int crossGlueHandle);
	private native void		onLowMemoryNative(int crossGlueHandle);
	private native void		onPauseNative(int crossGlueHandle);
	private native void		onResumeNative(int crossGlueHandle);
	private native void		onStartNative(int crossGlueHandle);
	private native void		onStopNative(int crossGlueHandle);
	private native void		onWindowFocusChangedNative(int crossGlueHandle, boolean hasFocus);

	private native void		onSurfaceCreatedNative(int crossGlueHandle, Surface newSurface);
    private native void		onSurfaceChangedNative(int crossGlueHandle, Surface newSurface, int format, int width, int height);
    private native void		onSurfaceRedrawNeededNative(int crossGlueHandle, Surface newSurface);
    private native void		onSurfaceDestroyedNative(int crossGlueHandle, Surface newSurface);

    private native void		onTouchNative(int crossGlueHandle, int headAction, boolean bHasTouchesBegan, boolean bIsPtrOneActive, float fX1, float fY1, float fX2, float fY2);
    private native void		onKeyNative(int crossGlueHandle, int action,
			int keyCode, int unicodeChar, String multiChar);

    private native void		onSensorChangedNative(float x, float y, float z);

	private native void		onUpdateTimerNative(int crossGlueHandle);
}
