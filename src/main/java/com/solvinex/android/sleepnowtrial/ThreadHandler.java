/*
 * Runs a background Runnable on this thread, then posts a done or abort callback to the Handler
 * created in the constructor. Callers set the callbacks and an optional progress dialog through
 * the chained setters, then call start(); abort() can come from cancelling the dialog or from
 * other code. mCanceled, guarded by the object lock, lets only the first of completion or abort()
 * fire callbacks. abort() does not stop the background work; it only suppresses the later onDone.
 */
package com.solvinex.android.sleepnowtrial;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

public class ThreadHandler extends Thread {

    private Runnable mDoInBackground;
    private Runnable mOnDone;
    private Runnable mOnAbort;
    private boolean mOnAbortSet;
    private boolean mCanceled;
    private ProgressDialog mProgressDialog;
    private Handler mHandler;
    
    public ThreadHandler(Runnable doInBackground)
    {
        mDoInBackground = doInBackground;
        mCanceled = false;
        // new Handler() binds to the Looper of the constructing thread, so the object must be
        // created on a thread that has one, and the callbacks run there.
        mHandler = new Handler();
        mOnDone = null;
        mOnAbort = null;
        mOnAbortSet= false;
    }
    
    public ThreadHandler setOnDone(Runnable onDone)
    {
        mOnDone = onDone;
        return this;
    }
    
    public ThreadHandler setOnAbort(Runnable onAbort)
    {
        // Kept as a separate flag so that setOnAbort(null) still sends abort() to onAbort, which
        // then posts nothing, instead of falling back to onDone.
        mOnAbortSet= true;
        mOnAbort = onAbort;
        return this;
    }
    
    public ThreadHandler showProgressDialog(Context context, String message, boolean cancelable)
    {
        if (cancelable)
        	mProgressDialog = ProgressDialog.show(context, "", message, true, true, new DialogInterface.OnCancelListener() { public void onCancel(DialogInterface dialog) { abort(); } } );
        else
        	mProgressDialog = ProgressDialog.show(context, "", message, true);
        return this;
    }
    
    @Override
    public void run()
    {
        if (Log._INFO) Log.i(getClass(), "run");
        
        mDoInBackground.run();
        // If abort() already ran, finishing the work does not call onDone again; once done, a
        // late abort() does nothing. The lock keeps the two paths from both running.
        synchronized (this) {
        	if (!mCanceled) 
        		onDone();
        	mCanceled = true;
        }
    }
    
    public synchronized void abort()
    {
        if (Log._INFO) Log.i(getClass(), "aborted");
        
        if (mCanceled)
        	return;
        mCanceled = true;
        // Without setOnAbort, an abort is reported through the done callback.
        if (mOnAbortSet)
        	onAbort();
        else
        	onDone();
    }
    
    public void onDone()
    {
        if (Log._INFO) Log.i(getClass(), "onDone");
        
        dismissProgressDialog();
        
        // Posted rather than run directly, so the callback runs on the Handler's thread even when
        // onDone is reached from the worker thread.
        if (mOnDone != null)
            mHandler.post(mOnDone);
    }
    
    private void onAbort()
    {
        if (Log._INFO) Log.i(getClass(), "onAbort");

        dismissProgressDialog();
        
        if (mOnAbort != null)
            mHandler.post(mOnAbort);
    }
    
    private void dismissProgressDialog()
    {
    	try { // failures while dismissing are ignored
    		if (mProgressDialog != null) {
    			if (mProgressDialog.isShowing())
    				mProgressDialog.dismiss();
    			mProgressDialog = null;
    		}
    	} catch (Throwable e) {}
    }
}
