/*
 * Hosts a ViewPager of notes, one page per id in noteIds, and keeps the toolbar date, the info bar
 * and a subclass's menu in step with the page on screen. The id list and starting id come from the
 * launching intent or, after recreation, from the saved state, and currentPosition indexes into
 * that list. Each time a page is shown, showNoteAt reloads the note, redraws the action bar and
 * passes the note to onNoteLoaded; a note that no longer loads is removed from the list. A
 * broadcast receiver, registered in onCreate and unregistered in onDestroy, reacts to preference
 * changes by recreating, refreshing, toggling keep-screen-on or flagging an appearance change that
 * subclasses apply later through consumeAppearanceChange.
 */
package net.dalbetro.android.mynotes.controller.note;

import app.about.AppPreferences;
import app.about.BroadcastSender;
import app.about.NoteFormatter;

import app.core.DateFormatStyle;
import app.core.DateSortField;
import app.core.ListVisibility;
import app.core.ThemeMode;

import app.notes.Note;

import app.ui.BaseToolbarActivity;

import app.util.ActivityStateSaver;
import app.util.FileIntents;
import app.util.FontProvider;
import app.util.HighlightSpan;
import app.util.LongArrayUtils;
import app.util.ScaledTextSizeSpan;
import app.util.ThemeAttrs;

import app.tasks.ShareNotesTask;

import app.info.NoteInfoDialogFragment;
import viewer.NotePagerAdapter;

import app.broadcast.BroadcastSupport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Calendar;

import net.dalbetro.android.mynotes.R;
import net.dalbetro.android.mynotes.util.NoteInfoBarSeparator;

/**
 * Also serves as the NoteProvider for the pages, answering getNoteId and getNote by pager
 * position.
 */
public abstract class NotePagerActivity extends BaseToolbarActivity
	implements ViewPager.OnPageChangeListener, NoteFragment.NoteProvider
{
	/**
	 * Set once a truncated toolbar title has been restyled, so the layout listener restyles it at
	 * most once per shown note; updateActionBar clears it for each new note.
	 */
	private boolean titleStyled = false;
	/**
	 * Toolbar height from the theme's actionBarSize attribute, used as the base for the date title
	 * and subtitle text sizes.
	 */
	private float titleTextSize;

	/**
	 * Note ids in pager order, boxed as Long. The same list instance is handed to pagerAdapter, so
	 * removals in closeCurrentNote must be followed by notifyDataChanged.
	 */
	private ArrayList noteIds;
	private ViewPager viewPager;
	protected NotePagerAdapter pagerAdapter;
	/**
	 * Index into noteIds of the shown page; -1 when the requested note id is not in the list.
	 */
	private int currentPosition;
	/**
	 * Set by the appearance broadcast and cleared only by consumeAppearanceChange, so the pages
	 * are redrawn once when a subclass decides, not on every broadcast.
	 */
	private boolean appearanceChanged = false;

	/**
	 * The black-background action needs a new theme, so it recreates; date visibility only needs
	 * the title redrawn, so it re-shows the current note.
	 */
	private final BroadcastReceiver changeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction() != null)
			{
				switch (intent.getAction())
				{
					case "net.dalbetro.android.mynotes.ACTION_NOTE_BLACK_BACKGROUND_CHANGED":
						NotePagerActivity.this.requestRecreate();
						break;
					case "net.dalbetro.android.mynotes.ACTION_NOTE_APPEARANCE_CHANGED":
						NotePagerActivity.this.onAppearanceChanged();
						break;
					case "net.dalbetro.android.mynotes.ACTION_NOTE_KEEP_SCREEN_ON_CHANGED":
						FileIntents.applyKeepScreenOn(
							NotePagerActivity.this,
							AppPreferences.isNoteKeepScreenOn());
						break;
					case "net.dalbetro.android.mynotes.NOTE_INFORMATION_BAR_VISIBLITY_CHANGED":
						NotePagerActivity.this.updateInfoBarVisibility();
						break;
					case "net.dalbetro.android.mynotes.NOTE_DATE_VISIBILITY_CHANGED":
						NotePagerActivity.this.refreshCurrentNote();
						break;
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		long[] noteIdArray;
		long noteId;

		// When the saved activity state cannot be restored, finishing is requested but
		// super.onCreate must still run; the isFinishing check below then skips the rest of setup.
		if (!ActivityStateSaver.restoreActivityState(this, savedInstanceState))
		{
			super.finish();
		}
		super.onCreate(savedInstanceState);
		if (this.isFinishing())
			return;

		// The theme is applied before setContentView so the layout is inflated with it.
		if (AppPreferences.getEffectiveAppBackground() == ThemeMode.Dark && AppPreferences.isNoteBlackBackground())
		{
			this.setTheme(R.style.ThemeDarkBlack);
		}

		this.setContentView(R.layout.activity_note);

		if (AppPreferences.isNoteKeepScreenOn())
		{
			FileIntents.applyKeepScreenOn(this, true);
		}

		this.setupToolbar();
		this.applyTitleSpan();

		if (AppPreferences.getEffectiveAppBackground() == ThemeMode.Dark && AppPreferences.isNoteBlackBackground())
		{
			View activityHost = this.findViewById(R.id.activityHost);
			activityHost.setBackgroundColor(this.getResources().getColor(R.color.black));
		}
		this.setHomeButtonEnabled(true);
		this.registerChangeReceiver();

		// Saved state is preferred over the intent so that after recreation the pager returns to
		// the note last shown, with any notes closed since launch left out.
		if (savedInstanceState != null)
		{
			noteIdArray = savedInstanceState.getLongArray("NoteIds");
			noteId = savedInstanceState.getLong("NoteId");
		}
		else
		{
			noteIdArray = this.getIntent().getExtras().getLongArray("NoteIds");
			noteId = this.getIntent().getExtras().getLong("NoteId");
		}
		this.noteIds = new ArrayList(noteIdArray.length);
		LongArrayUtils.copyToCollection(noteIdArray, this.noteIds);
		// With duplicate ids the first match wins; an id not in the list gives -1.
		this.currentPosition = this.indexOfNote(noteId);
		this.pagerAdapter = new NotePagerAdapter(this, noteIds);

		this.viewPager = findViewById(R.id.notesPager);
		viewPager.setAdapter(this.pagerAdapter);
		viewPager.setCurrentItem(currentPosition);
		viewPager.addOnPageChangeListener(this);

		// Reads the toolbar height in pixels, defaulting to 0, which would give zero-sized date
		// text in updateActionBar.
		titleTextSize = ThemeAttrs.getDimension(this, R.attr.actionBarSize, 0);

		// Run after the pager is set up so the info bar matches the stored preference on first
		// display.
		this.updateInfoBarVisibility();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is stored before refreshing so that onNoteLoaded, reached through showNoteAt,
		// can set item visibility.
		optionsMenu = menu;
		this.refreshCurrentNote();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// While locked, no item is handled and false is returned, including for the home button.
		if (!isLocked())
		{
			long noteId = this.getCurrentNoteId();
			if (item.getItemId() == android.R.id.home)
			{
				this.finish();
				return true;
			}

			int id = item.getItemId();
			if (id == R.id.action_share_note)
			{
				new ShareNotesTask(this, noteId, 2001).execute();
				return true;
			}
		}
		return false;
	}

	/**
	 * Default for subclasses: the double tap is not consumed.
	 */
	@Override
	public boolean onBodyDoubleTap(int position, int cursorPosition, int scrollPosition)
	{
		return false;
	}

	/**
	 * Opens the note information dialog for whichever note is on screen.
	 */
	public void onNoteInformationBarInfoClick(View view)
	{
		if (!this.isLocked())
		{
			this.showNoteInfo(this.getCurrentNoteId());
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Intentionally empty.
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
		// Intentionally empty.
	}

	@Override
	public void onPageSelected(int position) {
		// The position is stored before showing the note, because showNoteAt may call
		// closeCurrentNote, which works from currentPosition.
		this.currentPosition = position;
		this.showNoteAt(position);
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// The full current id list and the shown id are saved so onCreate can rebuild the pager
		// and find the page by id.
		outState.putLongArray("NoteIds", LongArrayUtils.toLongArray(this.noteIds));
		outState.putLong("NoteId", this.getCurrentNoteId());

		ActivityStateSaver.saveActivityState(this, outState);
	}

	@Override
	protected void onDestroy()
	{
		// The receiver is unregistered before super.onDestroy so no broadcast reaches a destroyed
		// activity.
		this.unregisterChangeReceiver();
		super.onDestroy();
		ActivityStateSaver.clearSavedState(this);
	}

	/** Called on note is loaded, fills note menu items according to current
	 * note state. Should be overridden in derived classes.
	 * @param note The note to be handled.
	 */
	protected void onNoteLoaded(Note note) {
		// Intentionally empty
	}

	/**
	 * Only the upper bound is checked: in a three-note list, position 3 returns -1.
	 */
	@Override
	public long getNoteId(int position)
	{
		if (this.noteIds.size() > position)
		{
			return (long)this.noteIds.get(position);
		}
		return -1;
	}

	@Override
	public Note getNote(int position)
	{
		if (this.noteIds.size() > position)
		{
			// Loads the note detail afresh on every call; returns null past the end of the list.
			return this.preferences.getNoteDetail((long)this.noteIds.get(position));
		}
		return null;
	}

	protected long getCurrentNoteId()
	{
		return (long) this.noteIds.get(currentPosition);
	}

	/**
	 * Returns true at most once per appearance change: the first call clears the flag and tells
	 * the adapter to redraw its pages, later calls return false until another change arrives.
	 */
	protected boolean consumeAppearanceChange()
	{
		boolean result = appearanceChanged;
		if (result)
		{
			appearanceChanged = false;
			this.pagerAdapter.notifyDataChanged();
		}
		return result;
	}

	protected void closeCurrentNote()
	{
		// With more than one note left, the current id is removed and the index kept in range.
		// Example: ids [10, 20, 30] at position 2 become [10, 20] and the position drops to 1,
		// showing 20; at position 0 they become [20, 30] and 20 moves into position 0. With one
		// note left, or an invalid position, the activity finishes instead.
		if (this.noteIds.size() > 1 && this.currentPosition >= 0 && this.currentPosition < this.noteIds.size())
		{
			this.noteIds.remove(this.currentPosition);

			if (this.currentPosition == this.noteIds.size())
			{
				this.currentPosition--;
			}

			// If the note now at the position also fails to load, showNoteAt calls this method
			// again, so notes are removed until one loads or the activity finishes.
			this.refreshCurrentNote();
			this.pagerAdapter.notifyDataChanged();
		}
		else {
			this.finish();
		}
	}

	protected void refreshCurrentNote()
	{
		this.showNoteAt(currentPosition);
	}

	/**
	 * Re-runs onNoteLoaded with a freshly loaded note to update menu items after a task changes
	 * the note; the action bar is left as it is.
	 */
	protected void refreshNoteMenu()
	{
		Note note = this.preferences.getNoteDetail(getCurrentNoteId());
		if (note != null)
		{
			this.onNoteLoaded(note);
		}
	}

	private int indexOfNote(long noteId)
	{
		for (int i = 0; i < noteIds.size(); i++)
		{
			if (((long)noteIds.get(i)) == noteId)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * The listener runs on every global layout of the toolbar and is never removed; it restyles
	 * the title only when the toolbar reports it truncated and titleStyled is still false.
	 */
	private void applyTitleSpan()
	{
		final View view = this.getToolbar();
		if (view != null)
		{
			view.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						Toolbar toolbar = getToolbar();
						if (!NotePagerActivity.this.titleStyled && toolbar != null && toolbar.isTitleTruncated())
						{
							NotePagerActivity.this.titleStyled = true;
							CharSequence title = toolbar.getTitle();
							if (title != null)
							{
								SpannableString spannableTitle = new SpannableString(title);
								spannableTitle.setSpan(
									new HighlightSpan(FontProvider.getRobotoCondensedRegular()), 0, spannableTitle.length(),
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

								toolbar.setTitle(spannableTitle);
							}
						}
					}
				});
		}
	}

	private void onAppearanceChanged()
	{
		appearanceChanged = true;
	}

	/**
	 * The filter lists exactly the five actions handled in changeReceiver; an action added there
	 * also needs adding here.
	 */
	private void registerChangeReceiver()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction("net.dalbetro.android.mynotes.ACTION_NOTE_APPEARANCE_CHANGED");
		filter.addAction("net.dalbetro.android.mynotes.NOTE_INFORMATION_BAR_VISIBLITY_CHANGED");
		filter.addAction("net.dalbetro.android.mynotes.NOTE_DATE_VISIBILITY_CHANGED");
		filter.addAction("net.dalbetro.android.mynotes.ACTION_NOTE_BLACK_BACKGROUND_CHANGED");
		filter.addAction("net.dalbetro.android.mynotes.ACTION_NOTE_KEEP_SCREEN_ON_CHANGED");

		BroadcastSupport.getInstance(this).registerReceiver(changeReceiver, filter);
	}

	/**
	 * Open dialogs are hidden first so the info dialog does not stack on another one.
	 */
	private void showNoteInfo(long noteId)
	{
		if (this.isActionAllowed())
		{
			this.hideDialogs();

			NoteInfoDialogFragment dialog = NoteInfoDialogFragment.newInstance(noteId);
			dialog.show(this.getFragmentManager(), "noteInfo");
		}
	}

	private void unregisterChangeReceiver()
	{
		BroadcastSupport.getInstance(this).unregisterReceiver(changeReceiver);
	}

	/**
	 * A position of -1 or past the end is treated like a note that no longer loads: the page is
	 * closed.
	 */
	private void showNoteAt(int position)
	{
		Note note = null;
		if (position != -1 && position < this.noteIds.size())
		{
			note = preferences.getNoteDetail((long)this.noteIds.get(position));
		}

		if (note != null)
		{
			this.updateActionBar(note);
			this.onNoteLoaded(note);
		}
		else
		{
			this.closeCurrentNote();
		}
	}

	/**
	 * The preference is written and a broadcast sent; the panels change only when the receiver
	 * calls updateInfoBarVisibility.
	 */
	public void onNoteInformationBarCloseClick(View view)
	{
		AppPreferences.setNoteInfoBarVisibility(ListVisibility.VisibleClosed);
		BroadcastSender.sendNoteInformationBarVisibilityChanged(this);
	}

	public void onNoteInformationBarOpenClick(View view)
	{
		AppPreferences.setNoteInfoBarVisibility(ListVisibility.VisibleOpened);
		BroadcastSender.sendNoteInformationBarVisibilityChanged(this);
	}

	/**
	 * Maps the four visibility settings to the separator and two panels: AlwaysHidden hides all
	 * three, AlwaysVisible shows the separator without opener, VisibleClosed shows only the closed
	 * panel, VisibleOpened shows separator with opener and the opened panel.
	 */
	private void updateInfoBarVisibility()
	{
		NoteInfoBarSeparator infoBarSeparator = this.findViewById(R.id.infoBarSeparator);
		FrameLayout closedPanel = this.findViewById(R.id.infoBarClosedPanel);
		FrameLayout openedPanel = this.findViewById(R.id.infoBarOpenedPanel);

		switch (AppPreferences.getNoteInfoBarVisibility())
		{
			case AlwaysHidden:
				infoBarSeparator.setVisibility(View.GONE);
				closedPanel.setVisibility(View.GONE);
				openedPanel.setVisibility(View.GONE);
				break;
			case AlwaysVisible:
				infoBarSeparator.setIsOpenerVisible(false);
				infoBarSeparator.setVisibility(View.VISIBLE);
				closedPanel.setVisibility(View.GONE);
				openedPanel.setVisibility(View.GONE);
				break;
			case VisibleClosed:
				infoBarSeparator.setVisibility(View.GONE);
				closedPanel.setVisibility(View.VISIBLE);
				openedPanel.setVisibility(View.GONE);
				break;
			case VisibleOpened:
				infoBarSeparator.setIsOpenerVisible(true);
				infoBarSeparator.setVisibility(View.VISIBLE);
				closedPanel.setVisibility(View.GONE);
				openedPanel.setVisibility(View.VISIBLE);
				break;
		}
	}

	/**
	 * Also hides any open dialogs and resets titleStyled so the new title can be restyled once if
	 * it is truncated.
	 */
	private void updateActionBar(Note note)
	{
		this.hideDialogs();
		this.titleStyled = false;

		androidx.appcompat.app.ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null)
		{
			if (AppPreferences.isNoteDateVisible())
			{
				Calendar date;
				// The date shown is the one the note list sorts by: created when sorting by
				// creation, otherwise updated.
				if (AppPreferences.getNoteSortByDate(this.appState) == DateSortField.Created)
				{
					date = note.getDateCreated();
				}
				else
				{
					date = note.getDateUpdated();
				}
				String dateText = NoteFormatter.formatDate(DateFormatStyle.Long, date);
				String subDateText = NoteFormatter.formatDayAndTime(DateFormatStyle.Long, date);

				int linkColor = AppPreferences.getAppTheme().getTextColor(this);
				SpannableString spannableTitle = new SpannableString(dateText);
				spannableTitle.setSpan(new HighlightSpan(FontProvider.getRobotoRegular()), 0,
					spannableTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// The title is drawn at a third of the toolbar height and the subtitle at a
				// quarter; a 168 px toolbar gives 56 and 42.
				spannableTitle.setSpan(new ScaledTextSizeSpan(titleTextSize / 3f), 0,
					spannableTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannableTitle.setSpan(new ForegroundColorSpan(linkColor), 0,
					spannableTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				actionBar.setTitle(spannableTitle);

				spannableTitle = new SpannableString(subDateText);
				spannableTitle.setSpan(new ScaledTextSizeSpan(titleTextSize / 4f), 0,
					spannableTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannableTitle.setSpan(new ForegroundColorSpan(linkColor), 0,
					spannableTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				actionBar.setSubtitle(spannableTitle);
			} else
			{
				// Empty strings clear the title and subtitle left from a previously shown note.
				actionBar.setTitle("");
				actionBar.setSubtitle("");
			}
		}
	}
}
