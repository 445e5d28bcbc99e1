/*
 * Connects native code to the Facebook Android SDK for login, logout, wall posts, photo uploads,
 * profile queries, profile pictures and friend lists. Each public Request method runs its Graph
 * call at once through AsyncFacebookRunner when the session is valid; profile pictures instead go
 * through a hand-built URL and a download thread. Without a valid session the method starts a
 * worker thread that polls the session every 100 ms and repeats the same call once login succeeds.
 * Listener inner classes parse each answer and pass an event code, an op code and a payload to the
 * native method. The five worker fields are shared by the request methods and the login dialog
 * listener, which interrupts every waiting worker when login is cancelled.
 */
package com.cyrano.crossos_android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one SDK session per instance, and any public Request method may be called before login
 * because each one defers itself until the session becomes valid.
 */
public class Cross_JavaFacebook
{
///////////////////////////////////////////////////////////////////////////////////////
// Constants
///////////////////////////////////////////////////////////////////////////////////////
	public static final int kCrs_iFacebook_None = 0;
	/**
	 * Event codes used as the native method's first argument; with the Error event, the second
	 * argument carries one of these codes to name the failed operation, with Exception standing
	 * for failures not tied to one operation.
	 */
	public static final int kCrs_iFacebook_LogIn = 1;
	public static final int kCrs_iFacebook_LogOut = 2;
	public static final int kCrs_iFacebook_WallPost = 3;
	public static final int kCrs_iFacebook_GalleryPost = 4;
	public static final int kCrs_iFacebook_Profile = 5;
	public static final int kCrs_iFacebook_ProfilePic = 6;
	public static final int kCrs_iFacebook_Friends = 7;
	public static final int kCrs_iFacebook_Albums = 8;
	public static final int kCrs_iFacebook_Error = 9;
	public static final int kCrs_iFacebook_Exception = 10;
	
	
	/**
	 * Profile detail levels: the value picks the requested fields and also travels as request
	 * state, so RequestProfileListener knows which payload layout to build.
	 */
	public static final int kCrs_iFBProfile_Basic = 0;
	public static final int kCrs_iFBProfile_Extended = 1;
	
	/**
	 * Picture sizes, each mapped to a type value in the picture URL; RequestProfilePic fetches the
	 * square picture for any other value.
	 */
	public static final int kCrs_iFBPic_Square = 0;
	public static final int kCrs_iFBPic_Small = 1;
	public static final int kCrs_iFBPic_Normal = 2;
	public static final int kCrs_iFBPic_Large = 3;
	
///////////////////////////////////////////////////////////////////////////////////////
// Internal Variables
///////////////////////////////////////////////////////////////////////////////////////
	private Handler mMainThreadHandler;
	
	/**
	 * SDK session object; its isSessionValid check decides in every request method whether the
	 * call runs now or is deferred to a worker.
	 */
	private Facebook mFacebook;
	/**
	 * Runs Graph requests off the calling thread and later passes the state object given with each
	 * request back to its RequestListener.
	 */
	private AsyncFacebookRunner mAsyncRunner;
	/**
	 * Permissions that RequestLogIn asks for through authorize.
	 */
	private final String[] mPermissions =
		{   "publish_stream",
			"read_friendlists",
			"user_photos",
			"user_location",
			"user_birthday",
			"email"
		};
		
	/**
	 * At most one deferred request of each kind is kept: a new call made while logged out
	 * interrupts the waiting worker and replaces it, so only the latest request of that kind is
	 * sent after login.
	 */
	private Thread mPostPhotoAfterLoginWorker = null;
	private Thread mPostWallAfterLoginWorker = null;
	private Thread mRequestProfileAfterLoginWorker = null;
	private Thread mRequestFriendsAfterLoginWorker = null;
	private Thread mRequestProfilePicAfterLoginWorker = null;

///////////////////////////////////////////////////////////////////////////////////////
// Native Functions
///////////////////////////////////////////////////////////////////////////////////////

	private native void Cross_iFacebook_EventPacker_Native( int eventIn, int opCodeIn, Object dataIn );

///////////////////////////////////////////////////////////////////////////////////////
// Initialization
///////////////////////////////////////////////////////////////////////////////////////

	Cross_JavaFacebook( Activity activityIn, String APIKey )
	{
		this.mFacebook = new Facebook(APIKey);
		// The runner wraps the session so its requests use the same login state.
		this.mAsyncRunner = new AsyncFacebookRunner(this.mFacebook);
	}

///////////////////////////////////////////////////////////////////////////////////////
// Authorization Methods
///////////////////////////////////////////////////////////////////////////////////////

	public boolean RequestLogIn( Activity activityIn )
	{
		// Returns false and starts nothing when already logged in, so in that case no LogIn event
		// follows from this call.
		if ( this.mFacebook.isSessionValid() )
		{
			Cross_JavaLog.e( "facebook", "already logged in" );
			return false;
		}
		
		Cross_JavaLog.d( "facebook", "sending login request" );
		// authorize shows the login dialog and returns before the user answers; the outcome
		// arrives through LoginDialogListener, so true only means the dialog was requested.
		this.mFacebook.authorize( activityIn, this.mPermissions, new LoginDialogListener() );
		return true;
	}

	public boolean RequestLogOut( Activity activityIn )
	{
		// Returns false without contacting the server when there is no session to end.
		if ( ! this.mFacebook.isSessionValid() )
		{
			Cross_JavaLog.e( "facebook", "not currently logged in" );
			return false;
		}
		
		Cross_JavaLog.d( "facebook", "sending logout request" );
		// LogoutRequestListener receives the server's answer on the runner's thread.
		this.mAsyncRunner.logout( activityIn, new LogoutRequestListener() );
		return true;
	}

///////////////////////////////////////////////////////////////////////////////////////
// Wall-Post Methods
///////////////////////////////////////////////////////////////////////////////////////

	public void RequestPostWall( String fbIDIn, String messageIn )
	{
		// Without a session the post is handed to a worker and this call returns with no event;
		// the event comes later from the repeated request or from the worker's timeout.
		if ( ! this.mFacebook.isSessionValid() )
		{
			// Stops the earlier waiting worker so two deferred wall posts cannot both fire after
			// login.
			if ( this.mPostWallAfterLoginWorker != null )
			{
				this.mPostWallAfterLoginWorker.interrupt();
				this.mPostWallAfterLoginWorker = null;
			}
			
			// retry this request from a worker once the session becomes valid
			this.mPostWallAfterLoginWorker = this.RequestPostWallAfterLoggedIn( fbIDIn, messageIn );
			return;
		}
		
		Bundle params = new Bundle();
		params.putString( "message", messageIn );
		params.putString( "access_token", this.mFacebook.getAccessToken() );
		AsyncFacebookRunner.RequestListener listener = new RequestPostWallListener();
		// A null target posts to the logged-in user's own feed, giving the path "me/feed"; the
		// state 0 comes back to RequestPostWallListener, which uses it as the WallPost op code.
		this.mAsyncRunner.request( (fbIDIn == null?"me" :fbIDIn) + "/feed", params, "POST", listener, 0 );
	}
	
	/**
	 * Starts and returns a thread that polls the session every 100 ms and calls RequestPostWall
	 * again once it is valid; the caller stores the thread so a later request or a cancelled login
	 * can interrupt it.
	 */
	private Thread RequestPostWallAfterLoggedIn( String fbIDIn, String messageIn )
	{
		Thread worker = new Thread()
		{
			// Counts sleeps for this worker only, so each deferred request gets its own timeout.
			int counter = 0;
			
			@Override
			public void run ()
			{
				while ( true )
				{
					if (Cross_JavaFacebook.this.mFacebook.isSessionValid() )
					{
						// The session was just seen as valid, so the repeated call normally goes
						// straight to the Graph request instead of starting another worker.
						Cross_JavaFacebook.this.RequestPostWall( fbIDIn, messageIn );
						break;
					}
					
					try
					{
						this.sleep(100); //100 ms
					}
					catch (InterruptedException e)
					{
						// An interrupt comes from a newer wall post request or from a cancelled
						// login; the worker ends without sending any event.
						Cross_JavaLog.w("Cross_JavaFacebook", "RequestPostWallAfterLoggedIn: interrupted, destroying self");
						return;
					}
					
					// The test runs after each sleep and before the increment, so the worker gives
					// up when counter reaches 901, after 902 sleeps of 100 ms, about 90 seconds;
					// it reports an Error event tagged WallPost whose two strings sit where a
					// Graph error's message and type go.
					if ( counter > 15*60 ) //give up after about 900 polls
					{
						Cross_JavaLog.e("Cross_JavaFacebook", "RequestPostWallAfterLoggedIn: post wall request timed out");
						Cross_iFacebook_EventPacker_Native( Cross_JavaFacebook.kCrs_iFacebook_Error, Cross_JavaFacebook.kCrs_iFacebook_WallPost, new String[]{"timed out", "my type"} );
						return;
					}
					counter++;
				}
			}
		};
		worker.start();
		return worker;
	}

///////////////////////////////////////////////////////////////////////////////////////
// Gallery-Post Methods
///////////////////////////////////////////////////////////////////////////////////////

	public void RequestPostPhoto( String albumIDin, String captionIn, byte[] imageDataIn )
	{
		// Without a session the upload is deferred like a wall post, and the worker keeps a
		// reference to the image bytes until it sends them or stops.
		if ( ! this.mFacebook.isSessionValid() )
		{
			if ( this.mPostPhotoAfterLoginWorker != null )
			{
				this.mPostPhotoAfterLoginWorker.interrupt();
				this.mPostPhotoAfterLoginWorker = null;
			}
			
			// retry this request from a worker once the session becomes valid
			this.mPostPhotoAfterLoginWorker = this.RequestPostPhotoAfterLoggedIn( albumIDin, captionIn, imageDataIn );
			return;
		}
		
		Bundle params = new Bundle();
		params.putString( "access_token", this.mFacebook.getAccessToken() );
		// The image goes as raw bytes under "source" and the caption under "message"; the runner
		// sends the byte array as the uploaded photo.
		params.putByteArray( "source", imageDataIn );
		params.putString( "message", captionIn );

		AsyncFacebookRunner.RequestListener listener = new RequestPostPhotoListener();
		// A null album uploads to the user's own photos, giving the path "me/photos"; the state 0
		// becomes the GalleryPost op code on success.
		this.mAsyncRunner.request( (albumIDin == null?"me" :albumIDin) + "/photos", params, "POST", listener, 0 );
	}
	
	/**
	 * Same polling as the wall post worker, repeating RequestPostPhoto with the same album,
	 * caption and image.
	 */
	private Thread RequestPostPhotoAfterLoggedIn( String albumIDin, String captionIn, byte[] imageDataIn )
	{
		Thread worker = new Thread()
		{
			int counter = 0;
			
			@Override
			public void run ()
			{
				while ( true )
				{
					if (Cross_JavaFacebook.this.mFacebook.isSessionValid() )
					{
						Cross_JavaFacebook.this.RequestPostPhoto( albumIDin, captionIn, imageDataIn );
						break;
					}
					
					try
					{
						this.sleep(100); //100 ms
					}
					catch (InterruptedException e)
					{
						Cross_JavaLog.w("Cross_JavaFacebook", "RequestPostPhotoAfterLoggedIn: interrupted, destroying self");
						return;
					}
					
					if ( counter > 15*60 ) //give up after about 900 polls
					{
						Cross_JavaLog.e("Cross_JavaFacebook", "RequestPostPhotoAfterLoggedIn: post photo request timed out");
						// The timeout report uses the GalleryPost op code so native code can tell
						// which deferred request expired.
						Cross_iFacebook_EventPacker_Native( Cross_JavaFacebook.kCrs_iFacebook_Error, Cross_JavaFacebook.kCrs_iFacebook_GalleryPost, new String[]{"timed out", "my type"} );
						return;
					}
					counter++;
				}
			}
		};
		worker.start();
		return worker;
	}
	
	
///////////////////////////////////////////////////////////////////////////////////////
// Profile Methods
///////////////////////////////////////////////////////////////////////////////////////

	public void RequestProfile( String fbIDIn, int typeIn )
	{
		// Deferred like the other requests; the profile type is kept so the repeated call asks for
		// the same fields.
		if ( ! this.mFacebook.isSessionValid() )
		{
			if ( this.mRequestProfileAfterLoginWorker != null )
			{
				this.mRequestProfileAfterLoginWorker.interrupt();
				this.mRequestProfileAfterLoginWorker = null;
			}
			
			// retry this request from a worker once the session becomes valid
			this.mRequestProfileAfterLoginWorker = this.RequestProfileAfterLoggedIn( fbIDIn, typeIn );
			return;
		}
		
		Bundle params = new Bundle();
		// The type selects the Graph fields: Basic asks for id and name only, Extended adds the
		// six fields that RequestProfileListener reads for its eight-string payload.
		switch ( typeIn )
		{
			case Cross_JavaFacebook.kCrs_iFBProfile_Basic:
				params.putString( "fields", "id, name" );
				break;

			case Cross_JavaFacebook.kCrs_iFBProfile_Extended:
				params.putString( "fields", "id, name, gender, locale, birthday, email, location, picture" );
				break;
			
			// An unknown type sends the request without a fields parameter, and
			// RequestProfileListener has no case for that type, so no Profile event is sent for
			// it.
			default: //nothing we can do
				break;
		}

		AsyncFacebookRunner.RequestListener listener = new RequestProfileListener();
		// typeIn is boxed to an Integer as request state, so the listener can both pick the
		// payload layout and send it as the Profile op code; a null ID queries "me".
		this.mAsyncRunner.request( fbIDIn == null?"me" :fbIDIn, params, "GET", listener, typeIn );
	}
	
	/**
	 * Polls like the other workers and repeats RequestProfile with the same ID and type.
	 */
	private Thread RequestProfileAfterLoggedIn( String fbIDIn, int typeIn )
	{
		Thread worker = new Thread()
		{
			int counter = 0;
			
			@Override
			public void run ()
			{
				while ( true )
				{
					if (Cross_JavaFacebook.this.mFacebook.isSessionValid() )
					{
						Cross_JavaFacebook.this.RequestProfile( fbIDIn, typeIn );
						break;
					}
					
					try
					{
						this.sleep(100); //100 ms
					}
					catch (InterruptedException e)
					{
						Cross_JavaLog.w("Cross_JavaFacebook", "RequestProfileAfterLoggedIn: interrupted, destroying self");
						return;
					}
					
					if ( counter > 15*60 ) //give up after about 900 polls
					{
						Cross_JavaLog.e("Cross_JavaFacebook", "RequestProfileAfterLoggedIn: profile request timed out");
						// Reports the timeout with the Profile op code.
						Cross_iFacebook_EventPacker_Native( Cross_JavaFacebook.kCrs_iFacebook_Error, Cross_JavaFacebook.kCrs_iFacebook_Profile, new String[]{"timed out", "my type"} );
						return;
					}
					counter++;
				}
			}
		};
		worker.start();
		return worker;
	}

	
///////////////////////////////////////////////////////////////////////////////////////
// Profile Pic Methods
///////////////////////////////////////////////////////////////////////////////////////

	public void RequestProfilePic( String fbIDIn, int typeIn )
	{
		// Deferred like the other requests until the session is valid.
		if ( ! this.mFacebook.isSessionValid() )
		{
			if ( this.mRequestProfilePicAfterLoginWorker != null )
			{
				this.mRequestProfilePicAfterLoginWorker.interrupt();
				this.mRequestProfilePicAfterLoginWorker = null;
			}
			
			// retry this request from a worker once the session becomes valid
			this.mRequestProfilePicAfterLoginWorker = this.RequestProfilePicAfterLoggedIn( fbIDIn, typeIn );
			return;
		}
		
		try
		{
			URL picURL;
			// Pictures skip the async runner: the URL is built here with the access token in its
			// query and fetched by RequestProfilePicHelper.
			switch ( typeIn )
			{
				case Cross_JavaFacebook.kCrs_iFBPic_Square:
					picURL = new URL( "https://graph.facebook.com/" + (fbIDIn == null?"me" :fbIDIn) + "/picture?type=square&access_token=" + this.mFacebook.getAccessToken());
					break;
				case Cross_JavaFacebook.kCrs_iFBPic_Small:
					picURL  = new URL( "https://graph.facebook.com/" + (fbIDIn == null?"me" :fbIDIn) + "/picture?type=small&access_token=" + this.mFacebook.getAccessToken());
					break;
				case Cross_JavaFacebook.kCrs_iFBPic_Normal:
					picURL = new URL( "https://graph.facebook.com/" + (fbIDIn == null?"me" :fbIDIn) + "/picture?type=normal&access_token=" + this.mFacebook.getAccessToken());
					break;
				case Cross_JavaFacebook.kCrs_iFBPic_Large:
					picURL  = new URL( "https://graph.facebook.com/" + (fbIDIn == null?"me" :fbIDIn) + "/picture?type=large&access_token=" + this.mFacebook.getAccessToken() );
					break;
				
				default: //default
					// An out-of-range type still fetches the square picture, but typeIn itself is
					// passed on as state, so the ProfilePic event carries the original value as
					// its op code.
					picURL  = new URL( "https://graph.facebook.com/" + (fbIDIn == null?"me" :fbIDIn) + "/picture?type=square&access_token=" + this.mFacebook.getAccessToken());
					break;
			}

			// the query carries the access token, so only the path is logged
			Cross_JavaLog.d( "pic url", picURL.getPath() );
			RequestProfilePicListener listener = new RequestProfilePicListener();
			// typeIn travels as state and comes back as the op code of the ProfilePic event.
			this.RequestProfilePicHelper( picURL, listener, typeIn );
		}
		catch (MalformedURLException e)
		{
			// A malformed URL here is only logged; no event reaches native code for this request.
			Cross_JavaLog.e("Cross_JavaFacebook", "RequestProfilePic: Exception: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Downloads and decodes the picture on a new thread and calls the listener from that thread,
	 * so the listener and the native call run off the caller's thread.
	 */
	private void RequestProfilePicHelper( final URL pic_urlIn, final RequestProfilePicListener listenerIn, final Object stateIn )
	{
		new Thread()
		{
			@Override public synchronized void run()
			{
				try
				{
					// Opening the stream performs the HTTP request; a connection failure or an
					// error status ends in IOException and is passed to onIOException.
					InputStream pic_stream = pic_urlIn.openConnection().getInputStream();
					// decodeStream returns null when the bytes are not a decodable image, which
					// the check below handles.
					Bitmap pic_bitmap = BitmapFactory.decodeStream( pic_stream );
					pic_stream.close();
					// an answer that is not an image, such as an error body, fails like a broken download
					if ( pic_bitmap == null )
					{
						throw new IOException( "not an image: " + pic_urlIn.getPath() );
					}
					// stateIn is the Integer size code passed in by RequestProfilePic.
					listenerIn.onComplete( pic_bitmap, stateIn );
				}
				catch ( MalformedURLException e )
				{
					listenerIn.onMalformedURLException( e, stateIn );
				}
				catch ( IOException e )
				{
					listenerIn.onIOException( e, stateIn );
				}
			}
		}.start();
	}
	
	/**
	 * Polls like the other workers and repeats RequestProfilePic with the same ID and size.
	 */
	private Thread RequestProfilePicAfterLoggedIn( String fbIDIn, int typeIn )
	{
		Thread worker = new Thread()
		{
			int counter = 0;
			
			@Override
			public void run ()
			{
				while ( true )
				{
					if (Cross_JavaFacebook.this.mFacebook.isSessionValid() )
					{
						Cross_JavaFacebook.this.RequestProfilePic( fbIDIn, typeIn );
						break;
					}
					
					try
					{
						this.sleep(100); //100 ms
					}
					catch (InterruptedException e)
					{
						Cross_JavaLog.w("Cross_JavaFacebook", "RequestProfilePicAfterLoggedIn: interrupted, destroying self");
						return;
					}
					
					if ( counter > 15*60 ) //give up after about 900 polls
					{
						Cross_JavaLog.e("Cross_JavaFacebook", "RequestProfilePicAfterLoggedIn: profile request timed out");
						// Reports the timeout with the ProfilePic op code.
						Cross_iFacebook_EventPacker_Native( Cross_JavaFacebook.kCrs_iFacebook_Error, Cross_JavaFacebook.kCrs_iFacebook_ProfilePic, new String[]{"timed out", "my type"} );
						return;
					}
					counter++;
				}
			}
		};
		worker.start();
		return worker;
	}

///////////////////////////////////////////////////////////////////////////////////////
// Friends Methods
///////////////////////////////////////////////////////////////////////////////////////

	public void RequestFriends( String fbIDIn )
	{
		// Deferred like the other requests until the session is valid.
		if ( ! this.mFacebook.isSessionValid() )
		{
			if ( this.mRequestFriendsAfterLoginWorker != null )
			{
				this.mRequestFriendsAfterLoginWorker.interrupt();
				this.mRequestFriendsAfterLoginWorker = null;
			}
			
			// retry this request from a worker once the session becomes valid
			this.mRequestFriendsAfterLoginWorker = this.RequestFriendsAfterLoggedIn( fbIDIn );
			return;
		}
		
		Bundle params = new Bundle();

		AsyncFacebookRunner.RequestListener listener = new RequestFriendsListener();
		// A null ID lists the user's own friends through "me/friends"; RequestFriendsListener
		// reads the friends from the answer's data array.
		this.mAsyncRunner.request( (fbIDIn == null?"me" :fbIDIn) + "/friends", params, "GET", listener, 0 );
	}
	
	/**
	 * Polls like the other workers and repeats RequestFriends with the same ID.
	 */
	private Thread RequestFriendsAfterLoggedIn( String fbIDIn )
	{
		Thread worker = new Thread()
		{
			int counter = 0;
			
			@Override
			public void run ()
			{
				while ( true )
				{
					if (Cross_JavaFacebook.this.mFacebook.isSessionValid() )
					{
						Cross_JavaFacebook.this.RequestFriends( fbIDIn );
						break;
					}
					
					try
					{
						this.sleep(100); //100 ms
					}
					catch (InterruptedException e)
					{
						Cross_JavaLog.w("Cross_JavaFacebook", "RequestFriendsAfterLoggedIn: interrupted, destroying self");
						return;
					}
					
					if ( counter > 15*60 ) //give up after about 900 polls
					{
						Cross_JavaLog.e("Cross_JavaFacebook", "RequestFriendsAfterLoggedIn: profile request timed out");
						// Reports the timeout with the Friends op code.
						Cross_iFacebook_EventPacker_Native( Cross_JavaFacebook.kCrs_iFacebook_Error, Cross_JavaFacebook.kCrs_iFacebook_Friends, new String[]{"timed out", "my type"} );
						return;
					}
					counter++;
				}
			}
		};
		worker.start();
		return worker;
	}
		
///////////////////////////////////////////////////////////////////////////////////////
// Dialog Listeners
///////////////////////////////////////////////////////////////////////////////////////
	private abstract class CrossDialogListener implements Facebook.DialogListener
	{
		/**
		 * Failures from the server or the dialog during login reach native code as an Error event
		 * with op code Exception and the error text as payload.
		 */
		public void onFacebookError( FacebookError e )
		{
			Cross_JavaLog.e("facebook","LoginDialogListener: onFacebookError: " + e.toString());
			Cross_iFacebook_EventPacker_Native( Cross_JavaFacebook.kCrs_iFacebook_Error, Cross_JavaFacebook.kCrs_iFacebook_Exception, e.toString() );
		}
		public void onError( DialogError e )
		{
			Cross_JavaLog.e( "facebook", "LoginDialogListener: onError: " + e.toString() );
			Cross_iFacebook_EventPacker_Native( Cross_JavaFacebook.kCrs_iFacebook_Error, Cross_JavaFacebook.kCrs_iFacebook_Exception, e.toString() );
		}
		/**
		 * Cancelling login sends no event, but it interrupts every waiting worker and clears its
		 * field, so deferred requests end now instead of running out their 90-second poll.
		 */
		public void onCancel()
		{
			Cross_JavaLog.d("facebook","LoginDialogListener: onCancel");
			
			if ( Cross_JavaFacebook.this.mPostPhotoAfterLoginWorker != null )
			{
				Cross_JavaFacebook.this.mPostPhotoAfterLoginWorker.interrupt();
				Cross_JavaFacebook.this.mPostPhotoAfterLoginWorker = null;
			}
			if ( Cross_JavaFacebook.this.mPostWallAfterLoginWorker != null )
			{
				Cross_JavaFacebook.this.mPostWallAfterLoginWorker.interrupt();
				Cross_JavaFacebook.this.mPostWallAfterLoginWorker = null;
			}
			if ( Cross_JavaFacebook.this.mRequestProfileAfterLoginWorker != null )
			{
				Cross_JavaFacebook.this.mRequestProfileAfterLoginWorker.interrupt();
				Cross_JavaFacebook.this.mRequestProfileAfterLoginWorker = null;
			}
			if ( Cross_JavaFacebook.this.mRequestFriendsAfterLoginWorker != null )
			{
				Cross_JavaFacebook.this.mRequestFriendsAfterLoginWorker.interrupt();
				Cross_JavaFacebook.this.mRequestFriendsAfterLoginWorker = null;
			}
			if ( Cross_JavaFacebook.this.mRequestProfilePicAfterLoginWorker != null )
			{
				Cross_JavaFacebook.this.mRequestProfilePicAfterLoginWorker.interrupt();
				Cross_JavaFacebook.this.mRequestProfilePicAfterLoginWorker = null;
			}
		}
	}
	
	/**
	 * Passed to authorize by RequestLogIn; errors and cancel come from CrossDialogListener.
	 */
	public class LoginDialogListener extends CrossDialogListener
	{
		public void onComplete( Bundle values )
		{
			Cross_JavaLog.d("facebook","LoginDialogListener: onComplete");
			// Only the LogIn event is sent here; each waiting worker notices the valid session on
			// its own next poll and repeats its request.
			Cross_iFacebook_EventPacker_Native( Cross_JavaFacebook.kCrs_iFacebook_LogIn, 0, null );
		}
	}
	
///////////////////////////////////////////////////////////////////////////////////////
// RequestListeners
///////////////////////////////////////////////////////////////////////////////////////
	
	public abstract class CrossRequestListener implements AsyncFacebookRunner.RequestListener
	{
		/**
		 * Shared failure handlers for Graph requests: each one logs and sends an Error event with
		 * op code Exception and the exception text, whichever request failed.
		 */
		public void onFacebookError( FacebookError e, final Object stateIn )
		{
			Cross_JavaLog.e("Facebook", e.getMessage());
			e.printStackTrace();
			Cross_iFacebook_EventPacker_Native( Cross_JavaFacebook.kCrs_iFacebook_Error, Cross_JavaFacebook.kCrs_iFacebook_Exception, e.toString() );
		}
		public void onFileNotFoundException( FileNotFoundException e, final Object stateIn )
		{
			Cross_JavaLog.e("Facebook", e.getMessage());
			e.printStackTrace();
			Cross_iFacebook_EventPacker_Native( Cross_JavaFacebook.kCrs_iFacebook_Error, Cross_JavaFacebook.kCrs_iFacebook_Exception, e.toString() );
		}
		public void onIOException( IOException e, final Object stateIn )
		{
			Cross_JavaLog.e("Facebook", e.getMessage());
			e.printStackTrace();
			Cross_iFacebook_EventPacker_Native( Cross_JavaFacebook.kCrs_iFacebook_Error, Cross_JavaFacebook.kCrs_iFacebook_Exception, e.toString() );
		}
		public void onMalformedURLException( MalformedURLException e, final Object stateIn )
		{
			Cross_JavaLog.e("Facebook", e.getMessage());
			e.printStackTrace();
			Cross_iFacebook_EventPacker_Native( Cross_JavaFacebook.kCrs_iFacebook_Error, Cross_JavaFacebook.kCrs_iFacebook_Exception, e.toString() );
		}
	}
	
	/**
	 * Receives the logout answer from the async runner started by RequestLogOut.
	 */
	public class LogoutRequestListener extends CrossRequestListener
	{
		public void onComplete( final String responseIn, final Object stateIn )
		{
			Cross_JavaLog.d("Cross_JavaFacebook", "LogoutRequestListener: DONE. response: " + responseIn );
			
			// Any answer other than the exact text true sends an Error event tagged LogOut; the
			// LogOut event on the next line is sent after it either way.
			if ( responseIn.isEmpty() || !responseIn.equals("true") )
			{
				Cross_iFacebook_EventPacker_Native( Cross_JavaFacebook.kCrs_iFacebook_Error, Cross_JavaFacebook.kCrs_iFacebook_LogOut, null );
			}
			// State null gives op code 0; otherwise the Integer state given with the request
			// becomes the op code.
			Cross_iFacebook_EventPacker_Native( Cross_JavaFacebook.kCrs_iFacebook_LogOut, stateIn == null?0:(Integer)stateIn, null );
		}
	}
	
	public class RequestPostWallListener extends CrossRequestListener
	{
		public void onComplete( final String responseIn, final Object stateIn )
		{
			Cross_JavaLog.d("Cross_JavaFacebook", "RequestWallPostListener: DONE. Response: " + responseIn );

			try
			{
				// A Graph failure comes back as a JSON object with an error member; its message
				// and type go to native code as an Error event tagged WallPost, and the return
				// skips the success event.
				JSONObject json = new JSONObject( responseIn );
				if ( json.has("error") )
				{
					JSONObject error = json.getJSONObject("error");
					String[] out = new String[2];
					out[0] = error.getString("message");
					out[1] = error.getString("type");
					Cross_iFacebook_EventPacker_Native( Cross_JavaFacebook.kCrs_iFacebook_Error, Cross_JavaFacebook.kCrs_iFacebook_WallPost, out );
					return;
				}
			}
			catch (Exception e)
			{
				Cross_JavaLog.e("Cross_JavaFacebook", "Exception: " + e.getMessage());
				e.printStackTrace();
				Cross_iFacebook_EventPacker_Native( Cross_JavaFacebook.kCrs_iFacebook_Error, Cross_JavaFacebook.kCrs_iFacebook_Exception, null );
			}
			// RequestPostWall passes state 0, so a successful post arrives as a WallPost event
			// with op code 0 and no payload.
			Cross_iFacebook_EventPacker_Native( Cross_JavaFacebook.kCrs_iFacebook_WallPost, stateIn == null?0:(Integer)stateIn, null );
		}
	}

	public class RequestPostPhotoListener extends CrossRequestListener
	{
		public void onComplete( final String responseIn, final Object stateIn )
		{
			Cross_JavaLog.d("request", "DONE. response: " + responseIn );

			try
			{
				// Same error handling as the wall post listener, tagged GalleryPost instead.
				JSONObject json = new JSONObject( responseIn );
				if ( json.has("error") )
				{
					JSONObject error = json.getJSONObject("error");
					String[] out = new String[2];
					out[0] = error.getString("message");
					out[1] = error.getString("type");
					Cross_iFacebook_EventPacker_Native( Cross_JavaFacebook.kCrs_iFacebook_Error, Cross_JavaFacebook.kCrs_iFacebook_GalleryPost, out );
					return;
				}
			}
			catch (Exception e)
			{
				Cross_JavaLog.e("Cross_JavaFacebook", "Exception: " + e.getMessage());
				e.printStackTrace();
				Cross_iFacebook_EventPacker_Native( Cross_JavaFacebook.kCrs_iFacebook_Error, Cross_JavaFacebook.kCrs_iFacebook_Exception, null );
			}
			// RequestPostPhoto passes state 0, so success arrives as GalleryPost with op code 0
			// and no payload.
			Cross_iFacebook_EventPacker_Native( Cross_JavaFacebook.kCrs_iFacebook_GalleryPost, stateIn == null?0:(Integer)stateIn, null );
		}
	}

	/**
	 * Turns the profile JSON into a string array whose layout depends on the profile type sent as
	 * request state.
	 */
	public class RequestProfileListener extends CrossRequestListener
	{
		public void onComplete( final String responseIn, final Object stateIn )
		{
			Cross_JavaLog.d("request", "DONE. response: " + responseIn );

			try
			{
				JSONObject json = new JSONObject( responseIn );
				
				if ( json.has("error") )
				{
					JSONObject error = json.getJSONObject("error");
					String[] out = new String[2];
					out[0] = error.getString("message");
					out[1] = error.getString("type");
					Cross_iFacebook_EventPacker_Native( Cross_JavaFacebook.kCrs_iFacebook_Error, Cross_JavaFacebook.kCrs_iFacebook_Profile, out );
					return;
				}
				
				// The state is the type given to RequestProfile; parsing its text form turns a
				// non-numeric state into NumberFormatException, handled below.
				switch ( Integer.parseInt(stateIn.toString()) )
				{
					case Cross_JavaFacebook.kCrs_iFBProfile_Basic:
					{
						// Basic payload is two strings, id then name.
						String[] out = new String[2];
						out[0] = json.getString("id");
						out[1] = json.getString("name");
						Cross_iFacebook_EventPacker_Native( Cross_JavaFacebook.kCrs_iFacebook_Profile, stateIn == null?0:(Integer)stateIn, out );
					}
					break;
					
					case Cross_JavaFacebook.kCrs_iFBProfile_Extended:
					{		
						// Extended payload is eight strings in fixed order: id, name, gender,
						// locale, birthday, email, location name and picture. getString throws
						// JSONException when a field is absent, for example an email the user did
						// not share, and then the whole profile is reported as Error with op code
						// Exception.
						String[] out = new String[8];
						out[0] = json.getString("id");
						out[1] = json.getString("name");
						out[2] = json.getString("gender");
						out[3] = json.getString("locale");
						out[4] = json.getString("birthday");
						out[5] = json.getString("email");
						// The location member is an object; it is parsed again from its text form
						// to read its name.
						JSONObject jo = new JSONObject(json.getString( "location" ));
						out[6] = jo.getString( "name" );
						out[7] = json.getString("picture");
						Cross_iFacebook_EventPacker_Native( Cross_JavaFacebook.kCrs_iFacebook_Profile, stateIn == null?0:(Integer)stateIn, out );
					}
					break;
				}
			}
			catch ( JSONException e )
			{ //reading json
				// Any missing or mistyped field ends here, and native code receives no partial
				// profile.
				Cross_JavaLog.e( "", "Failed to load from JSON: " + e.getMessage() );
				e.printStackTrace();
				Cross_iFacebook_EventPacker_Native( Cross_JavaFacebook.kCrs_iFacebook_Error, Cross_JavaFacebook.kCrs_iFacebook_Exception, null );
			}
			catch ( NumberFormatException e )
			{
				Cross_JavaLog.e( "", "Could not understand incoming data: " + e.getMessage() );
				e.printStackTrace();
				Cross_iFacebook_EventPacker_Native( Cross_JavaFacebook.kCrs_iFacebook_Error, Cross_JavaFacebook.kCrs_iFacebook_Exception, null );
			}
		}
	}
	
	/**
	 * Not an SDK listener: RequestProfilePicHelper calls it directly from its download thread.
	 */
	public class RequestProfilePicListener
	{
		public void onComplete( final Bitmap responseIn, final Object stateIn )
		{
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			// Re-encodes the decoded bitmap as PNG so native code receives image file bytes rather
			// than raw pixels; PNG is lossless, so the quality value 100 has no effect.
			responseIn.compress(Bitmap.CompressFormat.PNG, 100, bs);
			// The op code is the picture size passed as state, and the payload is the PNG byte
			// array.
			Cross_iFacebook_EventPacker_Native( Cross_JavaFacebook.kCrs_iFacebook_ProfilePic, stateIn == null?0:(Integer)stateIn, bs.toByteArray() );
		}
		
		public void onMalformedURLException( MalformedURLException e, final Object stateIn )
		{
			Cross_JavaLog.e("Cross_JavaFacebook", "RequestProfilePicListener: Exception: " + e.getMessage());
			e.printStackTrace();
			// Download failures send an Error event with op code Exception and no payload, so
			// native code does not learn which size failed.
			Cross_iFacebook_EventPacker_Native( Cross_JavaFacebook.kCrs_iFacebook_Error, Cross_JavaFacebook.kCrs_iFacebook_Exception, null );
		}
		
		public void onIOException( IOException e, final Object stateIn )
		{
			Cross_JavaLog.e("Cross_JavaFacebook", "RequestProfilePicListener: Exception: " + e.getMessage());
			e.printStackTrace();
			Cross_iFacebook_EventPacker_Native( Cross_JavaFacebook.kCrs_iFacebook_Error, Cross_JavaFacebook.kCrs_iFacebook_Exception, null );
		}
	}

	/**
	 * Turns the friends list into one flat array of id and name pairs.
	 */
	public class RequestFriendsListener extends CrossRequestListener
	{
		public void onComplete( final String responseIn, final Object stateIn )
		{
			Cross_JavaLog.d("request", "DONE. response: " + responseIn );

			try
			{
				JSONObject json = new JSONObject(responseIn);
				String[] out;
				if ( json.has("error") )
				{
					JSONObject error = json.getJSONObject("error");
					out = new String[2];
					out[0] = error.getString("message");
					out[1] = error.getString("type");
					Cross_iFacebook_EventPacker_Native( Cross_JavaFacebook.kCrs_iFacebook_Error, Cross_JavaFacebook.kCrs_iFacebook_Friends, out );
					return;
				}
					
				// The friends sit in the answer's data array; a missing data member throws and is
				// reported by the catch below.
				JSONArray jsonArray = json.getJSONArray("data");
				int array_size = jsonArray.length();
				// Two slots per friend: with three friends the array holds six strings, the second
				// friend's id at index 2 and name at index 3; an empty list sends a zero-length
				// array.
				out = new String[2*array_size];
				
				for (int i = 0; i < array_size; i++)
				{
					JSONObject jo = jsonArray.getJSONObject(i);
					out[i*2] = jo.getString("id");
					out[i*2+1] = jo.getString("name");
				}
				
				Cross_iFacebook_EventPacker_Native( Cross_JavaFacebook.kCrs_iFacebook_Friends, stateIn == null?0:(Integer)stateIn, out );
			}
			catch (Exception e)
			{
				// Any parse failure, including a friend entry without id or name, sends an Error
				// event with op code Exception and no friend data at all.
				Cross_JavaLog.e("Cross_JavaFacebook", "Exception: " + e.getMessage());
				e.printStackTrace();
				Cross_iFacebook_EventPacker_Native( Cross_JavaFacebook.kCrs_iFacebook_Error, Cross_JavaFacebook.kCrs_iFacebook_Exception, null );
			}
		}
	}
}
