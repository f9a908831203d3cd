/*
 * Lets the user set the quietest and loudest player volume onto which Media maps its 0..100
 * volume, as v = min + (max - min) * volume / 100. Both bars write their value to Preferences on
 * every change, and one shared listener keeps min below max. The buttons preview internal sound 0
 * at volume 1 and at 100 with the stream at its maximum. onPause frees the player and restores the
 * stream volume backed up in onCreate.
 */
package com.solvinex.android.sleepnowtrial;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Sets the quietest and the loudest volume that the players' volume of 0..100 maps to. Each
 * button plays a test sound at that end of the range.
 */
public class Activity_VolumeCalibration extends Activity {

	/** The seek bars show the volume in thousandths. */
	private static final float SCALE = 1000f;

	private Media mMedia;
	private SeekBar mwMin;
	private SeekBar mwMax;
	private TextView mwTextMax;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.volume_calibration);
		setTitle(R.string.title_volcalib);

		mMedia = new Media(this, 0);
		mMedia.backupStreamVolume();

		mwMin = (SeekBar) findViewById(R.id.min);
		mwMax = (SeekBar) findViewById(R.id.max);
		mwTextMax = (TextView) findViewById(R.id.textMax);
		// A stored fraction of 0.25 shows as progress 250.
		mwMin.setProgress((int) (Preferences.getPrefMinVol(this) * SCALE));
		mwMax.setProgress((int) (Preferences.getPrefMaxVol(this) * SCALE));
		updateText();

		SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// The minimum stays below the maximum.
				if (bar == mwMin && progress >= mwMax.getProgress()) {
					// E.g. with max at 500 and min dragged to 600, min is set to 499. setProgress
					// calls this listener again, which then finds the pair valid.
					bar.setProgress(Math.max(0, mwMax.getProgress() - 1));
				} else if (bar == mwMax && progress <= mwMin.getProgress()) {
					bar.setProgress(mwMin.getProgress() + 1);
				}
				Preferences.setPrefMinVol(Activity_VolumeCalibration.this, mwMin.getProgress() / SCALE);
				Preferences.setPrefMaxVol(Activity_VolumeCalibration.this, mwMax.getProgress() / SCALE);
				updateText();
			}
			public void onStartTrackingTouch(SeekBar bar) {
			}
			public void onStopTrackingTouch(SeekBar bar) {
			}
		};
		mwMin.setOnSeekBarChangeListener(listener);
		mwMax.setOnSeekBarChangeListener(listener);

		findViewById(R.id.btnMin).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Volume 1 is the quietest audible step, since Media maps 0 to silence.
				play(1);
			}
		});
		findViewById(R.id.btnMax).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				play(100);
			}
		});
	}

	private void play(int volume) {
		mMedia.stop(0, 0, false, false);
		// With the stream at maximum, the calibrated range is the only thing that sets the
		// loudness heard.
		Media.setStreamVolume(this, Media.getStreamMaxVolume(this));
		mMedia.setSoundDetail(-1L, DbAdapter.Phase.PHASE_1, 0, Media.SoundType.INTERNAL, null, false, volume, true);
		mMedia.start(0, 0, true);
	}

	private void updateText() {
		// Progress 250 shows as 25.0%.
		mwTextMax.setText(getString(R.string.text_minimum) + ": " + mwMin.getProgress() / 10f + "%  "
				+ getString(R.string.text_maximum) + ": " + mwMax.getProgress() / 10f + "%");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Releases rather than stops, so no end is reported.
		mMedia.releaseMedia();
		mMedia.restoreStreamVolumeDelayed();
	}
}
