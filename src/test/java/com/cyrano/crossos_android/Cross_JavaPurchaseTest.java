/*
 * Robolectric tests drive Cross_JavaPurchase through simulated store responses and check two
 * outputs: the events it sends to the native side, recorded by NativeEngine, and the owned rows in
 * PurchaseDatabase. setUp clears the recorded calls before each test, so event counts start at
 * zero. ev waits for a cumulative number of calls and joins their argument arrays into one string.
 * sound first restores from an empty database, then stores purchases and clears the calls, so a
 * test sees only what follows. The cases cover payment requests, restores from empty, sound and
 * damaged databases, refunds, cancels, quantity counting and cleanup.
 */
package com.cyrano.crossos_android;

import static com.cyrano.billing.Consts.PurchaseState.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import com.cyrano.billing.*;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Cross_JavaPurchaseTest {
    private Activity a;

    @Before public void setUp() { NativeEngine.reset(); a = Robolectric.buildActivity(Activity.class).setup().get(); }

    /**
     * setTakesPayment is set on the class, so it is reset here to keep a paid test from leaking
     * into later ones.
     */
    @After public void tearDown() { BillingService.setTakesPayment(false); }

    /**
     * n counts every call since the last reset, not new ones, so later waits in a test pass
     * growing totals; the result reads like "[1, u1][5, x2]".
     */
    private String ev(int n) throws Exception {
        StringBuilder s = new StringBuilder();
        for (NativeEngine.Call c : NativeEngine.await("Cross_iPurchase_EventPacker_Native", n, 10000)) s.append(Arrays.toString(c.args));
        return s.toString();
    }

    private void store(Consts.PurchaseState s, String id, String order) {
        // Feeds one purchase-state change to ResponseHandler as if it came from the store, for the
        // given product and order ids.
        ResponseHandler.purchaseResponse(a, s, id, order, 1L, null);
    }

    private Cross_JavaPurchase app() { return new Cross_JavaPurchase(a); }

    /**
     * Each id gets its own order id o0, o1, …, so repeating an id makes a second order for the
     * same product. The wait for 1 + ids.length calls covers one event from the restore plus one
     * per stored purchase.
     */
    private Cross_JavaPurchase sound(String... ids) throws Exception {
        NativeEngine.reset();
        Cross_JavaPurchase p = app();
        p.restorePayments(a);
        for (int i = 0; i < ids.length; i++) store(PURCHASED, ids[i], "o" + i);
        ev(1 + ids.length);
        NativeEngine.reset();
        return p;
    }

    /**
     * A TreeMap sorts the rows by product id, so the string is stable, for example {q1=2, q2=1};
     * the database is closed even if the query throws.
     */
    private String owned() {
        PurchaseDatabase db = new PurchaseDatabase(a);
        Map<String, Integer> m = new TreeMap<>();
        try (Cursor c = db.queryAllPurchasedItems()) {
            while (c.moveToNext()) m.put(c.getString(c.getColumnIndexOrThrow("_id")), c.getInt(c.getColumnIndexOrThrow("quantity")));
        } finally {
            db.close();
        }
        return m.toString();
    }

    @Test public void isAvailableWhenBillingSupported() { assertTrue(app().isAvailable()); }

    @Test public void unpaidRequestFails() throws Exception {
        // With payment off, the request still returns true, but the event carries code 1 for u1.
        assertTrue(app().requestPayment("u1"));
        assertEquals("[1, u1]", ev(1));
    }

    @Test public void paidRequestIsPurchasedAndOwned() throws Exception {
        BillingService.setTakesPayment(true);
        assertTrue(app().requestPayment("paid1"));
        assertEquals("[0, paid1]", ev(1));
        assertEquals("{paid1=1}", owned());
    }

    @Test public void emptyDatabaseIsWipedAndStoreAsked() throws Exception {
        Cross_JavaPurchase p = app();
        store(PURCHASED, "stale", "o");
        ev(1);
        assertTrue(p.restorePayments(a));
        ev(2);
        assertTrue(p.restorePayments(a));
        ev(3);
        // The stale purchase gives code 0, the two restores give 2 and 3, and the canceled
        // restore-transactions response adds 4; no restore event names stale.
        ResponseHandler.responseCodeReceived(a, new BillingService.RestoreTransactions(), Consts.ResponseCode.RESULT_USER_CANCELED);
        assertEquals("[0, stale][2, null][3, null][4, null]", ev(4));
    }

    @Test public void soundDatabaseRestoresEachOwnedProduct() throws Exception {
        // s1 has two orders but is reported once, then code 3 follows the list of owned products.
        assertTrue(sound("s1", "s1", "s2").restorePayments(a));
        assertEquals("[2, s1][2, s2][3, null]", ev(3));
    }

    @Test public void canceledFailsAndRefundedIsRefunded() throws Exception {
        app();
        store(CANCELED, "x1", "o1");
        store(REFUNDED, "x2", "o2");
        // CANCELED arrives as code 1 and REFUNDED as code 5.
        assertEquals("[1, x1][5, x2]", ev(2));
    }

    @Test public void cleanupClosesAndUnregisters() throws Exception {
        Cross_JavaPurchase p = sound("c1");
        p.Cross_JavaPurchase_Cleanup(a);
        // A response delivered after cleanup must not reach the closed instance, whose
        // restorePayments now throws IllegalStateException; a new instance still finds c1.
        ResponseHandler.responseCodeReceived(a, new BillingService.RestoreTransactions(), Consts.ResponseCode.RESULT_OK);
        assertThrows(IllegalStateException.class, () -> p.restorePayments(a));
        ShadowLooper.idleMainLooper();
        assertTrue(app().restorePayments(a));
        assertEquals("[2, c1][3, null]", ev(2));
    }

    @Test public void quantityCountsPurchasedOrders() throws Exception {
        app();
        store(PURCHASED, "q1", "q1.a");
        store(PURCHASED, "q1", "q1.b");
        // Order q1.a repeats, so q1 counts two distinct orders, yet every delivery still emits a
        // code-0 event (three for q1).
        store(PURCHASED, "q1", "q1.a");
        store(PURCHASED, "q2", "q2.a");
        ev(4);
        assertEquals("{q1=2, q2=1}", owned());
        store(REFUNDED, "q1", "q1.b");
        store(CANCELED, "q2", "q2.a");
        assertEquals("[0, q1][0, q1][0, q1][0, q2][5, q1][1, q2]", ev(6));
        // Refunding q1.b lowers q1 to 1, and canceling q2's only order removes q2.
        assertEquals("{q1=1}", owned());
    }

    /**
     * Four kinds of damage are tried: k=0 drops the table, k=1 overwrites its root page, k=2
     * replaces the whole file, k=3 changes the schema version. Each time the stored product must
     * not be reported, and restore behaves as on an empty database with [2, null] then [3, null].
     */
    @Test public void corruptedDatabaseIsDetected() throws Exception {
        // 8 bytes × 1024 gives 8192 bytes of filler, enough for one page of up to that size.
        byte[] g = "corrupt!".repeat(1024).getBytes();
        File f = a.getDatabasePath("purchase.db");
        for (int k = 0; k < 4; k++) {
            PurchaseDatabase.nukeFile(a);
            sound("k" + k).Cross_JavaPurchase_Cleanup(a);
            SQLiteDatabase d = SQLiteDatabase.openDatabase(f.getPath(), null, 0);
            long root = DatabaseUtils.longForQuery(d, "SELECT rootpage FROM sqlite_master WHERE name = 'purchased'", null);
            int size = (int) DatabaseUtils.longForQuery(d, "PRAGMA page_size", null);
            if (k == 0) d.execSQL("DROP TABLE purchased");
            if (k == 3) d.setVersion(2);
            d.close();
            // SQLite numbers pages from 1, so page root starts at byte (root−1)×size; root 2 with
            // 4096-byte pages means offset 4096.
            if (k == 1) try (RandomAccessFile r = new RandomAccessFile(f, "rw")) { r.seek((root - 1) * size); r.write(g, 0, size); }
            if (k == 2) Files.write(f.toPath(), g);
            Cross_JavaPurchase p = app();
            assertTrue(p.restorePayments(a));
            assertEquals("k" + k, "[2, null]", ev(1));
            assertTrue(p.restorePayments(a));
            assertEquals("k" + k, "[2, null][3, null]", ev(2));
            p.Cross_JavaPurchase_Cleanup(a);
        }
    }
}
