package com.solvinex.android.sleepnowtrial;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Handles download operations from servers, and also local SD card file operations.  Can be 
 * constructed even if no SD card is available, or SD card cannot be made available for writing.
 */
public class DownloadManager 
{
    /** Result of download() method. */
	public enum Result {
        OK,                        // No error
 
	    ERROR_NETWORK,             // Download failed caused by network error
        ERROR_SDCARD,              // Download failed caused by file system error on SD card
	};
	
    private File mAppDir;                   // Application directory
    private boolean mIsSDCardMounted = false;        // Set to true if there was a SD card mounted during construction
    private boolean mCanOpenSDCard = false;          // Set to true if it was possible to create the download directory during construction
    private boolean mHasDownloadCompleted = false;   // Set to true if all necessary files are downloaded (or alternatively can be downloaded later if desired)

    /** Default constructor. Will make sure directories exists, opens SDcard if available and retrieve system status information. */
    public DownloadManager() 
    {
        if (Log._DEBUG) Log.d(getClass(), "DownloadManager: constructor");

        try {
            // SD card available?
            mIsSDCardMounted = FileData.isMediaCardMounted();
            if (mIsSDCardMounted) {
                // Move files from old location to new
                try {
                    File oldLocation = new File(Environment.getExternalStorageDirectory(), "solvinex/sleepnow");
                    File newLocation = new File(Environment.getExternalStorageDirectory(), "data/com.solvinex.android.sleepnow");
                    if (newLocation.exists()) {
                        FileData.moveFile(new File(oldLocation, "backup.db"), FileData.appFile("backup.db"), false);
                        FileData.delete(oldLocation);
                    } else {
                        if (oldLocation.exists()) {
                            FileData.moveFile(oldLocation, newLocation, false);
                        }
                        new File(Environment.getExternalStorageDirectory(), "solvinex.log").delete();
                        new File(Environment.getExternalStorageDirectory(), "solvinex/solvinex.log").delete();
                        new File(Environment.getExternalStorageDirectory(), "solvinex").delete();
                        FileData.appFile("update.apk").delete();
                    }
                } catch (Exception e) {
                    // ignore
                }

                // Able to create and/or use the downloads dir on the SD card?
                mAppDir = FileData.ensureAppDataDir();
                mCanOpenSDCard = (mAppDir != null);
                if (mCanOpenSDCard) {
                    // Hide all media files
                    FileData.createFile(new File(mAppDir, ".nomedia"));
                }
            } else {
                Log.w(getClass(), "DownloadManager: constructor SD card not readable");
            }
            
        } catch (Exception ex) {
            Log.e(getClass(), "DownloadManager: constructor", ex);
        }

        if (Log._DEBUG) Log.d(getClass(), "DownloadManager: constructor sdcardMounted=" + (mIsSDCardMounted ? "true" : "false") + " downloadComplete=" + (mHasDownloadCompleted ? "true" : "false") + " open=" + (mCanOpenSDCard ? "true" : "false"));
    }

    /** Check if all files are already downloaded */
    public void checkDownloadCompleted()
    {
        mHasDownloadCompleted = true;
        for (int i=0; i < Media.NUM_INTERNAL_FILES; ++i) {
            // Every internal sound file must exist in the app directory
            File f = new File(mAppDir, "snd_" + i + ".ogg");
            if (!(f.exists())) {
                mHasDownloadCompleted = false;
                break;
            }
        }     
    }

    /** Download text file from server, returns null if the server does not answer with 200 */
    public String readTextFromServer(URL url) throws IOException
    {
        HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
        urlConn.setRequestMethod("GET");
        urlConn.setRequestProperty("Accept", "text/plain");
        urlConn.connect();
        if (urlConn.getResponseCode()!=HttpURLConnection.HTTP_OK){//200
            urlConn.disconnect();
            return null;
        }
        InputStreamReader isr = new InputStreamReader(urlConn.getInputStream());
        BufferedReader buff = new BufferedReader(isr);
        StringBuilder text = new StringBuilder();
        String line = null;
        try {
            while ((line = buff.readLine()) != null) {
                text.append(line);
            }
        } finally {
            isr.close();
            buff.close();
            urlConn.disconnect();
        }
        return text.toString();
    }
    
    /**
     * Downloads a file from url and copies the file to the SD card.
     * 
     * @param url Incoming URL
     * @param file Outgoing file.
     * @return Result enum.
     */
    public Result downloadFileFromServer(URL url, String file) 
    {
        if (Log._DEBUG) Log.d(getClass(), "downloadFileFromServer " + url.getPath() + " -> " + file);
        Result result = Result.ERROR_NETWORK;
        // SD card available?
        if (mCanOpenSDCard && mIsSDCardMounted) {
            File outFile = new File(mAppDir, file);        // The outfile

            HttpURLConnection urlConn = null;
            InputStream inStream = null;
            BufferedInputStream bufferedInStream = null;

            // Open writer to file on SD card
            FileOutputStream outStream = null;
            BufferedOutputStream bufferedOutStream = null;

            try {
                urlConn = (HttpURLConnection) url.openConnection();
                urlConn.connect();

                // Something wrong with server/url?
                if (urlConn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    urlConn.disconnect();
                    return Result.ERROR_NETWORK;
                }
                
                // Open connection to the net url and stream the data to a bufferedinputstream 
                // to make it a little bit faster.
                inStream = urlConn.getInputStream();
                bufferedInStream = new BufferedInputStream(inStream);

                // Start reading and write to file on SD Card.
                int data = 0;
                result = Result.ERROR_SDCARD;
                try {
                    outStream = new FileOutputStream(outFile); 
                } catch (FileNotFoundException ex) {
                    Log.e(getClass(), "FileOutputStream", ex);
                    return Result.ERROR_SDCARD;
                }
                bufferedOutStream = new BufferedOutputStream(outStream);
                
                result = Result.ERROR_NETWORK;
                while (((data = bufferedInStream.read()) != -1)) {
                    result = Result.ERROR_SDCARD;
                    bufferedOutStream.write(data);
                    result = Result.ERROR_NETWORK;
                }

                result = Result.ERROR_SDCARD;
                bufferedOutStream.flush();

                result = Result.OK;
            } catch (IOException ex) {
                Log.e(getClass(), "downloadFileFromServer", ex);
            } finally {
                try {
                    if (result != Result.OK && outStream != null) {
                        // delete the file that the error occurred upon, probably corrupted; a
                        // file that was never opened for writing is kept
                        boolean deleted = outFile.delete();
                        if (Log._WARN) Log.w(getClass(), "delete " + Util.toString(deleted));
                    }
                    if (inStream != null) inStream.close();
                    if (bufferedInStream != null) bufferedInStream.close(); 
                    if (bufferedOutStream != null) bufferedOutStream.close();
                    if (outStream != null) outStream.close();
                    if (urlConn != null) urlConn.disconnect();
                } catch (Exception ex) {
                    Log.e(getClass(), "downloadFileFromServer: could not clean up", ex);
                }
            }
            if (Log._DEBUG) Log.d(getClass(), "downloadFileFromServer exit");
        } else {
            result = Result.ERROR_SDCARD;
        }
        return result;
    }
    
    /** 
     * Tests if the file exists in the app directory on sdcard.
     * 
     * @param file the name of the file.
     * @return True if the file exists and is larger than 1000 bytes.
     */
    public boolean existsFile(String file) 
    {
        boolean result = false;
        if (mCanOpenSDCard && mIsSDCardMounted) {
            File fd = new File(mAppDir, file);
            boolean exists = fd.exists();
            if (Log._DEBUG) Log.d(getClass(), "existsFile '" + file + "', " + (exists ? fd.length() : "no"));
            result = exists && fd.length() > 1000;
        }
        return result;
    }
    
    boolean isSDCardMounted() { return mIsSDCardMounted; }
    boolean canOpenSDCard() { return mCanOpenSDCard; }
    boolean hasDownloadCompleted() { return mHasDownloadCompleted; }
    
    public void updateApp(Context context)
    {
        try {
            Intent app = new Intent();
            app.setAction(Intent.ACTION_VIEW);
            app.setDataAndType(Uri.fromFile(new File(mAppDir, "update.apk")), "application/vnd.android.package-archive");
            context.startActivity(app);                        
        } catch (ActivityNotFoundException ex) {
            ToastManager.displayToastLong(context, R.string.msg_install_failed, true);
        }
    }
    
    /** Check for an active network connection */
    public static boolean isOnline(Context context) 
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        boolean result = netInfo != null && netInfo.isConnected();
        if (Log._INFO) Log.i(DownloadManager.class, "checkNetwork " + Util.toString(result));
        return result;
    }    
}
