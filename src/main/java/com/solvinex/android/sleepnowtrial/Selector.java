/*
 * Pairs a SeekBar with a TextView to pick a volume in 5 percent steps: progress p stands for (p +
 * mShowZero) * 5 percent. init must be called before any other method, because it looks up both
 * views, registers this object as listener and sets the range.
 */
package com.solvinex.android.sleepnowtrial;

import android.app.Activity;
import android.widget.SeekBar;
import android.widget.TextView;

class Selector implements SeekBar.OnSeekBarChangeListener {
    private TextView mwSeekbarText;
	private SeekBar mwSeekbar;
	private int mMax, mShowZero;

    public void init(Activity act, int idSeekbar, int idSeekbarText, boolean showZero)
	{
        // With showZero false the offset is 1 and the maximum 19, so progress 0 to 19 gives 5 to
        // 100%; with true, 0 to 20 gives 0 to 100%.
        mShowZero= showZero ? 0 : 1;
        mMax= 20 - mShowZero;
        mwSeekbar= (SeekBar) act.findViewById(idSeekbar);
        mwSeekbarText= (TextView) act.findViewById(idSeekbarText);
        mwSeekbar.setOnSeekBarChangeListener(this);
        mwSeekbar.setMax(mMax);
        mwSeekbar.setKeyProgressIncrement(1);
    }
    
    void setEnabled(boolean e)
    {
    	mwSeekbar.setEnabled(e);
    	if (e) setSeekbarText();
    	else mwSeekbarText.setText("-");
    }
    void requestFocus()
    {
        mwSeekbar.requestFocus();
    }
    void setVolume(int volume) 
    {
    	// Integer division drops the remainder: 47 gives progress 9 minus the offset, shown as
    	// 45%. The text is refreshed explicitly in case the progress did not change.
    	mwSeekbar.setProgress(volume/5 - mShowZero);
        onProgressChanged(mwSeekbar, 0, false);
    }
    
	int getVolume() {
		return (mwSeekbar.getProgress() + mShowZero)*5;
	}
	
    private void setSeekbarText()
    {
        mwSeekbarText.setText(new StringBuilder(String.valueOf(getVolume())).append("%").toString());
    }
    
    // SEEKBAR METHODS
    @Override
    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromTouch)
    {
    	setSeekbarText();
    }    
    @Override
    public void onStartTrackingTouch(SeekBar seekbar)
    {}
    @Override
    public void onStopTrackingTouch(SeekBar seekbar)
    {
        seekbar.setFocusableInTouchMode(true);
        seekbar.requestFocus();
    }
}
