/*
 * Static hub between billing results and a single registered PurchaseObserver, whose reference is
 * read and written under the class lock. Results that have no local state are posted straight to
 * the observer. purchaseResponse queues a task on one worker thread that opens a PurchaseDatabase,
 * records the change, closes it and then posts the new quantity. With no observer registered,
 * results are dropped, but purchases are still recorded.
 */
package com.cyrano.billing;

import android.content.Context;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Hands the store's answers to the registered PurchaseObserver. A purchase state change is written
 * to the PurchaseDatabase, off the caller's thread, before the observer hears it; the changes are
 * written one at a time, in the order they came.
 */
public class ResponseHandler {
    private static PurchaseObserver sPurchaseObserver;

    /**
     * A daemon thread doesn't keep the JVM running by itself.
     */
    private static final Executor sWriter = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "PurchaseWriter");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static synchronized void register(PurchaseObserver observer) {
        sPurchaseObserver = observer;
    }

    public static synchronized void unregister(PurchaseObserver observer) {
        // Clears only when the given observer is still the registered one, so a late unregister
        // from an old observer can't remove a newer one.
        if (sPurchaseObserver == observer) {
            sPurchaseObserver = null;
        }
    }

    private static synchronized PurchaseObserver observer() {
        return sPurchaseObserver;
    }

    public static void checkBillingSupportedResponse(boolean supported) {
        // Read once under the lock and used outside it, so a concurrent unregister can still let
        // this result reach the old observer.
        PurchaseObserver observer = observer();
        if (observer != null) {
            observer.postBillingSupported(supported);
        }
    }

    public static void responseCodeReceived(Context context, BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
        PurchaseObserver observer = observer();
        if (observer != null) {
            observer.postRequestPurchaseResponse(request, responseCode);
        }
    }

    public static void responseCodeReceived(Context context, BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
        PurchaseObserver observer = observer();
        if (observer != null) {
            observer.postRestoreTransactionsResponse(request, responseCode);
        }
    }

    public static void purchaseResponse(final Context context, final Consts.PurchaseState purchaseState, final String productId,
            final String orderId, final long purchaseTime, final String developerPayload) {
        sWriter.execute(new Runnable() {
            public void run() {
                // Each write opens and closes its own instance, so nothing stays open between
                // purchases.
                PurchaseDatabase db = new PurchaseDatabase(context);
                int quantity;
                try {
                    quantity = db.updatePurchase(orderId, productId, purchaseState, purchaseTime, developerPayload);
                } finally {
                    // Closing in finally keeps the open count balanced even when updatePurchase
                    // throws; in that case the observer is not told.
                    db.close();
                }
                // Looked up after the write, so an observer registered during the write still
                // hears about it.
                PurchaseObserver observer = observer();
                if (observer != null) {
                    observer.postPurchaseStateChange(purchaseState, productId, quantity, purchaseTime, developerPayload);
                }
            }
        });
    }
}
