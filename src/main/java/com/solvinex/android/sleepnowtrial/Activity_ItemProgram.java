/*
 * Provides a tabbed screen for editing one program made of general settings and three phases, each
 * with its own sound, volume, fade, duration, shuffle and repeat settings. onCreate fills the
 * widgets from a State object kept across a configuration change, from the launching Intent's
 * extras, or from defaults, and only then attaches listeners. The per-phase arrays (sound id,
 * type, URI, length) are indexed by Phase ordinal and shared by the sound picker result,
 * onSoundSelected, verifyParam and saveData. onSoundSelected applies the rules that depend on
 * sound type, and verifyParam clamps durations. saveData writes every value into a Bundle using
 * the keys onCreate reads, then creates or updates the program through App.mDb.
 */
package com.solvinex.android.sleepnowtrial;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.solvinex.android.sleepnowtrial.DbAdapter.Phase;
import com.solvinex.android.sleepnowtrial.Media.SoundType;

/**
 * Implements OnTabChangeListener only to recolour the tab titles so that the selected tab stands
 * out.
 */
public class Activity_ItemProgram extends TabActivity implements TabHost.OnTabChangeListener {

	/**
	 * Cached ordinals that serve as indices into the three-element arrays below, so every Phase
	 * ordinal used as an index must be below 3.
	 */
	private static final int PHASE_1 = Phase.PHASE_1.ordinal();
	private static final int PHASE_2 = Phase.PHASE_2.ordinal();
	private static final int PHASE_3 = Phase.PHASE_3.ordinal();

	// Containers:
	private TabHost mTabHost;

	// Widgets:
	private CheckBox mwFlightmode;
	private CheckBox mwScreen;
	private CheckBox mwLock;
	private TextView mwTitle;
	private Button_Duration mwSnooze;
	
	/**
	 * Each per-phase widget array is indexed by Phase ordinal, in the same way as the PHASE_n
	 * constants.
	 */
	private CheckBox mwEnablePhase[] = new CheckBox[3];
	private CheckBox mwShuffle[] = new CheckBox[3];
	private CheckBox mwRepeat[] = new CheckBox[3];
	private TextView mwRepeatHelp[] = new TextView[3];
	private CheckBox mwCrossfade;
	private CheckBox mwAskDuration;
	private CheckBox mwMemory;
	private TextView mwMemoryHelp;
	private CheckBox mwDetectSleep;
	private CheckBox mwAlarm;
	private Button mwDetectSleepNow;
	private Button mwSound[] = new Button[3];
	private Selector mwVolume[] = new Selector[3];
	private Button_Duration mwFade[] = new Button_Duration[3];
	private Button_Duration mwDuration[] = new Button_Duration[3];

	// State:
	private String mName;
    /**
     * Stays null for a new program; saveData uses this to choose between createProgram and
     * updateProgram and writes "_id" only when it is set.
     */
    private Long mId;
    /**
     * Holds the phase whose sound button was clicked last; onActivityResult writes the picker's
     * result into this phase and ignores the result while this is null.
     */
    private Phase mTarget;
    /**
     * The sound id, length, type and URI of each phase are kept here rather than in widgets; the
     * sound button only shows a description built from these four values.
     */
    private long mSound[] = new long[3];
	private int mSoundLength[] = new int[3];
	private Media.SoundType mSoundType[] = new Media.SoundType[3];
	private String mSoundURI[] = new String[3];
	/**
	 * A value above -1 means memory is on; 0 counts as on, so a new program's 0 only shows as
	 * checked once phase 1 has an unshuffled playlist type.
	 */
	private int mMemoryId;
    
	/**
	 * Snapshot handed from onRetainNonConfigurationInstance to the next onCreate; it carries the
	 * non-widget fields plus the volume and duration values, but no checkbox states.
	 */
	private class State {
		Long mId;
		String mName;
		long mSound[] = new long[3];
		int mSoundLength[] = new int[3];
		Media.SoundType mSoundType[] = new Media.SoundType[3];
		String mSoundURI[] = new String[3];
		int mVolume[] = new int[3];
		int mDuration[] = new int[3];
		int mFade[] = new int[3];
		int mSnooze;
		int mMemoryId;
		int mTab;
		Phase mTarget;

		State() {
		}
	}

	/**
	 * Called when a duration picker finishes: it rebuilds every fade and duration range from the
	 * new values, then clamps any duration that is now out of rule.
	 */
	private OnClickListener mOnButtonDurationSelect = new OnClickListener() {
		public void onClick(View v) {
			updateDurationButtons();
			verifyParam();
		}
	};
	
	/**
	 * Re-runs the duration clamp whenever a checkbox it is attached to changes.
	 */
	private OnCheckedChangeListener mCheckedChange = new OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				verifyParam();			
		}
	};
	
	/**
	 * Keeps a help TextView showing the "on" or "off" string that matches a checkbox, and forwards
	 * each change to an optional second listener.
	 */
	private class CheckBoxListener implements OnCheckedChangeListener {
		
		CompoundButton mCheckBox;
		TextView mwText;
		String mTextOn, mTextOff;
		OnCheckedChangeListener mOnCheckedChangeListener;
		
		CheckBoxListener(Context context, CompoundButton checkbox, TextView textview, int textOn, int textOff, OnCheckedChangeListener secondaryListener) {
			mCheckBox = checkbox;
			mwText = textview;
			mTextOn = context.getString(textOn);
			mTextOff = context.getString(textOff);
			mOnCheckedChangeListener = secondaryListener;
			// Called once at construction so that the help text, and any second listener such as
			// the visibility of the detect-now button, match the current state before any click.
			onCheckedChanged(checkbox, mCheckBox.isChecked());
		}

		
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			mwText.setText(isChecked ? mTextOn : mTextOff);
			if (mOnCheckedChangeListener != null)
				mOnCheckedChangeListener.onCheckedChanged(buttonView, isChecked);
		}
		
	}
	
	/**
	 * Finds which phase's sound button was clicked by comparing it against mwSound, stores that
	 * phase in mTarget, and opens the picker with that phase's current id, type ordinal and
	 * volume; the result arrives in onActivityResult.
	 */
	private OnClickListener mOnButtonSoundSelect = new OnClickListener() {
		public void onClick(View v) {
			for (DbAdapter.Phase phase: DbAdapter.Phase.values()) {
				if (v.equals(mwSound[phase.ordinal()])) {
					mTarget = phase;
					Intent intent = new Intent(Activity_ItemProgram.this, Activity_DialogSoundType.class);
					intent.putExtra("phase", mTarget.ordinal());
					intent.putExtra("id", mSound[mTarget.ordinal()]);
					intent.putExtra("type", mSoundType[mTarget.ordinal()].ordinal());
					intent.putExtra("volume", mwVolume[mTarget.ordinal()].getVolume());
					startActivityForResult(intent, 0);
					break;
				}
			}
		}
	};
	
    /*
     * Dialogs:
     */
	
    private final int DIALOG_LABEL = 0;
    private EditText mwEditName;

	/**
	 * Builds the name dialog on request; OK copies the typed text into mName and the title, while
	 * Cancel keeps the old name.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog = null;
		View view;
	    
	    switch (id) {
		case DIALOG_LABEL:
			// Create a dialog for entering a name
			LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = li.inflate(R.layout.dialog_textbox, null);
			TextView text = (TextView) view.findViewById(R.id.msg);
			text.setText(R.string.prompt_program_name);
			mwEditName = (EditText) view.findViewById(R.id.textbox);
			// Prefilled from mName every time the dialog is built, which works because
			// createDialog removes the dialog when it is dismissed.
			mwEditName.setText(mName);
			dialog = createDialog(new AlertDialog.Builder(this)
				.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mName = mwEditName.getText().toString();
						mwTitle.setText(mName);
						// Cancelling also dismisses the dialog, which runs the removeDialog
						// listener that createDialog added.
						dialog.cancel();
					}})
				.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}})
				.setView(view)
			.create(), id);
		break;
	    default:
			break;
	    }
		return dialog;
	}
	
	/**
	 * Makes the dialog be removed on dismiss, so the next showDialog builds it again and shows the
	 * current name instead of reusing the cached dialog with stale text.
	 */
	private Dialog createDialog(Dialog dlg, final int id) {
		dlg.setOnDismissListener(new Dialog.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				removeDialog(id);
			}
		});
		return dlg;		
	}
	
	/**
	 * Builds the tabs, binds the widgets, loads the values, then attaches the listeners; loading
	 * happens first so that the setChecked calls it makes do not run the handlers added later.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (Log._DEBUG) Log.d(getClass(), "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.item_program);

        mTabHost = getTabHost();
        
        // Tab for Program
        TabSpec programSpec = mTabHost.newTabSpec("program");
        programSpec.setIndicator(getString(R.string.tab_program));
        programSpec.setContent(R.id.program);
        mTabHost.addTab(programSpec);

        // Tab for Phase1
        TabSpec phase1 = mTabHost.newTabSpec("phase1");
        phase1.setIndicator(getString(R.string.tab_phase1), getResources().getDrawable(R.drawable.tab_fall));
        phase1.setContent(R.id.phase1);
        mTabHost.addTab(phase1);

        // Tab for Phase2
        TabSpec phase2 = mTabHost.newTabSpec("phase2");
        phase2.setIndicator(getString(R.string.tab_phase2), getResources().getDrawable(R.drawable.tab_sleep));
        phase2.setContent(R.id.phase2);
        mTabHost.addTab(phase2);

        // Tab for Phase3
        TabSpec phase3 = mTabHost.newTabSpec("phase3");
        phase3.setIndicator(getString(R.string.tab_phase3), getResources().getDrawable(R.drawable.tab_wake));
        phase3.setContent(R.id.phase3);
        mTabHost.addTab(phase3);
        
        // The change listener only fires on later changes, so onTabChanged is called directly to
        // colour the initial titles; it ignores its argument, which makes null acceptable.
        mTabHost.setCurrentTab(0);
        mTabHost.setOnTabChangedListener(this);
        onTabChanged(null);
        
		findViewById(R.id.buttonCancel).setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
		        finish();
		    }
		
		});
        
		// Confirm saves to the database and closes without setting an activity result; Cancel
		// closes without saving.
		findViewById(R.id.buttonConfirm).setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				saveData();
		        finish();
		    }
		
		});
        
        mwTitle = (TextView)findViewById(R.id.title);		

        mwEnablePhase[PHASE_1] = (CheckBox)findViewById(R.id.p1);
        mwEnablePhase[PHASE_2] = (CheckBox)findViewById(R.id.p2);
        mwEnablePhase[PHASE_3] = (CheckBox)findViewById(R.id.p3);

        mwSound[PHASE_1] = (Button)findViewById(R.id.p1_sound);
        mwSound[PHASE_2] = (Button)findViewById(R.id.p2_sound);
        mwSound[PHASE_3] = (Button)findViewById(R.id.p3_sound);
        
        mwShuffle[PHASE_1] = (CheckBox)findViewById(R.id.p1_shuffle);
        mwShuffle[PHASE_2] = (CheckBox)findViewById(R.id.p2_shuffle);
        mwShuffle[PHASE_3] = (CheckBox)findViewById(R.id.p3_shuffle);
        mwRepeat[PHASE_1] = (CheckBox)findViewById(R.id.p1_repeat);
        mwRepeat[PHASE_2] = (CheckBox)findViewById(R.id.p2_repeat);
        mwRepeat[PHASE_3] = (CheckBox)findViewById(R.id.p3_repeat);
        mwRepeatHelp[PHASE_1] = (TextView)findViewById(R.id.p1_repeat_help);
        mwRepeatHelp[PHASE_2] = (TextView)findViewById(R.id.p2_repeat_help);
        mwRepeatHelp[PHASE_3] = (TextView)findViewById(R.id.p3_repeat_help);
        
        // Selector is not taken from the layout; each instance made here is bound to its views by
        // the init calls below.
        for (Phase phase: Phase.values()) {
	        mwVolume[phase.ordinal()] = new Selector();
	        mwFade[phase.ordinal()] = new Button_Duration(this);
	        mwDuration[phase.ordinal()] = new Button_Duration(this);
	        mwSnooze = new Button_Duration(this);

        }

        mwVolume[PHASE_1].init(this, R.id.p1_volume, R.id.p1_volume_text, false);
        mwVolume[PHASE_2].init(this, R.id.p2_volume, R.id.p2_volume_text, false);
        mwVolume[PHASE_3].init(this, R.id.p3_volume, R.id.p3_volume_text, false);
        mwDuration[PHASE_1] = (Button_Duration) findViewById(R.id.p1_duration);
        mwDuration[PHASE_2] = (Button_Duration) findViewById(R.id.p2_duration);
        mwDuration[PHASE_3] = (Button_Duration) findViewById(R.id.p3_duration);
        mwFade[PHASE_1] = (Button_Duration) findViewById(R.id.p1_fade);
        mwFade[PHASE_2] = (Button_Duration) findViewById(R.id.p2_fade);
        mwFade[PHASE_3] = (Button_Duration) findViewById(R.id.p3_fade);
        mwSnooze = (Button_Duration) findViewById(R.id.p3_snooze);
        // Snooze can range from 0 to 3599; passing null as the fourth argument differs from the
        // fade and duration buttons, which get msg_mismatch.
        mwSnooze.init(getString(R.string.text_phase3) + getString(R.string.text_snooze_duration), 0, 3599, null);
        mwSnooze.setOnDoneListener(mOnButtonDurationSelect);
        
        mwFlightmode = (CheckBox) findViewById(R.id.flightmode);
        mwScreen = (CheckBox) findViewById(R.id.screen);
        mwLock = (CheckBox) findViewById(R.id.lock);
        mwMemory = (CheckBox) findViewById(R.id.p1_memory);
        mwCrossfade = (CheckBox) findViewById(R.id.p2_crossfade);
        mwAskDuration = (CheckBox) findViewById(R.id.p2_ask_duration);
        mwDetectSleep = (CheckBox) findViewById(R.id.p2_detect_sleep);
        mwDetectSleepNow = (Button) findViewById(R.id.p2_detect_sleep_now);
        mwAlarm = (CheckBox) findViewById(R.id.p3_alarm);
        
        mwMemoryHelp = (TextView) findViewById(R.id.p1_memory_help);
        
        TextView text;
        
 		// Restoring after a configuration change takes priority over the Intent extras, so edits
 		// made before a rotation are not overwritten by the originally loaded program.
 		if (getLastNonConfigurationInstance() != null){
 			if (Log._DEBUG) Log.d(getClass(), "onCreate recreate LastNonConfigurationInstance");
 			State configState = (State) getLastNonConfigurationInstance();
 			mTarget = configState.mTarget;
 			// The tab listener is already attached at this point, so switching the tab here also
 			// recolours the titles.
 			mTabHost.setCurrentTab(configState.mTab);
 			mId = configState.mId;
 			mName = configState.mName;
 			mwSnooze.setDuration(configState.mSnooze);
 			mMemoryId = configState.mMemoryId;
 			for (Phase phase : Phase.values()) {
 				int p = phase.ordinal();
 				mSound[p] = configState.mSound[p];
 				mSoundURI[p] = configState.mSoundURI[p];
 				mSoundType[p] = configState.mSoundType[p];
 				mSoundLength[p] = configState.mSoundLength[p];
 				mwVolume[p].setVolume(configState.mVolume[p]);
 				mwFade[p].setDuration(configState.mFade[p]);
 				mwDuration[p].setDuration(configState.mDuration[p]);
 			}
 		} else {
 			// Extras present means an existing program is being edited; the keys match those
 			// saveData writes, so a saved program loads back into the same widgets.
 			Bundle bundle = getIntent().getExtras();
 	        if (bundle != null) {
 				if (Log._DEBUG) Log.d(getClass(), "onCreate load program");
 	            mId = bundle.getLong("_id");
 	            mName = bundle.getString("name");
 	 			for (Phase phase : Phase.values()) {
 	 				int p = phase.ordinal();
 	 				// Key prefix built from the ordinal, for example ordinal 1 gives "p2", which
 	 				// is read as "p2_sound", "p2_volume" and so on.
 	 				String pID = "p"+(p+1);
 	 				mSound[p] = bundle.getLong(pID+"_sound");
 	 				mSoundURI[p] = bundle.getString(pID+"_soundURI");
 	 				// The stored value is a SoundType ordinal; a missing key reads as 0 and
 	 				// selects the first SoundType.
 	 				mSoundType[p] = Media.SoundType.values()[bundle.getInt(pID+"_soundtype")];
 	 				mwEnablePhase[p].setChecked(bundle.getBoolean(pID));
 	 				mSoundLength[p] = bundle.getInt(pID+"_length");
 	 				mwRepeat[p].setChecked(bundle.getBoolean(pID+"_repeat"));
 	 				mwShuffle[p].setChecked(bundle.getBoolean(pID+"_shuffle"));
 	 				mwVolume[p].setVolume(bundle.getInt(pID+"_volume"));
 	 				mwFade[p].setDuration(bundle.getInt(pID+"_fade"));
 	 				mwDuration[p].setDuration(bundle.getInt(pID+"_duration"));
 	 			}
 				mwFlightmode.setChecked(bundle.getBoolean("flightmode"));
 				mwScreen.setChecked(bundle.getBoolean("screen"));
 				mwLock.setChecked(bundle.getBoolean("lock"));
				mwSnooze.setDuration(bundle.getInt("p3_snooze"));

				mwCrossfade.setChecked(bundle.getBoolean("p2_crossfade"));
				mwAskDuration.setChecked(bundle.getBoolean("p2_askDuration"));
				mwDetectSleep.setChecked(bundle.getBoolean("p2_detectSleep"));
				mwAlarm.setChecked(bundle.getBoolean("p3_alarm"));
				mMemoryId = bundle.getInt("p1_memoryId");
				// Memory shows as checked for any stored id of 0 or more; -1 means off.
				mwMemory.setChecked(mMemoryId > -1);
	        } else {
 				if (Log._DEBUG) Log.d(getClass(), "onCreate create new program");
	            // New program defaults: only phases 2 and 3 are enabled, phase 2 uses an internal
	            // sound, and phase 3 uses vibration only.
	            mId = null;
	            mName = getString(R.string.text_unnamed_program);
	            
	            mSound[PHASE_1] = -1L;
	            mSound[PHASE_2] = 0;
	            mSound[PHASE_3] = -1L;

	            mSoundURI[PHASE_1] = "";
	            mSoundURI[PHASE_2] = "";
	            mSoundURI[PHASE_3] = "";

	            mSoundType[PHASE_1] = Media.SoundType.NONE;
	            mSoundType[PHASE_2] = Media.SoundType.INTERNAL;
	            mSoundType[PHASE_3] = Media.SoundType.VIBRATION_ONLY;

	            mSoundLength[PHASE_1] = 0;
	            mSoundLength[PHASE_2] = 0;
	            mSoundLength[PHASE_3] = 0;

	            // Default parameters:
	            mwVolume[PHASE_1].setVolume(60);
	            mwVolume[PHASE_2].setVolume(60);
	            mwVolume[PHASE_3].setVolume(80);
	            mwFade[PHASE_1].setDuration(60);
	            mwFade[PHASE_2].setDuration(60);
	            mwFade[PHASE_3].setDuration(180);
	            mwDuration[PHASE_1].setDuration(180);
	            mwDuration[PHASE_2].setDuration(1200);
	            mwDuration[PHASE_3].setDuration(10*60);
	            
	            mwShuffle[PHASE_1].setChecked(false);
	            mwShuffle[PHASE_2].setChecked(false);
	            mwShuffle[PHASE_3].setChecked(false);
	            mwRepeat[PHASE_1].setChecked(true);
	            mwRepeat[PHASE_2].setChecked(true);
	            mwRepeat[PHASE_3].setChecked(true);

	            mwFlightmode.setChecked(false);
	            mwScreen.setChecked(true);
	            mwLock.setChecked(false);
	            mwSnooze.setDuration(300);
	            mwCrossfade.setChecked(true);
	            mwAskDuration.setChecked(false);
	            mwDetectSleep.setChecked(false);
	            mwAlarm.setChecked(false);
	            
	            mwMemory.setChecked(false);
	            mMemoryId = 0;
				
	            // Default enabled phases:
	            mwEnablePhase[PHASE_1].setChecked(false);
	            mwEnablePhase[PHASE_2].setChecked(true);
	            mwEnablePhase[PHASE_3].setChecked(true);
	        }
 		}
 		
 		mwTitle.setText(mName);
 		
 		// Listeners are added only after every value is in place, so loading does not trigger
 		// duration clamps or sound-type updates.
 		for (Phase phase : Phase.values()) {
 			// Add listeners:
 			mwDuration[phase.ordinal()].setOnDoneListener(mOnButtonDurationSelect);
 			mwFade[phase.ordinal()].setOnDoneListener(mOnButtonDurationSelect);
 			mwRepeat[phase.ordinal()].setOnCheckedChangeListener(mCheckedChange);
 		}
 		
 		// Toggling shuffle re-applies the sound-type rules, because phase 1 memory is available
 		// only without shuffle; this also re-checks repeat for types that force it.
 		mwShuffle[PHASE_1].setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					onSoundSelected(Phase.PHASE_1);
			}
 		});
 		
 		mwShuffle[PHASE_2].setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					onSoundSelected(Phase.PHASE_2);
			}
 		});
 		
 		mwShuffle[PHASE_3].setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					onSoundSelected(Phase.PHASE_3);
			}
 		});

 		// Set checkbox listeners:
		mwMemory.setOnCheckedChangeListener(new CheckBoxListener(this, mwMemory, mwMemoryHelp, R.string.help_memory_on, R.string.help_memory_off, null));

		text = (TextView)findViewById(R.id.p2_crossfade_help);
		mwCrossfade.setOnCheckedChangeListener(new CheckBoxListener(this, mwCrossfade, text, R.string.help_crossfade_on, R.string.help_crossfade_off, null));

		text = (TextView)findViewById(R.id.p2_ask_duration_help);
		mwAskDuration.setOnCheckedChangeListener(new CheckBoxListener(this, mwAskDuration, text, R.string.help_ask_duration_on, R.string.help_ask_duration_off, null));

		text = (TextView)findViewById(R.id.p2_detect_sleep_help);
		// The second listener shows the detect-now button only while sleep detection is checked,
		// and it runs once at construction to set the starting visibility.
		mwDetectSleep.setOnCheckedChangeListener(new CheckBoxListener(this, mwDetectSleep, text, R.string.help_detect_sleep_on, R.string.help_detect_sleep_off, new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mwDetectSleepNow.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}
		}));
		mwDetectSleepNow.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Activity_ItemProgram.this, Activity_SleepDetection.class));
			}
		});

		text = (TextView)findViewById(R.id.p3_alarm_help);
		mwAlarm.setOnCheckedChangeListener(new CheckBoxListener(this, mwAlarm, text, R.string.help_alarm_on, R.string.help_alarm_off, null));
		
 		// The mutual fade/duration bounds need all values loaded, so they are built here rather
 		// than when the buttons are bound.
 		updateDurationButtons();
 		onEnablePhaseChanged();
 		
 		for (Phase phase : Phase.values()) {
 			// The repeat value loaded with the program stays.
 			boolean repeat = mwRepeat[phase.ordinal()].isChecked();
 			// onSoundSelected checks repeat and replaces its listener, so the loaded repeat value
 			// was read before this call and is put back only for repeatable types.
 			onSoundSelected(phase);
 			if (Media.isRepeatable(mSoundType[phase.ordinal()])) mwRepeat[phase.ordinal()].setChecked(repeat);
 			mwSound[phase.ordinal()].setOnClickListener(mOnButtonSoundSelect);
 	 		// The enable listeners are added last, and onEnablePhaseChanged has already run once,
 	 		// so the visibility of the phase tables starts correct.
 	 		mwEnablePhase[phase.ordinal()].setOnCheckedChangeListener(new OnCheckedChangeListener() {
 				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
 					onEnablePhaseChanged();
 				}
 	 		});
 		}

 		findViewById(R.id.labelButton).setOnClickListener(mOnButtonLabel);
	}  
	
	private OnClickListener mOnButtonLabel = new OnClickListener() {
		public void onClick(View v) {
			showDialog(DIALOG_LABEL);	
		}
	};
	
	/**
	 * Copies every non-widget field, plus the volume and duration values, into a State object that
	 * onCreate reads back after the configuration change.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		if(Log._DEBUG) Log.d(getClass(), "onRetainNonConfigurationInstance"); 
		
		State state = new State();
		state.mTarget = mTarget;
		// Saved so that the recreated screen reopens on the same tab.
		state.mTab = mTabHost.getCurrentTab();
		state.mId = mId;
		state.mName = mName;
		state.mSnooze = mwSnooze.getDuration();
		state.mMemoryId = mMemoryId;
		
		for (DbAdapter.Phase phase : DbAdapter.Phase.values()) {
			int p = phase.ordinal();
			state.mSound[p] = mSound[p];
			state.mSoundURI[p] = mSoundURI[p];
			state.mSoundType[p] = mSoundType[p];
			state.mSoundLength[p] = mSoundLength[p];
			state.mVolume[p] = mwVolume[p].getVolume();
			state.mFade[p] = mwFade[p].getDuration();
			state.mDuration[p] = mwDuration[p].getDuration();
			onSoundSelected(phase);
		}
		return state;
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.info, menu);
		return true;
	} 

	/**
	 * Returns false for unknown items so the system can handle them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.menu_info:
			startActivity(new Intent(this, Activity_DialogHelp.class));
			break;
		case R.id.menu_help:
			startActivity(new Intent(this, Activity_Userguide.class));
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}
	
	/**
	 * First gives every tab title the h3 colour, then gives the current tab's title h1, so exactly
	 * one title is highlighted.
	 */
	public void onTabChanged(String tabId) {
	    for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
	      View v = mTabHost.getTabWidget().getChildAt(i);
	      ((TextView) v.findViewById(android.R.id.title)).setTextColor(this.getResources().getColor(R.color.h3));      
	    }
	    View v = mTabHost.getTabWidget().getChildAt(mTabHost.getCurrentTab());
	    ((TextView) v.findViewById(android.R.id.title)).setTextColor(this.getResources().getColor(R.color.h1));
	}

	/**
	 * Runs only for RESULT_OK with a target phase; the requestCode is not checked, so any OK
	 * result is applied to mTarget.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && mTarget != null) {
        	// Missing extras fall back as follows: id -1, type 0 (the first SoundType), the volume
        	// the phase already had, and length 0.
        	mSound[mTarget.ordinal()] = data.getLongExtra("id", -1);
        	mSoundURI[mTarget.ordinal()] = data.getStringExtra("uri");
        	// A null URI is stored as "", so later code that builds descriptions and saves extras
        	// always gets a non-null string.
        	if (mSoundURI[mTarget.ordinal()] == null) {
        		mSoundURI[mTarget.ordinal()] = "";
        	}
        	mSoundType[mTarget.ordinal()] = Media.SoundType.values()[data.getIntExtra("type", 0)];
        	mwVolume[mTarget.ordinal()].setVolume(data.getIntExtra("volume", mwVolume[mTarget.ordinal()].getVolume()));
        	mSoundLength[mTarget.ordinal()] = data.getIntExtra("length", 0);
        	// Refreshes the widgets that depend on the sound type first, then clamps durations
        	// against the new sound length.
        	onSoundSelected(mTarget);
        	verifyParam();
        }
	}
	
	/**
	 * Applies the rules for the phase's sound type: which of shuffle and repeat are allowed, the
	 * repeat help text, the sound button label, controls specific to each phase, and phase 1
	 * memory availability.
	 */
	private void onSoundSelected(DbAdapter.Phase phase) {
		int phaseId = phase.ordinal();
		
		// Single tracks allow only repeat; collections allow shuffle and repeat; silence,
		// internal, none and vibration force repeat on and disable both, which also hides the
		// repeat help and drops its listener.
		switch(mSoundType[phaseId]) {
			case RINGTONE:
			case MUSIC:
				// Repeat only:
				mwShuffle[phaseId].setChecked(false);
				mwShuffle[phaseId].setEnabled(false);
				mwRepeat[phaseId].setEnabled(true);
				mwRepeat[phaseId].setChecked(true);
				mwRepeatHelp[phaseId].setVisibility(View.VISIBLE);
				// Built anew for each call, so the help text follows the current type; the
				// constructor immediately shows the text for the current state.
				mwRepeat[phaseId].setOnCheckedChangeListener(new CheckBoxListener(this, mwRepeat[phaseId], mwRepeatHelp[phaseId], R.string.help_repeat_single_on, R.string.help_repeat_single_off, null));
				break;
			case PLAYLIST:
			case ARTIST:
			case GENRE:
			case ALBUM:
				// Shuffle and Repeat 
				mwShuffle[phaseId].setEnabled(true);
				mwRepeat[phaseId].setEnabled(true);
				mwRepeat[phaseId].setChecked(true);
				mwRepeatHelp[phaseId].setVisibility(View.VISIBLE);
				mwRepeat[phaseId].setOnCheckedChangeListener(new CheckBoxListener(this, mwRepeat[phaseId], mwRepeatHelp[phaseId], R.string.help_repeat_playlist_on, R.string.help_repeat_playlist_off, null));
				break;
			case SILENCE:
			case INTERNAL:
			case NONE:
			case VIBRATION_ONLY:
				// None available:
				mwShuffle[phaseId].setChecked(false);
				mwShuffle[phaseId].setEnabled(false);
				mwRepeat[phaseId].setChecked(true);
				mwRepeat[phaseId].setEnabled(false);
				mwRepeatHelp[phaseId].setVisibility(View.GONE);
				mwRepeat[phaseId].setOnCheckedChangeListener(null);
				break;
		}
		
		boolean isRepeatable = Media.isRepeatable(mSoundType[phaseId]);
		// Used only for phase 2, where silence disables crossfade, volume and fade.
		boolean isAudibleNonSilent = mSoundType[phaseId] != SoundType.SILENCE;
		
		// Update sound:
		mwSound[phaseId].setText(Media.getSoundVisualDescription(this, mSound[phaseId], mSoundType[phaseId], mSoundURI[phaseId], mSoundLength[phaseId]));

		switch(phase) {
		case PHASE_1: 
			// This is the same view as mwRepeat[PHASE_1], so this overrides the enabled state set
			// in the switch above; phase 3 does the same below.
			findViewById(R.id.p1_repeat).setEnabled(isRepeatable);
			break;
		case PHASE_2:
			mwCrossfade.setEnabled(isAudibleNonSilent);
			mwVolume[phaseId].setEnabled(isAudibleNonSilent);
			mwFade[phaseId].setEnabled(isAudibleNonSilent);
			break;
		case PHASE_3:
			((TextView)findViewById(R.id.p3_volume_label)).setText(mSoundType[phaseId] == SoundType.VIBRATION_ONLY ? getString(R.string.text_strength) : getString(R.string.text_volume));
			findViewById(R.id.p3_repeat).setEnabled(isRepeatable);
			break;
		}

		// Only PLAYLIST can have memory:
		if (phaseId == PHASE_1) {			
			// Example: with a playlist type, shuffle off and mMemoryId 3, memory is enabled and
			// checked; turning shuffle on unchecks it but keeps mMemoryId, so turning shuffle off
			// again re-checks it.
			if (Media.isPlaylist(mSoundType[PHASE_1]) && !mwShuffle[PHASE_1].isChecked()) {
				mwMemory.setEnabled(true);
				mwMemory.setChecked(mMemoryId > -1);
				// The help text is set directly because setChecked does not notify the listener
				// when the state is unchanged.
				mwMemoryHelp.setText(mwMemory.isChecked() ? R.string.help_memory_on : R.string.help_memory_off);
			} else {
				mwMemory.setEnabled(false);
				mwMemory.setChecked(false);
				mwMemoryHelp.setText(R.string.help_memory_unavailable);
			}

		}
	}

	/**
	 * For each phase, shows either its settings table or its "off" help, never both.
	 */
	private void onEnablePhaseChanged() {
		boolean isActive = mwEnablePhase[PHASE_1].isChecked();
		findViewById(R.id.table_p1).setVisibility(isActive ? View.VISIBLE: View.GONE);
		findViewById(R.id.help_p1_off).setVisibility(isActive ? View.GONE: View.VISIBLE);
		
		isActive = mwEnablePhase[PHASE_2].isChecked();
		findViewById(R.id.table_p2).setVisibility(isActive ? View.VISIBLE: View.GONE);
		findViewById(R.id.help_p2_off).setVisibility(isActive ? View.GONE: View.VISIBLE);
		
		isActive = mwEnablePhase[PHASE_3].isChecked();
		findViewById(R.id.table_p3).setVisibility(isActive ? View.VISIBLE: View.GONE);
		findViewById(R.id.help_p3_off).setVisibility(isActive ? View.GONE: View.VISIBLE);
	}
	
	/**
	 * Ties each phase's fade and duration together: the duration's minimum is the fade, and the
	 * fade's maximum is the duration. For example, with fade 60 and duration 180, the duration can
	 * range from 60 to 35999 (10*3600-1) and the fade from 0 to 180; phase 3's duration tops out
	 * at 3599.
	 */
	private void updateDurationButtons() {
 		String p1String = getString(R.string.text_phase1) + ": ";
 		String p2String = getString(R.string.text_phase2) + ": ";
 		String p3String = getString(R.string.text_phase3) + ": ";
 		mwDuration[PHASE_1].init(p1String + getString(R.string.text_phase_duration), mwFade[PHASE_1].getDuration(), 10*3600-1, getString(R.string.msg_mismatch));
 		mwDuration[PHASE_2].init(p2String + getString(R.string.text_phase_duration), mwFade[PHASE_2].getDuration(), 10*3600-1, getString(R.string.msg_mismatch));
 		mwDuration[PHASE_3].init(p3String + getString(R.string.text_phase_duration), mwFade[PHASE_3].getDuration(), 3600-1, getString(R.string.msg_mismatch));
 		mwFade[PHASE_1].init(p1String + getString(R.string.text_fadeout_duration), 0, mwDuration[PHASE_1].getDuration(), getString(R.string.msg_mismatch));
 		mwFade[PHASE_2].init(p2String + getString(R.string.text_fadeout_duration), 0, mwDuration[PHASE_2].getDuration(), getString(R.string.msg_mismatch));
 		mwFade[PHASE_3].init(p3String + getString(R.string.text_fadein_duration), 0, mwDuration[PHASE_3].getDuration(), getString(R.string.msg_mismatch));
	}
	
	/**
	 * Only enabled phases are clamped. First, a MUSIC or RINGTONE phase with repeat off gets its
	 * duration capped to the sound length; then the duration is raised to at least the fade.
	 * Because of that order, the fade wins: length 120, duration 300 and fade 180 give 120 and
	 * then 180.
	 */
	private void verifyParam() {
		for (Phase phase : Phase.values()) {
			if (mwEnablePhase[phase.ordinal()].isChecked()){
				if (!mwRepeat[phase.ordinal()].isChecked()
						&& (mSoundType[phase.ordinal()] == Media.SoundType.MUSIC || mSoundType[phase.ordinal()] == Media.SoundType.RINGTONE)) {
					if (mwDuration[phase.ordinal()].getDuration() > mSoundLength[phase.ordinal()]) {
						mwDuration[phase.ordinal()].setDuration(mSoundLength[phase.ordinal()]);
					}
				}
				if (mwDuration[phase.ordinal()].getDuration() < mwFade[phase.ordinal()].getDuration()) {
					mwDuration[phase.ordinal()].setDuration(mwFade[phase.ordinal()].getDuration());
				}
			}
		}
	}
	
	/**
	 * Clamps durations first so the stored values follow the rules, then packs every setting under
	 * the keys onCreate reads and hands the Bundle to the database.
	 */
	private void saveData() {
		Intent extras = new Intent();
		verifyParam();
		// "_id" is included only when editing, which matches the create-or-update choice made at
		// the end.
		if (mId != null) {
			extras.putExtra("_id", mId);
		}
		extras.putExtra("name", mName);
		extras.putExtra("flightmode", mwFlightmode.isChecked());
		extras.putExtra("screen", mwScreen.isChecked());
		extras.putExtra("lock", mwLock.isChecked());
		
 				extras.putExtra("p1", mwEnablePhase[PHASE_1].isChecked());
 				extras.putExtra("p2", mwEnablePhase[PHASE_2].isChecked());
 				extras.putExtra("p3", mwEnablePhase[PHASE_3].isChecked());

 				extras.putExtra("p1_sound", mSound[PHASE_1]);
 				extras.putExtra("p2_sound", mSound[PHASE_2]);
 				extras.putExtra("p3_sound", mSound[PHASE_3]);
 				
 				// Stores a label built from each phase's sound with a length of 0 and the flag
 				// true, beside the raw sound fields.
 				extras.putExtra("p1_soundchk", Media.getSoundLabel(this, mSound[PHASE_1], mSoundType[PHASE_1], mSoundURI[PHASE_1], 0, true));
 				extras.putExtra("p2_soundchk", Media.getSoundLabel(this, mSound[PHASE_2], mSoundType[PHASE_2], mSoundURI[PHASE_2], 0, true));
 				extras.putExtra("p3_soundchk", Media.getSoundLabel(this, mSound[PHASE_3], mSoundType[PHASE_3], mSoundURI[PHASE_3], 0, true));
 				
 				extras.putExtra("p1_soundURI", mSoundURI[PHASE_1]);
 				extras.putExtra("p2_soundURI", mSoundURI[PHASE_2]);
 				extras.putExtra("p3_soundURI", mSoundURI[PHASE_3]);

 				extras.putExtra("p1_soundtype", mSoundType[PHASE_1].ordinal());
 				extras.putExtra("p2_soundtype", mSoundType[PHASE_2].ordinal());
 				extras.putExtra("p3_soundtype", mSoundType[PHASE_3].ordinal());
 				
 				extras.putExtra("p1_length", mSoundLength[PHASE_1]);
 				extras.putExtra("p2_length", mSoundLength[PHASE_2]);
 				extras.putExtra("p3_length", mSoundLength[PHASE_3]);
 				
 				extras.putExtra("p1_volume", mwVolume[PHASE_1].getVolume());
 				extras.putExtra("p2_volume", mwVolume[PHASE_2].getVolume());
 				extras.putExtra("p3_volume", mwVolume[PHASE_3].getVolume());

 				extras.putExtra("p1_fade", mwFade[PHASE_1].getDuration());
 				extras.putExtra("p2_fade", mwFade[PHASE_2].getDuration());
 				extras.putExtra("p3_fade", mwFade[PHASE_3].getDuration());
 				
 				extras.putExtra("p1_shuffle", mwShuffle[PHASE_1].isChecked());
 				extras.putExtra("p2_shuffle", mwShuffle[PHASE_2].isChecked());
 				extras.putExtra("p3_shuffle", mwShuffle[PHASE_3].isChecked());
 				
 				extras.putExtra("p1_duration", mwDuration[PHASE_1].getDuration());
 				extras.putExtra("p2_duration", mwDuration[PHASE_2].getDuration());
 				extras.putExtra("p3_duration", mwDuration[PHASE_3].getDuration());

 				extras.putExtra("p1_repeat", mwRepeat[PHASE_1].isChecked());
 				extras.putExtra("p2_repeat", mwRepeat[PHASE_2].isChecked());
 				extras.putExtra("p3_repeat", mwRepeat[PHASE_3].isChecked());
 				
 				// Checked memory saves at least 0, so an mMemoryId of -1 becomes 0; unchecked
 				// memory always saves -1, which onCreate reads back as off.
 				extras.putExtra("p1_memoryId", mwMemory.isChecked() ? Math.max(0, mMemoryId) : -1);
 				
 		 		extras.putExtra("p2_crossfade", mwCrossfade.isChecked());
 		 		extras.putExtra("p2_detectSleep", mwDetectSleep.isChecked());
 		 		extras.putExtra("p2_askDuration", mwAskDuration.isChecked());
 				extras.putExtra("p3_alarm", mwAlarm.isChecked());
 				// Saved snooze is read back under "p3_snooze" and is also carried through the
 				// State object on configuration changes.
 				extras.putExtra("p3_snooze", mwSnooze.getDuration());
 				
		 		if (mId != null)
		 			App.mDb.updateProgram(extras.getExtras());
		 		else
		 			App.mDb.createProgram(extras.getExtras());
		 		
	}
	
}
