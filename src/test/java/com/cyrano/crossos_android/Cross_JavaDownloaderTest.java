/*
 * Tests Cross_JavaDownloader against Robolectric's DownloadManager shadow, extended so the reason
 * and size columns read as the downloader expects. Each test sets a download's status by id,
 * advances the main looper so polling runs, and waits for the events sent to the named native
 * entry. It checks the event code, url and status text in argument positions 0, 1 and 4. setUp
 * clears NativeEngine's record and the reason map so that tests don't share state.
 */
package com.cyrano.crossos_android;

import static android.app.DownloadManager.*;
import static com.cyrano.crossos_android.Cross_JavaDownloader.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.content.Intent;
import android.os.Looper;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Cross_JavaDownloaderTest.HostDownloads.class)
public class Cross_JavaDownloaderTest {
	@Implements(DownloadManager.class)
	public static class HostDownloads extends ShadowDownloadManager {
		/**
		 * Reason per download id, set by the tests; a concurrent map because the cursor may be
		 * read from a thread other than the test's.
		 */
		static final Map<Long, Integer> REASONS = new ConcurrentHashMap<>();

		@Implementation
		@Override
		protected Cursor query(DownloadManager.Query q) {
			return new CursorWrapper(super.query(q)) {
				@Override
				public int getInt(int i) {
					// The reason column answers the map value for the row's id, or 0 when none is
					// set, so a test can give a paused or failed download a reason.
					return i == getColumnIndex(COLUMN_REASON) ? REASONS.getOrDefault(getLong(getColumnIndex(COLUMN_ID)), 0) : super.getInt(i);
				}

				@Override
				public String getString(int i) {
					// The two size columns are answered as the text of their long values, so 2500
					// reads as "2500" through getString.
					return i == getColumnIndex(COLUMN_TOTAL_SIZE_BYTES) || i == getColumnIndex(COLUMN_BYTES_DOWNLOADED_SO_FAR) ? String.valueOf(getLong(i)) : super.getString(i);
				}
			};
		}
	}

	/**
	 * N is the native entry whose calls are awaited; U is the url most tests request, and its last
	 * path segment becomes the destination file name.
	 */
	static final String N = "Cross_Downloader_EventPacker_Native", U = "http://h.test/d/pack.bin";
	Activity a;
	ShadowDownloadManager dm;

	@Before
	public void setUp() {
		NativeEngine.reset();
		HostDownloads.REASONS.clear();
		a = Robolectric.buildActivity(Activity.class).setup().get();
		dm = shadowOf((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE));
	}

	ShadowDownloadManager.ShadowRequest req(long id, int status) {
		// The shadow numbers downloads from 0 in the order they are enqueued, so the first request
		// is id 0.
		ShadowDownloadManager.ShadowRequest r = Shadow.extract(dm.getRequest(id));
		r.setStatus(status);
		return r;
	}

	List<NativeEngine.Call> tick(int n, long ms) throws Exception {
		// Always advances 500 ms whatever n is, then waits up to ms for n calls to N in total,
		// counted from the start of the test rather than only new ones.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		return NativeEngine.await(N, n, ms);
	}

	static void ev(NativeEngine.Call c, int e, String url, String status) {
		assertEquals(e, c.args[0]);
		assertEquals(url, c.args[1]);
		assertEquals(status, c.args[4]);
	}

	void removed(long id) throws Exception {
		// Removal can happen on another thread, so this polls up to 500 times at 10 ms, about five
		// seconds, before asserting.
		for (int i = 0; i < 500 && dm.getRequest(id) != null; i++) Thread.sleep(10);
		assertNull(dm.getRequest(id));
	}

	@Test
	public void pollsStatusChangesThenCopiesAndCompletes() throws Exception {
		Cross_JavaDownloader d = new Cross_JavaDownloader(a);
		d.requestDownload(U);
		req(0, STATUS_PENDING);
		// A second request for the same url while the first is pending enqueues nothing.
		d.requestDownload(U);
		assertEquals(1, dm.getRequestCount());
		ev(NativeEngine.await(N, 1, 5000).get(0), kCrs_Downloader_Pending, U, "DOWNLOAD_PENDING");
		ShadowDownloadManager.ShadowRequest r = req(0, STATUS_RUNNING);
		r.setBytesSoFar(1000);
		r.setTotalSize(2500);
		// The next poll sees RUNNING; event 1 carries bytes so far and the total, both as strings.
		NativeEngine.Call running = tick(2, 5000).get(1);
		ev(running, kCrs_Downloader_InProgress, U, "OK");
		assertArrayEquals(new Object[] {"1000", "2500"}, new Object[] {running.args[2], running.args[3]});
		req(0, STATUS_PAUSED);
		HostDownloads.REASONS.put(0L, PAUSED_WAITING_FOR_NETWORK);
		// The paused reason is reported by its constant's name.
		ev(tick(3, 5000).get(2), kCrs_Downloader_Paused, U, "PAUSED_WAITING_FOR_NETWORK");
		byte[] data = new byte[2500];
		data[2499] = 7;
		// Marks the download successful and writes 2500 bytes at its destination, the last one
		// nonzero so that a short copy would not match.
		Files.write(new File(req(0, STATUS_SUCCESSFUL).getDestination().getPath()).toPath(), data);
		// Events 0 to 2 are pending, in progress and paused; the copy adds copying at 3, progress
		// of 2048 of 2500 at 4, and completion with the destination path at 6.
		List<NativeEngine.Call> c = tick(7, 5000);
		assertEquals(7, c.size());
		ev(c.get(3), kCrs_Downloader_Copying, U, "OK");
		assertArrayEquals(new Object[] {"2048", "2500"}, new Object[] {c.get(4).args[2], c.get(4).args[3]});
		File dest = new File(a.getFilesDir(), "pack.bin");
		ev(c.get(6), kCrs_Downloader_Complete, U, dest.getPath());
		assertArrayEquals(data, Files.readAllBytes(dest.toPath()));
		// After completion the download is removed from the manager.
		removed(0);
	}

	@Test
	public void failedAndMalformedRequestsReportErrors() throws Exception {
		Cross_JavaDownloader d = new Cross_JavaDownloader(a);
		// A non-http scheme and a null url are each rejected as malformed with one error event,
		// and nothing is enqueued.
		d.requestDownload("ftp://h.test/x");
		d.requestDownload(null);
		List<NativeEngine.Call> c = NativeEngine.calls(N);
		ev(c.get(0), kCrs_Downloader_Error, "ftp://h.test/x", ERROR_MALFORMED_URI);
		ev(c.get(1), kCrs_Downloader_Error, null, ERROR_MALFORMED_URI);
		assertEquals(0, dm.getRequestCount());
		d.requestDownload(U);
		req(0, STATUS_FAILED);
		HostDownloads.REASONS.put(0L, ERROR_INSUFFICIENT_SPACE);
		// Delivers the completion broadcast instead of waiting for a poll; idle hands it to the
		// registered receiver.
		a.sendBroadcast(new Intent(ACTION_DOWNLOAD_COMPLETE).putExtra(EXTRA_DOWNLOAD_ID, 0L));
		shadowOf(Looper.getMainLooper()).idle();
		ev(NativeEngine.await(N, 3, 5000).get(2), kCrs_Downloader_Error, U, "ERROR_INSUFFICIENT_SPACE");
		// mOnComplete finishes through a pending result; waiting on its future for up to 5 seconds
		// makes sure the receiver is done before removal is checked.
		ShadowBroadcastPendingResult pending = Shadow.extract(shadowOf(d.mOnComplete).getOriginalPendingResult());
		pending.getFuture().get(5, TimeUnit.SECONDS);
		removed(0);
	}

	@Test
	public void pollingDropsFinishedDownloadsWhileGoingThroughThem() throws Exception {
		Cross_JavaDownloader d = new Cross_JavaDownloader(a);
		d.requestDownload(U);
		d.requestDownload(U + "2");
		req(0, STATUS_FAILED);
		req(1, STATUS_FAILED);
		// AsyncTask work now runs on the calling thread, so one polling pass meets and drops both
		// failed downloads.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// One error event for each failed download, and afterwards no requests are left.
		assertEquals(2, tick(2, 5000).size());
		assertEquals(0, dm.getRequestCount());
	}

	@Test
	public void cancelRemovesTheDownloadAndForgetsIt() throws Exception {
		Cross_JavaDownloader d = new Cross_JavaDownloader(a);
		d.requestDownload(U);
		// Cancelling removes the download at once, and cancelling an unknown url does nothing.
		d.cancelDownload(U);
		assertEquals(0, dm.getRequestCount());
		d.cancelDownload(U);
		d.requestDownload(U);
		// The url was forgotten, so a new request is enqueued again, as id 1.
		assertNotNull(dm.getRequest(1));
	}

	@Test
	public void cleanUpSavesTheMapsAndANewDownloaderPollsThem() throws Exception {
		Cross_JavaDownloader d = new Cross_JavaDownloader(a);
		d.requestDownload(U);
		req(0, STATUS_RUNNING);
		// CleanUp saves the url-to-id state; a new downloader on the same activity loads it and
		// polls id 0 without a new request.
		d.CleanUp(a);
		new Cross_JavaDownloader(a);
		// Asking for 2 with a short wait and getting 1 shows that exactly one event came: the
		// in-progress event from the new downloader's poll.
		List<NativeEngine.Call> c = tick(2, 300);
		assertEquals(1, c.size());
		ev(c.get(0), kCrs_Downloader_InProgress, U, "OK");
	}
}
