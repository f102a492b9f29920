package net.dalbetro.android.mynotes.controller.note;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import app.about.AppPreferences;
import app.about.BroadcastSender;
import app.about.NotificationScheduler;
import app.core.ListVisibility;
import app.ui.BaseToolbarActivity;

import permissions.PermissionHelper;

import net.dalbetro.android.mynotes.R;

/**
 * Hosts NoteEditorFragment for a new note (no NoteId extra, or -1) or a stored one. It owns the
 * editor menu, whose items the fragment handles, and the info bar clicks. Leaving saves pending
 * changes; the result is RESULT_OK when the note was saved.
 */
@SuppressWarnings("deprecation")
public class EditNoteActivity extends BaseToolbarActivity {
	private static final String EDITOR_TAG = "noteEditor";

	private NoteEditorFragment editor;
	private final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_edit_note);
		setupToolbar();
		setHomeButtonEnabled(true);

		// The fragment retains its instance, so after a recreation the existing one is reused.
		editor = (NoteEditorFragment) getFragmentManager().findFragmentByTag(EDITOR_TAG);
		if (editor == null) {
			editor = new NoteEditorFragment();
			getFragmentManager().beginTransaction().add(R.id.editorContainer, editor, EDITOR_TAG).commit();
			getFragmentManager().executePendingTransactions();
		}

		setTitle(getIntent().getLongExtra("NoteId", -1L) == -1L ? R.string.title_new_note : R.string.title_edit_note);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		editor.onEditorReady();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.note_editor_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean locked = editor.isLocked();
		boolean hasReminder = editor.hasReminder();
		menu.findItem(R.id.action_lock).setVisible(!locked);
		menu.findItem(R.id.action_unlock).setVisible(locked);
		menu.findItem(R.id.action_set_reminder).setVisible(!hasReminder);
		menu.findItem(R.id.action_remove_reminder).setVisible(hasReminder);
		menu.findItem(R.id.action_title).setVisible(!editor.isTitleShown());
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Home leaves the editor; the other items fall through to the fragment. The menu is rebuilt
	 * afterwards, since lock, reminder and title items depend on the editor's state.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (!isLocked()) {
				onBackPressed();
			}
			return true;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				invalidateOptionsMenu();
			}
		});
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A dialog of the editor (folder, reminder, dates) has closed: its choice may change the menu.
	 */
	@Override
	public void onChildClosed() {
		super.onChildClosed();
		invalidateOptionsMenu();
	}

	@Override
	public void onBackPressed() {
		// An empty new note has no unsaved changes, so it is not saved.
		if (editor.hasUnsavedChanges()) {
			editor.saveNote();
		}
		editor.stopAutoSaveAndMark();
		setResult(editor.isNoteSaved() ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == PermissionHelper.SET_EXACT_ALARMS_REQUEST) {
			// The reminder dialog opens again once exact alarms are allowed.
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && NotificationScheduler.canScheduleExactAlarms()) {
						editor.showReminder(false);
					}
				}
			});
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == 505) {
			PermissionHelper.handlePermissionResult(this, grantResults);
		}
	}

	public void onNoteInformationBarFolderClick(View view) {
		if (!isLocked()) {
			editor.onFolderClick();
		}
	}

	public void onNoteInformationBarInfoClick(View view) {
		if (!isLocked()) {
			editor.showNoteInfo();
		}
	}

	/**
	 * The lock icon shown while the note is locked: unlocks it.
	 */
	public void onNoteInformationBarLockedClick(View view) {
		if (!isLocked()) {
			editor.unlockNote();
			invalidateOptionsMenu();
		}
	}

	/**
	 * The lock icon shown while the note is not locked: locks it.
	 */
	public void onNoteInformationBarUnlockedClick(View view) {
		if (!isLocked()) {
			editor.lockNote();
			invalidateOptionsMenu();
		}
	}

	public void onNoteInformationBarReminderClick(View view) {
		if (!isLocked()) {
			editor.onNoteInformationBarReminderClick(view);
		}
	}

	public void onNoteInformationBarNoReminderClick(View view) {
		if (!isLocked()) {
			editor.onReminderClick();
		}
	}

	public void onNoteInformationBarCloseClick(View view) {
		AppPreferences.setNoteInfoBarVisibility(ListVisibility.VisibleClosed);
		BroadcastSender.sendNoteInformationBarVisibilityChanged(this);
	}

	public void onNoteInformationBarOpenClick(View view) {
		AppPreferences.setNoteInfoBarVisibility(ListVisibility.VisibleOpened);
		BroadcastSender.sendNoteInformationBarVisibilityChanged(this);
	}
}
