/*
 * An error message from the sign-in dialog.
 */
package com.facebook.android;

/**
 * STAND-IN for the social network's SDK class of the same name, which can't be had here: an error
 * of the sign-in dialog.
 */
public class DialogError extends Throwable
{
	public DialogError(String message)
	{
		super(message);
	}
}
