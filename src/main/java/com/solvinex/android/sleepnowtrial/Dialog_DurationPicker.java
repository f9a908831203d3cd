/*
 * Lets the user key in a whole number on a modal keypad dialog, one digit button at a time, and
 * checks it against a range when OK is pressed. The five digit buttons form a mixed-radix number
 * with digit 0 least significant and radices 10, 6, 10, 6, 10, so the largest value is 35999. init
 * must run before the dialog is shown: it sets the range, disables digits that cannot be used and
 * wires the ten keys. Entry starts at the highest enabled digit and moves toward digit 0 after
 * each accepted key, tracked in the shared mIndex. The caller reads getDuration and wasCanceled
 * after dismissal.
 */
package com.solvinex.android.sleepnowtrial;

import android.app.Dialog;
import android.content.Context;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class Dialog_DurationPicker extends Dialog
{
	private Context mContext;
    private Vibrator mVibrator;
    private Button mwDismiss;
    /**
     * Digit being edited. It is -1 once digit 0 has been filled, and from then on every key press
     * gets the error vibration.
     */
    private int mIndex;
    private int mMin;
    private int mMax;
    /**
     * Text shown when OK is pressed with an out-of-range value. When null, the message view's
     * visibility is left unchanged.
     */
    private String mBoundsExceeded;
    /**
     * Set by init and cleared only by OK with an in-range value, so any other way of closing
     * reports canceled.
     */
    private boolean mWasCanceled;
    private TextView mwMsg;

    /**
     * One digit button with its own upper bound; mMax + 1 is that digit's radix in the number.
     */
    class Digit
    {
    	int mDigitIdx;
    	int mMax;
    	int mValue;
    	Button mwButton;
    	boolean mEnabled;

    	public Digit(Button button, int max, int idx)
    	{
    		mDigitIdx = idx;
    		mMax = max;
    		mwButton = button;
    		mwButton.setFocusable(true);
    		mwButton.setFocusableInTouchMode(true);
            mEnabled = true;
    		mwButton.setOnFocusChangeListener(new View.OnFocusChangeListener()
    		{
                @Override
                public void onFocusChange(View v, boolean hasFocus)
                {
                	// Focusing a digit, by tap or through focus(), makes it the target of the next
                	// key. OK is taken out of focus until entry moves there again.
                	if (hasFocus)
                	{
                        mwDismiss.setFocusable(false);
                		mIndex = mDigitIdx;
                	}
                }
            });
    	}

    	public void disable()
    	{
    		mwButton.setEnabled(false);
    		mEnabled = false;
    	}

    	public void focus()
    	{
    		mwButton.requestFocus();
    	}

    	/**
    	 * Refuses a value above this digit's bound and keeps the shown text; for example, 7 on a
    	 * digit with bound 5 returns false. Disabled digits still accept values, so setDuration
    	 * fills them too.
    	 */
    	public boolean setValue(int value)
    	{
    		boolean valid;

    		if (value > mMax)
    		{
    			valid = false;
    		}
    		else
    		{
            	mValue = value;
            	mwButton.setText("" + value);
            	valid = true;
    		}

    		return valid;
    	}
    }

    private Digit[] mDigit;
	private Button[] mwKey;

	/**
	 * Sends its fixed digit 0-9 to onKeyPress and switches the key background between the pressed
	 * and normal drawables itself.
	 */
	class KeyTouchListener implements View.OnTouchListener
	{
		int mKeyValue;

		public KeyTouchListener(int value)
		{
			mKeyValue = value;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			Button wKey = ((Button) v);
			boolean consumed = true;

            switch (event.getAction())
            {
            	case MotionEvent.ACTION_DOWN:
                    wKey.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.btn_keyboard_key_pressed));
                    // The key reacts on touch down, not on click
                    onKeyPress(mKeyValue);
                    break;
                case MotionEvent.ACTION_MOVE:
                	break;
            	case MotionEvent.ACTION_UP:
                    wKey.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.btn_keyboard_key_normal));
                	break;
            	// Events other than down, move and up are not consumed and fall through to the
            	// button's own handling.
            	default:
            		consumed =  false;
            }

            return consumed;
		}
	};

	public Dialog_DurationPicker(Context context)
	{
		super(context);

	    setContentView(R.layout.dialog_duration_picker);
	    mContext = context;
		mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

		mwMsg = ((TextView) findViewById(R.id.msg));
		mwDismiss = ((Button) findViewById(R.id.ok));
		mwDismiss.setOnClickListener(new View.OnClickListener()
	    {
	        @Override
	        public void onClick(View v)
	        {
	        	// Out-of-range input is clamped, not just refused. With min 60, an entry of 45
	        	// becomes 60, the user gets the message and a double vibration, and OK takes focus
	        	// so a second press confirms the clamped value.
	        	int dur = getDuration();

	        	if (getDuration() < mMin)
	        	{
	        		if (mBoundsExceeded != null)
	        		{
	        			mwMsg.setVisibility(View.VISIBLE);
	        		}
            		mVibrator.vibrate (new long[] { 0, 50, 100, 50} , -1);
            		// setDuration ends by focusing the top digit through initIndex, so focus is
            		// moved back to OK afterwards.
            		setDuration(mMin);
                    mwDismiss.setFocusableInTouchMode(true);
                    mwDismiss.requestFocus();
	        	}
	        	else
	        	if (dur > mMax)
	        	{
	        		if (mBoundsExceeded != null)
	        		{
	        			mwMsg.setVisibility(View.VISIBLE);
	        		}
            		mVibrator.vibrate (new long[] { 0, 50, 100, 50} , -1);
            		setDuration(mMax);
                    mwDismiss.setFocusableInTouchMode(true);
                    mwDismiss.requestFocus();
	        	}
	        	else
	        	{
	        		mwMsg.setVisibility(View.GONE);
	        		mWasCanceled = false;
	                dismiss();
	        	}
	        }
	    });

		// Bounds 9, 5, 9, 5, 9 give radices 10, 6, 10, 6, 10 and place values 1, 10, 60, 600,
		// 3600.
		mDigit = new Digit[5];
		mDigit[0] = new Digit(((Button) findViewById(R.id.digit0)), 9, 0);
		mDigit[1] = new Digit(((Button) findViewById(R.id.digit1)), 5, 1);
		mDigit[2] = new Digit(((Button) findViewById(R.id.digit2)), 9, 2);
		mDigit[3] = new Digit(((Button) findViewById(R.id.digit3)), 5, 3);
		mDigit[4] = new Digit(((Button) findViewById(R.id.digit4)), 9, 4);

		mwKey = new Button[10];
		mwKey[0] = ((Button) findViewById(R.id.key0));
		mwKey[1] = ((Button) findViewById(R.id.key1));
		mwKey[2] = ((Button) findViewById(R.id.key2));
		mwKey[3] = ((Button) findViewById(R.id.key3));
		mwKey[4] = ((Button) findViewById(R.id.key4));
		mwKey[5] = ((Button) findViewById(R.id.key5));
		mwKey[6] = ((Button) findViewById(R.id.key6));
		mwKey[7] = ((Button) findViewById(R.id.key7));
		mwKey[8] = ((Button) findViewById(R.id.key8));
		mwKey[9] = ((Button) findViewById(R.id.key9));
	}

	@Override
    public void show()
    {
        super.show();
    }

	@Override
	protected void onStart()
	{
		// Each time the dialog starts, focus goes to the most significant enabled digit.
		initIndex();
    }

	public void init(String title, int min, int max, String boundsExceededMsg)
	{
		mMin = min;
		mMax = max;
        mIndex = 0;
        mWasCanceled = true;
        mBoundsExceeded = boundsExceededMsg;
        if (mBoundsExceeded != null) mwMsg.setText(mBoundsExceeded);
        setTitle(title);

		// digitValue is the place value of digit i. A digit whose place value already exceeds max
		// could only push the total past max, so it is disabled. With max 90, place values 1, 10
		// and 60 stay enabled, and 600 and 3600 are disabled.
		int digitValue = 1;

		for (int i = 0; i < 5; i++)
		{
			if (digitValue > max)
			{
				mDigit[i].disable();
			}

			if (i < 4)
			{
				digitValue *= (mDigit[i].mMax + 1);
			}
		}

		for (int i = 0; i < 10; i++)
		{
			// Every init attaches fresh listeners, replacing any from an earlier call.
			mwKey[i].setOnTouchListener(new KeyTouchListener(i));
		}
	}

    // Focus
	private void initIndex()
	{
		// Scans downward from digit 4 so the highest enabled digit gets focus. If no digit is
		// enabled, mIndex keeps its value.
		for (int i = 4; i >= 0; i--)
		{
	    	if (mDigit[i].mEnabled)
	    	{
	    		mIndex = i;
	    		mDigit[mIndex].focus();
	    		break;
	    	}
		}
	}

	private void onKeyPress(int value)
    {
		mwDismiss.setFocusable(false);
		// Refuses the key with a double vibration when no digit is targeted or the key exceeds the
		// digit's bound, and mIndex stays put. For example, key 7 on digit 3 (bound 5) is refused.
		if ((mIndex < 0) || (mIndex >= 5) || (!mDigit[mIndex].setValue(value)))
    	{
    		mVibrator.vibrate (new long[] { 0, 50, 100, 50} , -1);
    	}
    	else
    	{
    		mVibrator.vibrate(25);
    		// Success moves to the next lower digit. After digit 0, mIndex becomes -1 and focus
    		// passes to OK.
    		mIndex--;
    		if (mIndex >= 0)
    		{
    			mDigit[mIndex].focus();
    		}
    		else
    		{
                mwDismiss.setFocusableInTouchMode(true);
                mwDismiss.requestFocus();
    		}
    	}
    }

    // Get / Set Duration
	public void setDuration(int duration)
	{
		int digitValue = 1;

		// Takes digits from the least significant end. 125 gives digit 0 = 125 % 10 = 5, then 12 %
		// 6 = 0, then 2, then zeros, i.e. 2*60 + 0*10 + 5. Anything beyond digit 4's radix is
		// dropped.
		for (int i = 0; i < 5; i++)
		{
			int digit = duration % (mDigit[i].mMax + 1);
			mDigit[i].setValue(digit);
			duration -= digit;
			duration /= (mDigit[i].mMax + 1);

			if (i < 4)
			{
				digitValue *= (mDigit[i].mMax + 1);
			}
		}

		initIndex();
	}

	/**
	 * Rebuilds the number from digit 4 down, multiplying by each lower digit's radix before adding
	 * it. This is the inverse of setDuration for values up to 35999.
	 */
	public int getDuration()
	{
		int duration = mDigit[4].mValue;

		for (int i = 3; i >= 0; i--)
		{
			duration = duration * (mDigit[i].mMax + 1) + mDigit[i].mValue;
		}

		return duration;
	}

	public boolean wasCanceled()
	{
		return mWasCanceled;
	}
}
