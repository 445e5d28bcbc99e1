/*
 * Runs a scripted session against Cross_JavaMain under Robolectric. main runs the single test
 * through JUnitCore, and the test drives the activity step by step, then folds the recorded
 * NativeEngine calls into printed lines. Queued work on the main looper runs only when idle
 * advances its clock and runs what falls due, so a step's effects show only after an idle.
 */
package com.cyrano.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.cyrano.crossos_android.Cross_JavaMain;
import com.cyrano.crossos_android.NativeEngine;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The start: Robolectric stands for the Android host. This does the host's part and no more: it
 * launches Cross_JavaMain, gives it its surface as the window system would, lets the update timer
 * run, taps, presses Back, answers the exit prompt with Yes, ends the activity, and prints what the
 * engine (its stand-in, NativeEngine) heard. Run it with: mvn -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	public static void main(String[] args)
	{
		// Runs the test directly; each failure's trace goes to stderr, and the exit code is 0 on
		// success and 1 otherwise.
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures())
		{
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run()
	{
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Added before the activity is built, so the accelerometer exists when the activity
		// starts.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

		// setup takes the activity through create, start, postCreate, resume and visible.
		ActivityController<Cross_JavaMain> controller = Robolectric.buildActivity(Cross_JavaMain.class).setup();
		Cross_JavaMain activity = controller.get();

		// the window system creates the surface and sizes it
		SurfaceView view = (SurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		// The fake holder records the callbacks added to it; the list is copied first in case a
		// callback changes it while the loop runs.
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks()))
		{
			callback.surfaceCreated(holder);
		}
		// Every callback receives surfaceChanged with an RGBA_8888 format at 1280 by 720.
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 1280, 720);
		activity.onWindowFocusChanged(true);
		// Half a second of looper time lets timer ticks run; the printout shows them as one
		// repeated line.
		idle(500);

		// a tap
		long down = SystemClock.uptimeMillis();
		// Down and up at the centre of the 1280 by 720 surface, 50 ms apart, sharing one down time
		// as a single gesture does.
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 640, 360, 0));
		idle(50);
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 640, 360, 0));

		// Back, then Yes at the exit prompt
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// After Back, the exit prompt is the newest dialog.
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling for zero runs the work the Yes click queued, without moving the clock.
		idle(0);

		// The activity is taken through pause, stop and destroy only if Yes finished it, so its
		// shutdown calls appear in the printout.
		if (activity.isFinishing())
		{
			controller.pause().stop().destroy();
		}

		// a run of equal calls (the timer's ticks) is printed once, with its count
		String last = null;
		int count = 0;
		for (NativeEngine.Call call : NativeEngine.calls())
		{
			// Example: calls T, T, T, K print "T x3" when K arrives; the final run is printed
			// after the loop.
			if (!call.toString().equals(last) && last != null)
			{
				System.out.println(last + (count > 1 ? " x" + count : ""));
				count = 0;
			}
			last = call.toString();
			count++;
		}
		// Prints the last run; with no calls at all, last is still null and this prints null.
		System.out.println(last + (count > 1 ? " x" + count : ""));
	}

	private static void idle(long ms)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
