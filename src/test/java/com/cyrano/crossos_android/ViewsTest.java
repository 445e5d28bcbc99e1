/*
 * Robolectric tests cover the UI helpers: the themed message box with a banner fetched over HTTP,
 * the progress box, the centred spinner, the boxed and full-screen web views, and the alert dialog
 * that can refuse to close. Native answers are read through NativeEngine calls. Views are found by
 * their order in the activity's content group, counting back from the last one added. until
 * bridges background work and the main looper: it keeps idling the looper until a condition holds,
 * because dialogs built after a network fetch are posted from another thread.
 */
package com.cyrano.crossos_android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w500dp-h1000dp")
public class ViewsTest {
	private Activity a;

	@Before
	public void setUp() {
		NativeEngine.reset();
		a = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Polls every 10 ms for up to 10 s, running queued main-looper tasks on each pass, then
	 * asserts the condition so a timeout fails the test.
	 */
	private static void until(BooleanSupplier c) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !c.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10)) {
			ShadowLooper.idleMainLooper();
		}
		assertTrue(c.getAsBoolean());
	}

	private ViewGroup content() {
		return a.findViewById(android.R.id.content);
	}

	/**
	 * fromEnd 0 is the most recently added child.
	 */
	private View child(int fromEnd) {
		return content().getChildAt(content().getChildCount() - 1 - fromEnd);
	}

	private static List<NativeEngine.Call> mbox(int n) throws InterruptedException {
		return NativeEngine.await("Cross_MBox_EventPacker_Native", n, 10000);
	}

	@Test
	public void messageBoxShowsScaledBannerAndSendsAnswer() throws Exception {
		// A 600×400 PNG is served from a local server on a free port, and hit records when the
		// banner was requested.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB), "png", png);
		AtomicLong hit = new AtomicLong();
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/b.png", x -> {
			hit.set(System.currentTimeMillis());
			x.sendResponseHeaders(200, png.size());
			x.getResponseBody().write(png.toByteArray());
			x.close();
		});
		s.start();
		try {
			String url = "http://127.0.0.1:" + s.getAddress().getPort() + "/b.png";
			for (int style = 0; style < 2; style++) {
				long t0 = System.currentTimeMillis();
				// With 0.2f the banner request must come at least 200 ms after construction, as
				// the assertion below checks against t0.
				new Cross_JavaMBoxWTheme(a, style, "T", url, "P", "Yes", "No", 0.2f);
				// The previous dialog is kept so that until can tell when the new one appears.
				AlertDialog prev = ShadowAlertDialog.getLatestAlertDialog();
				until(() -> ShadowAlertDialog.getLatestAlertDialog() != prev);
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				assertTrue(d.isShowing() && hit.get() - t0 >= 200);
				// The dialog's custom layout holds the title, the banner image and the message, in
				// that order.
				ViewGroup ll = (ViewGroup) ((ViewGroup) shadowOf(d).getView()).getChildAt(0);
				TextView title = (TextView) ll.getChildAt(0);
				assertEquals("T|P", title.getText() + "|" + ((TextView) ll.getChildAt(2)).getText());
				android.graphics.Bitmap b = ((BitmapDrawable) ((ImageView) ll.getChildAt(1)).getDrawable()).getBitmap();
				// Scaling the 600×400 banner to 400 wide gives 400×400/600 = 266.67, truncated to
				// 266.
				assertEquals("400x266", b.getWidth() + "x" + b.getHeight());
				boolean light = d.getContext().getTheme().obtainStyledAttributes(new int[] {android.R.attr.isLightTheme}).getBoolean(0, false);
				assertEquals(style == 0, light);
				assertEquals(style == 0, title.getCurrentTextColor() == Color.BLACK);
				// Style 0 is checked with a light theme and black title text, style 1 with a dark
				// one. Positive answers 1 and negative answers 2, so the answer code equals
				// style+1.
				d.getButton(style == 0 ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
				ShadowLooper.idleMainLooper();
				assertFalse(d.isShowing());
				NativeEngine.Call c = mbox(style + 1).get(style);
				assertArrayEquals(new Object[] {style + 1, null}, c.args);
			}
			new Cross_JavaMBoxWTheme(a, 0, "T", url, "P", "Yes", "No", 0f);
			AlertDialog prev = ShadowAlertDialog.getLatestAlertDialog();
			until(() -> ShadowAlertDialog.getLatestAlertDialog() != prev);
			// Back counts as answer 2, and after a further 200 ms no extra event appears, so the
			// total stays at three.
			ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
			ShadowLooper.idleMainLooper();
			assertArrayEquals(new Object[] {2, null}, mbox(3).get(2).args);
			Thread.sleep(200);
			assertEquals(3, NativeEngine.calls("Cross_MBox_EventPacker_Native").size());
		} finally {
			s.stop(0);
		}
	}

	@Test
	public void messageBoxSendsErrorForBadOrUnreachableUrl() throws Exception {
		// Binding and then closing the socket yields a local port with nothing listening on it.
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		s.close();
		new Cross_JavaMBoxWTheme(a, 0, "T", "no-url", "P", "Y", "N", 0f);
		// Failures send code 3 with the exception message as text.
		assertArrayEquals(new Object[] {3, "no protocol: no-url"}, mbox(1).get(0).args);
		new Cross_JavaMBoxWTheme(a, 0, "T", "http://127.0.0.1:" + s.getLocalPort() + "/b.png", "P", "Y", "N", 0f);
		Object[] e = mbox(2).get(1).args;
		assertTrue(e[0].equals(3) && e[1] != null);
		// Makes decoding of non-image data fail, so a text file produces the "not an image" error.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		File text = File.createTempFile("banner", ".txt");
		Files.write(text.toPath(), "no image".getBytes());
		new Cross_JavaMBoxWTheme(a, 0, "T", text.toURI().toString(), "P", "Y", "N", 0f);
		assertArrayEquals(new Object[] {3, "not an image: " + text.toURI()}, mbox(3).get(2).args);
		// None of the three failures shows a dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void progressBoxRunsButtonsAndUpdates() {
		int[] ran = new int[2];
		// The first runnable backs the positive button and the second backs the negative one. The
		// dialog is not cancelable, and its positive button starts out disabled.
		Cross_JavaProgressBox p = new Cross_JavaProgressBox(a, () -> ran[0]++, () -> ran[1]++);
		ProgressDialog d = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
		Button pos = d.getButton(DialogInterface.BUTTON_POSITIVE), neg = d.getButton(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(d.isShowing() && !shadowOf(d).isCancelable());
		assertEquals(ProgressDialog.STYLE_HORIZONTAL, shadowOf(d).getProgressStyle());
		assertEquals("OK|Cancel|false|true", pos.getText() + "|" + neg.getText() + "|" + pos.isEnabled() + "|" + neg.isEnabled());
		neg.performClick();
		p.setPositiveEnabled(true);
		pos.performClick();
		ShadowLooper.idleMainLooper();
		// Both buttons run their runnables but leave the dialog open.
		assertTrue(d.isShowing() && ran[0] == 1 && ran[1] == 1);
		p.setText(a, "x");
		assertEquals("x", shadowOf(d).getMessage().toString());
		p.setTextFromResources(a, "LOADING", "5%");
		assertEquals("Loading… 5%", shadowOf(d).getMessage().toString());
		p.setTextFromResources(a, "NO_SUCH_NAME", "5%");
		// An unknown resource name leaves the previous message unchanged.
		assertEquals("Loading… 5%", shadowOf(d).getMessage().toString());
		p.setProgress(a, 42);
		assertEquals(42, d.getProgress());
		p.setIndeterminate(true);
		assertTrue(d.isIndeterminate());
		int n = content().getChildCount();
		// A missing image adds no view.
		p.setBackgroundImage(a, "missing.png");
		assertEquals(n, content().getChildCount());
		p.setBackgroundImage(a, "background.png");
		View iv = child(0);
		assertEquals("230.0,490.0", iv.getX() + "," + iv.getY());
		p.CleanUp();
		assertTrue(!d.isShowing() && iv.getVisibility() == View.GONE);
		// A null second runnable hides the negative button.
		new Cross_JavaProgressBox(a, () -> {}, null);
		d = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(View.GONE, d.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		assertEquals(View.VISIBLE, d.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
	}

	@Test
	public void spinnerSitsAtCentreUntilCleanup() {
		Cross_JavaProgressSpinner s = new Cross_JavaProgressSpinner(a, "m");
		ProgressBar pb = (ProgressBar) child(0);
		// The 76-pixel spinner is centred: (500−76)/2=212 and (1000−76)/2=462.
		assertEquals("212.0,462.0,76", pb.getX() + "," + pb.getY() + "," + pb.getMinWidth());
		s.Cross_JavaProgressSpinner_Cleanup();
		assertEquals(View.GONE, pb.getVisibility());
	}

	private Cross_JavaWebView boxed(boolean disableBelow) {
		// Creates three views in this order: a full-screen overlay, the box, and the WebView,
		// which is added last.
		return new Cross_JavaWebView(a, "http://a/", 100f, 300, 20f, 220, Color.WHITE, Color.RED, 1f, 4f, true, disableBelow, 500, 1000);
	}

	@Test
	public void boxedWebViewLaysOutAndLinksStayInside() {
		boxed(false);
		View t = child(2), box = child(1);
		WebView wv = (WebView) child(0);
		assertEquals("0.0,0.0,500,1000", t.getX() + "," + t.getY() + "," + t.getLayoutParams().width + "," + t.getLayoutParams().height);
		assertEquals("150.0,400.0,200,200", box.getX() + "," + box.getY() + "," + box.getLayoutParams().width + "," + box.getLayoutParams().height);
		assertEquals("154.0,404.0,193,193", wv.getX() + "," + wv.getY() + "," + wv.getLayoutParams().width + "," + wv.getLayoutParams().height);
		ShadowWebView sw = shadowOf(wv);
		assertEquals("http://a/", sw.getLastLoadedUrl());
		// A clicked link is loaded in the same WebView instead of being handed off, which is why
		// the method returns true.
		assertTrue(sw.getWebViewClient().shouldOverrideUrlLoading(wv, "http://b/"));
		assertEquals("http://b/", sw.getLastLoadedUrl());
	}

	@Test
	public void fullScreenWebViewShowsProgressWhileLoading() {
		new Cross_JavaWebView(a, "http://a/", 300, 400);
		ProgressBar pb = (ProgressBar) child(0);
		WebView wv = (WebView) child(1);
		// The 300×400 view is centred: (500−300)/2=100 and (1000−400)/2=300. A progress bar is
		// added after it.
		assertEquals("100.0,300.0,300,400", wv.getX() + "," + wv.getY() + "," + wv.getLayoutParams().width + "," + wv.getLayoutParams().height);
		WebViewClient c = shadowOf(wv).getWebViewClient();
		c.onPageFinished(wv, "http://a/");
		// The progress bar is shown only while a page loads.
		assertEquals(View.INVISIBLE, pb.getVisibility());
		c.onPageStarted(wv, "http://b/", null);
		assertEquals(View.VISIBLE, pb.getVisibility());
		c.onPageFinished(wv, "http://b/");
		assertEquals(View.INVISIBLE, pb.getVisibility());
	}

	@Test
	public void webViewBackGoesBackThenCloses() {
		Cross_JavaWebView w = boxed(false);
		WebView wv = (WebView) child(0);
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		// Back is acted on only on key up. With history it calls goBack; without history it
		// removes all three views and destroys the WebView.
		assertFalse(w.onKey(wv, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		shadowOf(wv).setCanGoBack(true);
		assertTrue(w.onKey(wv, KeyEvent.KEYCODE_BACK, up));
		assertEquals(1, shadowOf(wv).getGoBackInvocations());
		assertEquals(View.VISIBLE, wv.getVisibility());
		shadowOf(wv).setCanGoBack(false);
		View box = child(1), t = child(2);
		assertTrue(w.onKey(wv, KeyEvent.KEYCODE_BACK, up));
		assertTrue(wv.getParent() == null && box.getParent() == null && t.getParent() == null && shadowOf(wv).wasDestroyCalled());
		// A second destroy after the close must not throw.
		w.Cross_iWebView_Destroy();
	}

	@Test
	public void touchOutsideClosesAndIsSwallowedOnlyWhenViewsBelowDisabled() {
		for (boolean disable : new boolean[] {false, true}) {
			boxed(disable);
			View t = child(2), wv = child(0);
			// A touch inside the box is consumed and keeps the view open, while one on the overlay
			// at 5,5, outside the box, closes everything.
			assertTrue(child(1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
			assertEquals(View.VISIBLE, wv.getVisibility());
			// The overlay consumes the touch only when disableBelow is set, so views beneath
			// receive it otherwise.
			assertEquals(disable, t.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0)));
			assertTrue(wv.getVisibility() == View.GONE && wv.getParent() == null && t.getParent() == null);
		}
	}

	@Test
	public void alertDialogStaysOpenWhileAsked() {
		Cross_JavaAlertDialog d = new Cross_JavaAlertDialog(a);
		d.show();
		// While stay-open is set, dismiss leaves the dialog showing.
		d.setStayOpen(true);
		d.dismiss();
		assertTrue(d.isShowing());
		d.setStayOpen(false);
		d.dismiss();
		assertFalse(d.isShowing());
	}
}
