/*
 * Downloads a zip over HTTP, copies it to a local path and extracts it into that path's folder,
 * reporting progress to one bound client through a Messenger. onStartCommand starts a thread for
 * doInstall, which runs download, copy and unzip in that order and posts a Bundle with a type
 * code, byte counts and a reason at each step or failure. The last Bundle is kept so a later start
 * can resend it. Clients bind, register their reply Messenger and may send abort or shutdown; the
 * abort flag is polled between chunks or zip entries. mIsRunning and mIsDone together allow one
 * install at a time and let a finished run be reported once more before a new one is accepted;
 * after success the process is killed.
 */
package com.cyrano.installer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.StrictMode;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class InstallService extends Service {

    private static final String TAG = "Cross_InstallService";
    private static final boolean DEBUG = false;

    // messages
    static public final int MSG_REGISTER_CLIENT = 1;
    static public final int MSG_UNREGISTER_CLIENT = 2;
    /**
     * Goes through doShutdown, so it ends the whole process and not just this service.
     */
    static public final int MSG_SHUTDOWN = 3;
    /**
     * Only sets a flag; the worker sees it at its next chunk or entry and stops with
     * ERROR_USER_CANCEL.
     */
    static public final int MSG_ABORT = 4;

    // errors
    static public final String ERROR_NO_WIFI = "ERROR_NO_WIFI";
    static public final String ERROR_USER_CANCEL = "ERROR_USER_CANCEL";

    /**
     * Values of arg0 in each posted Bundle: Error carries a reason code such as ERROR_NO_WIFI or
     * ERROR_USER_CANCEL, and Exception carries an IOException's message.
     */
    public static final int kInstaller_Complete = 0;
    public static final int kInstaller_Error = 1;
    public static final int kInstaller_Downloading = 2;
    public static final int kInstaller_Copying = 3;
    public static final int kInstaller_Installing = 4;
    public static final int kInstaller_Exception = 5;

    // flag for client...should NOT accept a new url until fully done
    private AtomicBoolean mIsRunning = new AtomicBoolean();
    /**
     * Set when a run has ended; the next start then resends mLastMessageBundle and clears both
     * flags instead of installing.
     */
    private AtomicBoolean mIsDone = new AtomicBoolean();
    /**
     * Written by the worker thread in postUpdate and read back by a later doInstall.
     */
    private Bundle mLastMessageBundle = null;

    /**
     * Set by MSG_ABORT on the handler thread and reset at the start of each install.
     */
    private AtomicBoolean mAbort = new AtomicBoolean(false);

    /**
     * Reply Messenger of the one registered client; while it is null, updates are recorded but not
     * sent.
     */
    Messenger mClient = null;

    // Target we publish for clients to send messages to IncomingHandler.
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * Binding returns the Messenger's binder, so clients talk to IncomingHandler by sending
     * Messages rather than calling methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // allow network access without StrictMode complaints
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // A thread policy covers only the thread that sets it, here the one running onCreate; the
        // install itself runs on its own thread.
        StrictMode.setThreadPolicy(policy);

        Log.w(TAG, "service created");
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.w(TAG, "service destroyed");
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        // run request/download in thread
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The extras are read on the worker thread; strLocalPath is the file the zip is
                // copied to, and extraction goes into that file's folder.
                doInstall(intent.getStringExtra("strUrl"), intent.getStringExtra("strLocalPath"));
            }
        });
        thread.start();

        // intent extras: source url, local target path
        // don't restart the service if it is killed
        return Service.START_NOT_STICKY;
    }

    private void doInstall(String strUrl, String strLocalPath)
        {
        // checked and set at once, so two starts close together can't both install
        if(mIsRunning.compareAndSet(false, true) == false)
            {
            // A run is held: if it has finished, this start replays its final message once and
            // frees the service; if it is still working, the request is dropped.
            if(mIsDone.get() == true)
                {
                Log.d(TAG, "install service is done, resending last message");
                if(mLastMessageBundle != null)
                    {
                    postUpdate(mLastMessageBundle.getInt("arg0"), mLastMessageBundle.getString("arg1"), mLastMessageBundle.getString("arg2"), mLastMessageBundle.getString("arg3"));
                    }
                else
                    {
                    Log.e(TAG, "service done, but no last message exists");
                    postUpdate(kInstaller_Exception, "0", "-1", "No last message to show");
                    }
                // Clearing both flags makes the next start a fresh install.
                mIsDone.set(false);
                mIsRunning.set(false);
                }
            else
                {
                Log.w(TAG, "requested install of: " + strUrl + " , but another installation is in progress -- ignoring request");
                }
            }
        else
            {
            // install new item
            mIsRunning.set(true);
            mAbort.set(false);

            // Checked before any network use; failing it frees mIsRunning without setting mIsDone,
            // so the next start tries again.
            if(checkWifi() == false)
                {
                postUpdate(kInstaller_Error, "0", "-1", ERROR_NO_WIFI);
                mIsRunning.set(false);
                }
            else
                {
                // get last path component, without the query, as download names the file
                String strUrlPath = strUrl.split("[?#]")[0];
                // Must match the name download gives the file, which comes from url.getPath() and
                // so also excludes query and fragment; for a url ending /a/pack.zip?v=2, both give
                // pack.zip.
                String strTempFilename = strUrlPath.substring(strUrlPath.lastIndexOf('/') + 1, strUrlPath.length());

                // download/install

                try
                    {
                    // get temp location for downloaded file
                    String strDownloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();

                    // first download file then copy to local dir and extract contents
                    long jFileSize = download(new URL(strUrl), strDownloadFolder);

                    // copy and extract
                    String strCopiedPath = strDownloadFolder + "/" + strTempFilename;
                    // copy moves the download to strLocalPath and deletes the downloaded file;
                    // unzip is given a null path, so it extracts beside strLocalPath and then
                    // deletes that copy too.
                    copy(strCopiedPath, strLocalPath, jFileSize);
                    unzip(strLocalPath, null, jFileSize);
                    }
                    catch (IOException ex)
                    {
                    // callback msg to let user know
                        Log.e(TAG, "Exception: " + ex.getMessage());
                        // With a client connected, the failure is delivered now and the service is
                        // freed; with none, mIsRunning stays set and mIsDone makes the next start
                        // replay this failure instead of installing.
                        if(mClient == null)
                            {
                            // in case this is called by another thread that is not connected, so we can reset IsRunning properly
                            mIsDone.set(true);
                            }
                        else
                            {
                            mIsRunning.set(false);
                            }
                        postUpdate(kInstaller_Exception, "0", "-1", ex.getLocalizedMessage());
                        return;
                    }
                    catch (InstallServiceException isve)
                    {
                    // callback msg to let user know
                        Log.e(TAG, "Exception: " + isve.getMessage());
                        // Same reset rule as above, but reported as kInstaller_Error because the
                        // message is a reason code such as ERROR_USER_CANCEL.
                        if(mClient == null)
                            {
                            // in case this is called by another thread that is not connected, so we can reset IsRunning properly
                            mIsDone.set(true);
                            }
                        else
                            {
                            mIsRunning.set(false);
                            }
                        postUpdate(kInstaller_Error, "0", "-1", isve.getMessage());
                        return;
                    }

                // cleanup
                mIsDone.set(true);
                // Byte counts of 1 and 1 mark completion, and no reason is sent.
                postUpdate(kInstaller_Complete, "1", "1", null);

                // doShutdown ends the process, so nothing after this runs and all in-memory state
                // is lost.
                doShutdown();
            }
        }
    }

    /**
     * Stops the service and then ends the whole process, taking any running worker thread with it;
     * it is reached after a successful install or on MSG_SHUTDOWN.
     */
    private synchronized void doShutdown()
        {
        stopSelf();
        android.os.Process.killProcess(android.os.Process.myPid());
        return;
        }

    private boolean checkWifi()
        {
        // If device isn't connected to wifi then disallow installation
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Passes only on a connected Wi-Fi network; mobile data never passes.
        return wifi != null && wifi.isConnected();
        }

    /**
     * Writes the body into strDestPath under the last segment of the url path and returns the
     * length the server declared, which is -1 when none is given; that value becomes the total for
     * copy and unzip progress.
     */
    private long download(URL url, String strDestPath) throws IOException, InstallServiceException
        {
        String strPath = url.getPath();
        String strTempFilename = strPath.substring(strPath.lastIndexOf('/') + 1, strPath.length());

        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        connection.setRequestMethod("GET");
        connection.setDoOutput(false);
        connection.connect();

        long jBytesTotal = connection.getContentLength();
        long jBytesSoFar = 0;

        // An existing file of the same name is truncated and overwritten.
        FileOutputStream fileOut = new FileOutputStream(new File(strDestPath, strTempFilename));
        InputStream inputStream = null;
        try
            {
            inputStream = connection.getInputStream();

            byte[] buffer = new byte[1024];
            int iBytesRead;
            while ((iBytesRead = inputStream.read(buffer)) > 0)
                {
                // Checked before each write, so at most one more buffer is read after MSG_ABORT
                // arrives.
                if(mAbort.get() == true)
                    {
                    fileOut.close();
                    throw new InstallServiceException(ERROR_USER_CANCEL);
                    }

                fileOut.write(buffer, 0, iBytesRead);
                jBytesSoFar += iBytesRead;
                // A progress message goes out for every buffer read, while copy sends one only
                // every few buffers.
                postUpdate(kInstaller_Downloading, Long.toString(jBytesSoFar), Long.toString(jBytesTotal), null);
                }
            }
        finally
            {
            fileOut.close();
            if(inputStream != null)
                {
                inputStream.close();
                }
            connection.disconnect();
            }

        return jBytesTotal;
        }

    /**
     * Deletes any existing destination first, then streams the source across and deletes the
     * source when finished or aborted.
     */
    private void copy(String strSource, String strDest, long jFileSize) throws IOException, InstallServiceException
        {
        File src = new File(strSource);
        File dst = new File(strDest);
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
            int iBytesRead;
            long iLenLast = 0;
            long iLenCounter = 0;
            while ((iBytesRead = in.read(buf)) > 0)
                {
                if(mAbort.get() == true)
                    {
                    in.close();
                    out.close();
                    src.delete();
                    throw new InstallServiceException(ERROR_USER_CANCEL);
                    }

                out.write(buf, 0, iBytesRead);
                iLenCounter += iBytesRead;

                // post progress
                if((iLenCounter - iLenLast) > 4096)
                    {
                    iLenLast = iLenCounter;
                    postUpdate(kInstaller_Copying, Long.toString(iLenCounter), Long.toString(jFileSize), null);
                    }
                }
            }
        finally
            {
            in.close();
            if(out != null)
                {
                out.close();
                }
            }

        // origin zip no longer required
        src.delete();
        }

    // ----------------------------------------------------------------------------------------------
    private void unzip(String zipname, String path, long jZipSize) throws IOException, InstallServiceException
        {
        // When path is null or blank, entries go into the folder holding the zip; progress counts
        // compressed entry sizes against jZipSize, the download's declared length.
        if(path == null || path.equalsIgnoreCase(""))
            {
            // extract next to the zip file
            int iPos = zipname.lastIndexOf('/');
            // Keeps the trailing slash, so path + filename below joins without a separator;
            // /data/x/pack.zip gives /data/x/.
            path = zipname.substring(0, iPos + 1);
            }

        InputStream fileinput = new FileInputStream(zipname);
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fileinput));

        try
            {
            // The trailing separator makes the prefix test exact, so a sibling folder such as
            // /data/xy is not counted as inside /data/x.
            String strCanonicalDir = new File(path).getCanonicalPath() + File.separator;

            long jBytesExtracted = 0;
            ZipEntry ze;
            while( (ze = zis.getNextEntry()) != null )
                {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                String filename = ze.getName();

                // refuse entries that would land outside the target folder
                File outFile = new File(path + filename);
                // An entry named ../a.txt resolves to the parent folder, fails this test and stops
                // the whole extraction with an IOException.
                if(!outFile.getCanonicalPath().startsWith(strCanonicalDir))
                    {
                    zis.close();
                    throw new IOException("Invalid zip entry: " + filename);
                    }

                // a folder entry only makes its folder; a file's folders are made before it
                if(ze.isDirectory())
                    {
                    outFile.mkdirs();
                    continue;
                    }
                outFile.getParentFile().mkdirs();

                FileOutputStream fout = new FileOutputStream(outFile);
                try
                    {
                    int count;
                    // Each read passes through baos and is reset, so only the current buffer's
                    // bytes are written.
                    while( (count = zis.read(buffer)) != -1 )
                        {
                        baos.write( buffer, 0, count );
                        byte[] bytes = baos.toByteArray();
                        fout.write( bytes );
                        baos.reset();
                        }

                    // callback progress
                    jBytesExtracted += ze.getCompressedSize();
                    postUpdate(kInstaller_Installing, Long.toString(jBytesExtracted), Long.toString(jZipSize), null);
                    }
                finally
                    {
                    fout.close();
                    }
                zis.closeEntry();

                // Abort is checked between entries only, so the entry being written always
                // completes and files already extracted stay.
                if(mAbort.get() == true)
                    {
                    zis.close();

                    // destroy zip file
                    File deleteMe = new File(zipname);
                    deleteMe.delete();
                    throw new InstallServiceException(ERROR_USER_CANCEL);
                    }

                }
            }
        finally
            {
            zis.close();
            }

        // destroy zip file
        File deleteMe = new File(zipname);
        // Reached only when every entry succeeded; after a failure the copied zip stays in place.
        deleteMe.delete();
        }


    /**
     * Keys arg0 to arg3 are the ones doInstall reads back when replaying the last message.
     */
    private Bundle makeBundle(int eType, String strBytesSoFar, String strBytesTotal, String strReason)
        {
        Bundle oRetBundle = new Bundle();
        oRetBundle.putInt("arg0", eType);
        oRetBundle.putString("arg1", strBytesSoFar);
        oRetBundle.putString("arg2", strBytesTotal);
        oRetBundle.putString("arg3", strReason);

        return oRetBundle;
        }


    private void postUpdate(int eType, String strBytesSoFar, String strBytesTotal, String strReason)
        {
        Bundle oMsgBundle = makeBundle(eType, strBytesSoFar, strBytesTotal, strReason);

        Message oMsg = Message.obtain();
        oMsg.setData(oMsgBundle);

        // Stored even with no client, so a later start can replay it.
        mLastMessageBundle = oMsgBundle;

        if(mClient != null)
            {
            try {
                // A failed send, such as one to a client whose process has died, is ignored and
                // the install carries on.
                mClient.send(oMsg);
                } catch (Exception ex) {
                // nothing, don't care, no connection
                }
            }

        }

    /**
     * Built while the service object is constructed, so it uses that thread's looper, normally the
     * main one, while doInstall runs elsewhere; mClient and mAbort are shared between the two
     * threads.
     */
    class IncomingHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    Log.d(TAG, "got register request");
                    // Only one client is kept, and a new registration replaces the previous one.
                    mClient = msg.replyTo;
                    break;
                case MSG_UNREGISTER_CLIENT:
                    Log.d(TAG, "got unregister request");
                    mClient = null;
                    break;
                case MSG_SHUTDOWN:
                    doShutdown();
                    break;
                case MSG_ABORT:
                    mAbort.set(true);
                    break;
                default:
                    super.handleMessage(msg);

            }
        }
    }

    /**
     * Carries a reason code as its message, which doInstall reports as kInstaller_Error rather
     * than kInstaller_Exception.
     */
    private class InstallServiceException extends Exception {

        InstallServiceException(String strMessage)
            {
            super(strMessage);
            }
    }

}
