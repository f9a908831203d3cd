/*
 * Keeps a fixed table of ten slots holding keyguard locks or wake locks, and uses the slot index
 * as the handle. disableKeyguard and acquireWakeLock take the first free slot, create and engage a
 * lock there and return its index, or -1 when all slots are taken. enableKeyguard and
 * releaseWakeLock take an index, undo that lock and free the slot, and always return -1. All table
 * access is synchronized on the instance.
 */
package com.solvinex.android.sleepnowtrial;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

	class WakeLock {

		public enum LockType { WAKELOCK, KEYGUARD };

		/**
		 * One table slot; a null mLock marks it as free.
		 */
		class Lock {
			Object mLock;
			LockType mType;
			long mTimeAcquired;
			
			public void newLock (Object lock, LockType type) {
				mLock = lock;
				mType = type;
				mTimeAcquired = System.currentTimeMillis ();
				
			}
			public String toString () {
				return mType.toString() + " on " + Util.getLogTimeStr(mTimeAcquired);
			}
		}
		
		
		private static final int MAX_LOCKS = 10;
		
		private Lock [] mLocks = new Lock[MAX_LOCKS];
		
		

		public WakeLock() {
			int i;
			for (i = 0; i < MAX_LOCKS; i++)
				mLocks[i] = new Lock ();
		}

		synchronized void logLocks () {
			if (Log._INFO) {
				int i;
				int cnt = 0;
				for (i = 0; i < MAX_LOCKS; i++) {
					if (mLocks[i].mLock != null) {
						cnt++;
						Log.i(this.getClass(), "["+i+"] " + mLocks[i].toString());
					}
				}
				Log.i(this.getClass(), "cnt " + cnt);
			}			
		}
		synchronized int enableKeyguard (int lockIdx){
			if (Log._INFO) 
				Log.i(this.getClass(), "enableKeyguard " + lockIdx);
			// Indices out of range, including -1, are ignored. On one device model both keyguard
			// methods skip their work: this one leaves the slot untouched, and disableKeyguard
			// returns -1 without taking a slot.
			if (lockIdx >= 0 && lockIdx < MAX_LOCKS && !("Kindle Fire".equals(Build.MODEL))) {
				if (mLocks[lockIdx].mLock != null) {
					try {
						((KeyguardManager.KeyguardLock)mLocks[lockIdx].mLock).reenableKeyguard();
					}
					catch (Exception ex) {
						Log.e(this.getClass(), "enableKeyguard ", ex);
					}
				}
				mLocks[lockIdx].mLock = null;
				logLocks ();
			}
			return -1;
		}

		synchronized int disableKeyguard (Context context){
			if (Log._INFO) 
				Log.i(this.getClass(), "disableKeyguard");
			if ("Kindle Fire".equals(Build.MODEL))
				return -1;
			int lockIdx;
			for (lockIdx = 0; lockIdx < MAX_LOCKS; lockIdx++)
				if (mLocks[lockIdx].mLock == null) {
					KeyguardManager km = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
					KeyguardManager.KeyguardLock kl = km.newKeyguardLock(Log.LOGTAG);
					kl.disableKeyguard();
					mLocks[lockIdx].newLock(kl, LockType.KEYGUARD);
					logLocks ();
					return lockIdx;
				}
			if (Log._WARN) 
				Log.w(this.getClass(), "disableKeyguard no lock available");
			logLocks ();
			return -1;
		}

	    //***************************************************************************************************
	    // this method is called when we want to be sure the screen does not turn off
	    //***************************************************************************************************
		synchronized int acquireWakeLock (Context context, int mode) {
			if (Log._INFO) 
				Log.i(this.getClass(), "acquireWakeLock");
			int lockIdx;
			for (lockIdx = 0; lockIdx < MAX_LOCKS; lockIdx++)
				if (mLocks[lockIdx].mLock == null) {
					PowerManager pm = (PowerManager) context.getSystemService( 
		                    Context.POWER_SERVICE);
					PowerManager.WakeLock wakeLock = pm.newWakeLock(mode | PowerManager.ON_AFTER_RELEASE|
							PowerManager.ACQUIRE_CAUSES_WAKEUP,
                            Log.LOGTAG);
					// wake the device on acquire and keep the screen on briefly after release
					wakeLock.setReferenceCounted(false);
					wakeLock.acquire();
					mLocks[lockIdx].newLock(wakeLock, LockType.WAKELOCK);
					logLocks ();
					return lockIdx;
				}
			
			if (Log._WARN) 
				Log.w(this.getClass(), "acquireWakeLock no lock available");
			logLocks ();
			return -1;
		}

		synchronized int releaseWakeLock (int lockIdx){
			if (Log._INFO) 
				Log.i(this.getClass(), "releaseWakeLock " + lockIdx);
			if (lockIdx >= 0 && lockIdx < MAX_LOCKS) {
				if (mLocks[lockIdx].mLock != null) {
					try {
						((PowerManager.WakeLock)mLocks[lockIdx].mLock).release();
					}
					catch (Exception ex) {
						Log.e(this.getClass(), "releaseWakeLock", ex);
					}
				}
				mLocks[lockIdx].mLock = null;
				logLocks ();
			}
			return -1;
		}

	}
