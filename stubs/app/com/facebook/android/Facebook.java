/*
 * Signs in at once: authorize makes a local token and calls onComplete without showing any dialog.
 */
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

/**
 * STAND-IN for the social network's SDK session, whose sign-in service can't be reached here.
 * authorize signs in at once: the session gets a token, then the listener hears onComplete.
 */
public class Facebook
{
	public interface DialogListener
	{
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private final String mAppId;
	private volatile String mAccessToken = null;

	public Facebook(String appId)
	{
		mAppId = appId;
	}

	public boolean isSessionValid()
	{
		return mAccessToken != null;
	}

	public String getAccessToken()
	{
		return mAccessToken;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener)
	{
		mAccessToken = mAppId + "-" + Long.toHexString(System.nanoTime());
		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		listener.onComplete(values);
	}

	void endSession()
	{
		mAccessToken = null;
	}
}
