/*
 * Shows a themed yes/no message box made of a title, a downloaded banner image and a prompt, and
 * reports the outcome to native code. The constructor stores the texts and style, then starts a
 * worker thread that may wait, downloads and decodes the banner, and scales it to fit within
 * fractions of the activity's window. The worker hands the bitmap to the listener, which builds
 * and shows the dialog on the UI thread. A button press or a cancel sends one native event. A
 * malformed URL, an I/O failure or an interrupt sends an Error event instead, and no dialog is
 * shown.
 */
package com.cyrano.crossos_android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class Cross_JavaMBoxWTheme {
	
	/**
	 * Event codes passed as the first argument of the native call; the shown code never sends
	 * None.
	 */
	final static int kCrs_MBox_Event_None = 0;
	final static int kCrs_MBox_Event_Positive = 1;
	final static int kCrs_MBox_Event_Negative = 2;
	final static int kCrs_MBox_Event_Error = 3;
	
	/**
	 * miStyle is only compared with Light, so any other value, Dark included, keeps
	 * THEME_TRADITIONAL and the default text colors.
	 */
	final static int kMessageBoxTheme_Light = 0;
	final static int kMessageBoxTheme_Dark = 1;
	
	/**
	 * These fractions of the decor view's size bound the scaled banner.
	 */
	final static float kMaxHeight = 0.3f; // 30% of the display
	final static float kMaxWidth = 0.8f; // 80% of the display

	Thread mWorker;
	Dialog mDialog;
	
	LinearLayout mLayout;
	String mstrTitle, mstrPrompt, mstrYesButtonText, mstrNoButtonText;
	int miStyle;
	
	myListener mListener;
	
    /** implemented in native code */
    private native void Cross_MBox_EventPacker_Native(int type, String cpszErrorMessage);

	Cross_JavaMBoxWTheme(final Activity activity, final int style, final String title, final String bannerURL, final String prompt, 
	                     final String yesButtonText, final String noButtonText, final float fDelayTime) {
		
		miStyle = style;
	    mstrTitle = title;
	    mstrPrompt = prompt;
	    mstrYesButtonText = yesButtonText;
	    mstrNoButtonText = noButtonText;

	    mListener = new myListener();
	    
		mWorker = new Thread() {
			// run is synchronized so that wait can use the thread's own monitor. Nothing here
			// calls notify, so the wait lasts the whole delay unless the thread is interrupted.
			// Math.max keeps a tiny delay such as 0.0005 s, which casts to 0 ms, at 1 ms, because
			// wait(0) would block until notified.
			public synchronized void run() {
				try {
		    		// wait for fDelayTime seconds
		    		if (fDelayTime > 0)
		    			wait(Math.max(1L, (long)(fDelayTime * 1000)));
		    		
		    		URL bannerurl = new URL(bannerURL);
		    		InputStream bannerIn = bannerurl.openConnection().getInputStream();
		    		Bitmap bannerBM = BitmapFactory.decodeStream(bannerIn);
		    		bannerIn.close();
		    		// an answer that is not an image fails like a broken download
		    		if (bannerBM == null)
		    			throw new IOException("not an image: " + bannerURL);

		    		// Get the scaled image size to fit within the kMaxWidth and kMaxHeight
					int liScaledW = bannerBM.getWidth();
					int liScaledH = bannerBM.getHeight();
					
					int liDispWidth = activity.getWindow().getDecorView().getWidth();
					int liDispHeight = activity.getWindow().getDecorView().getHeight();
					
					// scale according to the height
					if (liScaledH > liDispHeight * kMaxHeight) {
						float fRatio = kMaxHeight * liDispHeight / liScaledH;
						liScaledW = (int) (liScaledW * fRatio);
						liScaledH = (int) (liDispHeight * kMaxHeight);
					}
					
					// adjust scaling per width if needed
					if (liScaledW > liDispWidth * kMaxWidth) {
						float fRatio = kMaxWidth * liDispWidth / liScaledW;
						liScaledH = (int) (liScaledH * fRatio);
						liScaledW = (int) (liDispWidth * kMaxWidth);
					}
					
					// filter is false, so the scaling samples nearest pixels without smoothing.
					Bitmap scaledBannerBM = Bitmap.createScaledBitmap(bannerBM, liScaledW, liScaledH, false);
					
		    		// Still on the worker thread; onComplete only posts the dialog work to the UI
		    		// thread.
		    		mListener.onComplete(activity, scaledBannerBM);
				} catch (MalformedURLException ex) {
					mListener.onMalformedURLException(ex);
				} catch (IOException ex) {
					mListener.onIOException(ex);
				} catch (InterruptedException ex) {
					Cross_JavaLog.e("Cross_JavaMBoxWTheme", "mWorker woken up prematurely");
					mListener.onInterruptedException(ex);
				}
			}
		};
		mWorker.start();
	}
	
	/**
	 * Every outcome ends in one native event. A button press sends Positive or Negative with a
	 * null message, and so does a dismissal by the back key or a touch outside, as Negative; a
	 * failure sends Error with the exception message from the worker thread.
	 */
	private class myListener {	
		public void onComplete(final Activity activity, final Bitmap bitmap) {

			// Views and the dialog must be created on the UI thread, so all building happens
			// inside this Runnable.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					
					// Title
					TextView tv = new TextView(activity);
					tv.setText(mstrTitle);
					tv.setGravity(Gravity.CENTER_HORIZONTAL);
					tv.setTextSize(24);

					// Banner
					ImageView iv = new ImageView(activity);
					iv.setImageBitmap(bitmap);
					
					// Prompt
					TextView tv2 = new TextView(activity);
					tv2.setText(mstrPrompt);
					tv2.setGravity(Gravity.CENTER_HORIZONTAL);
					tv2.setTextSize(24);
 					
					// Configure LinearLayout
					LinearLayout ll = new LinearLayout(activity);
					ll.setOrientation(LinearLayout.VERTICAL);
					ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
					ll.addView(tv);
					ll.addView(iv);
					ll.addView(tv2);
					
					// The ScrollView lets the title, banner and prompt scroll when together they
					// are taller than the dialog.
					ScrollView sv = new ScrollView(activity);
					sv.addView(ll);
					
					// Used unless the Light style asks for the holo light theme with black text.
					int liStyle = AlertDialog.THEME_TRADITIONAL;
					if (miStyle == kMessageBoxTheme_Light) {
						tv.setTextColor(Color.BLACK);
						tv2.setTextColor(Color.BLACK);
						liStyle = AlertDialog.THEME_HOLO_LIGHT;
					}
					
			    	AlertDialog.Builder builder = new AlertDialog.Builder(activity, liStyle);
			    	builder.setView(sv)
			    	.setPositiveButton(mstrYesButtonText, new DialogInterface.OnClickListener() {
			    		public void onClick(DialogInterface dialog, int id) {
			    			// The dialog is closed before native code is notified; dismiss, unlike
			    			// cancel, doesn't also send the cancel listener's Negative.
			    			dialog.dismiss();
			    			Cross_MBox_EventPacker_Native(kCrs_MBox_Event_Positive, null);
			    		}
			    	})
			    	.setNegativeButton(mstrNoButtonText, new DialogInterface.OnClickListener() {
			    		public void onClick(DialogInterface dialog, int id) {
			    			dialog.dismiss();
			    			Cross_MBox_EventPacker_Native(kCrs_MBox_Event_Negative, null);
			    		}
			    	})
			    	.setOnCancelListener(new DialogInterface.OnCancelListener() {
			    		// Runs when the back key or a touch outside closes the dialog, reported
			    		// the same as the negative button.
			    		public void onCancel(DialogInterface dialog) {
			    			Cross_MBox_EventPacker_Native(kCrs_MBox_Event_Negative, null);
			    		}
			    	});
					
			    	AlertDialog alertDialog = builder.create();
			    	
					alertDialog.show();
				}
			});
		}

		/**
		 * Each failure handler logs, then sends Error with the exception's message, which may be
		 * null.
		 */
		public void onMalformedURLException(MalformedURLException e) {
			Cross_JavaLog.e("Cross_JavaMBoxWTheme", "onMalformedURLException: " + e.getMessage());
			Cross_MBox_EventPacker_Native(kCrs_MBox_Event_Error, e.getMessage());
		}
		
		public void onIOException(IOException e) {
			Cross_JavaLog.e("Cross_JavaMBoxWTheme", "onIOException: " + e.getMessage());
			Cross_MBox_EventPacker_Native(kCrs_MBox_Event_Error, e.getMessage());
		}
		
		public void onInterruptedException(InterruptedException e) {
			Cross_JavaLog.e("Cross_JavaMBoxWTheme", "onInterruptedException: " + e.getMessage());
			Cross_MBox_EventPacker_Native(kCrs_MBox_Event_Error, e.getMessage());
		}
	}
	
}
