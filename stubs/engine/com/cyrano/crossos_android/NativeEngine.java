/*
 * Robolectric shadows replace each native method of the engine's Java classes with a recorder. The
 * recorder appends the call's name and arguments to one static list under the class lock and wakes
 * any waiter. await polls that list, running the main looper's due tasks when it is on the main
 * thread, until enough calls arrive or the time runs out.
 */
package com.cyrano.crossos_android;

import android.content.res.AssetManager;
import android.os.Looper;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * STAND-IN for the native engine (libCross_App), which is not part of this repository. Robolectric
 * shadows, listed in robolectric.properties, take the place of every native method of the Java
 * classes and of Cross_JavaMain's System.loadLibrary. The stand-in has no game logic: it records,
 * in order and thread-safely, each call it receives with its arguments, so that tests and the start
 * can read what the engine heard. loadCrossGlueNative answers a new handle; onSaveInstanceStateNative
 * answers the bytes set with setSavedState (none until then).
 */
public final class NativeEngine
{
	/** One call the engine received. */
	public static final class Call
	{
		public final String name;
		public final Object[] args;

		Call(String name, Object[] args)
		{
			this.name = name;
			this.args = args;
		}

		@Override
		public String toString()
		{
			return name + Arrays.deepToString(args);
		}
	}

	private static final List<Call> sCalls = new ArrayList<Call>();
	private static byte[] sSavedState = null;
	private static int sLastHandle = 0;

	private NativeEngine()
	{
	}

	static synchronized void record(String name, Object... args)
	{
		sCalls.add(new Call(name, args));
		NativeEngine.class.notifyAll();
	}

	/** What the engine heard so far, oldest first. */
	public static synchronized List<Call> calls()
	{
		return new ArrayList<Call>(sCalls);
	}

	/** The calls of one name, oldest first. */
	public static synchronized List<Call> calls(String name)
	{
		List<Call> out = new ArrayList<Call>();
		for (Call c : sCalls)
		{
			if (c.name.equals(name))
			{
				out.add(c);
			}
		}
		return out;
	}

	/** Forgets what was heard and the saved bytes. */
	public static synchronized void reset()
	{
		sCalls.clear();
		sSavedState = null;
	}

	/** The bytes onSaveInstanceStateNative answers from now on. */
	public static synchronized void setSavedState(byte[] state)
	{
		sSavedState = state;
	}

	/**
	 * Waits until count calls of that name were heard, running the main looper's due tasks while it
	 * waits when called on the main thread, and answers them (fewer when the time runs out).
	 */
	public static List<Call> await(String name, int count, long timeoutMs) throws InterruptedException
	{
		long end = System.currentTimeMillis() + timeoutMs;
		List<Call> got = calls(name);
		while (got.size() < count && System.currentTimeMillis() < end)
		{
			if (Looper.myLooper() == Looper.getMainLooper())
			{
				ShadowLooper.idleMainLooper();
			}
			synchronized (NativeEngine.class)
			{
				NativeEngine.class.wait(10);
			}
			got = calls(name);
		}
		return got;
	}

	private static synchronized int newHandle()
	{
		return ++sLastHandle;
	}

	private static synchronized byte[] savedState()
	{
		return sSavedState;
	}

	@Implements(Cross_JavaMain.class)
	public static class ShadowCross_JavaMain extends ShadowActivity
	{
		@Implementation
		protected static void __staticInitializer__()
		{
			// System.loadLibrary("Cross_App") would run here; the library is this stand-in.
		}

		@Implementation
		protected int loadCrossGlueNative(String fileDir, String sDCardDir, AssetManager assetManager, byte[] newBundle)
		{
			int handle = newHandle();
			record("loadCrossGlueNative", fileDir, sDCardDir, assetManager, newBundle, handle);
			return handle;
		}

		@Implementation
		protected void unloadCrossGlueNative(int handle) { record("unloadCrossGlueNative", handle); }

		@Implementation
		protected void onConfigurationChangedNative(int handle) { record("onConfigurationChangedNative", handle); }

		@Implementation
		protected void onDestroyNative(int handle) { record("onDestroyNative", handle); }

		@Implementation
		protected byte[] onSaveInstanceStateNative(int handle)
		{
			record("onSaveInstanceStateNative", handle);
			return savedState();
		}

		@Implementation
		protected void onLowMemoryNative(int handle) { record("onLowMemoryNative", handle); }

		@Implementation
		protected void onPauseNative(int handle) { record("onPauseNative", handle); }

		@Implementation
		protected void onResumeNative(int handle) { record("onResumeNative", handle); }

		@Implementation
		protected void onStartNative(int handle) { record("onStartNative", handle); }

		@Implementation
		protected void onStopNative(int handle) { record("onStopNative", handle); }

		@Implementation
		protected void onWindowFocusChangedNative(int handle, boolean hasFocus) { record("onWindowFocusChangedNative", handle, hasFocus); }

		@Implementation
		protected void onSurfaceCreatedNative(int handle, Surface surface) { record("onSurfaceCreatedNative", handle, surface); }

		@Implementation
		protected void onSurfaceChangedNative(int handle, Surface surface, int format, int width, int height)
		{
			record("onSurfaceChangedNative", handle, surface, format, width, height);
		}

		@Implementation
		protected void onSurfaceRedrawNeededNative(int handle, Surface surface) { record("onSurfaceRedrawNeededNative", handle, surface); }

		@Implementation
		protected void onSurfaceDestroyedNative(int handle, Surface surface) { record("onSurfaceDestroyedNative", handle, surface); }

		@Implementation
		protected void onTouchNative(int handle, int action, boolean hasTouchesBegan, boolean isPtrOneActive, float x1, float y1, float x2, float y2)
		{
			record("onTouchNative", handle, action, hasTouchesBegan, isPtrOneActive, x1, y1, x2, y2);
		}

		@Implementation
		protected void onKeyNative(int handle, int action, int keyCode, int unicodeChar, String multiChar)
		{
			record("onKeyNative", handle, action, keyCode, unicodeChar, multiChar);
		}

		@Implementation
		protected void onSensorChangedNative(float x, float y, float z) { record("onSensorChangedNative", x, y, z); }

		@Implementation
		protected void onUpdateTimerNative(int handle) { record("onUpdateTimerNative", handle); }
	}

	@Implements(Cross_JavaDownloader.class)
	public static class ShadowDownloader
	{
		@Implementation
		protected void Cross_Downloader_EventPacker_Native(int event, String url, String bytes, String totalBytes, String status)
		{
			record("Cross_Downloader_EventPacker_Native", event, url, bytes, totalBytes, status);
		}
	}

	@Implements(Cross_JavaFacebook.class)
	public static class ShadowFacebook
	{
		@Implementation
		protected void Cross_iFacebook_EventPacker_Native(int event, int opCode, Object data)
		{
			record("Cross_iFacebook_EventPacker_Native", event, opCode, data);
		}
	}

	@Implements(Cross_JavaMBoxWTheme.class)
	public static class ShadowMBox
	{
		@Implementation
		protected void Cross_MBox_EventPacker_Native(int type, String message)
		{
			record("Cross_MBox_EventPacker_Native", type, message);
		}
	}

	@Implements(Cross_JavaMoviePlayer.class)
	public static class ShadowMoviePlayer
	{
		@Implementation
		protected void Cross_Movies_EventPacker_Native(int event, String description)
		{
			record("Cross_Movies_EventPacker_Native", event, description);
		}
	}

	@Implements(Cross_JavaPurchase.class)
	public static class ShadowPurchase
	{
		@Implementation
		protected void Cross_iPurchase_EventPacker_Native(int state, String productId)
		{
			record("Cross_iPurchase_EventPacker_Native", state, productId);
		}
	}
}
