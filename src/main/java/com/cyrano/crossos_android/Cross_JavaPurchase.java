package com.cyrano.crossos_android;

import android.app.Activity;
import android.database.Cursor;
import android.os.Handler;

import com.cyrano.billing.BillingService;
import com.cyrano.billing.Consts;
import com.cyrano.billing.PurchaseDatabase;
import com.cyrano.billing.PurchaseObserver;
import com.cyrano.billing.ResponseHandler;

/**
 * Class that handles consumable purchases
 */
public class Cross_JavaPurchase {
    private static final String TAG = "Cross_JavaPurchase";
    private CrossPurchaseObserver mPurchaseObserver;
    private Handler mHandler;
    private BillingService mBillingService;
    private PurchaseDatabase mPurchaseDatabase;

    
    private static final String DB_INITIALIZED = "db_initialized";
    
    /**
     * These values are what native code receives as transactionState.
     */
    static final int kTransactionStatePurchased = 0;    
    static final int kTransactionStateFailed = 1;
    static final int kTransactionStateRestored = 2;
    static final int kTransactionStateRestoreDone = 3;
    static final int kTransactionStateRestoreFailed = 4;
    static final int kTransactionStateRefunded = 5;
    /**
     * One past the last state code, since 0 to 5 are in use.
     */
    static final int kTransactionStateTotal = 6;
    /** Inner class used to capture billing service callbacks. */
    private class CrossPurchaseObserver extends PurchaseObserver {
        public CrossPurchaseObserver(Activity activity, Handler handler) {
            super(activity, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) {
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload) {
            // CANCELED is reported as failed. States other than the three below send nothing.
            switch (purchaseState) {
                case PURCHASED:
                    Cross_iPurchase_EventPacker_Native(kTransactionStatePurchased, itemId);
                    break;
                case CANCELED:
                    Cross_iPurchase_EventPacker_Native(kTransactionStateFailed, itemId);
                    break;
                case REFUNDED:
                    Cross_iPurchase_EventPacker_Native(kTransactionStateRefunded, itemId);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
            Consts.ResponseCode responseCode) {
            // No event is sent from here. Only onPurchaseStateChange reports a completed purchase.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                // nothing to report
            } else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
                // A user cancel and every other error code both map to the failed state, with the
                // requested product id.
                Cross_iPurchase_EventPacker_Native(kTransactionStateFailed, request.mProductId);
            } else {
                //FIXME: worth differentiating the types of failures?
                Cross_iPurchase_EventPacker_Native(kTransactionStateFailed, request.mProductId);
            }
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
            Consts.ResponseCode responseCode) {
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                // A successful restore sends one Restored event with a null product id, unlike the
                // per-item events from the local database.
                Cross_iPurchase_EventPacker_Native(kTransactionStateRestored, null);
            } else {
                Cross_iPurchase_EventPacker_Native(kTransactionStateRestoreFailed, null);
            }
        }
    }

    /**
     * This will drive any callbacks to Cross
     */

    native private void Cross_iPurchase_EventPacker_Native(int transactionState, String productID);
    
    //--------------------------------------------------------------------------
    //public Methods
    //--------------------------------------------------------------------------

    Cross_JavaPurchase(Activity activity) {

        // Initialize
        Cross_JavaLog.d(TAG, "Constructor called");

        //set up input callback
        mHandler = new Handler();
        mPurchaseObserver = new CrossPurchaseObserver(activity, mHandler);
        
        //set up billing service
        mBillingService = new BillingService();
        mBillingService.setContext(activity);
        
        // Set up local database
        try {
            // If opening throws, the open count is decremented, the file deleted and the database
            // built once more. A second failure propagates out of the constructor.
            mPurchaseDatabase = new PurchaseDatabase(activity);
        } catch (Exception ex) {
            ex.printStackTrace();
            Cross_JavaLog.e(TAG, "Error creating database," + " nuking");
            PurchaseDatabase.decrementOpenCount();
            PurchaseDatabase.nukeFile(activity);
            mPurchaseDatabase = new PurchaseDatabase(activity);
        }        
        
        // Register initial purchase callback observer
        ResponseHandler.register(mPurchaseObserver);
        
    }
    
    /**
     * After this the database is closed and the service unbound, so the instance can't be used
     * again.
     */
    public void Cross_JavaPurchase_Cleanup(Activity activity) {
        Cross_JavaLog.d(TAG, "Cleanup called");
        
        //close database
        mPurchaseDatabase.close();

        // Unregister initial purchase callback observer
        ResponseHandler.unregister(mPurchaseObserver);

        mBillingService.unbind();
    }

    /**
     * Checks if in-app billing is supported on this device.
     */
    public boolean isAvailable() {
        return mBillingService.checkBillingSupported();
    }

    /**
     * Requests an Android Marketplace payment to be made
     * @param transactionID
     * @return true if the purchase request was dispatched
     */
    public boolean requestPayment(String transactionID) {
        // Every request is sent with a null developer payload.
        return mBillingService.requestPurchase(transactionID, null);
    }

    /**
     * Restores previous Android Marketplace payments, either from the local
     * database or, if that is empty or corrupted, from the billing service.
     */
    public boolean restorePayments(Activity activity) {
        // Ensure we have sound data in our local db
        if (mPurchaseDatabase.isEmptyOrCorrupted()) {
            Cross_JavaLog.e(TAG, "Local DB is either empty/uninitialized or corrupted.. resetting");
            // An empty or corrupted database is wiped and rebuilt with fresh metadata before
            // asking the billing service to restore.
            mPurchaseDatabase.close();
            PurchaseDatabase.nukeFile(activity);
            mPurchaseDatabase.doInit(activity);
            mPurchaseDatabase.writeMetadata();
            // Returns only whether the request was dispatched. Results come through
            // onRestoreTransactionsResponse.
            return mBillingService.restoreTransactions();
        } else {
            // Sound data.. just grab the items from the local db
            Cross_JavaLog.d(TAG, "Local DB ok");
            // Returns true at once. The items are reported later from a background thread.
            initializeOwnedItems();
            return true;
        }
    }
    
    /**
     * Creates a background thread that reads the database and reports the
     * set of owned items.
     */
    private void initializeOwnedItems() {
        // The database is read off the calling thread, so these native callbacks arrive on the new
        // thread.
        new Thread(new Runnable() {
            public void run() {
                doInitializeOwnedItems();
            }
        }).start();
    }

    /**
     * Reads the database and reports each owned item as restored.
     */
    private void doInitializeOwnedItems() {
        Cursor cursor = mPurchaseDatabase.queryAllPurchasedItems();
        // A null cursor returns without sending RestoreDone.
        if (cursor == null) {
            return;
        }

        try {
            Cross_JavaLog.d(TAG, "Beginning RestoreTransactions from local db");
            int productIdCol = cursor.getColumnIndexOrThrow("_id");
            int quantityCol = cursor.getColumnIndexOrThrow("quantity");
            // One Restored event per row. Quantity is only logged, so a quantity of 3 still gives
            // a single event.
            while (cursor.moveToNext()) {
                String productId = cursor.getString(productIdCol);
                int quantity = cursor.getInt(quantityCol);
                Cross_JavaLog.d(TAG, "    productIdCol: " + productIdCol + " productId: " + productId + " quantity: " + quantity);
                Cross_iPurchase_EventPacker_Native(kTransactionStateRestored, productId);
            }
        } finally {
            // Runs in finally so the cursor is closed and RestoreDone is sent even when a column
            // lookup or read throws.
            cursor.close();
            Cross_JavaLog.d(TAG, "Done RestoringTransactions from local db");
            Cross_iPurchase_EventPacker_Native(kTransactionStateRestoreDone, null);
        }
    }
    
}
