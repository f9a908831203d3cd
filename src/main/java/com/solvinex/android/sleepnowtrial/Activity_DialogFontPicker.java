/*
 * Dialog activity that offers four fonts as radio buttons, each with a sample label in that font
 * and a name from the font string array. The saved font ID preselects its button. Tapping any
 * button stores its ID, passes it to App.mDisplay.onFontChanged and closes the dialog. Back leaves
 * settings mode and closes without changing the font.
 */
package com.solvinex.android.sleepnowtrial;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.TextView;

// Activity that presents a set of buttons, one for each possible font.
//     - React to each button and change font appropriately

public class Activity_DialogFontPicker extends Activity {

    private RadioButton mwButton0;
    private RadioButton mwButton1;
    private RadioButton mwButton2;
    private RadioButton mwButton3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The array needs at least four entries, or indexing label 3 throws.
        CharSequence[] fontLabel = getResources().getTextArray(R.array.font);
        // requestWindowFeature must run before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_font_picker);

        // Font indices 0 to 3 match the button IDs, the label IDs and the stored preference value.
        Typeface font0 = Util.getFont(this, 0);
        Typeface font1 = Util.getFont(this, 1);
        Typeface font2 = Util.getFont(this, 2);
        Typeface font3 = Util.getFont(this, 3);

        mwButton0 = (RadioButton) findViewById(R.id.font0);
        mwButton1 = (RadioButton) findViewById(R.id.font1);
        mwButton2 = (RadioButton) findViewById(R.id.font2);
        mwButton3 = (RadioButton) findViewById(R.id.font3);

        ((TextView) findViewById(R.id.label_0a)).setTypeface(font0);
        ((TextView) findViewById(R.id.label_1a)).setTypeface(font1);
        ((TextView) findViewById(R.id.label_2a)).setTypeface(font2);
        ((TextView) findViewById(R.id.label_3a)).setTypeface(font3);

        ((TextView) findViewById(R.id.label_0b)).setText(fontLabel[0]);
        ((TextView) findViewById(R.id.label_1b)).setText(fontLabel[1]);
        ((TextView) findViewById(R.id.label_2b)).setText(fontLabel[2]);
        ((TextView) findViewById(R.id.label_3b)).setText(fontLabel[3]);

        // An ID outside 0 to 3 leaves every button unchecked.
        switch(Preferences.getPrefFontId(this)) {
        case 0:
            mwButton0.setChecked(true);
            break;
        case 1:
            mwButton1.setChecked(true);
            break;
        case 2:
            mwButton2.setChecked(true);
            break;
        case 3:
            mwButton3.setChecked(true);
            break;
        default:
            break;
        }

        // Click listeners are used rather than checked-change listeners, so tapping the already
        // checked button still saves and closes.
        mwButton0.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { fontSelected(0); }});
        mwButton1.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { fontSelected(1); }});
        mwButton2.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { fontSelected(2); }});
        mwButton3.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { fontSelected(3); }});
    }

    /**
     * Stores the preference first, then notifies the display, then closes.
     */
    private void fontSelected(int font) {
        Preferences.setPrefFontId(this, font);
        App.mDisplay.onFontChanged(font);
        finish();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean handled = true;

        // Back is consumed here, so the method returns true rather than passing the key to the
        // default handler.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            App.mDisplay.setSettingsMode(false, true);
            finish();
        }
        else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }
}
