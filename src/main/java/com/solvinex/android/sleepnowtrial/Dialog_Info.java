/*
 * Builds a modal information dialog from a marked-up message string. The first part becomes the
 * body, and up to four further parts become sections whose text folds open and closed when tapped.
 * setMsg must run first: it inflates the layout, creates the sections and clears the done
 * callback, key callback and section, and the other chained setters then adjust what it built.
 * Every button leaves through closeDialog, which runs the done callback, while cancelling runs the
 * cancel callback instead. A section key lets the user suppress the dialog through Preferences,
 * and willBeShown checks that flag.
 */
package com.solvinex.android.sleepnowtrial;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class Dialog_Info extends Dialog
{
	/**
	 * Keys under which Preferences stores whether each dialog may still be shown.
	 */
	public enum Info
	{
		install,
		update,
		solvinex,
		music,
		run_program,
		run_sleepdetection,
		ask_duration
	};

	/**
	 * Fold state of one section. Its ordinal is the leading digit of the section text: 0 CLOSED, 1
	 * OPEN, 2 NONE. NONE hides the expander and keeps the text visible.
	 */
	public enum ExpandStyle
	{
		CLOSED,
		OPEN,
		NONE
	}

	/**
	 * Drives one foldable section made of a title, an expander icon, message text, and an optional
	 * image and button. Tapping the title, icon, text or image toggles the state.
	 */
	public class ExpansionListener implements View.OnClickListener
	{
		ImageView mwImage;
		ImageView mwExpander;
		TextView mwTitle;
		TextView mwMessage;
		Button mwButton;
		ExpandStyle mExpanded;

		ExpansionListener(ImageView wExpander, TextView wTitle, TextView wMessage, String data)
		{
			// Section data is a state digit, one separator character, the title, "#MSG " and the
			// message. For example, "1 Tips#MSG More text" opens as OPEN with title "Tips". The
			// digit must be 0-2, or values() throws. Without exactly one "#MSG ", both texts
			// become "-", mExpanded stays null, the text stays shown and taps change nothing.
			String [] items = data.split("#MSG ");

			if (items.length != 2)
			{
				items = new String [] {"-", "-"};
			}
			else
			{
				mExpanded = ExpandStyle.values()[items[0].charAt(0) - '0'];
				items[0] = items[0].substring(2);
			}

			mwExpander = wExpander;
			mwExpander.setVisibility((mExpanded == ExpandStyle.NONE) ? View.GONE : View.VISIBLE);
			mwExpander.setOnClickListener(this);
			mwTitle = wTitle;
			mwTitle.setText(items[0]);
			mwTitle.setVisibility(View.VISIBLE);
			mwTitle.setOnClickListener(this);
			mwMessage = wMessage;
			mwMessage.setText(items[1] + "\n");
			mwMessage.setOnClickListener(this);

			if (mColor != 0)
			{
				mwTitle.setTextColor(mColor);
			}
			showStatus();
		}

		/**
		 * Attaches the section's button only when both a view and a text resource are given. A
		 * click runs onClicked, if set, and then closes the dialog.
		 */
		public ExpansionListener setMsgBtn(Button wButton, int btnResId, final View.OnClickListener onClicked)
		{
	        if ((wButton!= null) && (btnResId != 0))
	        {
	        	mwButton = wButton;
		        mwButton.setText(btnResId);
	        	mwButton.setVisibility(View.VISIBLE);
	        	mwButton.setOnClickListener(new View.OnClickListener()
	        	{
					@Override
					public void onClick(View v)
					{
						if (onClicked != null)
						{
							onClicked.onClick(v);
						}

						closeDialog();
					}
				});
	        }

	        return this;
		}

		public ExpansionListener setMsgImg(ImageView wImage, int imgResId)
		{
			if (imgResId != 0)
			{
				mwImage = wImage;
				mwImage.setImageResource(imgResId);
				mwImage.setOnClickListener(this);
			}

	        return this;
		}

		/**
		 * Text and image are hidden only when CLOSED; the icon shows maximized only when OPEN.
		 */
		private void showStatus()
		{
			mwExpander.setImageResource((mExpanded == ExpandStyle.OPEN) ? R.drawable.expander_ic_maximized : R.drawable.expander_ic_minimized);
			mwMessage.setVisibility((mExpanded == ExpandStyle.CLOSED) ? View.GONE : View.VISIBLE);

			if (mwImage != null)
			{
				mwImage.setVisibility((mExpanded == ExpandStyle.CLOSED) ? View.GONE : View.VISIBLE);
			}
		}

		@Override
		public void onClick(View v)
		{
			// NONE and null states are left as they are, so such sections cannot be folded.
			if (mExpanded == ExpandStyle.CLOSED)
			{
				mExpanded = ExpandStyle.OPEN;
			}
			else
			if (mExpanded == ExpandStyle.OPEN)
			{
				mExpanded = ExpandStyle.CLOSED;
			}

			showStatus();
		}

	}

	/**
	 * Default left-button action: close, running the done callback.
	 */
	private final View.OnClickListener mListenerClose = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
        	closeDialog();
        }
    };

	/**
	 * Stores that the current section must not be shown again, so willBeShown returns false for it
	 * until infoReset. Without a section, it only closes.
	 */
	private final View.OnClickListener mListenerShowNever = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
        	if (mSection != null)
        	{
            	if (Log._VERBOSE) Log.v(Dialog_Info.class, "hide " + String.valueOf(mSection));
            	Preferences.setStrgInfoRetained(mContext, mSection, false);
        	}

			closeDialog();
        }
    };

	private Context mContext;

	private Button mwButtonLeft;
	private Button mwButtonRight;
	private Runnable mOnButtonLeft;
	private Runnable mOnButtonRight;
	/**
	 * Preference key used by the show-never button; setMsg clears it and setSection sets it.
	 */
	private Info mSection;
	/**
	 * Title color taken from the theme; 0 keeps the layout's own color.
	 */
	private int mColor;
	private ExpansionListener [] mExpansionListener;
	private KeyEvent.Callback mKeyEventCallback;
	private Runnable mOnDone;
	private Runnable mOnCancel;

	Dialog_Info(Context context)
	{
        super(context);

        mContext = context;
        mColor = 0;
        setListeners();
	}

	/**
	 * Only the three listed dialog themes pick a title color; any other theme leaves mColor at its
	 * default of 0.
	 */
	Dialog_Info(Context context, int theme)
	{
        super(context, theme);

        mContext = context;

        Resources res = context.getResources();

        switch (theme)
        {
			case R.style.dialogInfo:
				mColor = res.getColor(R.color.dialogTitleInfo);
				break;
			case R.style.dialogImportant:
				mColor = res.getColor(R.color.dialogTitleImportant);
				break;
			case R.style.dialogError:
				mColor = res.getColor(R.color.dialogTitleError);
				break;
        	default:
        		break;
        }

        setListeners();
	}

    /**
     * Exit path for every button. The done callback runs first, and it runs even when the dialog
     * is no longer showing.
     */
    private void closeDialog()
    {
    	if (mOnDone != null)
    	{
    		mOnDone.run();
    	}

    	if (isShowing())
    	{
    		dismiss();
    	}
    }

	/**
	 * Constructor setup for four section slots with no callbacks, plus a cancel listener.
	 * Cancelling therefore runs mOnCancel and never goes through closeDialog or mOnDone.
	 */
	private void setListeners()
	{
		mExpansionListener = new ExpansionListener [4];

		mOnDone = null;
		mOnCancel = null;

        setCancelable(true);

	    setOnCancelListener(new DialogInterface.OnCancelListener()
	    {
	        @Override
	        public void onCancel(DialogInterface dialog)
	        {
	        	if (mOnCancel != null)
	        	{
	        		mOnCancel.run();
	        	}
	        }
	    });
	}

	public static boolean willBeShown(Context context, Info section)
	{
		// A null section is always shown. Otherwise the stored flag decides, and infoReset sets it
		// back to true.
		boolean shown = (section == null) ? true : Preferences.getStrgInfoRetained(context, section);

    	if (Log._VERBOSE) Log.v(Dialog_Info.class, "willBeShown " + String.valueOf(section) + " " + Util.toString(shown));
    	return shown;
	}

	public Dialog_Info setMsg(int title, int message)
	{
		return setMsg(mContext.getString(title), mContext.getString(message));
	}

	public Dialog_Info setMsg(int title, String message)
	{
		return setMsg(mContext.getString(title), message);
	}

	public Dialog_Info setMsg(String title, String message)
	{
	    TextView wTitle;
	    TextView wMessage;
	    String [] items;

    	// Line breaks and tabs become spaces and runs of spaces collapse. "##" marks an explicit
    	// line break and drops one space before it, so "Line one ##Line two" becomes two lines.
    	message = message.replaceAll("[\n\t]", " ");
    	message = message.replaceAll("  +"," ");
    	message = message.replaceAll(" ##", "\n");
    	message = message.replace("##", "\n");
	    // Text before the first "#ITEM " is the body, and the next four parts fill sections 1-4;
	    // any further parts are ignored.
	    items = message.split("#ITEM ");
	    setContentView(R.layout.dialog_info);
	    (findViewById(android.R.id.title)).setVisibility(View.GONE);
        wTitle = (TextView) findViewById(R.id.title);
        wTitle.setText(title);

        if (mColor != 0)
        {
            wTitle.setTextColor(mColor);
        }

        if (items.length >= 1)
        {
            wMessage = (TextView) findViewById(R.id.message);

            // An empty body, as when the message starts with "#ITEM ", hides the body view.
            if ("".equals(items[0]))
            {
            	wMessage.setVisibility(View.GONE);
            }
            else
            {
                wMessage.setText(items[0]);
            }

			if (items.length >= 2)
			{
				mExpansionListener[0] = new ExpansionListener((ImageView) findViewById(R.id.expander1), (TextView) findViewById(R.id.title1), (TextView) findViewById(R.id.message1), items[1]);
			}

			if (items.length >= 3)
			{
				mExpansionListener[1] = new ExpansionListener((ImageView) findViewById(R.id.expander2), (TextView) findViewById(R.id.title2), (TextView) findViewById(R.id.message2), items[2]);
			}

			if (items.length >= 4)
			{
				mExpansionListener[2] = new ExpansionListener((ImageView) findViewById(R.id.expander3), (TextView) findViewById(R.id.title3), (TextView) findViewById(R.id.message3), items[3]);
			}

			if (items.length >= 5)
			{
				mExpansionListener[3] = new ExpansionListener((ImageView) findViewById(R.id.expander4), (TextView) findViewById(R.id.title4), (TextView) findViewById(R.id.message4), items[4]);
			}
        }

        // Callbacks and section from an earlier use are cleared here, so setOnDone,
        // setInfoModeKeyCallback and setSection must be called after setMsg.
        mKeyEventCallback = null;
        mOnDone = null;
        mSection = null;

        // Defaults to a single Close button on the left with the right button hidden.
        mwButtonLeft = (Button) findViewById(R.id.buttonLeft);
        mwButtonRight = (Button) findViewById(R.id.buttonRight);
        mwButtonLeft.setText(R.string.button_close);
        mwButtonLeft.setOnClickListener(mListenerClose);
        mwButtonRight.setVisibility(View.GONE);

        return this;
	}

	/**
	 * id 0-3 picks the section, which setMsg must already have created. A resId of 0 does nothing.
	 */
	public Dialog_Info setMsgImg(int id, int resId)
	{
		int imgRes = 0;

		switch (id)
		{
			case 0: imgRes = R.id.image1; break;
			case 1: imgRes = R.id.image2; break;
			case 2: imgRes = R.id.image3; break;
			case 3: imgRes = R.id.image4; break;
		}

		if (resId != 0)
		{
			mExpansionListener[id].setMsgImg((ImageView) findViewById(imgRes), resId);
		}

        return this;
	}

	/**
	 * Works like setMsgImg but for the section's button, which runs onClicked and then closes the
	 * dialog.
	 */
	public Dialog_Info setMsgBtn(int id, int resId, View.OnClickListener onClicked)
	{
		int btnRes = 0;

		switch (id)
		{
			case 0: btnRes = R.id.btn1; break;
			case 1: btnRes = R.id.btn2; break;
			case 2: btnRes = R.id.btn3; break;
			case 3: btnRes = R.id.btn4; break;
		}

		if (resId != 0)
		{
			mExpansionListener[id].setMsgBtn((Button) findViewById(btnRes), resId, onClicked);
		}

        return this;
	}

	public Dialog_Info setInfoModeKeyCallback(KeyEvent.Callback keyEventCallback)
	{
		mKeyEventCallback = keyEventCallback;
        return this;
	}

	public Dialog_Info setOnDone(Runnable onDone)
	{
		mOnDone = onDone;
        return this;
	}

	public Dialog_Info setOnCancel(Runnable onCancel)
	{
		mOnCancel = onCancel;
        return this;
	}

	/**
	 * Turns the right button into show-never. A later setButtons replaces or hides it, so call
	 * order decides which button remains.
	 */
	public Dialog_Info setSection(Info section)
	{
		mSection = section;
        mwButtonRight.setVisibility(View.VISIBLE);
        mwButtonRight.setText(R.string.button_show_never);
        mwButtonRight.setOnClickListener(mListenerShowNever);

        return this;
	}

	/**
	 * btn1 and btn2 are string resources, and a btn2 of 0 hides the right button. Each button runs
	 * its Runnable, if set, and then closeDialog.
	 */
	public Dialog_Info setButtons(int btn1, int btn2, Runnable onBtn1, Runnable onBtn2)
	{
		mOnButtonLeft = onBtn1;
		mOnButtonRight = onBtn2;

        mwButtonLeft.setText(btn1);
        mwButtonLeft.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	if (mOnButtonLeft != null)
            	{
            		mOnButtonLeft.run();
            	}

            	closeDialog();
            }
        });

        if (btn2 == 0)
        {
            mwButtonRight.setVisibility(View.GONE);
        }
        else
        {
            mwButtonRight.setVisibility(View.VISIBLE);
            mwButtonRight.setText(btn2);
            mwButtonRight.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                	if (mOnButtonRight != null)
                	{
                		mOnButtonRight.run();
                	}

                	closeDialog();
                }
            });
        }

        return this;
	}

	@Override
	public boolean onKeyDown(int code, KeyEvent evt)
	{
    	// With a callback set, key-down events go only to it and the dialog's own key-down
    	// handling is skipped.
    	return (mKeyEventCallback == null) ? super.onKeyDown(code, evt) : mKeyEventCallback.onKeyDown(code, evt);
	}

	/**
	 * Stores true for every Info section, so each is shown again.
	 */
	public static void infoReset(Context context)
	{
		for (Info info : Info.values())
		{
			Preferences.setStrgInfoRetained(context, info, true);
		}
	}
}
