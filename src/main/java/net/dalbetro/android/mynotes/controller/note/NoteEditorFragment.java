/*
 * Edits one note's title and content and saves it as a new note or as an update to an existing
 * one. Folder, lock, created and modified dates and reminder changes are held in nullable pending
 * fields that override the loaded note until persistNote writes them and clears them. An info bar
 * shows folder, lock and reminder state and is rebuilt by refreshInfoBar after each such change.
 * Auto save runs on a Timer between onStart and onStop and hands each tick to the main handler. A
 * broadcast receiver registered in onAttach and dropped in onDetach reacts to option changes, and
 * measuring the root view decides whether the keyboard is up.
 */
package net.dalbetro.android.mynotes.controller.note;

import app.notes.Folder;
import app.notes.Note;
import app.notes.Reminder;

import app.about.AppPreferences;
import app.about.FolderNames;
import app.about.NotificationScheduler;

import app.util.DateTimeUtils;
import app.util.FileIntents;
import app.util.FontProvider;
import app.util.Logger2;
import app.util.ViewHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.PopupMenu;

import app.core.NavigationItem;
import app.core.NoteCursorPosition;
import app.core.ThemeMode;

import app.tasks.NoteCreator;
import app.tasks.NoteUpdater;

import app.info.NoteInfoDialogFragment;

import app.reminders.ReminderDialogs;

import app.broadcast.BroadcastSupport;

import app.folders.FolderPickerDialog;

import app.ui.BaseFragment;
import app.ui.BaseToolbarActivity;
import app.ui.DateTimePickerFragment;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import net.dalbetro.android.mynotes.R;
import net.dalbetro.android.mynotes.controller.settings.options.note.NoteOptionsActivity;
import net.dalbetro.android.mynotes.util.NoteInfoBarSeparator;
import net.dalbetro.android.util.EditTextEx;
import net.dalbetro.android.util.FrameLayoutEx;
import net.dalbetro.android.util.ScrollViewEx;

/**
 * Dialogs opened here set this fragment as their target, so the picked date/time, folder and
 * reminder come back through the three implemented listener callbacks.
 */
public class NoteEditorFragment extends BaseFragment
		implements DateTimePickerFragment.DateTimeListener, FolderPickerDialog.OnFolderSelectedListener, ReminderDialogFragment.OnReminderSetListener {

	/**
	 * A no-argument Handler binds to the looper of the constructing thread; Timer ticks post
	 * through it so saving never runs on the Timer's own thread.
	 */
	private final Handler handler = new Handler();

	private Timer autoSaveTimer;
	/**
	 * Set only by stopAutoSaveAndMark and never cleared in this class, so once set, auto save
	 * stays off for this fragment instance.
	 */
	private boolean autoSaveDisabled = false;

	/**
	 * Null means the note has not been created yet; isNewNote and persistNote use this to choose
	 * between creating and updating.
	 */
	private Note note;
	/**
	 * Pending overrides: null means "use the note's own value". persistNote resets all of them to
	 * null after a successful save.
	 */
	private Long folderId = null;
	private Boolean lockedOverride = null;
	private Calendar createdCalendar;
	private Calendar modifiedCalendar;
	/**
	 * Tri-state: null means getReminder reads a copy of the note's reminder; true or false means
	 * the pending reminder field is used, which may be null after clearReminder.
	 */
	private Boolean reminderChanged = null;
	private Reminder reminder = null;

	/**
	 * Becomes true after the first successful save and is never reset here.
	 */
	private boolean noteSaved = false;
	/**
	 * Forces the title editor visible; it is kept across restarts under "forceTitleVisible".
	 */
	private boolean titleVisible = false;
	/**
	 * Null until the first measure pass, so that first pass always calls updateInfoBarVisibility,
	 * whichever state it finds.
	 */
	private Boolean keyboardVisible = null;
	private boolean appearanceChanged = false;

	/**
	 * -1 means not yet read; the dimension is looked up lazily and the cache is cleared in
	 * onCreateView.
	 */
	private int infoBarHeight = -1;

	/**
	 * These three flags gate showing the keyboard on Android 11. Whichever of onEditorReady and
	 * the delayed first draw comes last calls onKeyboardReady, and only while softInputPending is
	 * still true.
	 */
	private boolean softInputPending = false;
	private boolean editorReady = false;
	private boolean firstDrawDone = false;

	/**
	 * Runs on the handler thread; passing true to persistNote marks the save as automatic, which
	 * suppresses the "saved" toast.
	 */
	private final Runnable autoSaveRunnable = new Runnable() {
		@Override
		public void run() {
			if (!autoSaveDisabled && AppPreferences.isAutoSave()) {
				if (hasUnsavedChanges()) {
					persistNote(true);
				}
			}
		}
	};

	/**
	 * Non-null only while the reminder popup is shown; a second tap is ignored until its dismiss
	 * listener clears it.
	 */
	private PopupMenu popupMenu = null;

	private final BroadcastReceiver changeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Switching on a null String would throw, so broadcasts without an action are dropped
			// here.
			if (intent.getAction() == null) {
				return;
			}

			switch (intent.getAction()) {
				case "net.dalbetro.android.mynotes.ACTION_NOTE_APPEARANCE_CHANGED":
					// Only records the change; the style is applied in onReturnFromOptions once
					// the options screen returns.
					markAppearanceChanged();
					break;
				case "net.dalbetro.android.mynotes.ACTION_NOTE_TEXT_LENGTH_LIMIT_CHANGED":
					// Drops the current cap; onResume puts it back using the new limit.
					removeLengthFilter();
					break;
				case "net.dalbetro.android.mynotes.ACTION_NOTE_KEEP_SCREEN_ON_CHANGED":
					FileIntents.setKeepScreenOn(getActivity(), AppPreferences.isNoteKeepScreenOn());
					break;
				case "net.dalbetro.android.mynotes.NOTE_INFORMATION_BAR_VISIBLITY_CHANGED":
					updateInfoBarVisibility();
					break;
				case "net.dalbetro.android.mynotes.ACTION_NOTE_BLACK_BACKGROUND_CHANGED":
					((BaseToolbarActivity) getActivity()).requestRecreate();
					break;
				case "net.dalbetro.android.mynotes.NOTE_REMINDER_FIRED":
					refreshInfoBar();
					break;
			}

		}
	};

	/**
	 * Builds the editor state. initSoftInput must run before setupTextWatchers, because the latter
	 * reads softInputPending to decide whether to attach the first-draw listener.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Keeps this instance across configuration changes, so the pending fields and the note
		// survive rotation without going through the bundle.
		setRetainInstance(true);
		setHasOptionsMenu(true);

		initSoftInput(savedInstanceState);
		setupTextWatchers();
		applyTextColors();
		setupViews();
		updateInfoBarVisibility();
		applyEditorStyle();

		// A fresh start reads the note from the activity intent. A restore only reloads the note
		// by id, and the editors' text is not set again here.
		if (savedInstanceState == null) {
			loadNoteFromIntent();
		} else {
			long noteId = savedInstanceState.getLong("NoteId", -1L);
			if (noteId != -1L) {
				note = appManager.getSettings().getNoteDetail(noteId);
			}
			titleVisible = savedInstanceState.getBoolean("forceTitleVisible", false);
		}

		refreshInfoBar();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 1 is the one used to open NoteOptionsActivity in onOptionsItemSelected.
		// Style changes are applied in place only when recreateIfRequested returns false.
		if (requestCode == 1) {
			if (!((BaseToolbarActivity) getActivity()).recreateIfRequested()) {
				onReturnFromOptions();
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Paired with unregisterChangeReceiver in onDetach, so the receiver lives exactly as long
		// as the attachment.
		registerChangeReceiver();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The newly inflated view may use different resources, so the cached info bar height is
		// read again.
		infoBarHeight = -1;
		return inflater.inflate(R.layout.note_editor, container, false);
	}

	@Override
	public void onDetach() {
		super.onDetach();

		unregisterChangeReceiver();

		// Dismissing the popup here stops it from outliving its host activity.
		if (popupMenu != null) {
			popupMenu.dismiss();
		}
	}

	/**
	 * The layout's root must be a FrameLayoutEx, because setupViews installs a measure listener on
	 * it.
	 */
	@Override
	public FrameLayoutEx getView() {
		return  (FrameLayoutEx) super.getView();
	}

	public boolean isNewNote() {
		return note == null;
	}

	/**
	 * For an existing note, any difference in title or content, or any non-null override, counts
	 * as a change even if it holds the same value. Unlocking an already unlocked note sets
	 * lockedOverride to false, so this returns true. For a new note, any typed text or any
	 * override counts.
	 */
	public boolean hasUnsavedChanges() {
		String title = getTitle();
		String content = getContent();

		if (note != null) {
			return !(note.getTitle().equals(title) && note.getContent().equals(content) && createdCalendar == null
					&& modifiedCalendar == null && folderId == null && lockedOverride == null
					&& reminderChanged == null);
		}

		return !(title.isEmpty() && content.isEmpty() && createdCalendar == null && modifiedCalendar == null
				&& folderId == null && lockedOverride == null && reminderChanged == null);
	}

	/** Returns <b>true</b> if the note has already been saved. */
	public boolean isNoteSaved() {
		return noteSaved;
	}

	public boolean isLocked() {
		return isLockedState();
	}

	public boolean hasReminder() {
		return getReminder() != null;
	}

	/**
	 * Marks the reminder as changed, makes a fresh Reminder when no pending one exists, sets its
	 * time and saves right away.
	 */
	@Override
	public void onReminderDateSet(Calendar calendar) {
		reminderChanged = true;
		if (reminder == null) {
			reminder = new Reminder();
			if (note != null) {
				reminder.setRepeatInterval(note.getId());
			}
		}
		reminder.setDate(calendar.getTimeInMillis());
		refreshInfoBar();

		// On API 33 and above without notification permission, the save is passed as automatic, so
		// no "saved" toast is shown.
		boolean permissionRequired = Build.VERSION.SDK_INT >= 33
				? !NotificationScheduler.isNotificationPermissionGranted(getActivity())
				: false;
		persistNote(permissionRequired);
	}

	public boolean isTitleShown() {
		View view = getTitleView();
		return view != null && view.getVisibility() == View.VISIBLE;
	}

	/**
	 * Called from outside this class. It is one of the two signals, together with firstDrawDone,
	 * that release the deferred keyboard.
	 */
	public void onEditorReady() {
		editorReady = true;
		if (firstDrawDone && softInputPending) {
			onKeyboardReady();
		}
	}

	public void onFolderClick() {
		showFolderDialog();
	}

	public void showNoteInfo() {
		// For a new note no modified date is passed. Otherwise getModifiedCalendar reports "now"
		// whenever unsaved edits exist.
		if (canShowDialog()) {
			NoteInfoDialogFragment fragment = NoteInfoDialogFragment
					.newInstance(getCreatedCalendar(), isNewNote() ? null : getModifiedCalendar(hasUnsavedChanges()), getFolderId(), getReminder());
			fragment.setTargetFragment(this, 0);
			fragment.show(getFragmentManager(), "noteInfo");
		}
	}

	public void onReminderClick() {
		showReminder();
	}

	/**
	 * Only sets the override and redraws the bar; the lock is written on the next persistNote.
	 */
	public void lockNote() {
		lockedOverride = true;
		refreshInfoBar();
	}

	public void unlockNote() {
		lockedOverride = false;
		refreshInfoBar();
	}

	/**
	 * Unlike onStop, this also sets autoSaveDisabled, which both the timer task and the runnable
	 * check.
	 */
	public void stopAutoSaveAndMark() {
		autoSaveDisabled = true;
		stopAutoSave();
	}

	public void saveNote() {
		// A manual save, so the toast may show if the preference allows it.
		persistNote(false);
	}

	private void showReminder() {
		if (canShowDialog()) {
			// Passing true turns on the exact-alarm permission check in showReminder(boolean).
			showReminder(true);
		}
	}

	@Override
	public void onFolderSelected(long selectedFolderId) {
		// Held as an override until the next save; getFolder gives it priority over the note's
		// folder.
		folderId = selectedFolderId;
		refreshInfoBar();
	}

	@Override
	public void onDateTimeSelected(int id, Calendar calendar) {
		// The id is the string resource passed in showDateTimePicker. The choice is stored only:
		// nothing is redrawn or saved here.
		if (id == R.string.info_created) {
			createdCalendar = calendar;
		} else if (id == R.string.info_modified) {
			modifiedCalendar = calendar;
		}
	}

	protected void onReturnFromOptions() {
		// appearanceChanged is set by the receiver while the options screen was open; the flag is
		// reset first so the style is applied once.
		if (appearanceChanged) {
			appearanceChanged = false;
			applyEditorStyle();
			updateTitleVisibility();
		}
	}

	private void setupViews() {
		if (getView() == null) {
			return;
		}

		// findTitleView resolves the folder label in the info bar, not the title editor.
		findTitleView(getView()).setTypeface(FontProvider.getRobotoLight());

		if (getResources().getBoolean(R.bool.font_load_additional)) {
			findCreatedTextView(getView()).setTypeface(FontProvider.getRobotoRegular());
			findModifiedTextView(getView()).setTypeface(FontProvider.getRobotoRegular());
		} else {
			findCreatedTextView(getView()).setTypeface(FontProvider.getRobotoCondensedRegular());
			findModifiedTextView(getView()).setTypeface(FontProvider.getRobotoCondensedRegular());
		}

		// The keyboard is judged up when the measured height is more than three line heights below
		// the root view's height. With a root of 2000 px and lines of 50 px, the threshold is
		// 1850, so a measured 1200 counts as keyboard visible. The bar is updated only when the
		// state flips.
		getView().setOnMeasureListener(new FrameLayoutEx.OnMeasureListener() {
			@Override
			public void onViewMeasured(int width, int height) {
				if (getView() != null) {
					if (height < getView().getRootView().getHeight() - getBaseActivity().getLineHeight() * 3) {
						if (keyboardVisible == null || !keyboardVisible) {
							keyboardVisible = true;
							updateInfoBarVisibility();
						}
					} else {
						if (keyboardVisible == null || keyboardVisible) {
							keyboardVisible = false;
							updateInfoBarVisibility();
						}
					}
				}
			}
		});
	}

	/**
	 * Redraws the info bar from the effective state. The folder falls back to the default notes
	 * label, and one of the two lock icons is shown. The reminder's date goes into the "created"
	 * view and its time into the "modified" view.
	 */
	private void refreshInfoBar() {
		View view = getView();
		// Broadcasts and dialog callbacks can arrive while the fragment has no view.
		if (!isAdded() || view == null) {
			return;
		}

		Folder folder = getFolder();
		String folderName = folder != null ? FolderNames.getFolderName(folder)
				: getActivity().getString(R.string.folder_notes);
		findTitleView(view).setText(folderName);

		boolean isLocked = isLockedState();
		if (isLocked) {
			findLockOnIcon(view).setVisibility(View.GONE);
			findLockIcon(view).setVisibility(View.VISIBLE);
		} else {
			findLockOnIcon(view).setVisibility(View.VISIBLE);
			findLockIcon(view).setVisibility(View.GONE);
		}

		Reminder reminder = getReminder();
		if (reminder != null) {
			String createdStr;
			if (getResources().getBoolean(R.bool.font_load_additional)) {
				createdStr = DateTimeUtils.formatLongDate(reminder.getDate());
			} else {
				createdStr = DateTimeUtils.formatMediumDate(reminder.getDate());
			}
			String modifiedStr = DateTimeUtils.formatTime(reminder.getDate());
			SpannableString createdSpannable = new SpannableString(createdStr);
			SpannableString modifiedSpannable = new SpannableString(modifiedStr);

			findReminderOffIcon(view).setVisibility(View.GONE);
			findReminderLayout(view).setVisibility(View.VISIBLE);

			// A fired reminder is struck through. An unfired one shows either the done icon, when
			// its time is in the past, or the other icon, when it is still ahead.
			if (reminder.hasFired()) {
				createdSpannable.setSpan(new StrikethroughSpan(), 0, createdStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				modifiedSpannable.setSpan(new StrikethroughSpan(), 0, modifiedStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				findReminderDoneIcon(view).setVisibility(View.GONE);
				findLockOffIcon(view).setVisibility(View.GONE);
				findReminderIcon(view).setVisibility(View.VISIBLE);
			} else {
				if (DateTimeUtils.isInPast(reminder.getDate())) {
					findReminderDoneIcon(view).setVisibility(View.VISIBLE);
					findLockOffIcon(view).setVisibility(View.GONE);
				} else {
					findReminderDoneIcon(view).setVisibility(View.GONE);
					findLockOffIcon(view).setVisibility(View.VISIBLE);
				}
				findReminderIcon(view).setVisibility(View.GONE);
			}

			findCreatedTextView(view).setText(createdSpannable);
			findModifiedTextView(view).setText(modifiedSpannable);
		} else {
			findReminderOffIcon(view).setVisibility(View.VISIBLE);
			findReminderLayout(view).setVisibility(View.GONE);
		}
	}

	/**
	 * IME_FLAG_NO_EXTRACT_UI stops the keyboard from opening its full-screen extract editor.
	 */
	private void setupTextWatchers() {
		TextView titleView = getTitleView();
		EditText contentView = getContentView();

		if (titleView != null) {
			titleView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		}

		if (contentView != null) {
			contentView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

			// Each edit may pause scrolling and then resizes the editor to its text.
			contentView.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (isAdded()) {
						ScrollViewEx scrollView = getScrollView();
						if (scrollView != null) {
							adjustScrollForInput(scrollView, s, start, before, count);
							adjustContentHeight(scrollView);
						}
					}
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			// When the top padding changes, the resulting layout pass calls back here, so the
			// height is only adjusted on a pass where the padding was already right.
			contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					if (!adjustContentTopPadding()) {
						updateContentLayout();
					}
				}
			});

			if (softInputPending && contentView instanceof EditTextEx) {
				setFirstDrawListener((EditTextEx) contentView);
			}
		}

		// Clears any input filter left on the content; applyMaxLengthFilter sets the cap again
		// later.
		removeLengthFilter();
	}

	/**
	 * Returns true only when it changed the padding. The offset is the title's height when the
	 * title is shown, otherwise the info bar dimension, so the text always starts below whichever
	 * is on top.
	 */
	private boolean adjustContentTopPadding() {
		if (!isAdded() || getView() == null) {
			return false;
		}

		View titleView = getTitleView();
		View contentView = getContentView();

		if (titleView != null && contentView != null) {
			int offset;
			if (titleView.getVisibility() == View.VISIBLE) {
				offset = titleView.getHeight();
			} else {
				if (infoBarHeight == -1) {
					infoBarHeight = getResources().getDimensionPixelSize(R.dimen.note_view_info_height);
				}
				offset = infoBarHeight;
			}

			if (contentView.getPaddingTop() != offset) {
				contentView.setPadding(contentView.getPaddingLeft(), offset,
						contentView.getPaddingRight(), contentView.getPaddingBottom());
				return true;
			}
		}

		return false;
	}

	private void updateContentLayout() {
		if (isAdded()) {
			ScrollViewEx scrollView = getScrollView();
			if (scrollView != null) {
				adjustContentHeight(scrollView);
			}
		}
	}

	/**
	 * Estimates the text height as lines times line height plus padding. For example, 30 lines ×
	 * 40 px + 100 px padding = 1300 px; against a 1000 px scroll view the editor wraps its content
	 * so it can scroll, otherwise it matches the parent and fills the area. Layout params are
	 * replaced only when the mode changes, which stops the global layout listener from looping.
	 */
	private void adjustContentHeight(ScrollView scrollView) {
		EditText contentView = getContentView();
		if (contentView != null) {
			int viewHeight = scrollView.getHeight();
			int contentHeight = contentView.getLineCount() * contentView.getLineHeight()
					+ contentView.getPaddingTop() + contentView.getPaddingBottom();

			FrameLayout.LayoutParams contentLayoutParams = null;
			if (contentHeight > viewHeight) {
				if (contentView.getLayoutParams() == null || contentView.getLayoutParams().height != FrameLayout.LayoutParams.WRAP_CONTENT) {
					contentLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				}
			} else if (contentView.getLayoutParams() == null || contentView.getLayoutParams().height != FrameLayout.LayoutParams.MATCH_PARENT) {
				contentLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			}
			if (contentLayoutParams != null) {
				contentView.setLayoutParams(contentLayoutParams);
			}
		}

	}

	/**
	 * Temporarily suspend scrolling when the whole text is replaced at once on
	 * Android 12 and above.
	 */
	private void adjustScrollForInput(ScrollViewEx scrollView, CharSequence s, int start, int before, int count) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			// Matches a whole-text replacement of more than 50 characters: the change starts at 0,
			// the new text length equals count, and count equals before. For example, a
			// 200-character text replaced by another 200-character text pauses scrolling for 75
			// ms. Any other edit resumes scrolling.
			if (count > 50 && start == 0 && before == count && s != null && count == s.length()) {
				scrollView.suspendScrollFor(75L);
			} else {
				scrollView.resumeScroll();
			}
		}
	}

	private void setFirstDrawListener(EditTextEx editText) {
		editText.setOnFirstDrawListener(new EditTextEx.OnFirstDrawListener() {
			@Override
			public void onFirstDraw() {
				// The 250 ms delay runs after the first draw. The isAdded check covers a fragment
				// that was detached in the meantime.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (isAdded()) {
							firstDrawDone = true;
							if (editorReady && softInputPending) {
								onKeyboardReady();
							}
						}
					}
				}, 250L);
			}
		});
	}

	/**
	 * Turns off emoji compat on the content editor.
	 */
	private void disableEmojiCompat() {
		View view = getContentView();

		if (view instanceof AppCompatEditText) {
			// Any exception from the emoji compat calls is ignored and the setting is left as it
			// was.
			try {
				AppCompatEditText editText = ((AppCompatEditText) view);
				if (editText.isEmojiCompatEnabled()) {
					editText.setEmojiCompatEnabled(false);
				}
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Reachable from the package, so callers can pass false to skip the exact-alarm check. An
	 * active reminder gets the "already active" dialog. On API 31 and above without exact-alarm
	 * permission, the permission dialog is shown. Otherwise the reminder editor opens with the
	 * effective reminder.
	 */
	void showReminder(boolean handleAlarmPermissionDeniedOnResume) {
		Reminder reminder = getReminder();

		if (NotificationScheduler.isReminderActive(reminder)) {
			ReminderDialogs.showReminderActiveDialog(getActivity());
		} else if (handleAlarmPermissionDeniedOnResume && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
				&& !NotificationScheduler.canScheduleExactAlarms()) {
			ReminderDialogs.showExactAlarmPermissionDialog(getActivity());
		} else {
			ReminderDialogFragment dialog = ReminderDialogFragment.newInstance(reminder);
			dialog.setTargetFragment(this, 0);
			dialog.show(getFragmentManager(), "noteReminder");
		}
	}

	private void showDateTimePicker(int id, Calendar calendar) {
		if (canShowDialog()) {
			// The keyboard is hidden before the picker opens over the editor.
			ViewHelper.hideKeyboard(getActivity());

			DateTimePickerFragment dialog = DateTimePickerFragment.newInstance(id, calendar);
			dialog.setTargetFragment(this, 0);
			dialog.show(getFragmentManager(), "datetime");
		}
	}

	/**
	 * Priority: pending folderId, then the note's folder, then the drawer's selected folder. The
	 * drawer folder applies only when the drawer shows folders and the editor was not opened
	 * through the new-note shortcut. For example, a new note started from a folder in the drawer
	 * gets that folder until another one is picked.
	 */
	private Folder getFolder() {
		Folder current = null;

		if (!isNewNoteShortcut() && AppPreferences.getNavigationDrawerView(launchType) == NavigationItem.Folders) {
			current = appManager.getSettings().getFolderById(AppPreferences.getNavigationDrawerFolderId(launchType));
		}

		if (folderId != null) {
			current = appManager.getSettings().getFolderById(folderId);
		} else if (note != null) {
			current = note.getFolder();
		}
		return current;
	}

	private String getTitle() {
		EditText titleView = getTitleView();
		// Without a view, both getters return empty strings, which hasUnsavedChanges treats as
		// blank text.
		return titleView != null ? titleView.getText().toString() : "";
	}

	private String getContent() {
		EditText contentView = getContentView();
		return contentView != null ? contentView.getText().toString() : "";
	}

	/**
	 * Override first, then the note's starred flag, then false for a new note.
	 */
	private boolean isLockedState() {
		if (lockedOverride != null) {
			return lockedOverride;
		} else if (note != null) {
			return note.isStarred();
		}
		return false;
	}

	private long getFolderId() {
		Folder folder = getFolder();
		// 0 is returned when no folder applies.
		return folder != null ? folder.getId() : 0;
	}

	private Calendar getCreatedCalendar() {
		Calendar result = createdCalendar;
		if (result == null) {
			// A new note without an override gets the current time, taken anew on each call.
			result = note != null ? note.getDateCreated() : Calendar.getInstance();
		}
		return result;
	}

	private Calendar getModifiedCalendar(boolean hasChanges) {
		Calendar result = modifiedCalendar;
		if (result == null) {
			// When edits are pending, "now" is reported, because saving will stamp that time.
			result = !hasChanges && note != null ? note.getDateUpdated() : Calendar.getInstance();
		}
		return result;
	}

	private Reminder getReminder() {
		// The note's reminder is returned as a copy, so changes to the returned object reach the
		// note only through setReminder in persistNote.
		return reminderChanged != null ? reminder : (note != null && note.getReminder() != null ? note.getReminder().copy() : null);
	}

	private void startAutoSave() {
		// Any running timer is cancelled first, so repeated onStart calls never leave two timers
		// firing.
		if (autoSaveTimer != null) {
			autoSaveTimer.cancel();
		}

		autoSaveTimer = new Timer();
		// The first tick comes after 120000 ms and then repeats every 120000 ms; each tick only
		// posts autoSaveRunnable.
		autoSaveTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (!autoSaveDisabled) {
					handler.post(autoSaveRunnable);
				}
			}
		}, 120000L, 120000L);
		Logger2.logDebug("Auto Save timer started.");
	}

	private void stopAutoSave() {
		if (autoSaveTimer != null) {
			autoSaveTimer.cancel();
			autoSaveTimer = null;
		}

		// Also removes a tick that was already posted but has not run yet.
		handler.removeCallbacks(autoSaveRunnable);
		Logger2.logDebug("Auto Save timer stopped.");
	}

	/**
	 * Moves the effective reminder into the pending field, sets its fired flag to the argument and
	 * saves at once. Nothing happens when there is no reminder.
	 */
	private void setReminderEnabled(boolean enabled) {
		Reminder reminder = getReminder();
		if (reminder != null) {
			reminderChanged = true;
			this.reminder = reminder;
			reminder.setFired(enabled);
			refreshInfoBar();
			saveNote();
		}
	}

	private void clearReminder() {
		// false rather than null makes getReminder return the null field instead of the note's
		// reminder, and makes hasUnsavedChanges report a change, so the save writes the removal.
		reminderChanged = false;
		reminder = null;
		refreshInfoBar();
		saveNote();
	}

	private void initSoftInput(Bundle savedInstanceState) {
		// Only on Android 11 and only on a fresh start: the keyboard starts hidden and is shown
		// later by onKeyboardReady.
		softInputPending = isAndroid11() && savedInstanceState == null;
		if (softInputPending) {
			setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}
	}

	public static boolean isAndroid11() {
		return Build.VERSION.SDK_INT == Build.VERSION_CODES.R;
	}

	private void onKeyboardReady() {
		setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		Activity activity = getActivity();
		if (activity != null) {
			ViewHelper.showKeyboard(activity);
		}

		// Cleared last so the two triggers cannot show the keyboard twice.
		softInputPending = false;
	}

	private boolean isTextEmpty() {
		TextView titleView = getTitleView();
		// Checks the title editor only; onResume uses this to keep a non-empty title visible.
		return titleView == null || titleView.length() == 0;
	}

	private void updateTitleVisibility() {
		EditText titleView = getTitleView();

		if (titleView != null) {
			// The title is shown if forced, if the preference asks for titles, or if it has text.
			// Hiding it moves focus to the content, so the hidden field cannot keep the cursor.
			if (titleVisible || AppPreferences.isAddTitle() || titleView.length() > 0) {
				if (titleView.getVisibility() != View.VISIBLE) {
					titleView.setVisibility(View.VISIBLE);
				}
			} else {
				if (titleView.getVisibility() != View.GONE) {
					titleView.setVisibility(View.GONE);
				}

				View contentView = getContentView();
				if (contentView != null && !contentView.isFocused()) {
					contentView.requestFocus();
				}
			}
		}
	}

	private TextView findTitleView(View view) {
		return view.findViewById(R.id.textViewFolder);
	}

	private TextView findCreatedTextView(View view) {
		return view.findViewById(R.id.textViewCreated);
	}

	private TextView findModifiedTextView(View view) {
		return view.findViewById(R.id.textViewModified);
	}

	private ImageView findLockIcon(View view) {
		return view.findViewById(R.id.imageViewLock);
	}

	private ImageView findLockOnIcon(View view) {
		return view.findViewById(R.id.imageViewLockOn);
	}

	private ImageView findLockOffIcon(View view) {
		return view.findViewById(R.id.imageViewLockOff);
	}

	private ImageView findReminderIcon(View view) {
		return view.findViewById(R.id.imageViewReminder);
	}

	private ImageView findReminderOffIcon(View view) {
		return view.findViewById(R.id.imageViewReminderOff);
	}

	private ImageView findReminderDoneIcon(View view) {
		return view.findViewById(R.id.imageViewReminderDone);
	}

	private LinearLayout findReminderLayout(View view) {
		return view.findViewById(R.id.linearLayoutReminder);
	}

	private EditText getTitleView() {
		return getView() != null ? (EditText) getView().findViewById(R.id.editTextTitle) : null;
	}

	private EditText getContentView() {
		return getView() != null ? (EditText) getView().findViewById(R.id.editTextContent) : null;
	}

	private ScrollViewEx getScrollView() {
		return getView() != null ? (ScrollViewEx) getView().findViewById(R.id.scrollView) : null;
	}

	private void markAppearanceChanged() {
		appearanceChanged = true;
	}

	private void applyTextColors() {
		// White text with grey hints, applied only in dark mode with the black-background
		// preference; other cases keep the layout's colours.
		if (AppPreferences.getEffectiveAppBackground() == ThemeMode.Dark) {
			if (AppPreferences.isNoteBlackBackground()) {
				TextView titleView = getTitleView();
				TextView contentView = getContentView();
				if (titleView != null) {
					titleView.setTextColor(getResources().getColor(R.color.white));
					titleView.setHintTextColor(getResources().getColor(R.color.grey));
				}
				if (contentView != null) {
					contentView.setTextColor(getResources().getColor(R.color.white));
					contentView.setHintTextColor(getResources().getColor(R.color.grey));
				}
			}
		}
	}

	private void applyEditorStyle() {
		EditText titleView = getTitleView();
		EditText contentView = getContentView();

		if (titleView != null && contentView != null) {
			AppPreferences.applyViewNoteFontSize(getActivity(), titleView, contentView);
		}
	}

	private void setSoftInputMode(int mode) {
		Activity activity = getActivity();
		if (activity != null) {
			Window window = activity.getWindow();
			if (window != null) {
				window.setSoftInputMode(mode);
			}
		}
	}

	private void registerChangeReceiver() {
		// The six actions here are the ones handled in changeReceiver's switch.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("net.dalbetro.android.mynotes.ACTION_NOTE_APPEARANCE_CHANGED");
		intentFilter.addAction("net.dalbetro.android.mynotes.NOTE_INFORMATION_BAR_VISIBLITY_CHANGED");
		intentFilter.addAction("net.dalbetro.android.mynotes.NOTE_REMINDER_FIRED");
		intentFilter.addAction("net.dalbetro.android.mynotes.ACTION_NOTE_BLACK_BACKGROUND_CHANGED");
		intentFilter.addAction("net.dalbetro.android.mynotes.ACTION_NOTE_TEXT_LENGTH_LIMIT_CHANGED");
		intentFilter.addAction("net.dalbetro.android.mynotes.ACTION_NOTE_KEEP_SCREEN_ON_CHANGED");
		BroadcastSupport.getInstance(getActivity()).register(changeReceiver, intentFilter);
	}

	private void unregisterChangeReceiver() {
		BroadcastSupport.getInstance(getActivity()).unregister(changeReceiver);
	}

	private boolean isNewNoteShortcut() {
		// getActivity() must be non-null here; getFolder calls this while the fragment is
		// attached.
		return "net.dalbetro.android.mynotes.SHORTCUT_NEW_NOTE".equals(getActivity().getIntent().getAction());
	}

	/**
	 * With a NoteId extra, the stored note is shown and the cursor and scroll extras are used.
	 * Without one, a new note is prefilled from the Title and Text extras. Either way, focus is
	 * placed at the end.
	 */
	private void loadNoteFromIntent() {
		Bundle arguments = getActivity().getIntent().getExtras();
		int cursorPosition = -1;
		int scrollPosition = -1;

		if (arguments != null) {
			long noteId = arguments.getLong("NoteId", -1L);
			if (noteId != -1L) {
				note = appManager.getSettings().getNoteDetail(noteId);
				if (note != null) {
					showNote(note);
				}

				cursorPosition = arguments.getInt("CursorPosition", -1);
				scrollPosition = arguments.getInt("ScrollPosition", -1);
			} else {
				// The filter is set while the content is still empty, so its cap equals the
				// preference limit rather than the length of the prefilled text.
				applyMaxLengthFilter();
				loadNoteFromBundle(arguments);
			}
		}

		restoreFocusAndCursor(cursorPosition, scrollPosition);
	}

	private void showNote(Note note) {
		String title = note.getTitle();
		TextView titleView = getTitleView();
		TextView contentView = getContentView();
		if (titleView != null) {
			titleView.setText(title);
		}
		if (contentView != null) {
			contentView.setText(note.getContent());
		}

		// A stored title keeps the title editor visible; otherwise the preference and onResume
		// decide.
		if (!TextUtils.isEmpty(title)) {
			titleVisible = true;
		}
	}

	private void loadNoteFromBundle(Bundle arguments) {
		String title = arguments.getString("Title");
		TextView titleView = getTitleView();
		TextView contentView = getContentView();
		if (titleView != null) {
			titleView.setText(title);
		}
		if (contentView != null) {
			contentView.setText(arguments.getString("Text"));
		}

		if (!TextUtils.isEmpty(title)) {
			titleVisible = true;
		}
	}

	/**
	 * Removes every input filter on the content. It runs at setup and whenever the length-limit
	 * preference changes.
	 */
	private void removeLengthFilter() {
		if (!isAdded() || getView() == null) {
			return;
		}

		TextView view = getContentView();
		if (view != null && view.getFilters() != null && view.getFilters().length > 0) {
			view.setFilters(new InputFilter[0]);
		}
	}

	/**
	 * Does nothing when the limit is unlimited or when a filter is already present. With a limit
	 * of 1000 and existing text of 1500 characters, the cap becomes 1500.
	 */
	private void applyMaxLengthFilter() {
		if (AppPreferences.getNoteTextLengthLimit().isUnlimited()) {
			return;
		}

		TextView view = getContentView();
		if (view != null && (view.getFilters() == null || view.getFilters().length == 0)) {
			// Never below the current length, so existing text is kept.
			int maxLength = Math.max(view.length(), AppPreferences.getNoteTextLengthLimit().getLimit());
			view.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
		}
	}

	/**
	 * Places focus and cursor according to the cursor position preference.
	 */
	private void restoreFocusAndCursor(int cursorPosition, int scrollPosition) {
		// Four cases in order. First, the Default preference with a valid saved position restores
		// the cursor and scroll. Second, the End preference, for an existing note or one with
		// text, goes to the end. Third, a shown title gets the cursor at its start. Otherwise the
		// content start gets it.
		EditText titleView = getTitleView();
		EditText contentView = getContentView();
		ScrollViewEx scrollView = getScrollView();

		if (titleView == null || contentView == null || scrollView == null) {
			return;
		}

		if (AppPreferences.getNoteCursorPosition() == NoteCursorPosition.Default
				&& cursorPosition >= 0 && cursorPosition <= contentView.length()) {
			contentView.requestFocus();
			contentView.setSelection(cursorPosition);
			scrollView.setPositionForNearestScrollToFocusedChild(scrollPosition);
		} else if (AppPreferences.getNoteCursorPosition() == NoteCursorPosition.End
				&& (!isNewNote() || titleView.length() > 0 || contentView.length() > 0)) {
			contentView.requestFocus();
			contentView.setSelection(contentView.length());
			scrollView.forceScrollToChild();
		} else if (titleVisible || AppPreferences.isAddTitle()) {
			titleView.requestFocus();
			titleView.setSelection(0);
		} else {
			contentView.requestFocus();
			contentView.setSelection(0);
		}
	}

	/**
	 * Saves the current state of the note.
	 *
	 * @param auto <b>true</b> means this is an automatic save operation.
	 */
	private void persistNote(boolean auto) {
		// A new note is always created, even when blank. An existing note is updated only when
		// hasUnsavedChanges is true. The toast shows only for manual saves with the preference on.
		// On failure the overrides are kept, so the next attempt retries them.
		boolean saved = false;
		if (note == null) {
			NoteCreator creator = new NoteCreator((BaseToolbarActivity) getActivity(), getCreatedCalendar(), getFolder(),
					getTitle(), getContent(), isLockedState(), getReminder());
			creator.setShowToast(!auto && AppPreferences.isNoteShowToastSaved());
			if (creator.save()) {
				note = creator.getNote();
				noteSaved = true;
				saved = true;
			}
		} else {
			if (hasUnsavedChanges()) {
				note.setTitle(getTitle());
				note.setContent(getContent());
				note.setDateCreated(getCreatedCalendar().getTimeInMillis());
				// Passing true always stamps "now" unless a modified date was picked explicitly.
				note.setDateUpdated(getModifiedCalendar(true).getTimeInMillis());
				note.setFolder(getFolder());
				note.setStarred(isLockedState());
				note.setReminder(getReminder());
				NoteUpdater updater = new NoteUpdater((BaseToolbarActivity) getActivity(), note);
				updater.setShowToast(!auto && AppPreferences.isNoteShowToastSaved());
				if (updater.save()) {
					noteSaved = true;
					saved = true;
				}
			}
		}

		if (!saved) {
			return;
		}

		// The pending overrides are cleared after every successful save, so from here on
		// hasUnsavedChanges and the getters compare against the note's own fields again.
		createdCalendar = null;
		modifiedCalendar = null;
		folderId = null;
		lockedOverride = null;
		reminderChanged = null;
		reminder = null;
	}

	private void showFolderDialog() {
		if (canShowDialog()) {
			ViewHelper.hideKeyboard(getActivity());
			// The effective folder id is passed to the picker, with 0 when there is none.
			FolderPickerDialog dialog = FolderPickerDialog.newInstance(getFolderId());
			dialog.setTargetFragment(this, 0);
			dialog.show(getFragmentManager(), "noteFolder");
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// A title restored or loaded with text is pinned visible before visibility is recomputed.
		if (!isTextEmpty()) {
			titleVisible = true;
		}

		updateTitleVisibility();
		// Re-adds the length cap after a broadcast removed it, now using the current preference
		// limit.
		applyMaxLengthFilter();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items are ignored while the activity is busy; the branches below fall through to super,
		// except the reminder list, which returns true.
		if (!isBusy()) {
			int itemId = item.getItemId();
			if (itemId == R.id.action_save) {
				saveNote();
			} else if (itemId == R.id.action_options) {
				Intent intent = new Intent(getActivity(), NoteOptionsActivity.class);
				intent.putExtra("IsActivityLockable", ((BaseToolbarActivity) getActivity()).isLockable());
				startActivityForResult(intent, 1);
			} else if (itemId == R.id.action_folder) {
				showFolderDialog();
			} else if (itemId == R.id.action_set_reminder) {
				showReminder();
			} else if (itemId == R.id.action_remove_reminder) {
				Reminder reminder = getReminder();
				if (reminder != null) {
					// A fired reminder gets two items, indexes 0 and 1; an unfired one gets three,
					// 0 to 2. The click handler below maps them by index, so the order of these
					// arrays must stay in step with it.
					String[] items = reminder.hasFired() ? new String[]{ getString(R.string.note_reminder_restore),
							getString(R.string.note_reminder_remove) } : new String[]{ getString(R.string.note_reminder_edit),
							getString(R.string.note_reminder_set), getString(R.string.note_reminder_remove) };
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (!isBusy()) {
								// The fired state is read again at click time from the same
								// reminder object that chose the item list.
								if (reminder.hasFired()) {
									if (which == 0) {
										setReminderEnabled(false);
									} else if (which == 1) {
										clearReminder();
									}
								} else {
									if (which == 0) {
										setReminderEnabled(true);
									} else if (which == 1) {
										showReminder();
									} else if (which == 2) {
										clearReminder();
									}
								}
							}
						}
					});
					AlertDialog dialog = builder.create();
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();
				}
				return true;
			} else if (itemId == R.id.action_lock) {
				lockedOverride = true;
				refreshInfoBar();
			} else if (itemId == R.id.action_unlock) {
				lockedOverride = false;
				refreshInfoBar();
			} else if (itemId == R.id.action_title) {
				titleVisible = true;
				updateTitleVisibility();
				View view = getTitleView();
				if (view != null) {
					view.requestFocus();
				}
			} else if (itemId == R.id.action_created) {
				showDateTimePicker(R.string.info_created, getCreatedCalendar());
			} else if (itemId == R.id.action_modified) {
				showDateTimePicker(R.string.info_modified, getModifiedCalendar(hasUnsavedChanges()));
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// On a configuration change the retained instance still holds the note, so the id is saved
		// only for a real teardown.
		if (!getActivity().isChangingConfigurations() && note != null) {
			outState.putLong("NoteId", note.getId());
		}

		outState.putBoolean("forceTitleVisible", titleVisible);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Auto save runs only between onStart and onStop; emoji compat is switched off again on
		// each start.
		startAutoSave();
		disableEmojiCompat();
	}

	@Override
	public void onStop() {
		super.onStop();

		stopAutoSave();
	}

	/**
	 * While the keyboard is up, every part of the bar is hidden. Otherwise the preference chooses
	 * one of four layouts: always shown, shown with the opener, closed with only the reminder
	 * button, or fully hidden.
	 */
	public void updateInfoBarVisibility() {
		View view = getView();
		if (!isAdded() || view == null) {
			return;
		}

		LinearLayout infoLayout = view.findViewById(R.id.linearLayoutInfo);
		NoteInfoBarSeparator infoSeparator = view.findViewById(R.id.noteInfoSeparator);
		FrameLayout reminderVisible = view.findViewById(R.id.frameLayoutReminderVisible);
		FrameLayout reminderHidden = view.findViewById(R.id.frameLayoutReminderHidden);

		if (keyboardVisible != null && keyboardVisible) {
			infoLayout.setVisibility(View.GONE);
			infoSeparator.setVisibility(View.GONE);
			reminderVisible.setVisibility(View.GONE);
			reminderHidden.setVisibility(View.GONE);
		} else {
			switch (AppPreferences.getNoteInfoBarVisibility()) {
				case AlwaysVisible:
					infoLayout.setVisibility(View.VISIBLE);
					infoSeparator.setIsOpenerVisible(false);
					infoSeparator.setVisibility(View.VISIBLE);
					reminderVisible.setVisibility(View.GONE);
					reminderHidden.setVisibility(View.GONE);
					break;
				case VisibleOpened:
					infoLayout.setVisibility(View.VISIBLE);
					infoSeparator.setIsOpenerVisible(true);
					infoSeparator.setVisibility(View.VISIBLE);
					reminderVisible.setVisibility(View.GONE);
					reminderHidden.setVisibility(View.VISIBLE);
					break;
				case VisibleClosed:
					infoLayout.setVisibility(View.GONE);
					infoSeparator.setVisibility(View.GONE);
					reminderVisible.setVisibility(View.VISIBLE);
					reminderHidden.setVisibility(View.GONE);
					break;
				case AlwaysHidden:
					infoLayout.setVisibility(View.GONE);
					reminderVisible.setVisibility(View.GONE);
					infoSeparator.setVisibility(View.GONE);
					reminderHidden.setVisibility(View.GONE);
					break;
				default:
					break;
			}
		}

	}

	/**
	 * Opens the reminder popup once; it stays open until dismissed. A fired reminder hides the
	 * restore and set items, and an unfired one hides the info item. Each menu item either sets
	 * the fired flag, reopens the reminder editor or clears the reminder, and each of those saves
	 * immediately.
	 */
	public void onNoteInformationBarReminderClick(View view) {
		if (popupMenu == null) {
			final Reminder reminder = getReminder();
			if (reminder != null) {
				popupMenu = new PopupMenu(getActivity(), view);
				popupMenu.getMenuInflater().inflate(R.menu.note_reminder_info, popupMenu.getMenu());
				if (reminder.hasFired()) {
					popupMenu.getMenu().findItem(R.id.action_reminder_restore).setVisible(false);
					popupMenu.getMenu().findItem(R.id.action_reminder_set).setVisible(false);
				} else {
					popupMenu.getMenu().findItem(R.id.action_reminder_info).setVisible(false);
				}
				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						int id = item.getItemId();
						if (id == R.id.action_reminder_restore) {
							setReminderEnabled(true);
						} else if (id == R.id.action_reminder_info) {
							setReminderEnabled(false);
						} else if (id == R.id.action_reminder_set) {
							showReminder();
						} else if (id == R.id.action_reminder_remove) {
							clearReminder();
						}
						return true;
					}
				});
				popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
					@Override
					public void onDismiss(PopupMenu menu) {
						popupMenu = null;
					}
				});
				popupMenu.show();
			}
		}
	}

}
