/*
 * Wraps the platform alert dialog so callers can keep it on screen: while the stay-open flag is
 * set, dismiss requests are silently ignored.
 */
package com.cyrano.crossos_android;

import android.app.AlertDialog;
import android.content.Context;

public class Cross_JavaAlertDialog extends AlertDialog {
    private boolean stayOpen;

    public Cross_JavaAlertDialog(Context context) {
        super(context);
    }

    @Override
    public void dismiss() {
        // The flag starts false, so dismissal works normally until setStayOpen(true) is called.
        if (!stayOpen) {
            super.dismiss();
        }
    }

    public void setStayOpen(boolean stayOpen) {
        this.stayOpen = stayOpen;
    }

    public boolean isStayOpen() {
        return stayOpen;
    }
}
