/*
 * Shows a non-cancelable horizontal progress dialog with optional positive and negative buttons
 * that run caller-supplied Runnables, plus an optional background image centred on the screen. The
 * buttons are added with null listeners, the dialog is shown, and only then are click listeners
 * set on the button views, which exist only once the dialog is shown. setText,
 * setTextFromResources and setProgress post their change to the UI thread, so they can be called
 * from other threads; setIndeterminate and the button toggles act on the calling thread. CleanUp
 * dismisses the dialog and hides the image.
 */
package com.cyrano.crossos_android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;

/**
 * Class that handles a progress box
 */
public class Cross_JavaProgressBox {
    
    static final String TAG = "Cross_JavaProgressBox";

    ProgressDialog mProgressDialog;
    /**
     * Resource names, resolved at runtime with getIdentifier in the app's package, for the button
     * labels.
     */
    private static final String BUTTON_TEXT_POSITIVE = "INSTALLER_POSITIVE";
    private static final String BUTTON_TEXT_NEGATIVE = "INSTALLER_NEGATIVE";

    /**
     * Stays null until setBackgroundImage opens its asset; CleanUp checks it.
     */
    ImageView mIV;

    Cross_JavaProgressBox(Activity activity,
                          final Runnable rPositive,
                          final Runnable rNegative) {

        mProgressDialog = new ProgressDialog(activity);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Not cancelable, so the Back key does not dismiss the dialog.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage("");
        
        if (rPositive != null) {
            // The listener is null here; the real handler is set on the button view after show().
            mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getResources().getString(activity.getResources().getIdentifier(BUTTON_TEXT_POSITIVE, "string", activity.getPackageName())), (DialogInterface.OnClickListener)null);
        }
        if (rNegative != null) {
            mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getResources().getString(activity.getResources().getIdentifier(BUTTON_TEXT_NEGATIVE, "string", activity.getPackageName())), (DialogInterface.OnClickListener)null);
        }
        // Must come before the getButton calls below, which need the shown dialog's buttons.
        mProgressDialog.show();

        if (rPositive != null) {
            // A listener on the Button view replaces the dialog's own click handling, so a click
            // runs the Runnable and leaves the dialog open.
            mProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rPositive.run();
                }
            });
            // Default is disabled
            setPositiveEnabled(false);
        }

        if (rNegative != null) {
            mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rNegative.run();
                }
            });
            // Default is enabled
            setNegativeEnabled(true);
        }
    }
    
    //--------------------------------------------------------------------------
    // PUBLIC METHODS
    //--------------------------------------------------------------------------
    
    public void CleanUp() {
    	// The image is a separate view in the activity's content, so it is hidden on its own.
    	mProgressDialog.dismiss();
    	if (mIV != null)
    		mIV.setVisibility(View.GONE);
    }

    public void setBackgroundImage(Activity activity, String strPathToAsset) {
    	
    	// Read bitmap from assets directory
    	Bitmap bkgBitmap;
        AssetManager assets = activity.getAssets();
        try {
            // The path is relative to the app's assets directory.
            InputStream istr = assets.open(strPathToAsset);
            bkgBitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (IOException e) {
            // handle exception
        	Cross_JavaLog.e(TAG, "Could not open: " + strPathToAsset);
            e.printStackTrace();
            // On failure no image view is created and mIV keeps its earlier value.
            return;
        }
        int bkgBitmapW = bkgBitmap.getWidth();
        int bkgBitmapH = bkgBitmap.getHeight();
        
        // Position the image in center of the screen
        int dispWidth = activity.getWindow().getDecorView().getWidth();
        int dispHeight = activity.getWindow().getDecorView().getHeight();
        mIV = new ImageView(activity);
        mIV.setImageBitmap(bkgBitmap);
        // Integer centring: a 1080-wide decor view and a 400-wide bitmap give x = (1080 - 400) / 2
        // = 340.
        mIV.setX((dispWidth - bkgBitmapW) / 2);
        mIV.setY((dispHeight - bkgBitmapH) / 2);
        // WRAP_CONTENT makes the view as large as the bitmap.
        activity.addContentView(mIV, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }
    
    public synchronized void setText(Activity activity, final String newText) {
        // Posted to the UI thread, so the message changes later than this call returns.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                mProgressDialog.setMessage(newText);
            }
        });
    }
    
    public synchronized void setTextFromResources(Activity activity, String strResID, final String strAppend) {
        Resources res = activity.getResources();
        String strText;
        int iResID;
        // getIdentifier returns 0 when no such string exists; getString(0) then throws
        // NotFoundException, which is caught and leaves the message unchanged.
        iResID = res.getIdentifier(strResID, "string", activity.getPackageName());
        try {
            strText = res.getString(iResID);
        } catch (Resources.NotFoundException e) {
            Cross_JavaLog.e(TAG, e.getMessage());
            return;
        }

        activity.runOnUiThread(new Runnable() {
            public void run() {
                // A space always separates the parts, so a null strAppend gives the text followed
                // by one space.
                mProgressDialog.setMessage(strText + " " + (strAppend == null ? "" : strAppend));
            }
        });
    }
    
    public synchronized void setProgress(Activity activity, final int newProgress) {
    	activity.runOnUiThread(new Runnable() {
            public void run() {
                mProgressDialog.setProgress(newProgress);
            }
        });
    }

    public void setIndeterminate(boolean bNewState) {
        // Unlike the setters above, this runs on the caller's thread.
        mProgressDialog.setIndeterminate(bNewState);
    }
        
    public void setPositiveEnabled(boolean bNewState) {
        // Needs a dialog built with a non-null rPositive, since only then is the positive button
        // added.
        mProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(bNewState);
    }

    public void setNegativeEnabled(boolean bNewState) {
        // Needs a dialog built with a non-null rNegative, since only then is the negative button
        // added.
        mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(bNewState);
    }
}
