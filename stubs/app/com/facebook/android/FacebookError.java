/*
 * An unchecked error carrying a message.
 */
package com.facebook.android;

/**
 * STAND-IN for the social network's SDK class of the same name, which can't be had here: an error
 * the service answered.
 */
public class FacebookError extends RuntimeException
{
	public FacebookError(String message)
	{
		super(message);
	}
}
