/*
 * Read-only note viewer on top of NotePagerActivity: it inflates the note menu, shows only the
 * actions that fit the current note's trashed, starred and reminder state, and turns menu,
 * info-bar and double-tap input into note tasks on the current note id. Star and reminder tasks
 * refresh the menu through refreshNoteMenu when execute returns true, while trash, restore and
 * permanent delete close the page instead. Editing and note options run as child activities whose
 * results refresh the note and then either recreate the activity or apply a pending appearance
 * change. finish picks where the user goes next from the launching intent's action and the lock
 * settings.
 */
package net.dalbetro.android.mynotes.controller.note;

import dao.EntityDaoBase;

import app.notes.Note;
import app.notes.Reminder;

import app.about.AppPreferences;
import app.about.NotificationScheduler;

import app.core.LockType;

import app.folders.FolderPickerDialog;

import app.ui.ConfirmDialogFragment;

import permissions.PermissionHelper;

import data.LocalDataHelper;

import tasks.DeleteReminderTask;
import app.tasks.MoveNotesTask;
import tasks.NoteTask;
import tasks.PermanentDeleteNotesTask;
import app.reminder.ReminderDoneHandler;
import tasks.SetReminderTask;
import tasks.SetStarredTask;
import tasks.TrashNotesTask;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import java.util.Calendar;

import net.dalbetro.android.mynotes.R;
import net.dalbetro.android.mynotes.controller.MainActivity;
import net.dalbetro.android.mynotes.controller.settings.options.note.NoteOptionsActivity;

public class ViewNoteActivity extends NotePagerActivity
	implements ConfirmDialogFragment.ConfirmListener, FolderPickerDialog.OnFolderSelectedListener, ReminderDialogFragment.OnReminderSetListener
{
	/**
	 * Fragment tags that tell onConfirm which confirmation dialog was answered.
	 */
	private final String deleteTag = "delete";
	private final String permanentlyDeleteTag = "permanentlyDelete";
	private final String restoreTag = "restore";

	/**
	 * Request codes matched in onActivityResult.
	 */
	private static final int EDIT_NOTE_REQUEST = 101;
	private static final int APP_OPTIONS_REQUEST = 102;
	private static final int SET_EXACT_ALARMS_REQUEST = 2502;

	/**
	 * Cleared when the editor is launched and set again when it returns, so repeated taps cannot
	 * start two editors.
	 */
	private boolean editorReady = true;
	/**
	 * Stays null unless showActivityLock runs; it is passed through the lifecycle calls to
	 * LocalDataHelper.
	 */
	private EntityDaoBase activityLock = null;
	/**
	 * Non-null while the reminder popup is showing, which stops a second tap from opening another
	 * one.
	 */
	private PopupMenu infoBarMenu = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (this.isFinishing())
		{
			return;
		}

		// The helper is initialised before the lifecycle callbacks below pass activityLock to it.
		LocalDataHelper.init(this);
		// Constant condition: the lock overlay is never shown here.
		if (1 == 0)
		{
			showActivityLock();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The menu is inflated before calling super, because super refreshes the current note and
		// onNoteLoaded needs these items to exist.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.view_note_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onNoteLoaded(Note note)
	{
		// optionsMenu is null until the menu is created; onCreateOptionsMenu runs this again once
		// it exists.
		if (optionsMenu != null)
		{
			// Paired items are exclusive: star or unstar, set reminder or reminder options, delete
			// or permanently delete and restore, by the note's state.
			optionsMenu.findItem(R.id.action_edit_note).setVisible(!note.isTrashed());
			optionsMenu.findItem(R.id.action_star_note).setVisible(!note.isStarred() && !note.isTrashed());
			optionsMenu.findItem(R.id.action_unstar_note).setVisible(note.isStarred() && !note.isTrashed());
			optionsMenu.findItem(R.id.action_set_reminder).setVisible(!note.isTrashed() && note.getReminder() == null);
			optionsMenu.findItem(R.id.action_reminder_options).setVisible(!note.isTrashed() && note.getReminder() != null);
			optionsMenu.findItem(R.id.action_folder).setVisible(!note.isTrashed());
			optionsMenu.findItem(R.id.action_share_note).setVisible(!note.isTrashed());
			optionsMenu.findItem(R.id.action_delete_note).setVisible(!note.isTrashed());
			optionsMenu.findItem(R.id.action_permanently_delete_note).setVisible(note.isTrashed());
			optionsMenu.findItem(R.id.action_restore_note).setVisible(note.isTrashed());
			optionsMenu.findItem(R.id.action_options).setVisible(!note.isTrashed());
		}
	}

	@Override
	public void onDestroy()
	{
		// The message is dismissed before super.onDestroy, which unregisters the receiver and
		// clears the saved state.
		LocalDataHelper.dismissMessage(activityLock);
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		// Paired with resumeMessage in onResume; the message is paused before super.onPause and
		// resumed after super.onResume.
		LocalDataHelper.pauseMessage(activityLock);
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		LocalDataHelper.resumeMessage(activityLock);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items not matched here, such as home and share, and all items while locked, go to super.
		if (!isLocked())
		{
			long noteId = getCurrentNoteId();
			int id = item.getItemId();

			if (id == R.id.action_edit_note)
			{
				editNote(noteId);
				return true;
			}
			else if (id == R.id.action_star_note)
			{
				starNote(noteId);
				return true;
			}
			else if (id == R.id.action_unstar_note)
			{
				unstarNote(noteId);
				return true;
			}
			else if (id == R.id.action_set_reminder)
			{
				setReminder(getCurrentNoteId());
				return true;
			}
			else if (id == R.id.action_reminder_options)
			{
				// The reminder state is read once when the dialog is built, and the final value
				// decides which list of labels is shown and how the clicked index is mapped: with
				// a reminder, 0 restarts and 1 deletes; without, 0 snoozes, 1 edits the date and 2
				// deletes.
				final boolean hasReminder = hasReminder(getCurrentNoteId());
				String[] items;
				if (hasReminder)
				{
					items = new String[] {
						this.getString(R.string.title_restart_reminder),
						this.getString(R.string.title_delete_reminder) };
				}
				else
				{
					items = new String[] {
						this.getString(R.string.title_snooze_reminder),
						this.getString(R.string.title_edit_reminder_date),
						this.getString(R.string.title_delete_reminder) };
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setItems(
					items,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int itemIndex) {
							// The lock is checked again at click time because the dialog can stay
							// open while the activity becomes locked.
							if (isLocked())
							{
								return;
							}
							// The id is read again at click time rather than reusing the one read
							// when the menu item was picked.
							long noteId = ViewNoteActivity.this.getCurrentNoteId();

							if (hasReminder)
							{
								switch (itemIndex)
								{
									case 0:
										setLocked(noteId, false);
										break;
									case 1:
										deleteReminder(noteId);
										break;
								}
							}
							else
							{
								switch (itemIndex)
								{
									case 0:
										setLocked(noteId, true);
										break;
									case 1:
										setReminder(noteId);
										break;
									case 2:
										deleteReminder(noteId);
										break;
								}
							}
						}
					});

				Dialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
				return true;
			}
			else if (id == R.id.action_folder)
			{
				showNoteFolder(noteId);
				return true;
			}
			else if (id == R.id.action_delete_note)
			{
				// The confirmation is only shown when an action is allowed; the item counts as
				// handled either way.
				if (isActionAllowed())
				{
					ConfirmDialogFragment.createWithIds(R.string.title_delete_note, R.string.message_confirm_note_deletion)
						.show(getFragmentManager(), deleteTag);
				}
				return true;
			}
			else if (id == R.id.action_permanently_delete_note)
			{
				if (isActionAllowed())
				{
					ConfirmDialogFragment.createWithIds(R.string.title_permanently_delete_note, R.string.message_confirm_note_permanent_deletion)
						.show(getFragmentManager(), permanentlyDeleteTag);
				}
				return true;
			}
			else if (id == R.id.action_restore_note)
			{
				if (isActionAllowed())
				{
					ConfirmDialogFragment.createWithIds(R.string.title_restore_note, R.string.message_confirm_note_restore)
						.show(getFragmentManager(), restoreTag);
				}
				return true;
			}
			else if (id == R.id.action_options)
			{
				// The lockable flag is forwarded so the options screen follows the same lock
				// behaviour as this one.
				Intent intent = new Intent(this, NoteOptionsActivity.class);
				intent.putExtra("IsActivityLockable", isLockable());
				startActivityForResult(intent, APP_OPTIONS_REQUEST);
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onConfirm(ConfirmDialogFragment fragment)
	{
		NoteTask task = null;
		// The tag picks the task: delete trashes the note, permanent delete removes it, restore
		// untrashes it; any other tag leaves task null and nothing runs.
		if (fragment.getTag().equals(deleteTag))
		{
			task = new TrashNotesTask(this, getCurrentNoteId(), true);
		}
		if (fragment.getTag().equals(permanentlyDeleteTag))
		{
			task = new PermanentDeleteNotesTask(this, getCurrentNoteId());
		}
		else if (fragment.getTag().equals(restoreTag))
		{
			task = new TrashNotesTask(this, getCurrentNoteId(), false);
		}

		// The page is closed only when the task succeeds; closeCurrentNote finishes the activity
		// if this was the last note.
		if (task != null && task.execute())
		{
			closeCurrentNote();
		}
	}

	@Override
	public void onReminderDateSet(final Calendar reminderDate)
	{
		SetReminderTask task = new SetReminderTask(this, getCurrentNoteId(), reminderDate);

		// On API 33 and above the saved toast is shown only if notification permission is granted.
		boolean showToast = AppPreferences.isNoteShowToastSaved();
		if (showToast && Build.VERSION.SDK_INT >= 33)
		{
			showToast = NotificationScheduler.isNotificationPermissionGranted(this);
		}
		task.setShowToast(showToast);

		if (task.execute())
		{
			refreshNoteMenu();
		}
	}

	@Override
	public void onFolderSelected(long folderId)
	{
		// Moving to another folder does not refresh the menu, since no item's visibility depends
		// on the folder.
		MoveNotesTask task = new MoveNotesTask(this, getCurrentNoteId(), folderId);
		task.setShowToast(AppPreferences.isNoteShowToastSaved());
		task.execute();
	}

	public void onNoteInformationBarStarredClick(View view)
	{
		unstarNote(getCurrentNoteId());
	}

	public void onNoteInformationBarNotStarredClick(View view)
	{
		starNote(getCurrentNoteId());
	}

	public void onNoteInformationBarFolderClick(View view)
	{
		if (!isLocked())
		{
			showNoteFolder(getCurrentNoteId());
		}
	}

	public void onNoteInformationBarReminderClick(View view)
	{
		// The popup is rebuilt on each open so its items reflect the reminder state at that
		// moment: with a reminder, restart is kept and fix and edit date are hidden; without,
		// restart is hidden.
		if (infoBarMenu == null)
		{
			infoBarMenu = new PopupMenu(this, view);
			infoBarMenu.getMenuInflater().inflate(R.menu.info_bar_reminder_menu, infoBarMenu.getMenu());
			if (hasReminder(getCurrentNoteId()))
			{
				infoBarMenu.getMenu().findItem(R.id.action_fix_reminder).setVisible(false);
				infoBarMenu.getMenu().findItem(R.id.action_edit_reminder_date).setVisible(false);
			}
			else {
				infoBarMenu.getMenu().findItem(R.id.action_restart_reminder).setVisible(false);
			}

			infoBarMenu.setOnMenuItemClickListener(
				new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						if (!isLocked())
						{
							int id = item.getItemId();
							if (id == R.id.action_fix_reminder)
							{
								setLocked(getCurrentNoteId(), true);
							}
							else if (id == R.id.action_restart_reminder)
							{
								setLocked(getCurrentNoteId(), false);
							}
							else if (id == R.id.action_edit_reminder_date)
							{
								setReminder(getCurrentNoteId());
							}
							else if (id == R.id.action_delete_reminder)
							{
								deleteReminder(getCurrentNoteId());
							}
						}
						return true;
					}
				});

			infoBarMenu.setOnDismissListener(
				new PopupMenu.OnDismissListener() {
					@Override
					public void onDismiss(PopupMenu popupMenu) {
						// Clearing the field on dismiss lets the next tap build a fresh popup.
						infoBarMenu = null;
					}
				});

			infoBarMenu.show();
		}
	}

	public void onNoteInformationBarNoReminderClick(View view)
	{
		if (!isLocked())
		{
			setReminder(getCurrentNoteId());
		}
	}

	@Override
	public boolean onBodyDoubleTap(int position, int cursorPosition, int scrollPosition)
	{
		// Returns the preference value whether or not the editor opens: a trashed note consumes
		// the tap without opening it, and a note that no longer loads is closed.
		boolean handled = AppPreferences.isDoubleTapToEdit();
		if (handled)
		{
			long noteId = getCurrentNoteId();
			Note note = preferences.getNoteDetail(noteId);
			if (note != null)
			{
				if (!note.isTrashed())
				{
					openEditor(noteId, cursorPosition, scrollPosition);
				}
			}
			else
			{
				closeCurrentNote();
			}
		}
		return handled;
	}

	@Override
	public void finish()
	{
		// Exit depends on the launch: from a widget without lock it ends the task; from a
		// notification it opens MainActivity when no lock or authentication is needed, finishes
		// alone when lockable, or ends the task; any other launch finishes normally.
		if (isWidgetIntent() && !isLockable())
		{
			finishTask();
			return;
		}
		if (!isViewNoteIntent())
		{
			super.finish();
			return;
		}

		if (preferences.getLockType() == LockType.None || !appManager.isAuthRequired())
		{
			this.startActivity(new Intent(this, MainActivity.class));
			super.finish();
		}
		else if (isLockable())
		{
			super.finish();
		}
		else
		{
			finishTask();
		}
	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent data)
	{
		// Results handled by the base class run first.
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
			case EDIT_NOTE_REQUEST:
				// editorReady is reset for any result, including cancel, so the editor can be
				// opened again.
				this.editorReady = true;
				if (resultCode == Activity.RESULT_OK)
				{
					this.refreshCurrentNote();
				}
				// A requested recreation takes precedence; only when none happens is a pending
				// appearance change applied to the pages.
				if (!this.recreateIfRequested())
				{
					this.consumeAppearanceChange();
				}
				break;
			case APP_OPTIONS_REQUEST:
				if (!this.recreateIfRequested())
				{
					this.consumeAppearanceChange();
				}
				break;
			case SET_EXACT_ALARMS_REQUEST:
				// The check is posted to run after this callback returns; if exact alarms are now
				// allowed, the reminder dialog opens without asking for the permission again.
				Handler handler = new Handler();
				handler.post(
					new Runnable() {
						@Override
						public void run() {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
							{
								if (NotificationScheduler.canScheduleExactAlarms())
								{
									showReminder(ViewNoteActivity.this.getCurrentNoteId(), false);
								}
							}
						}
					});
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only results for request 505 are passed to PermissionHelper; others are left to super.
		if (requestCode == 505)
		{
			PermissionHelper.handlePermissionResult(this, grantResults);
		}
	}

	private void deleteReminder(long noteId)
	{
		// Tasks are skipped for a note that no longer loads.
		if (preferences.getNoteDetail(noteId) == null)
		{
			return;
		}

		DeleteReminderTask task = new DeleteReminderTask(this, noteId);
		task.setShowToast(AppPreferences.isNoteShowToastSaved());
		if (task.execute())
		{
			this.refreshNoteMenu();
		}
	}

	private void editNote(long noteId)
	{
		// -1 for cursor and scroll positions is what the menu path passes, where the double-tap
		// path passes the tapped positions.
		openEditor(noteId, -1, -1);
	}

	/**
	 * True only when a reminder record exists for the id and reports hasFired; this decides which
	 * reminder actions are offered.
	 */
	private boolean hasReminder(long noteId)
	{
		Reminder reminder = preferences.getNoteById(noteId);
		return reminder != null && reminder.hasFired();
	}

	private boolean isViewNoteIntent()
	{
		return "net.dalbetro.android.mynotes.NOTIFICATION_VIEW_NOTE".equals(this.getIntent().getAction());
	}

	private boolean isWidgetIntent()
	{
		return "net.dalbetro.android.mynotes.WIDGET_VIEW_NOTE".equals(this.getIntent().getAction());
	}

	private void openEditor(long noteId, int cursorPosition, int scrollPosition)
	{
		if (this.editorReady)
		{
			this.editorReady = false;

			Intent intent = new Intent(this, EditNoteActivity.class);
			intent.putExtra("NoteId", noteId);
			intent.putExtra("IsActivityLockable", isLockable());
			intent.putExtra("CursorPosition", cursorPosition);
			intent.putExtra("ScrollPosition", scrollPosition);

			this.startActivityForResult(intent, EDIT_NOTE_REQUEST);
		}
	}

	private void setReminder(long noteId)
	{
		// Dialogs are hidden even when the action is not allowed.
		hideDialogs();
		if (isActionAllowed())
		{
			showReminder(noteId, true);
		}
	}

	/**
	 * Runs ReminderDoneHandler with the given flag, which the reminder menus pass as true for fix
	 * and snooze and false for restart.
	 */
	private void setLocked(long noteId, boolean isLocked)
	{
		if (preferences.getNoteDetail(noteId) == null)
		{
			return;
		}

		ReminderDoneHandler handler = new ReminderDoneHandler(this, noteId, isLocked);
		handler.setShowToast(AppPreferences.isNoteShowToastSaved());
		handler.execute();
	}

	private void showActivityLock()
	{
		if (!preferences.isSyncing())
		{
			// Shown only when the app is not unlocked (isSyncing reads the premium flag).
			activityLock = LocalDataHelper.showMessage(this, R.id.activityHost, "");
		}
	}

	private void showNoteFolder(long noteId)
	{
		if (isActionAllowed())
		{
			hideDialogs();
			Note note = preferences.getNoteDetail(noteId);
			if (note != null)
			{
				// A note without a folder opens the picker with folder id 0.
				FolderPickerDialog.newInstance(note.getFolder() != null? note.getFolder().getId() : 0)
					.show(getFragmentManager(), "noteFolder");
			}
		}
	}

	private void showReminder(long noteId, boolean checkExactAlarms)
	{
		Note note = preferences.getNoteDetail(noteId);
		if (note != null)
		{
			Reminder reminder = note.getReminder();
			// An active reminder only shows a message; otherwise, when asked to check and on API
			// 31 or above without exact-alarm permission, the permission is requested and the
			// result returns through SET_EXACT_ALARMS_REQUEST; otherwise the reminder dialog opens
			// with the existing reminder.
			if (NotificationScheduler.isReminderActive(reminder))
			{
				PermissionHelper.showReminderActiveMessage(this);
			}
			else if (checkExactAlarms && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !NotificationScheduler.canScheduleExactAlarms())
			{
				PermissionHelper.requestExactAlarmPermission(this);
			}
			else
			{
				ReminderDialogFragment.newInstance(note.getReminder()).show(getFragmentManager(), "noteReminder");
			}
		}
	}

	/**
	 * The menu is refreshed only when the task reports success, swapping the star item for unstar;
	 * unstarNote does the reverse.
	 */
	private void starNote(long noteId)
	{
		SetStarredTask task = new SetStarredTask(this, noteId, true);
		task.setShowToast(AppPreferences.isNoteShowToastSaved());
		if (task.execute())
		{
			this.refreshNoteMenu();
		}
	}

	private void unstarNote(long noteId)
	{
		SetStarredTask task = new SetStarredTask(this, noteId, false);
		task.setShowToast(AppPreferences.isNoteShowToastSaved());
		if (task.execute())
		{
			this.refreshNoteMenu();
		}
	}
}
