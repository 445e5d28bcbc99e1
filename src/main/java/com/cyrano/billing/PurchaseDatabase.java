/*
 * Keeps purchases in SQLite. updatePurchase writes each order's latest state into the history
 * table, keyed by order id, then recounts that product's PURCHASED orders and copies the count
 * into the owned-items table, deleting the row at zero. A caller opens an instance, uses it and
 * must call close, which also lowers a static count of open instances shared by every instance.
 * writeMetadata and isEmptyOrCorrupted let a caller tell whether the tables were ever filled.
 */
package com.cyrano.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local record of purchases, in SQLite: the owned items (_id is the product id, with its
 * quantity), the history of purchases as the store reported them, and metadata, where
 * db_initialized says that the tables were filled from the store.
 */
public class PurchaseDatabase {
    private static final String DATABASE_NAME = "purchase.db";
    private static final int DATABASE_VERSION = 1;

    private static final String PURCHASE_HISTORY_TABLE = "history";
    private static final String PURCHASED_ITEMS_TABLE = "purchased";
    private static final String METADATA_TABLE = "metadata";

    private static final String DB_INITIALIZED = "db_initialized";

    /**
     * The count of instances opened and not yet closed, shared by all threads, so it changes only
     * through synchronized methods.
     */
    private static int sOpenCount = 0;

    private DatabaseHelper mDatabaseHelper;
    private SQLiteDatabase mDb;

    public PurchaseDatabase(Context context) {
        doInit(context);
    }

    /** Opens the database, creating its tables where they are missing. */
    public void doInit(Context context) {
        // The count goes up before the open is tried, so if getWritableDatabase throws, it stays
        // raised until decrementOpenCount is called.
        incrementOpenCount();
        mDatabaseHelper = new DatabaseHelper(context);
        // On the first open of a new file, getWritableDatabase runs DatabaseHelper.onCreate, which
        // creates all three tables.
        mDb = mDatabaseHelper.getWritableDatabase();
    }

    public void close() {
        // Closing the helper also closes mDb, so the instance must not be used after this.
        mDatabaseHelper.close();
        decrementOpenCount();
    }

    private static synchronized void incrementOpenCount() {
        sOpenCount++;
    }

    /** One fewer open instance: close calls it, and so does a caller whose open failed. */
    public static synchronized void decrementOpenCount() {
        sOpenCount--;
    }

    /** Deletes the database file. */
    public static void nukeFile(Context context) {
        // Static, so it needs no open instance; the next open of the name starts with empty tables
        // through onCreate.
        context.deleteDatabase(DATABASE_NAME);
    }

    /** Marks the tables as filled from the store. */
    public void writeMetadata() {
        ContentValues values = new ContentValues();
        values.put("key", DB_INITIALIZED);
        values.put("value", "1");
        // replace is an insert-or-replace on the key primary key, so calling this twice still
        // leaves one row.
        mDb.replace(METADATA_TABLE, null, values);
    }

    /**
     * True when the metadata has no db_initialized, or when the file fails its integrity check or
     * the tables can't be read.
     */
    public boolean isEmptyOrCorrupted() {
        try {
            // A failed integrity check counts as corrupted before any table is read.
            if (!mDb.isDatabaseIntegrityOk()) {
                return true;
            }
            Cursor cursor = mDb.query(METADATA_TABLE, new String[] { "value" }, "key = ?",
                    new String[] { DB_INITIALIZED }, null, null, null);
            try {
                // No db_initialized row means writeMetadata never ran on this file; only the row's
                // presence is checked, never its value.
                if (!cursor.moveToFirst()) {
                    return true;
                }
            } finally {
                cursor.close();
            }
            // Reading the owned-items table proves it exists and is readable; a missing or damaged
            // table throws SQLiteException, caught below.
            mDb.query(PURCHASED_ITEMS_TABLE, null, null, null, null, null, null).close();
            return false;
        } catch (SQLiteException e) {
            return true;
        }
    }

    /** Every owned item: columns _id (the product id) and quantity. */
    public Cursor queryAllPurchasedItems() {
        return mDb.query(PURCHASED_ITEMS_TABLE, null, null, null, null, null, null);
    }

    /**
     * Records a purchase state change and answers the product's quantity now owned: the number of
     * its orders in the PURCHASED state.
     */
    public int updatePurchase(String orderId, String productId, Consts.PurchaseState state,
            long purchaseTime, String developerPayload) {
        ContentValues order = new ContentValues();
        order.put("_id", orderId);
        order.put("productId", productId);
        // With the constants as declared, PURCHASED is stored as 0, CANCELED as 1 and REFUNDED as
        // 2.
        order.put("state", state.ordinal());
        order.put("purchaseTime", purchaseTime);
        order.put("developerPayload", developerPayload);
        // Keyed by order id, so only the latest state of each order is kept: a later REFUNDED for
        // the same order overwrites its PURCHASED.
        mDb.replace(PURCHASE_HISTORY_TABLE, null, order);

        Cursor cursor = mDb.query(PURCHASE_HISTORY_TABLE, new String[] { "state" }, "productId = ?",
                new String[] { productId }, null, null, null);
        int quantity = 0;
        try {
            // Example: orders A PURCHASED, B REFUNDED and C PURCHASED for one product give
            // quantity 2.
            while (cursor.moveToNext()) {
                if (cursor.getInt(0) == Consts.PurchaseState.PURCHASED.ordinal()) {
                    quantity++;
                }
            }
        } finally {
            cursor.close();
        }

        // At zero the product's row is removed, so a product with no purchased orders is not
        // listed by queryAllPurchasedItems.
        if (quantity == 0) {
            mDb.delete(PURCHASED_ITEMS_TABLE, "_id = ?", new String[] { productId });
        } else {
            ContentValues item = new ContentValues();
            item.put("_id", productId);
            item.put("quantity", quantity);
            mDb.replace(PURCHASED_ITEMS_TABLE, null, item);
        }
        return quantity;
    }

    /**
     * Names the file and version; SQLiteOpenHelper calls onCreate only when the file doesn't exist
     * yet.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + PURCHASE_HISTORY_TABLE + " (_id TEXT PRIMARY KEY, productId TEXT, state INTEGER, "
                    + "purchaseTime INTEGER, developerPayload TEXT)");
            db.execSQL("CREATE TABLE " + PURCHASED_ITEMS_TABLE + " (_id TEXT PRIMARY KEY, quantity INTEGER)");
            db.execSQL("CREATE TABLE " + METADATA_TABLE + " (key TEXT PRIMARY KEY, value TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
