/*
 * Shows a web page as an overlay on top of an Activity's content. The long constructor adds three
 * views in order: a full-window catcher view, a box view that draws a rounded stroked outline, and
 * the WebView set inside that outline by the stroke width. The short constructor instead fills a
 * centred area with the WebView and adds a spinner that the inner client shows while a page loads.
 * The back key steps back through page history and closes the overlay when no history is left, as
 * does a touch outside the box. Cross_iWebView_Destroy hides and detaches every view that was made
 * and hands focus back to the view recorded before opening.
 */
package com.cyrano.crossos_android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

//=============================================================================
public class Cross_JavaWebView implements View.OnKeyListener, View.OnTouchListener
{

/**
 * Created in both constructors, so Destroy and onKey use it without a null check.
 */
private WebView mWV = null;
private MyWebViewClient mClient = null;
/**
 * Only the long constructor makes this view; it stays null otherwise, and Destroy checks for that.
 */
private View mtransV = null;
/**
 * Rounded outline drawn by MyView.onDraw; its bounds are in the box view's own coordinates.
 */
private ShapeDrawable mBox = null;
private MyView mBoxView = null;
/**
 * The view that held focus before the overlay took it, so Destroy can hand focus back.
 */
private View mOldFocus = null;
/**
 * Only the short constructor makes the spinner; the client callbacks skip it when it is null.
 */
private ProgressBar mProgressBar = null;
/**
 * Cleared after the first page start, so the centring shift is applied once and not again on later
 * navigations.
 */
private boolean mbCentreProgressBar = true;
/**
 * When true, a touch on the full-window catcher is consumed after closing, so views under it never
 * receive it.
 */
private boolean mbDisableViewsBelow = false;


/**
 * The box is (iScreenWidth - fLeft) wide and (iScreenHeight - fTop) high, so those two arguments
 * act as right and bottom edges rather than sizes; the box is centred in the decor view.
 */
Cross_JavaWebView(Activity pActivityRef, String strUrl, float fTop, int iScreenHeight, float fLeft, int iScreenWidth,
                    int iBkgColor, int iStrokeColor, float fFraction, float fCornerRadius, boolean bScale, boolean bDisableViewsBelow,
                        int iTotalScreenWidth, int iTotalScreenHeight)
	{
	Cross_JavaLog.d("Cross_JavaWebView", "Constructor: called");
    Cross_JavaLog.d("Cross_JavaWebView", "destURL: " + strUrl + " top: " + fTop + " bottom: " + iScreenHeight + " left: " + fLeft + " right: " + iScreenWidth);
	
	mbDisableViewsBelow = bDisableViewsBelow;
	// the stroke width follows the corner radius
	float fStrokeWidth = fCornerRadius;

	mWV = new WebView(pActivityRef);
    mClient = new MyWebViewClient();
    mtransV = new View(pActivityRef);
	mWV.setWebViewClient(mClient);

    mWV.setOnKeyListener(this);
    mWV.getSettings().setJavaScriptEnabled(true);
    // Wide view port plus overview mode zooms a page laid out for a wider screen out to fit the
    // box.
    if(bScale) {
            mWV.getSettings().setUseWideViewPort(true);
            mWV.getSettings().setLoadWithOverviewMode(true);
    }

    int liDispWidth     = pActivityRef.getWindow().getDecorView().getWidth();
    int liDispHeight    = pActivityRef.getWindow().getDecorView().getHeight();     
    // Centres the box: with a 1080-wide window, fLeft 100 and iScreenWidth 900, the box is 800
    // wide, so liOffsetX = (1080 - 800)/2 - 100 = 40, and the box x becomes 40 + 100 = 140,
    // leaving 140 on each side.
    int liOffsetX       = (int)((liDispWidth - (iScreenWidth - fLeft))/2.0f) - (int)fLeft;
    int liOffsetY       = (int)((liDispHeight - (iScreenHeight - fTop))/2.0f) - (int)fTop;

    // full screen view that catches touches outside the box
    pActivityRef.addContentView(mtransV, new FrameLayout.LayoutParams(liDispWidth, liDispHeight));
    mtransV.setX(0.0f);
    mtransV.setY(0.0f);
    mtransV.setAlpha(1.0f);

    // Any touch on this catcher reaches onTouch, which closes the overlay because the catcher is
    // not the box.
    mtransV.setOnTouchListener(this);

    // draw box
    mBoxView = new MyView(pActivityRef);
    // fLeft is subtracted in the offset and added back here, so it cancels and the box lands on
    // the centred position.
    mBoxView.setX(liOffsetX + fLeft);
    mBoxView.setY(liOffsetY + fTop);
    // Touches on the box go to onTouch too, which consumes them without closing.
    mBoxView.setOnTouchListener(this);

    // RoundRectShape takes eight values, an x and a y radius for each of the four corners, so all
    // corners share fCornerRadius.
    float[] crossOSRadialRadius = {fCornerRadius, fCornerRadius, fCornerRadius, fCornerRadius, fCornerRadius, fCornerRadius, fCornerRadius, fCornerRadius};
    RoundRectShape r = new RoundRectShape(crossOSRadialRadius, null, null);
    mBox = new ShapeDrawable(r);
    // Inset by half the stroke on every side because a stroke is centred on its path; for example,
    // stroke 10 on an 800-wide box gives left 5 and right 795, which keeps the whole line inside
    // the view.
    Rect oRect = new Rect((int)(fStrokeWidth/2.0f), (int)(fStrokeWidth/2.0f), (int)((iScreenWidth - fLeft) - (fStrokeWidth/2.0f)), (int)((iScreenHeight - fTop) - (fStrokeWidth/2.0f)));
    mBox.setBounds(oRect);

    mBox.getPaint().setColor(iStrokeColor);
    // Only the outline is painted; the WebView, added later, covers the interior.
    mBox.getPaint().setStyle(Paint.Style.STROKE);
    mBox.getPaint().setStrokeWidth(fStrokeWidth);

    // give focus to it
    mOldFocus = pActivityRef.getWindow().getCurrentFocus();

    // The WebView takes focus so that its key listener, onKey, receives the back key.
    mWV.requestFocus();

    // attach our box
    pActivityRef.addContentView(mBoxView, new FrameLayout.LayoutParams((int)(iScreenWidth - fLeft), (int)(iScreenHeight - fTop)));

    // bkg
    mWV.setBackgroundColor(iBkgColor);
    // adjust offset for the stroke thickness
    mWV.setX(fLeft + fStrokeWidth + liOffsetX);
    mWV.setY(fTop + fStrokeWidth + liOffsetY);

    // Shrunk by the stroke on both sides plus one pixel, so the page fills the area inside the
    // border; for example, 800 wide with stroke 10 gives 781.
    pActivityRef.addContentView(mWV, new FrameLayout.LayoutParams((int)((iScreenWidth - fLeft) - (2.0f * fStrokeWidth) + 1.0f), (int)((iScreenHeight - fTop) - (2.0f * fStrokeWidth) + 1.0f)));

    // load url
    mWV.loadUrl(strUrl);

    }


//=============================================================================
Cross_JavaWebView(Activity pActivityRef, String strUrl, int iTotalScreenWidth, int iTotalScreenHeight)
    {
    mWV = new WebView(pActivityRef);
    mClient = new MyWebViewClient();

    mWV.setWebViewClient(mClient);
    mWV.setOnKeyListener(this);

    // enable javascript
    mWV.getSettings().setJavaScriptEnabled(true);

    mWV.getSettings().setUseWideViewPort(true);
    mWV.getSettings().setLoadWithOverviewMode(true);

    int liDispWidth     = pActivityRef.getWindow().getDecorView().getWidth();
    int liDispHeight    = pActivityRef.getWindow().getDecorView().getHeight();
    // Centres a page of the total screen size in the window; a 1080 window with iTotalScreenWidth
    // 1000 gives an offset of 40.
    int liOffsetX       = (liDispWidth - iTotalScreenWidth)/2;
    int liOffsetY       = (liDispHeight - iTotalScreenHeight)/2;

    mWV.setX(liOffsetX);
    mWV.setY(liOffsetY);

    // attach our web-view
    pActivityRef.addContentView(mWV, new FrameLayout.LayoutParams(iTotalScreenWidth, iTotalScreenHeight));

    // progress bar
    mProgressBar = new ProgressBar(pActivityRef, null, android.R.attr.progressBarStyleInverse);
    // Placed with its top-left at the window centre; onPageStarted later shifts it up and left by
    // half its measured size.
    mProgressBar.setX(liDispWidth/2.0f);
    mProgressBar.setY(liDispHeight/2.0f);

    // attach our progress bar
    pActivityRef.addContentView(mProgressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    // load url
    mWV.loadUrl(strUrl);
    }

public void Cross_iWebView_Destroy()
	{
	Cross_JavaLog.d("Cross_JavaWebView", "Destroy: called");
	// Views are hidden first, so they vanish even where the removal below is skipped for a view
	// that has no parent.
	mWV.setVisibility(View.GONE);
	if(mBoxView != null)
		{
		mBoxView.setVisibility(View.GONE);
		}
	if(mtransV != null)
		{
		mtransV.setVisibility(View.GONE);
		}
	if(mOldFocus != null)
		{
		// Returns focus to whatever held it before the long constructor moved it to the WebView.
		mOldFocus.requestFocus();
		}
	if(mProgressBar != null)
		{
		mProgressBar.setVisibility(View.GONE);
		}
	// release them too, once: each view leaves the window, and the web view drops its page and scripts
	for(View v : new View[] {mBoxView, mtransV, mProgressBar, mWV})
		{
		// removeView clears the parent, so a later call finds null here and neither removes nor
		// destroys that view again.
		if(v != null && v.getParent() != null)
			{
			((ViewGroup)v.getParent()).removeView(v);
			if(v == mWV)
				{
				// destroy runs after removeView, so the WebView is already out of the hierarchy
				// when it is torn down.
				mWV.destroy();
				}
			}
		}
	}


//=============================================================================
@Override
public boolean onKey(View v, int keyCode, KeyEvent event)
    {
    // Only the back key release is consumed; every other key, including the back key press,
    // returns false so the WebView handles it.
    boolean bRet = true;
    Cross_JavaLog.d("Cross_JavaWebView", "onKey: called");
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP))
        {
        // Back walks the page history first and closes the overlay only from the first page.
        if(mWV.canGoBack() == true)
            {
            mWV.goBack();
            }
        else
            {
            // exit
            Cross_iWebView_Destroy();
            }
        }
    else
        {
        bRet = false;
        }
    return bRet;
    }

//=============================================================================
@Override
public boolean onTouch(View v, MotionEvent event)
    {
    boolean bRet = true;            // touches on the box are consumed
    if(v != mBoxView)               // if we didn't touch the box
        {
        Cross_JavaLog.e("Cross_JavaWebView", "onTouch: called");
        // exit
        Cross_iWebView_Destroy();

        // only swallow the touch when views below are disabled
        if((v != mtransV) || (mbDisableViewsBelow == false))
            {
            bRet = false;
            }
        }
    return bRet;
    }


//=============================================================================
class MyWebViewClient extends WebViewClient
    {
    @Override
    public boolean shouldOverrideUrlLoading(WebView wView, String strUrl)
        {
        // rather than open browser, keep going within our app
        wView.loadUrl(strUrl);
        // Returning true after loading the url in this same view tells the WebView the navigation
        // has been handled here.
        return true;
        }



    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
        Cross_JavaLog.d("Cross_JavaWebView", "page load STARTED: " + url);

        // The long constructor makes no spinner, so page events only log there.
        if(mProgressBar == null)
            {
            return;
            }

        // centre the progress bar on its position once its size is known
        if(mbCentreProgressBar == true)
            {
            // Uses the measured size, so a 96-pixel spinner placed at x 540 moves to 492; if it
            // has not been laid out yet, its size is zero and nothing shifts.
            float fOriginX = mProgressBar.getX() - (mProgressBar.getWidth()/2);
            float fOriginY = mProgressBar.getY() - (mProgressBar.getHeight()/2);
            mProgressBar.setX(fOriginX);
            mProgressBar.setY(fOriginY);
            mbCentreProgressBar = false;
            }
        mProgressBar.setVisibility(View.VISIBLE);
        }

    @Override
    public void onPageFinished(WebView view, String url)
        {
        Cross_JavaLog.d("Cross_JavaWebView", "page load FINISHED: " + url);
        if(mProgressBar != null)
            {
            // INVISIBLE keeps its layout slot, so showing it on the next page start needs no new
            // centring.
            mProgressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

//=============================================================================
class MyView extends View
	{
	public MyView(Context c) {
		super(c);
	}

	/**
	 * Draws the outline with the bounds set in the constructor, relative to this view's top-left
	 * corner.
	 */
	@Override public void onDraw(Canvas canvas)
		{
		mBox.draw(canvas);
		}
	}

}
