/*
 * Starts Activity_Main with a MAIN intent and prints what the screen shows: the text of every
 * visible TextView, the latest dialog if it is still showing, the latest toast and any activity
 * the start launched. It asserts nothing and only writes to standard output.
 */
package com.solvinex.android.sleepnowtrial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, as Android does it: the Application of the manifest, then the launcher activity
 * through its life cycle; prints what the screen shows. Run: mvn -B -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() {
        Activity main = Robolectric.buildActivity(Activity_Main.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        System.out.println("== " + main.getClass().getSimpleName());
        print(main.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog that is still showing is printed. An AlertDialog's title and message are
        // read from its shadow; other dialogs have their view tree walked like the main window.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            if (dialog instanceof AlertDialog) {
                System.out.println("title: " + shadowOf((AlertDialog) dialog).getTitle());
                System.out.println("message: " + shadowOf((AlertDialog) dialog).getMessage());
            } else {
                print(dialog.getWindow().getDecorView());
            }
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        }
        // getNextStartedActivity is null when the start launched nothing, and then this line is
        // skipped.
        Intent next = shadowOf(main).getNextStartedActivity();
        if (next != null) {
            System.out.println("== started: " + next.getComponent());
        }
    }

    /**
     * Walks the view tree depth-first. A view that is not VISIBLE returns before its children are
     * visited, so a hidden group prints nothing at all.
     */
    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Text views with empty text print nothing.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
