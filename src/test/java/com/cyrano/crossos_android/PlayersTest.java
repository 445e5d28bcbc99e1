/*
 * Robolectric tests for Cross_JavaMoviePlayer and Cross_JavaStreamPlayer run against
 * ShadowMediaPlayer and check state, geometry, focus and the events the movie player sends. setUp
 * registers media info only for the shared descriptor, as a whole and as the 100/500 slice, so any
 * new FileDescriptor fails to play. setUp also puts a focused view on screen, so tests can check
 * that focus returns to it once a movie is hidden. play starts a movie and fakes surface creation,
 * and events() condenses the recorded calls into a string of codes.
 */
package com.cyrano.crossos_android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.*;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import java.io.FileDescriptor;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w500dp-h1000dp")
public class PlayersTest {
	private Activity a;
	private View old;
	private final FileDescriptor fd = new FileDescriptor();

	@Before
	public void setUp() {
		NativeEngine.reset();
		a = Robolectric.buildActivity(Activity.class).setup().get();
		old = new View(a);
		old.setFocusable(true);
		old.setFocusableInTouchMode(true);
		a.addContentView(old, new ViewGroup.LayoutParams(10, 10));
		old.requestFocus();
		// MediaInfo(1000, 0) gives a 1000 ms duration and no preparation delay, so playback starts
		// as soon as the looper idles.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd), new MediaInfo(1000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd, 100, 500), new MediaInfo(1000, 0));
	}

	/**
	 * Reads the private field named mp by reflection; both player classes must keep a MediaPlayer
	 * under that name for these tests to work.
	 */
	private static ShadowMediaPlayer mp(Object player) throws Exception {
		java.lang.reflect.Field f = player.getClass().getDeclaredField("mp");
		f.setAccessible(true);
		return shadowOf((MediaPlayer) f.get(player));
	}

	private static void idle(long ms) {
		ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	private static List<NativeEngine.Call> movies() {
		return NativeEngine.calls("Cross_Movies_EventPacker_Native");
	}

	private String events() {
		StringBuilder b = new StringBuilder();
		// Each event becomes its code digit, followed by "!" when the second argument is non-null,
		// so "3!" is code 3 with a message.
		for (NativeEngine.Call c : movies()) b.append(c.args[0]).append(c.args[1] == null ? "" : "!");
		return b.toString();
	}

	/**
	 * The newest content child is taken as the player's SurfaceView. Robolectric never creates the
	 * surface itself, so each callback is fired by hand, then the posted work is run.
	 */
	private SurfaceView play(Cross_JavaMoviePlayer p, FileDescriptor f, long off, long len) {
		p.Play(f, off, len, a, 0, 0, 100, 200);
		ViewGroup c = a.findViewById(android.R.id.content);
		SurfaceView sv = (SurfaceView) c.getChildAt(c.getChildCount() - 1);
		ShadowSurfaceView.FakeSurfaceHolder h = shadowOf(sv).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : h.getCallbacks()) cb.surfaceCreated(h);
		idle(0);
		return sv;
	}

	@Test
	public void moviePlaysWithUpdatesUntilStopped() throws Exception {
		Cross_JavaMoviePlayer p = new Cross_JavaMoviePlayer(a);
		SurfaceView sv = play(p, fd, 0, 0);
		// Screen density follows the 500×1000 dp qualifier one to one, so a 200×100 view centred
		// gives x=(500−200)/2=150 and y=(1000−100)/2=450.
		assertEquals("150.0,450.0,200,100", sv.getX() + "," + sv.getY() + "," + sv.getLayoutParams().width + "," + sv.getLayoutParams().height);
		assertEquals(STARTED, mp(p).getState());
		assertTrue(sv.hasFocus());
		idle(120);
		// Three code-1 updates arrive within 120 ms of playback.
		assertEquals("111", events());
		assertTrue(p.SetPaused(true));
		p.Stop();
		assertFalse(p.SetPaused(false));
		idle(200);
		// Stop adds a single code 2, and SetPaused returns false once nothing is playing.
		assertEquals("1112", events());
		assertTrue(sv.getVisibility() == View.GONE && old.hasFocus() && mp(p).getState() == IDLE);
	}

	@Test
	public void moviePartStopsOnBackKeyAndEnds() throws Exception {
		Cross_JavaMoviePlayer p = new Cross_JavaMoviePlayer(a);
		SurfaceView sv = play(p, fd, 100, 500);
		assertEquals(STARTED, mp(p).getState());
		// Only the back key is handled: a plain key is not consumed, while back stops the movie
		// with code 2.
		assertFalse(sv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(sv.getVisibility() == View.GONE && old.hasFocus());
		assertEquals("2", events());
		sv = play(p, fd, 0, 0);
		// Idling for the full 1000 ms duration lets the movie finish, which ends the stream of
		// events with an update then code 2.
		idle(1000);
		assertTrue(sv.getVisibility() == View.GONE && old.hasFocus());
		assertTrue(events().endsWith("12"));
	}

	@Test
	public void movieSendsErrorForFailingSourceEvenWithNothingFocused() throws Exception {
		// The player gets a separate activity with nothing focused, so the error path must not
		// depend on a focused view; the test activity's view keeps its focus.
		SurfaceView sv = play(new Cross_JavaMoviePlayer(Robolectric.buildActivity(Activity.class).setup().get()), new FileDescriptor(), 0, 0);
		assertEquals("3!", events());
		assertTrue(sv.getVisibility() == View.GONE && old.hasFocus());
	}

	@Test
	public void moviePauseVolumeAndShutDown() throws Exception {
		Cross_JavaMoviePlayer p = new Cross_JavaMoviePlayer(a);
		SurfaceView sv = play(p, fd, 0, 0);
		// SetPaused returns true only when the state actually changes; asking for the current
		// state returns false.
		assertFalse(p.SetPaused(false));
		assertTrue(p.SetPaused(true));
		assertEquals(PAUSED, mp(p).getState());
		assertFalse(p.SetPaused(true));
		assertTrue(p.SetPaused(false));
		assertEquals(STARTED, mp(p).getState());
		assertTrue(p.SetVolume(0.5f));
		assertEquals(0.5f, mp(p).getLeftVolume(), 0f);
		ShadowMediaPlayer s = mp(p);
		// ShutDown moves the player to END, hides the view and sends no events; afterwards
		// SetVolume returns false.
		p.ShutDown();
		idle(200);
		assertTrue(s.getState() == END && events().isEmpty() && sv.getVisibility() == View.GONE && old.hasFocus());
		assertFalse(p.SetVolume(1f));
	}

	@Test
	public void streamPlaysWholeOrPartAndFailsOnBadSource() throws Exception {
		Cross_JavaStreamPlayer p = new Cross_JavaStreamPlayer();
		assertTrue(p.Play(fd, 0, 0));
		idle(0);
		assertEquals(STARTED, mp(p).getState());
		p.Stop();
		assertEquals(IDLE, mp(p).getState());
		assertTrue(p.Play(fd, 100, 500));
		p.Stop();
		// An unregistered descriptor makes Play return false and leaves misPlaying false.
		assertFalse(p.Play(new FileDescriptor(), 0, 0));
		assertFalse(p.misPlaying);
		ShadowMediaPlayer s = mp(p);
		p.ShutDown();
		assertEquals(END, s.getState());
		assertFalse(p.SetVolume(1f));
	}

	@Test
	public void streamPauseAndVolumeRules() throws Exception {
		Cross_JavaStreamPlayer p = new Cross_JavaStreamPlayer();
		p.Play(fd, 0, 0);
		idle(0);
		assertFalse(p.SetPaused(false));
		assertTrue(p.SetPaused(true));
		assertFalse(p.SetPaused(true));
		assertTrue(p.SetPaused(false));
		assertEquals(STARTED, mp(p).getState());
		assertTrue(p.SetVolume(0.5f));
		assertEquals(0.5f, mp(p).getLeftVolume(), 0f);
	}
}
