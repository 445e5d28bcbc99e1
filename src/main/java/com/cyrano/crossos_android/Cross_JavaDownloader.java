/*
 * Tracks downloads handed to Android's DownloadManager by URL and reports each state change to
 * native code through one native callback. A two-way map between DownloadManager ids and URLs is
 * the shared state: it is restored from app-private files at construction, filled by
 * requestDownload, read by a 500 ms timer, the completion broadcast and requestStatus, and saved
 * in CleanUp. Those three paths queue QueryDLMgrTask queries that report paused, pending, running,
 * successful or failed status. On success the file is copied into the app's files directory, then
 * the id is dropped from the map and from DownloadManager.
 */
package com.cyrano.crossos_android;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Cross_JavaDownloader
{

//=========================== Static constants ===============================
	
	public static final int       kCrs_Downloader_None       = 0;
	/**
	 * Event codes sent as the first argument of the native callback: one per DownloadManager
	 * status, plus Copying for progress of the local copy.
	 */
	public static final int       kCrs_Downloader_Complete   = 1;
	public static final int	      kCrs_Downloader_Error      = 2;
	public static final int       kCrs_Downloader_InProgress = 3;
	public static final int       kCrs_Downloader_Paused     = 4;
	public static final int       kCrs_Downloader_Pending    = 5;
	public static final int       kCrs_Downloader_Copying    = 6;
	
	/**
	 * Status string sent with an Error event when the URL cannot be parsed or the request cannot
	 * be enqueued.
	 */
	public static final String    ERROR_MALFORMED_URI   = "ERROR_MALFORMED_URI";
	
//=========================== private =======================================

	private static final String   TAG = "Cross_JavaDownloader";
	
	/**
	 * Taken from the activity in the constructor; if the service is missing, construction throws
	 * before anything is registered.
	 */
	private DownloadManager       mDlMgr                        = null;
	/**
	 * The app's private files directory; the persisted map files and the finished download copies
	 * both go here.
	 */
	private String                mStrLocalPath                 = null;
	private CrossDownloaderInternalState mInternalState         = null;
	/**
	 * Held around the native callbacks on the success and failure paths, around dropping an id
	 * that the database no longer has, and around saveState in CleanUp, so that these steps do not
	 * interleave.
	 */
	private Lock                  mNativeLock                   = null;
	
	/**
	 * Guards mOngoingTasks, which the main thread adds to and the tasks' background threads remove
	 * from.
	 */
	private Lock				  mOngoingTasksLock             = null;
	private ArrayList<AsyncTask<?, ?, ?>> mOngoingTasks         = null;
	private Handler               mHandler                      = null;
	
	/**
	 * Re-posts itself every 500 ms until CleanUp removes it from mHandler.
	 */
	private Runnable              mUpdateTimerTask              = null;
		
//============================ _Constructor =================================
	
		Cross_JavaDownloader(Activity activity) throws NullPointerException
		{
			mDlMgr = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
			if (mDlMgr == null)
			{
				throw new NullPointerException("Failed to find DOWNLOAD_SERVICE");
			}
			
			// CleanUp unregisters both receivers from the activity passed to it, so that activity
			// must be the same one.
			activity.registerReceiver(mOnComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
			activity.registerReceiver(mOnNotificationClick, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
			
			// Must be set before restoreState, which reads the map files from this directory.
			mStrLocalPath = activity.getFilesDir().toString();
			
			mNativeLock = new ReentrantLock();
			mOngoingTasksLock = new ReentrantLock();
			
			mInternalState = new CrossDownloaderInternalState();
			// If either file is missing or unreadable, the exception is logged and the maps keep
			// what was read so far; on a first run both are empty.
			mInternalState.restoreState();
			// synchronise internal state
			
			mOngoingTasks = new ArrayList<AsyncTask<?,?,?>>();
			// With no arguments the Handler binds to the constructing thread's looper, so the
			// timer runs on that thread.
			mHandler = new Handler();
			mUpdateTimerTask = new Runnable() 
			{
				@Override
				public void run() 
				{
					// Queuing the next run first makes the runnable repeat every 500 ms for as
					// long as it stays posted.
					mHandler.postDelayed(this, 500);
					doTimerUpdate();				
				}
			};
			mHandler.postDelayed(mUpdateTimerTask, 500);
			
			return;
		}
		
//============================ _Timer_Update =================================
		
		private void doTimerUpdate()
		{
			// getStringKeys returns a copy, so entries removed by tasks during the loop do not
			// disturb it; each tracked URL gets one new query per tick.
			for (String s : mInternalState.getStringKeys())
			{
				requestStatus(s);
			}
			
			return;
		}

//============================ _Terminate ====================================
	
		public void CleanUp(Activity activity)
		{
			Cross_JavaLog.d(TAG, "CleanUp called");
			
			// The timer stops first so that it queues no new tasks while the list is being
			// cancelled.
			mHandler.removeCallbacks(mUpdateTimerTask);
			
			mOngoingTasksLock.lock();
			for (AsyncTask<?,?,?> task : mOngoingTasks)
			{
				// doInBackground never checks isCancelled, so a task that is already running goes
				// on to its end and removes itself under the same lock.
				task.cancel(true);
			}
			mOngoingTasks.clear();
			mOngoingTasksLock.unlock();
			
			activity.unregisterReceiver(mOnComplete);
			activity.unregisterReceiver(mOnNotificationClick);		

			// Saving under the native lock keeps the maps from being written while a task is
			// reporting and dropping an id.
			mNativeLock.lock();
			mInternalState.saveState();	
			mNativeLock.unlock();
			
			return;
		}

//=========================== requestDownload ===============================
		
		public void requestDownload(String jstrUrl)
		{	
			int     localFlags;
			Uri     uri;
			
			// A URL that is already tracked is not enqueued again; its current status is reported
			// instead.
			if (mInternalState.getLong(jstrUrl) != null)
			{
				requestStatus(jstrUrl);
			}
			else
			{
				// Wi-Fi only; together with roaming disabled, other networks leave the download
				// paused.
				localFlags = DownloadManager.Request.NETWORK_WIFI;
				
				try
				{
					// Uri.parse throws NullPointerException for a null string, which is reported
					// as a malformed URI.
					uri = Uri.parse(jstrUrl);
				}
				catch (NullPointerException e)
				{
					Cross_JavaLog.e(TAG, e.getMessage());
					Cross_Downloader_EventPacker_Native(kCrs_Downloader_Error, jstrUrl, "0", "-1", ERROR_MALFORMED_URI);
					return;
				}
				
				// The request's destination is in the public Downloads directory, so that
				// directory is created first if it is absent.
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
				
				try
				{
					// The id returned by enqueue becomes the key for every later query, removal
					// and map lookup.
					Long lastDownload = mDlMgr.enqueue (new DownloadManager.Request(uri)
					.setAllowedNetworkTypes(localFlags)
					.setAllowedOverRoaming(false)
					.setTitle("Downloading:")
					.setDescription(jstrUrl)
					.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "cross.temp."));
					
					// record the current request
					mInternalState.insertRequest(lastDownload, jstrUrl);
					// two way HashMap
					Cross_JavaLog.d(TAG, "adding request " + lastDownload + " / " + jstrUrl);
				}
				catch (Exception e)
				{
					// Any enqueue failure, such as DownloadManager.Request rejecting a scheme
					// other than http or https, gets the same malformed-URI report as a parse
					// failure.
					Cross_JavaLog.e(TAG, e.getMessage());
					Cross_Downloader_EventPacker_Native(kCrs_Downloader_Error, jstrUrl, "0", "-1", ERROR_MALFORMED_URI);
					return;
				}
			}
			
			return;
		}
	
//=========================== cancelDownload ===============================	
		
		public void cancelDownload(String jstrUrl)
		{
			// Removes the download from DownloadManager first, if it is still tracked, then drops
			// both map entries for the URL.
			Long lId = mInternalState.getLong(jstrUrl);
			if (lId != null)
			{
				mDlMgr.remove(lId);
			}
			// Removing by URL clears both directions; if the URL was not tracked, the maps are
			// unchanged.
			mInternalState.removeRequest(null, jstrUrl);
		}
	
//====================== _dl_manager_broadcast_receiver ========================
		
	BroadcastReceiver mOnComplete = new BroadcastReceiver() 
	{
	   
		public void onReceive(Context ctxt, Intent intent) 
		{
		   
		   Cross_JavaLog.d(TAG,"mOnComplete: called");
		   
		   // ACTION_DOWNLOAD_COMPLETE carries the finished download's id under EXTRA_DOWNLOAD_ID.
		   Long lId = intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID);
		   if (mInternalState.getString(lId) ==  null)
		   {
			   // any one of 
	    	   // * notification
	    	   // * requestStatus
	    	   // * timer update
			   // has already taken care of this request, ignore.
		   	   Cross_JavaLog.w(TAG, "mOnComplete: nothing to do, request: " + lId + " has already been taken care of");
		   }
		   else
		   {
			   mOngoingTasksLock.lock();
			   // goAsync keeps the broadcast pending. The task finishes it once it has handled
			   // the download's status, whatever that is.
			   mOngoingTasks.add(new QueryDLMgrTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, lId, goAsync()));
			   
			   mOngoingTasksLock.unlock();
		   }
		   
		   
	   }
	};

	BroadcastReceiver mOnNotificationClick = new BroadcastReceiver() 
	{
		public void onReceive(Context ctxt, Intent intent) 
		{
			// Notification clicks are only logged.
			Cross_JavaLog.e(TAG, "mOnNotificationClick: called");
		}
	};

//=========================== requestStatus ===============================
	
	public void requestStatus(String strUrl)
	{
		// Each call adds one task to SERIAL_EXECUTOR, so queries from the timer, broadcasts and
		// callers run one at a time, in the order they were submitted.
		Long l = mInternalState.getLong(strUrl);
		if (l != null)
		{			
			mOngoingTasksLock.lock();
			// second parameter: no pending broadcast result to finish
			mOngoingTasks.add(new QueryDLMgrTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, l, null));
			mOngoingTasksLock.unlock();
		}
		else
		{
			// 	request has not been posted or has already been removed from dl manager
			Cross_JavaLog.w(TAG, "request has not posted or has already been removed from dl manager (" + strUrl + ")");
		}
		
		return;
	}

//=========================== _decodePendingReason ===============================
	
	private String decodePendingReason()
	{
		// The same string is returned whatever reason DownloadManager gives for a pending
		// download.
		return "DOWNLOAD_PENDING";
	}
	
//=========================== _decodePausedReason ===============================
	
	private String decodePausedReason(int iReason)
	{
		String strReason;
		
		// Maps DownloadManager's paused reason codes to names for the native status string; any
		// other code gives the fallback name.
		switch (iReason)
		{
		case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
			strReason = "PAUSED_QUEUED_FOR_WIFI";
			break;
		case DownloadManager.PAUSED_UNKNOWN:
			strReason = "PAUSED_UNKNOWN";
			break;
		case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
			strReason = "PAUSED_WAITING_FOR_NETWORK";
			break;
		case DownloadManager.PAUSED_WAITING_TO_RETRY:
			strReason = "PAUSED_WAITING_TO_RETRY";
			break;
		default:
			strReason = "UNRECOGNIZED_PAUSED_CODE";
		}
		
		return strReason;
	}

//=========================== _decodeErrorReason ===============================	

	private String decodeErrorReason(int iReason)
	{
		String strReason;
		
		switch (iReason)
		{
		case DownloadManager.ERROR_DEVICE_NOT_FOUND:
			// The reported name differs from the DownloadManager constant's name; native code sees
			// ERROR_DEVICE_SD_CARD_NOT_FOUND.
			strReason = "ERROR_DEVICE_SD_CARD_NOT_FOUND";
			break;
		case DownloadManager.ERROR_CANNOT_RESUME:
			strReason = "ERROR_CANNOT_RESUME";
			break;
		case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
			strReason = "ERROR_FILE_ALREADY_EXISTS";
			break;
		case DownloadManager.ERROR_FILE_ERROR:
			strReason = "ERROR_FILE_ERROR";
			break;
		case DownloadManager.ERROR_HTTP_DATA_ERROR:
			strReason = "ERROR_HTTP_DATA_ERROR";
			break;
		case DownloadManager.ERROR_INSUFFICIENT_SPACE:
			strReason = "ERROR_INSUFFICIENT_SPACE";
			break;
		case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
			strReason = "ERROR_TOO_MANY_REDIRECTS";
			break;
		case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
			strReason = "ERROR_UNHANDLED_HTTP_CODE";
			break;
		case DownloadManager.ERROR_UNKNOWN:
			strReason = "ERROR_UNKNOWN";
			break;
		default:
			strReason = "UNRECOGNIZED_ERROR_CODE";
		}
		
		return strReason;
	}

//============================ _dumpCursor ==================================
	
	private void dumpCursor(Cursor c)
	{
		// Debug helper: logs the main columns of the cursor's current row, which must already be
		// positioned.
		Cross_JavaLog.d(TAG, "COLUMN_ID: " + c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID)));
		Cross_JavaLog.d(TAG, "COLUMN_TOTAL_SIZE_BYTES: " + c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)));
		Cross_JavaLog.d(TAG, "COLUMN_BYTES_DOWNLOADED_SO_FAR: " + c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)));
		Cross_JavaLog.d(TAG, "COLUMN_LAST_MODIFIED_TIMESTAMP: " + c.getLong(c.getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP)));
		Cross_JavaLog.d(TAG, "COLUMN_LOCAL_URI: " + c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
		Cross_JavaLog.d(TAG, "COLUMN_STATUS: " + c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)));
		Cross_JavaLog.d(TAG, "COLUMN_REASON: " + c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON)));	
	}

//============================== _copy ======================================	

	private void copy(File src, File dst, String jstrUrl) throws IOException 
	
	{
		// Running byte count, sent with each Copying event.
		long iLenTotal = 0;
		
		// An earlier copy with the same name is deleted before writing.
		if (dst.exists())
		{
			dst.delete();
		}
		
	    InputStream in = new FileInputStream(src);
	    OutputStream out = null;
	    try
	    {
	        out = new FileOutputStream(dst);

	        // Transfer bytes from in to out
	        byte[] buf = new byte[1024];
	        int len;
	        // read returns -1 at end of file, which ends the loop; the buffer is never empty, so
	        // it never returns 0.
	        while ((len = in.read(buf)) > 0) 
	        {
	            out.write(buf, 0, len);
	            iLenTotal += len;

	            // One Copying event per chunk of up to 1024 bytes, against src.length() as the
	            // total; a 2500-byte file sends 1024/2500, 2048/2500, then 2500/2500.
	            Cross_Downloader_EventPacker_Native(kCrs_Downloader_Copying, jstrUrl, String.valueOf(iLenTotal), String.valueOf(src.length()), "OK");
	        }
	    }
	    finally
	    {
	        // The input stream is closed even if opening the output failed.
	        in.close();
	        if (out != null)
	        {
	            out.close();
	        }
	    }
	}
	
//============================ _QueryDLMgrTask ==================================	
	
	private class QueryDLMgrTask extends AsyncTask<Object, Void, Void>
	
	{
	    /**
	     * params[0] is the DownloadManager id (Long); params[1] is the broadcast's PendingResult,
	     * or null when the query came from requestStatus or the timer.
	     */
	    @Override
	    protected Void doInBackground(Object... params)
	    {
	    	Cursor c;
	    	int iStatus;
			int reason = 999;
						
			try
			{
				// If the query throws, the task only logs, removes itself from the list and
				// returns without reporting a status.
				c = mDlMgr.query(new DownloadManager.Query().setFilterById((Long) params[0]));
			}
			
			catch (Exception e)
			{
				e.printStackTrace();
				mOngoingTasksLock.lock();
				mOngoingTasks.remove(this);
				mOngoingTasksLock.unlock();
				return null;
			}
			
			if (c == null)
			{
				// With no cursor, an Error event names the URL and the id is dropped from the
				// maps.
				mNativeLock.lock();
				Cross_Downloader_EventPacker_Native(
				kCrs_Downloader_Error, 
				mInternalState.getString((Long) params[0]), 
				"0", 
				"-1", 
				"Download: " + mInternalState.getString((Long) params[0]) + " not found in database! removing reference ... ");
				
				mInternalState.removeRequest((Long) params[0], null);
				mNativeLock.unlock();
									
				mOngoingTasksLock.lock();
				mOngoingTasks.remove(this);
				mOngoingTasksLock.unlock();
			}
			else
			{
		   		// An empty cursor makes getInt throw CursorIndexOutOfBoundsException; the id is
		   		// then dropped and iStatus stays -999, which matches no case, so nothing is
		   		// reported.
		   		c.moveToFirst();
		    	iStatus = -999;
		    	try 
		    	{
		    		iStatus = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
		    	}
		    	catch (CursorIndexOutOfBoundsException e)
		    	{
		    		mInternalState.removeRequest((Long) params[0], null);
		    	}
		    	    	
		    	switch (iStatus)
		    	{
		    	// Byte counts are read with getString because the native callback takes every
		    	// number as a string.
		    	case DownloadManager.STATUS_PAUSED: 		
		    		reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
		    		Cross_Downloader_EventPacker_Native(
		    		kCrs_Downloader_Paused,
		    		mInternalState.getString((Long) params[0]),
		    		c.getString(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)),
		    		c.getString(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)), 
		    		decodePausedReason(reason));
		    	break;
		    		
		    	case DownloadManager.STATUS_PENDING: 
		    		 // This download is waiting to start.
			    	Cross_Downloader_EventPacker_Native(
			    	kCrs_Downloader_Pending,
			    	mInternalState.getString((Long) params[0]),
			    	c.getString(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)),
			    	c.getString(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)),
			    	decodePendingReason());
		    	break;
		    	case DownloadManager.STATUS_RUNNING: 
		    		 // The download is currently being performed.
		    		Cross_Downloader_EventPacker_Native(
		    		kCrs_Downloader_InProgress,
		    		mInternalState.getString((Long) params[0]),
		    		c.getString(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)),
		    		c.getString(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)), 
		    		"OK");
		    	break;
		    	case DownloadManager.STATUS_SUCCESSFUL: 
		    		 // Download finished successfully, copy the resulting file into local storage
		    		 // and remove the request from the download manager.
		    		 
		    		mNativeLock.lock(); // everything below runs under the native lock
		    		
		    		// COLUMN_LOCAL_URI holds a file: URI; File(URI) needs it to be absolute and
		    		// hierarchical.
		    		File src = new File(URI.create(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))));
		    		// If the downloaded file is absent, nothing is reported and the id stays
		    		// tracked in both places, so the next timer tick queries it again.
		    		if (src.exists())
		    		{
		    			String strUrl = mInternalState.getString((Long) params[0]);
		    		
		    			// The destination name is the URL's last path segment: a URL ending in
		    			// /dir/pack.zip is copied to mStrLocalPath/pack.zip.
		    			File dest = new File(mStrLocalPath + "/" + strUrl.substring(strUrl.lastIndexOf('/')+ 1 , strUrl.length()));
		    			try 
		    			{
		    				// The copy sends Copying events; the Complete event that follows
		    				// carries the destination path as its status string.
		    				copy(src, dest, mInternalState.getString((Long) params[0]));
		    				Cross_Downloader_EventPacker_Native(
		    				kCrs_Downloader_Complete,
		    				mInternalState.getString((Long) params[0]),
		    				c.getString(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)),
		    				c.getString(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)), 
		    				dest.getPath());
		    			}
		    			catch (IOException e) {Cross_JavaLog.e(TAG, e.getMessage()); Cross_Downloader_EventPacker_Native(
			    	    		kCrs_Downloader_Error,
			    	    		mInternalState.getString((Long) params[0]),
			    	    		c.getString(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)),
			    	    		c.getString(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)), 
			    	    		decodeErrorReason(DownloadManager.ERROR_FILE_ERROR));}
		    			finally 
		    			{
		    				// This runs whether the copy worked or not, so a failed copy is
		    				// reported once and not retried; removing the id from DownloadManager
		    				// also deletes its downloaded file.
		    				Cross_JavaLog.d(TAG, "removing dl# " + params[0] + " from downloader list");
		    				mInternalState.removeRequest((Long) params[0], null);
		    				mDlMgr.remove((Long) params[0]);
		    			}
		    		}
		    		mNativeLock.unlock();
		    	break;
		    	case DownloadManager.STATUS_FAILED: 
		    		 // This download has failed and will not automatically 
		    		 // retry.
		    		mNativeLock.lock();
		    		// A failed download is reported with its decoded reason, then dropped from
		    		// DownloadManager and from the maps.
		    		reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
		    		Cross_Downloader_EventPacker_Native(
		    		kCrs_Downloader_Error,
		    		mInternalState.getString((Long) params[0]),
		    		c.getString(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)),
		    		c.getString(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)), 
		    		decodeErrorReason(reason));
		    		mDlMgr.remove((Long) params[0]);
		    		mInternalState.removeRequest((Long) params[0], null);
		    		mNativeLock.unlock();
		    		break;
		    	}
		    	c.close();
		    	// The pending broadcast is finished only after its status has been handled.
		    	if (params[1] != null)
		    	{
		    		((BroadcastReceiver.PendingResult) params[1]).finish();
		    	}
		    	
		    	// Tasks remove themselves from the list after reporting, so CleanUp cancels only
		    	// those that have not finished.
		    	mOngoingTasksLock.lock();
		    	mOngoingTasks.remove(this);
		    	mOngoingTasksLock.unlock();
		    }
			return null;
	    }
	}
	
//=========================== _InternalState ==================================

	private class CrossDownloaderInternalState
	{
		/**
		 * Id-to-URL map, saved as downloaderF.bin; mhmSL is its reverse, saved as downloaderB.bin,
		 * and the two are kept in step by insertRequest and removeRequest.
		 */
		private HashMap<Long, String> mhmLS;
		private HashMap<String, Long> mhmSL;
		
		/**
		 * Guards both maps for every read, write and save.
		 */
		private Lock mSynchro;
		
		CrossDownloaderInternalState()
		{
			mhmLS = new HashMap<Long, String>();
			mhmSL = new HashMap<String, Long>();
			mSynchro = new ReentrantLock();
		}
		
		/**
		 * Writes both directions, so either key finds the other; returns true only when both
		 * arguments are non-null.
		 */
		public boolean insertRequest(Long l, String s)
		{
			boolean bRet = false;
			
			mSynchro.lock();
			
			if (l != null && s != null)
			{
				mhmLS.put(l, s);
				mhmSL.put(s, l);
				bRet = true;
				mSynchro.unlock();
			}
			else
			{
				mSynchro.notify();
				mSynchro.unlock();
			}

			return bRet;
		}
		
		/**
		 * The id takes precedence over the URL: the partner key is taken from one map and removed
		 * from the other. It returns true whenever either argument is given, even if nothing was
		 * tracked; removeRequest(7L, null) with 7 mapped to u clears both 7 and u.
		 */
		public boolean removeRequest(Long l, String s)
		{
			boolean bRet = false;
			
			mSynchro.lock();
			
			if (l != null || s != null)
			{
				if (l != null)
				{
					mhmSL.remove(mhmLS.remove(l));
					bRet = true;
					mSynchro.unlock();
				}
				else
				{
					if (s != null)
					{
						mhmLS.remove(mhmSL.remove(s));
						bRet = true;
						mSynchro.unlock();			
					}
					else
					{
						mSynchro.unlock();	
					}

				}
			}
			else
			{
				mSynchro.unlock();
			}
			
			return bRet;
		}
		
		public String getString(Long key)
		{
			String temp;
			mSynchro.lock();
			
			temp = mhmLS.get(key);
			
			mSynchro.unlock();
			
			return temp;
		}
		
		public Long getLong(String key)
		{
			Long temp;
			
			mSynchro.lock();
			
			temp = mhmSL.get(key);
			
			mSynchro.unlock();
			
			return temp;
		}
		
		/**
		 * Returns a copy, so callers can iterate over it while the maps change.
		 */
		public Set<Long> getLongKeys()
		{
			Set<Long> temp;
			
			mSynchro.lock();
			temp = new HashSet<Long>(mhmLS.keySet());
			mSynchro.unlock();
			
			return temp;
		}
		
		public Set<String> getStringKeys()
		{
			Set<String> temp;
			
			mSynchro.lock();
			temp = new HashSet<String>(mhmSL.keySet());
			mSynchro.unlock();
			
			return temp;
		}
		
		/**
		 * Overwrites both files with Java serialization of the maps; any exception is logged and
		 * gives false.
		 */
		private boolean saveState()
		{
			mSynchro.lock();
			try 
			{
				FileOutputStream fStreamF = new FileOutputStream(mStrLocalPath + "/" + "downloaderF.bin", false);
				ObjectOutputStream oStreamF = new ObjectOutputStream(fStreamF);
				oStreamF.writeObject(mhmLS);
				oStreamF.flush();
				oStreamF.close();
				
				FileOutputStream fStreamB = new FileOutputStream(mStrLocalPath + "/" + "downloaderB.bin" , false);
				ObjectOutputStream oStreamB = new ObjectOutputStream(fStreamB);
				oStreamB.writeObject(mhmSL);
				oStreamB.flush();
				oStreamB.close();
				
				Cross_JavaLog.d(TAG, "saveState success");
			}
			catch (Exception e) 
			{
				Cross_JavaLog.d(TAG, e.getMessage());
				mSynchro.unlock();
				return false;
			}
		
			mSynchro.unlock();
			return true;
		}
		
		/**
		 * readObject returns Object, so the casts back to the map types are unchecked.
		 */
		@SuppressWarnings("unchecked")
		private boolean restoreState()
		{
			mSynchro.lock();
			try
			{
				FileInputStream fStreamF = new FileInputStream(mStrLocalPath + "/" + "downloaderF.bin");
				ObjectInputStream oStreamF = new ObjectInputStream(fStreamF);
				mhmLS = (HashMap<Long, String>) oStreamF.readObject();
				oStreamF.close();
				
				FileInputStream fStreamB = new FileInputStream(mStrLocalPath + "/" + "downloaderB.bin");
				ObjectInputStream oStreamB = new ObjectInputStream(fStreamB);
				mhmSL = (HashMap<String, Long>) oStreamB.readObject();
				oStreamB.close();
				
				Cross_JavaLog.d(TAG, "restoreState success");
			}
			catch (Exception e)
			{
				Cross_JavaLog.d(TAG, e.getMessage());
				mSynchro.unlock();
				return false;
			}
			
			
			mSynchro.unlock();
			return true;
		}
		
	}
	
	/**
	 * Native callback that receives every event: the code, the URL, the bytes done, the total
	 * bytes, and a status string that holds "OK", a reason name, a message or the copied file's
	 * path.
	 */
	private native void Cross_Downloader_EventPacker_Native(
	int kCrs_Downloader_Event, String strUrl, String strDLbytes,String strDLTotalBytes,String strStatus);

}
