/*
 * Robolectric tests run InstallService against a local HTTP server that serves a zip built in
 * memory, and listen for its progress through a client Messenger. start registers the client, sets
 * the Wi-Fi state and then issues a start command. drain turns the stream of status bundles into a
 * compact string of codes and the final text. The cases cover a full install, nested folders, a
 * missing Wi-Fi connection, an abort during download, a zip entry that escapes the folder, and a
 * start that comes after the install is done.
 */
package com.cyrano.installer;

import static com.cyrano.installer.InstallService.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import com.cyrano.crossos_android.NativeEngine;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class InstallServiceTest {
	/**
	 * The fixed seed makes the 6000 bytes the same on every run; each file entry in the zip holds
	 * them.
	 */
	static final byte[] D = new byte[6000];
	static { new Random(1).nextBytes(D); }
	HttpServer srv;
	/**
	 * Read on the server thread; null makes the server answer 404.
	 */
	volatile byte[] body;
	/**
	 * When set, the server sends the first 1000 bytes, then blocks on this latch for up to 10 s
	 * before sending the rest, which holds the download part way through.
	 */
	volatile CountDownLatch gate;
	AtomicInteger hits = new AtomicInteger();
	/**
	 * Replies are handled on their own HandlerThread, so they arrive while the test thread blocks
	 * in poll.
	 */
	LinkedBlockingQueue<Bundle> q = new LinkedBlockingQueue<>();
	HandlerThread ht = new HandlerThread("client");
	Messenger client;
	ServiceController<InstallService> sc;
	File dir, dl;
	String query = "";

	@Before
	public void setUp() throws Exception {
		NativeEngine.reset();
		dl = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		dl.mkdirs();
		dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "inst/sub");
		dir.mkdirs();
		ht.start();
		client = new Messenger(new Handler(ht.getLooper(), m -> q.add(m.getData())));
		srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		srv.createContext("/", x -> {
			hits.incrementAndGet();
			byte[] b = body;
			if (b == null) { x.sendResponseHeaders(404, -1); x.close(); return; }
			x.sendResponseHeaders(200, b.length);
			OutputStream o = x.getResponseBody();
			int k = gate == null ? b.length : 1000;
			o.write(b, 0, k);
			o.flush();
			try { if (gate != null) gate.await(10, SECONDS); } catch (InterruptedException e) { }
			o.write(b, k, b.length - k);
			o.close();
		});
		srv.start();
	}

	@After
	public void tearDown() {
		// Releases a held response so the server thread is not stuck for 10 s when the server
		// stops.
		if (gate != null) gate.countDown();
		srv.stop(0);
		ht.quitSafely();
	}

	static byte[] zip(String... names) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(b)) {
			for (String name : names) {
				z.putNextEntry(new ZipEntry(name));
				// Names ending in "/" become directory entries with no data.
				if (!name.endsWith("/")) z.write(D);
			}
		}
		return b.toByteArray();
	}

	static NetworkInfo wifi(boolean connected) {
		return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected);
	}

	/**
	 * The client registers before the start command, so no status message is missed, and the Wi-Fi
	 * state is set before the start command so the service sees it.
	 */
	void start(NetworkInfo wifi) throws Exception {
		Intent i = new Intent().putExtra("strUrl", "http://127.0.0.1:" + srv.getAddress().getPort() + "/pack.zip" + query)
				.putExtra("strLocalPath", new File(dir, "pack.zip").getPath());
		sc = Robolectric.buildService(InstallService.class, i).create();
		ConnectivityManager cm = (ConnectivityManager) sc.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		send(MSG_REGISTER_CLIENT);
		sc.startCommand(0, 1);
	}

	void send(int what) throws Exception {
		Message m = Message.obtain(null, what);
		m.replyTo = client;
		sc.get().mMessenger.send(m);
		// Idling the main looper lets the service's handler process the message before send
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Appends each code only when it differs from the last one. Reading continues while the code
	 * is 2 to 4 and stops at the first other code, whose arg3 text is returned. For example, 2, 3,
	 * 3, 4, 0 gives "2340:null". A timeout fails with the codes read so far.
	 */
	String drain() throws Exception {
		StringBuilder s = new StringBuilder();
		Bundle b;
		int t = -1;
		do {
			b = q.poll(10, SECONDS);
			assertNotNull(s.toString(), b);
			if (b.getInt("arg0") != t) s.append(t = b.getInt("arg0"));
		} while (t > 1 && t < 5);
		return s + ":" + b.getString("arg3");
	}

	void done() throws Exception {
		// Waits up to 5 s for the service to kill its own process.
		for (int i = 0; i < 500 && !ShadowProcess.wasKilled(Process.myPid()); i++) Thread.sleep(10);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void installsTheZipWithProgressThenCompletes() throws Exception {
		body = zip("a.bin");
		start(wifi(true));
		assertEquals("2340:null", drain());
		assertArrayEquals(D, Files.readAllBytes(new File(dir, "a.bin").toPath()));
		// The downloaded archive is left neither in the target folder nor in Downloads.
		assertFalse(new File(dir, "pack.zip").exists());
		assertFalse(new File(dl, "pack.zip").exists());
		done();
	}

	@Test
	public void installsFoldersFromAUrlWithAQuery() throws Exception {
		body = zip("d/", "d/e/a.bin");
		query = "?v=1";
		start(wifi(true));
		assertEquals("2340:null", drain());
		assertArrayEquals(D, Files.readAllBytes(new File(dir, "d/e/a.bin").toPath()));
	}

	@Test
	public void withoutConnectedWifiReportsNoWifi() throws Exception {
		for (NetworkInfo wifi : new NetworkInfo[] {wifi(false), null}) {
			start(wifi);
			// A disconnected network and missing network info both give code 1 with ERROR_NO_WIFI.
			assertEquals("1:" + ERROR_NO_WIFI, drain());
		}
		// Neither case makes any request.
		assertEquals(0, hits.get());
	}

	@Test
	public void abortDuringTheDownloadReportsUserCancel() throws Exception {
		body = zip("a.bin");
		gate = new CountDownLatch(1);
		start(wifi(true));
		// Waiting for the downloading message makes sure the abort lands mid-transfer.
		assertEquals(kInstaller_Downloading, q.poll(10, SECONDS).getInt("arg0"));
		send(MSG_ABORT);
		gate.countDown();
		assertTrue(drain().endsWith("1:" + ERROR_USER_CANCEL));
	}

	@Test
	public void refusesAnEntryOutsideTheFolder() throws Exception {
		body = zip("../evil.txt");
		start(wifi(true));
		// The service reaches code 5 with the rejected entry named, and writes nothing outside the
		// folder.
		assertEquals("235:Invalid zip entry: ../evil.txt", drain());
		assertFalse(new File(dir.getParentFile(), "evil.txt").exists());
	}

	@Test
	public void aStartOnceDoneResendsTheLastMessage() throws Exception {
		body = zip("a.bin");
		start(wifi(true));
		drain();
		done();
		sc.startCommand(0, 2);
		// Once the install is done, another start repeats the last message, code 0, without
		// downloading again, so the server sees a single hit.
		assertEquals("0:null", drain());
		assertEquals(1, hits.get());
	}
}
