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
     * The spinner's own getWidth() is still 0 before layout, so its top-left corner lands at the
     * centre. A 1080x1920 decor view gives (540, 960).
     */
    Cross_JavaProgressSpinner(Activity activity, String strMessage) {

        // FIXME: Show strMessage
        
        int liDispWidth = activity.getWindow().getDecorView().getWidth();
        int liDispHeight = activity.getWindow().getDecorView().getHeight();
        mProgressBar = new ProgressBar(activity, null,
                android.R.attr.progressBarStyleLarge);
        mProgressBar.setX(liDispWidth/2f - mProgressBar.getWidth()/2);
        mProgressBar.setY(liDispHeight/2f - mProgressBar.getHeight()/2);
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
