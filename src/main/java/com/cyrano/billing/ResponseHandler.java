package com.cyrano.billing;

import android.content.Context;

/**
 * Hands the store's answers to the registered PurchaseObserver. A purchase state change is written
 * to the PurchaseDatabase, off the caller's thread, before the observer hears it.
 */
public class ResponseHandler {
    private static PurchaseObserver sPurchaseObserver;

    public static synchronized void register(PurchaseObserver observer) {
        sPurchaseObserver = observer;
    }

    public static synchronized void unregister(PurchaseObserver observer) {
        if (sPurchaseObserver == observer) {
            sPurchaseObserver = null;
        }
    }

    private static synchronized PurchaseObserver observer() {
        return sPurchaseObserver;
    }

    public static void checkBillingSupportedResponse(boolean supported) {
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
        new Thread(new Runnable() {
            public void run() {
                PurchaseDatabase db = new PurchaseDatabase(context);
                int quantity;
                try {
                    quantity = db.updatePurchase(orderId, productId, purchaseState, purchaseTime, developerPayload);
                } finally {
                    db.close();
                }
                PurchaseObserver observer = observer();
                if (observer != null) {
                    observer.postPurchaseStateChange(purchaseState, productId, quantity, purchaseTime, developerPayload);
                }
            }
        }).start();
    }
}
