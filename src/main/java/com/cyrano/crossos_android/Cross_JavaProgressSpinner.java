package com.cyrano.crossos_android;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * Class that handles a progress spinner
 */
public class Cross_JavaProgressSpinner {
    
    static final String TAG = "Cross_JavaProgressSpinner";
    private ProgressBar mProgressBar;

    /**
     * The spinner is measured first, since its own getWidth() is still 0 before layout, so that its
     * centre lands at the decor view's centre.
     */
    Cross_JavaProgressSpinner(Activity activity, String strMessage) {

        // FIXME: Show strMessage
        
        int liDispWidth = activity.getWindow().getDecorView().getWidth();
        int liDispHeight = activity.getWindow().getDecorView().getHeight();
        mProgressBar = new ProgressBar(activity, null,
                android.R.attr.progressBarStyleLarge);
        mProgressBar.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        mProgressBar.setX(liDispWidth/2f - mProgressBar.getMeasuredWidth()/2);
        mProgressBar.setY(liDispHeight/2f - mProgressBar.getMeasuredHeight()/2);
        activity.addContentView(mProgressBar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }
    
    /**
     * Hides the spinner, but the view stays in the hierarchy.
     */
    void Cross_JavaProgressSpinner_Cleanup() {
        mProgressBar.setVisibility(View.GONE);
    }
}
