/*
 * Tests how Cross_JavaMain hands lifecycle, surface, timer, touch, key and sensor events to
 * NativeEngine under Robolectric. launch builds the activity and reads the engine handle from the
 * last loadCrossGlueNative call; every later native call carries that handle as its first
 * argument. heard lists the calls other than ticks and loads as a name plus their first two
 * arguments, and idle advances the main looper's clock so that scheduled timer ticks run.
 */
package com.cyrano.crossos_android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.cyrano.emma_android.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

@RunWith(RobolectricTestRunner.class)
public class Cross_JavaMainTest
{
	private ActivityController<Cross_JavaMain> c;
	private Cross_JavaMain a;
	private SurfaceView view;
	private FakeSurfaceHolder holder;
	/**
	 * The engine handle, argument 4 of the latest load call.
	 */
	private int h;

	@Before
	public void setUp()
	{
		NativeEngine.reset();
	}

	private void launch()
	{
		c = Robolectric.buildActivity(Cross_JavaMain.class).setup();
		a = c.get();
		view = (SurfaceView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		holder = shadowOf(view).getFakeSurfaceHolder();
		List<NativeEngine.Call> loads = NativeEngine.calls("loadCrossGlueNative");
		h = (Integer) loads.get(loads.size() - 1).args[4];
	}

	private void surfaceCreated()
	{
		// Copied first so that a callback changing the holder's list can't break the loop.
		for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks()))
		{
			cb.surfaceCreated(holder);
		}
	}

	private static void idle(long ms)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static int ticks()
	{
		return NativeEngine.calls("onUpdateTimerNative").size();
	}

	private static List<String> heard()
	{
		List<String> out = new ArrayList<String>();
		for (NativeEngine.Call call : NativeEngine.calls())
		{
			if (!call.name.equals("onUpdateTimerNative") && !call.name.equals("loadCrossGlueNative"))
			{
				// Only the first two arguments are kept, so each entry shows the handle and at
				// most one more value.
				out.add(call.name + Arrays.toString(Arrays.copyOfRange(call.args, 0, Math.min(call.args.length, 2))));
			}
		}
		return out;
	}

	@Test
	public void startRunsTheLifecycleThroughTheEngine()
	{
		launch();
		// The first recorded call is the load, with the files dir, the external storage dir, the
		// asset manager and no saved state, in that order.
		Object[] load = NativeEngine.calls().get(0).args;
		assertEquals(Arrays.asList(a.getFilesDir().toString(), Environment.getExternalStorageDirectory().toString(), a.getAssets(), null),
				Arrays.asList(load).subList(0, 4));
		// A loading dialog shows from launch until the surface is created.
		AlertDialog spinner = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.LOADING), shadowOf(spinner).getMessage().toString());
		assertTrue(spinner.isShowing());
		surfaceCreated();
		assertFalse(spinner.isShowing());

		a.onConfigurationChanged(new Configuration(a.getResources().getConfiguration()));
		a.onLowMemory();
		// In the expected list, the surface's destruction falls between stop and destroy, and
		// unload comes last.
		c.windowFocusChanged(true).pause().stop().destroy();
		assertEquals(Arrays.asList("onStartNative[" + h + "]", "onResumeNative[" + h + "]", "onSurfaceCreatedNative[" + h + ", null]",
				"onConfigurationChangedNative[" + h + "]", "onLowMemoryNative[" + h + "]", "onWindowFocusChangedNative[" + h + ", true]",
				"onPauseNative[" + h + "]", "onStopNative[" + h + "]", "onSurfaceDestroyedNative[" + h + ", null]",
				"onDestroyNative[" + h + "]", "unloadCrossGlueNative[" + h + "]"), heard());
		List<NativeEngine.Call> all = NativeEngine.calls();
		// Ticks are left out of heard, so this checks on its own that a tick came just before the
		// unload.
		assertEquals("onUpdateTimerNative", all.get(all.size() - 2).name);
	}

	@Test
	public void savedBytesComeBackWhenRecreated()
	{
		launch();
		// The engine hands these bytes back when the activity saves its state, and the recreated
		// activity's load receives them as argument 3.
		NativeEngine.setSavedState(new byte[] { 1, 2, 3 });
		c.recreate();
		List<NativeEngine.Call> loads = NativeEngine.calls("loadCrossGlueNative");
		assertEquals(2, loads.size());
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) loads.get(1).args[3]);

		// With no saved bytes, nothing is stored under the native state key.
		NativeEngine.setSavedState(null);
		Bundle out = new Bundle();
		c.saveInstanceState(out);
		assertFalse(out.containsKey("android:native_state"));
	}

	@Test
	public void surfaceEventsReachTheEngineAndTheTimerRunsWhileTheSurfaceLives()
	{
		launch();
		// No ticks happen before a surface exists, even after 100 ms.
		idle(100);
		assertEquals(0, ticks());
		surfaceCreated();
		holder.emitSurfaceChanged(1, 640, 480);
		((SurfaceHolder.Callback2) a).surfaceRedrawNeeded(holder);
		// A tick about every 17 ms makes 170 ms give about 10 ticks, with one either way allowed.
		idle(170);
		int n = ticks();
		assertEquals(170 / 17, n, 1);

		// Pause and stop halt the ticks; restart and resume bring them back at the same rate.
		c.pause().stop();
		idle(100);
		assertEquals(n, ticks());
		c.restart().resume();
		idle(170);
		n = ticks() - n;
		assertEquals(170 / 17, n, 1);
		n = ticks();

		// Once the surface is destroyed, ticks stop even while the activity is resumed.
		for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks()))
		{
			cb.surfaceDestroyed(holder);
		}
		idle(100);
		assertEquals(n, ticks());
		// heard entries 0 and 1 are the start and resume from launch, so the compared window
		// begins at 2.
		assertEquals(Arrays.asList("onSurfaceCreatedNative[" + h + ", null]", "onSurfaceChangedNative[" + h + ", null]",
				"onSurfaceRedrawNeededNative[" + h + ", null]", "onPauseNative[" + h + "]", "onStopNative[" + h + "]",
				"onStartNative[" + h + "]", "onResumeNative[" + h + "]", "onSurfaceDestroyedNative[" + h + ", null]"),
				heard().subList(2, 10));
		// surfaceChanged carries the handle, null, the format, the width and the height.
		assertEquals(Arrays.asList(h, null, 1, 640, 480), Arrays.asList(NativeEngine.calls("onSurfaceChangedNative").get(0).args));
	}

	/**
	 * Builds an event with one pointer per x,y pair, pointer ids 0, 1 and so on, all stamped with
	 * the current uptime.
	 */
	private static MotionEvent ev(int action, float... xy)
	{
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++)
		{
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private void touch(MotionEvent... events)
	{
		for (MotionEvent e : events)
		{
			view.dispatchTouchEvent(e);
		}
	}

	private static List<String> touches()
	{
		List<String> out = new ArrayList<String>();
		for (NativeEngine.Call call : NativeEngine.calls("onTouchNative"))
		{
			// Arguments 1 to 7 of each touch call, with ".0" removed so float coordinates print as
			// whole numbers: 4.0 becomes 4.
			out.add(Arrays.toString(Arrays.copyOfRange(call.args, 1, 8)).replace(".0", ""));
		}
		return out;
	}

	@Test
	public void touchesMovesAndSecondPointerReachTheEngine()
	{
		launch();
		MotionEvent move = ev(MotionEvent.ACTION_MOVE, 2, 3);
		// The history sample 2,3 and the current 4,5 reach the engine as two separate moves.
		move.addBatch(SystemClock.uptimeMillis(), 4, 5, 1, 1, 0);
		touch(ev(MotionEvent.ACTION_DOWN, 1, 1), move,
				ev(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 4, 5, 8, 9),
				ev(MotionEvent.ACTION_MOVE, 6, 7, 8, 9),
				ev(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 6, 7, 8, 9),
				ev(MotionEvent.ACTION_MOVE, 6, 6),
				ev(MotionEvent.ACTION_CANCEL, 6, 6), ev(MotionEvent.ACTION_UP, 6, 6), ev(MotionEvent.ACTION_CANCEL, 6, 6));
		// A second pointer going down or up is sent as -1 with both positions, and the third value
		// is true while two pointers are down; cancel sends 3 with zeros, and the UP and CANCEL
		// after it send nothing.
		assertEquals(Arrays.asList("[0, true, false, 1, 1, 0, 0]", "[2, true, false, 2, 3, 0, 0]", "[2, true, false, 4, 5, 0, 0]",
				"[-1, true, true, 4, 5, 8, 9]", "[2, true, true, 6, 7, 8, 9]", "[-1, true, false, 6, 7, 8, 9]",
				"[2, true, false, 6, 6, 0, 0]", "[3, false, false, 0, 0, 0, 0]"), touches());
	}

	@Test
	public void missedEventsAreSynthesisedAndTapsGoByTheirTimeouts()
	{
		launch();
		idle(1000);
		touch(ev(MotionEvent.ACTION_DOWN, 1, 1), ev(MotionEvent.ACTION_UP, 1, 1));
		idle(100);
		touch(ev(MotionEvent.ACTION_DOWN, 2, 2));
		idle(100);
		touch(ev(MotionEvent.ACTION_UP, 2, 2));
		idle(1000);
		touch(ev(MotionEvent.ACTION_DOWN, 3, 3));
		idle(200);
		touch(ev(MotionEvent.ACTION_UP, 3, 3), ev(MotionEvent.ACTION_DOWN, 4, 4), ev(MotionEvent.ACTION_DOWN, 4, 4),
				ev(MotionEvent.ACTION_CANCEL, 4, 4), ev(MotionEvent.ACTION_MOVE, 5, 5));
		// Trace: a down released at once gives 4 before the up, one released after 100 ms gives 5,
		// and one released after 200 ms gives neither; a second DOWN while down is preceded by a
		// made-up up (1), and a MOVE with nothing down is preceded by a made-up down (0).
		assertEquals(Arrays.asList("[0, true, false, 1, 1, 0, 0]", "[4, true, false, 1, 1, 0, 0]", "[1, false, false, 1, 1, 0, 0]",
				"[0, true, false, 2, 2, 0, 0]", "[5, true, false, 2, 2, 0, 0]", "[1, false, false, 2, 2, 0, 0]",
				"[0, true, false, 3, 3, 0, 0]", "[1, false, false, 3, 3, 0, 0]", "[0, true, false, 4, 4, 0, 0]",
				"[1, false, false, 4, 4, 0, 0]", "[0, true, false, 4, 4, 0, 0]", "[3, false, false, 0, 0, 0, 0]",
				"[0, true, false, 5, 5, 0, 0]", "[2, true, false, 5, 5, 0, 0]"), touches());
	}

	@Test
	public void keysReachTheEngineAndBackAsksBeforeQuitting()
	{
		launch();
		KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
		// The view consumes the key, and the engine gets the action, the key code and its unicode
		// char.
		assertTrue(view.dispatchKeyEvent(key));
		assertEquals(Arrays.asList(h, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, key.getUnicodeChar(), null),
				Arrays.asList(NativeEngine.calls("onKeyNative").get(0).args));

		// Back opens the exit prompt instead of finishing; No leaves the activity running and Yes
		// finishes it.
		for (int answer : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE })
		{
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			assertFalse(a.isFinishing());
			AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(a.getString(R.string.EXIT_PROMPT), shadowOf(prompt).getMessage().toString());
			assertEquals(a.getString(R.string.EXIT_PROMPT_YES), prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
			assertEquals(a.getString(R.string.EXIT_PROMPT_NO), prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
			prompt.getButton(answer).performClick();
			// idle(0) runs the work the click queued, which dismisses the prompt.
			idle(0);
			assertFalse(prompt.isShowing());
			assertEquals(answer == DialogInterface.BUTTON_POSITIVE, a.isFinishing());
		}
		// Five key calls: the A down, plus Back's down and up in each of the two rounds, so Back
		// also reaches the engine.
		assertEquals(5, NativeEngine.calls("onKeyNative").size());
	}

	@Test
	public void accelerometerReachesTheEngineOnlyWhileResumed()
	{
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// Added before launch, so the accelerometer exists when the activity starts.
		shadowOf(sensors).addSensor(accelerometer);
		launch();
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 1, 2, 3 }).build());
		// After pause, samples no longer reach the engine: only the first is recorded, its values
		// as three floats.
		c.pause();
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 4, 5, 6 }).build());
		assertEquals(1, NativeEngine.calls("onSensorChangedNative").size());
		assertEquals(Arrays.asList(1f, 2f, 3f), Arrays.asList(NativeEngine.calls("onSensorChangedNative").get(0).args));
	}
}
