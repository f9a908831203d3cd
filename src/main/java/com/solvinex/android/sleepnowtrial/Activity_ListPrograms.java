/*
 * Shows every program of App.mDb in a list with, per phase, its sound, volume and duration, and
 * leads to the editing and running screens. fillList owns the one ProgramCursor: it closes the old
 * cursor, queries anew and scrolls back to mSelectedId. It runs again after each edit result,
 * delete, duplicate or rename. A click or the Edit item opens Activity_ItemProgram with the
 * program's bundle, while the new-program menu item opens it with no extras. Duplicate and rename
 * share one text dialog, prefilled from mSelectedName, which the context menu sets before showing
 * it.
 */
package com.solvinex.android.sleepnowtrial;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Lists the programs of the database; a program is opened for editing by a click, and its context
 * menu runs, duplicates, renames or deletes it.
 */
public class Activity_ListPrograms extends ListActivity {

	/**
	 * Ids of the context menu items, matched in onContextItemSelected.
	 */
	private static final int MENU_EDIT = 1;
	private static final int MENU_RUN = 2;
	private static final int MENU_DUPLICATE = 3;
	private static final int MENU_RENAME = 4;
	private static final int MENU_DELETE = 5;

	/**
	 * Dialog ids; onCreateDialog picks the prompt and the database call from them.
	 */
	private static final int DIALOG_DUPLICATE = 0;
	private static final int DIALOG_RENAME = 1;

	/**
	 * Owned here: closed before each refill and in onDestroy.
	 */
	private DbAdapter.ProgramCursor mPrograms;
	/**
	 * Program last edited or acted on, so the refilled list scrolls back to it; -1 for none.
	 */
	private long mSelectedId = -1;
	private String mSelectedName;

	/** Shows a program's name and, per phase, its sound, volume and duration. */
	private class ProgramAdapter extends CursorAdapter {

		ProgramAdapter(Context context, Cursor c) {
			// With autoRequery false, data changes do not refresh the list by themselves; fillList
			// replaces the cursor instead.
			super(context, c, false);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.list_programs_row, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// fillList gives this adapter only ProgramCursor objects, so the cast holds.
			DbAdapter.ProgramCursor c = (DbAdapter.ProgramCursor) cursor;
			((TextView) view.findViewById(R.id.program)).setText(c.getColName());
			// Phase indexes 0..2 map to the p1..p3 views.
			bindPhase(view, c, 0, R.id.p1, R.id.p1Sound, R.id.p1Volume, R.id.p1Duration);
			bindPhase(view, c, 1, R.id.p2, R.id.p2Sound, R.id.p2Volume, R.id.p2Duration);
			bindPhase(view, c, 2, R.id.p3, R.id.p3Sound, R.id.p3Volume, R.id.p3Duration);
			// Each marker shows only when its phase is on and its flag is set.
			view.findViewById(R.id.p2DetectSleep).setVisibility(c.getColPhase(1) && c.getColDetectSleep() ? View.VISIBLE : View.GONE);
			view.findViewById(R.id.p3Alarm).setVisibility(c.getColPhase(2) && c.getColAlarm() ? View.VISIBLE : View.GONE);
		}

		private void bindPhase(View view, DbAdapter.ProgramCursor c, int p, int group, int sound, int volume, int duration) {
			// A phase that is off hides its whole group; its texts are still filled.
			view.findViewById(group).setVisibility(c.getColPhase(p) ? View.VISIBLE : View.GONE);
			TextView wSound = (TextView) view.findViewById(sound);
			// Yields "kind: name", or the no-media text when the sound can no longer be found.
			wSound.setText(Media.getSoundVisualDescription(Activity_ListPrograms.this, c.getColSound(p), c.getColSoundType(p), c.getColSoundURI(p), c.getColLength(p)));
			wSound.setTextColor(Util.getSoundTypeColor(Activity_ListPrograms.this, c.getColSoundType(p)));
			((TextView) view.findViewById(volume)).setText(Util.volumeToString(c.getColVolume(p)));
			((TextView) view.findViewById(duration)).setText(Util.timeToString(c.getColDuration(p), getString(R.string.text_hours), getString(R.string.text_minutes)));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_programs);
		setTitle(R.string.list_title_programs);
		// The user was sent here to fix the programs whose sound went missing.
		Preferences.setInvalidMedia(this, false);
		// Long presses on rows open the context menu built below.
		registerForContextMenu(getListView());
		fillList();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mPrograms != null) {
			mPrograms.close();
		}
	}

	private void fillList() {
		if (mPrograms != null) {
			mPrograms.close();
		}
		mPrograms = App.mDb.getPrograms();
		setListAdapter(new ProgramAdapter(this, mPrograms));
		// seekPos is only called when a program was chosen and the list is not empty.
		if (mSelectedId != -1 && mPrograms.getCount() > 0) {
			setSelection(mPrograms.seekPos(mSelectedId));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request and result codes are ignored; the list is always reloaded, so any saved
		// change shows.
		fillList();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		editProgram(position);
	}

	private void editProgram(int position) {
		Intent i = new Intent(this, Activity_ItemProgram.class);
		// Position -1 sends no extras, which opens the editor for a new program.
		if (position >= 0) {
			mPrograms.moveToPosition(position);
			// Remembered so the list scrolls back to this program after the edit.
			mSelectedId = mPrograms.getColId();
			i.putExtras(App.mDb.setBundleProgram(mSelectedId, mPrograms));
		}
		startActivityForResult(i, 0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.list_programs, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_new_program:
			editProgram(-1);
			return true;
		case R.id.menu_info:
			startActivity(new Intent(this, Activity_DialogHelp.class));
			return true;
		case R.id.menu_help:
			startActivity(new Intent(this, Activity_Userguide.class));
			return true;
		}
		return false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Moves the cursor to the pressed row only to read its name for the header.
		mPrograms.moveToPosition(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
		menu.setHeaderTitle(getString(R.string.context_program) + " " + mPrograms.getColName());
		menu.add(0, MENU_EDIT, 0, R.string.context_edit);
		menu.add(0, MENU_RUN, 0, R.string.context_run);
		menu.add(0, MENU_DUPLICATE, 0, R.string.context_duplicate);
		menu.add(0, MENU_RENAME, 0, R.string.text_name);
		menu.add(0, MENU_DELETE, 0, R.string.context_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
		// Seeks again: the adapter moves this same cursor while binding rows, so after the menu
		// opened it need not be on the pressed row.
		mPrograms.moveToPosition(position);
		mSelectedId = mPrograms.getColId();
		mSelectedName = mPrograms.getColName();
		switch (item.getItemId()) {
		case MENU_EDIT:
			editProgram(position);
			return true;
		case MENU_RUN:
			// Runs the program at once, without going through the editor.
			startActivity(new Intent(this, Activity_Program.class).putExtra("id", mSelectedId));
			return true;
		case MENU_DUPLICATE:
			showDialog(DIALOG_DUPLICATE);
			return true;
		case MENU_RENAME:
			showDialog(DIALOG_RENAME);
			return true;
		case MENU_DELETE:
			App.mDb.deleteProgram(mSelectedId);
			// Cleared so fillList does not seek the deleted id.
			mSelectedId = -1;
			fillList();
			return true;
		}
		return false;
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		// The dialog is built per call; the id chooses the prompt here and the database action in
		// the OK handler.
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_textbox, null);
		((TextView) view.findViewById(R.id.msg)).setText(id == DIALOG_DUPLICATE ? R.string.prompt_duplicate : R.string.prompt_program_name);
		final EditText wName = (EditText) view.findViewById(R.id.textbox);
		// Both dialogs start with the current name; a duplicate keeps it unless edited.
		wName.setText(mSelectedName);
		Dialog dialog = new AlertDialog.Builder(this)
			.setView(view)
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Surrounding spaces are cut before saving.
					String name = wName.getText().toString().trim();
					if (id == DIALOG_DUPLICATE) {
						App.mDb.duplicateProgram(mSelectedId, name);
					} else {
						App.mDb.updateName(mSelectedId, name);
					}
					fillList();
				}
			})
			.setNegativeButton(R.string.button_cancel, null)
			.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				// Removing the dialog on dismiss makes the next showDialog build it again with the
				// name selected then; a kept dialog would show the first name it was built with.
				removeDialog(id);
			}
		});
		return dialog;
	}
}
