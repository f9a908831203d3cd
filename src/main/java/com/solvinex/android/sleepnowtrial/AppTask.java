package com.solvinex.android.sleepnowtrial;

import android.os.AsyncTask;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Background work of the screens. Task 1001 downloads the sound files for Activity_Download, which
 * it gets as the first object of the payload, and reports progress and result back to it.
 */
public class AppTask extends AsyncTask<AppTask.Payload, Integer, AppTask.Payload> {

	public static final int DOWNLOAD_SOUNDS = 1001;

	/** The task id and its objects: for 1001 the activity, and the result once done. */
	public static class Payload {
		public final int mTaskType;
		public final Object[] mData;

		public Payload(int taskType, Object[] data) {
			mTaskType = taskType;
			mData = data;
		}
	}

	private Payload mPayload;

	@Override
	protected Payload doInBackground(Payload... params) {
		mPayload = params[0];
		if (mPayload.mTaskType == DOWNLOAD_SOUNDS) {
			mPayload.mData[1] = downloadSounds();
		}
		return mPayload;
	}

	private DownloadManager.Result downloadSounds() {
		DownloadManager.Result result = DownloadManager.Result.OK;
		for (int i = 0; i < Media.NUM_INTERNAL_FILES && !isCancelled(); i++) {
			String file = "snd_" + i + ".ogg";
			if (App.mForceDownload || !App.mDlMgr.existsFile(file)) {
				try {
					result = App.mDlMgr.downloadFileFromServer(new URL("http://www.acmeapps.example/downloads/" + file), file);
				} catch (MalformedURLException e) {
					result = DownloadManager.Result.ERROR_NETWORK;
				}
				if (result != DownloadManager.Result.OK) {
					break;
				}
			}
			publishProgress(i + 1);
		}
		return result;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		((Activity_Download) mPayload.mData[0]).reportProgress(values[0]);
	}

	@Override
	protected void onPostExecute(Payload payload) {
		if (payload.mTaskType == DOWNLOAD_SOUNDS) {
			App.mForceDownload = false;
			App.mDlMgr.checkDownloadCompleted();
			((Activity_Download) payload.mData[0]).reportResult((DownloadManager.Result) payload.mData[1]);
		}
	}
}
