/*
 * Shows one note, picked by its position in the hosting activity, as a read view with title, body,
 * folder, star, reminder and info bar. The activity must implement NoteProvider: onAttach casts it
 * and registers a broadcast receiver, which onDetach removes. onCreate reads the position, then
 * onCreateView styles the views once in setupViews and fills them in bindNote. A broadcast about
 * the shown note refreshes only the star, folder or reminder when that field changed, and
 * otherwise rebinds the whole note, either at once or at the next onResume. Touches on the scroll
 * view and on spannable body text go to a gesture detector, and a double tap reports the tapped
 * character and scroll offset back to the activity.
 */
package net.dalbetro.android.mynotes.controller.note;

import app.notes.Note;

import app.about.AppPreferences;
import app.about.FolderNames;

import app.util.DateTimeUtils;
import app.util.FontProvider;
import app.util.ViewHelper;

import app.core.LaunchType;
import app.core.NoteFilter;
import app.core.ThemeMode;

import app.ui.BaseFragment;

import app.broadcast.BroadcastSupport;

import app.search.ActionBroadcaster;
import app.search.TextHighlighter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.text.util.Linkify;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;

import net.dalbetro.android.mynotes.R;
import net.dalbetro.android.util.ScrollViewEx;

public class NoteFragment extends BaseFragment implements View.OnTouchListener {
    /**
     * Index of the note in the activity's list. onCreate reads it from the "Position" argument,
     * and every NoteProvider call passes it.
     */
    private int position;
    /**
     * The attached activity, cast in onAttach. Every note lookup and the double-tap report go
     * through it, so it must be set before onCreateView runs.
     */
    private NoteProvider listener;
    private GestureDetectorCompat gestureDetector;
    /**
     * Set when a full rebind is due while the fragment is not resumed. onResume clears it and
     * rebinds once.
     */
    private boolean pendingRefresh = false;

    /**
     * Registered from onAttach to onDetach, so it can fire before the view exists or after it is
     * gone. The isAdded and getView checks make such broadcasts do nothing.
     */
    private final BroadcastReceiver noteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && isAdded() && getView() != null) {
                switch (intent.getAction()) {
                    case "net.dalbetro.android.mynotes.NOTE_CHANGED":
                        // Broadcasts about other notes are ignored. A missing NoteId extra reads
                        // as -1.
                        if (intent.getLongExtra("NoteId", -1) == currentNoteId()) {
                            // The changed field arrives as a NoteFilter ordinal. A missing extra
                            // gives -1, which matches no branch below and so leads to a full
                            // rebind.
                            int field = intent.getIntExtra("NoteField", -1);
                            if (field == NoteFilter.IsStarred.ordinal()) {
                                updateStar(getView(), currentNote());
                            } else if (field == NoteFilter.Folder.ordinal()) {
                                showFolder(getView(), currentNote());
                            } else if (field == NoteFilter.Reminder.ordinal()) {
                                updateReminder(getView(), currentNote());
                            } else {
                                // While the fragment is resumed the view is rebound at once.
                                // Otherwise the rebind waits for the next onResume, through
                                // pendingRefresh.
                                if (resumed) {
                                    bindNote(getView());
                                } else {
                                    pendingRefresh = true;
                                }
                            }
                        }
                        break;

                    // Reads the preference again on each broadcast, so the bar follows the current
                    // setting.
                    case "net.dalbetro.android.mynotes.NOTE_INFORMATION_BAR_VISIBLITY_CHANGED":
                        updateInfoBarVisibility(getView());
                        break;

                    // When a reminder fires, only the reminder row changes: the fired icon and
                    // struck-through text replace the pending state.
                    case "net.dalbetro.android.mynotes.NOTE_REMINDER_FIRED":
                        if (intent.getLongExtra("NoteId", -1) == currentNoteId()) {
                            updateReminder(getView(), currentNote());
                        }
                        break;
                }
            }
        }
    };

    /**
     * ORs in the Linkify flag of each link type the preferences enable. With email and web on, the
     * mask is EMAIL_ADDRESSES | WEB_URLS; with none on, it is 0, which turns auto-linking off.
     */
    private int buildAutoLinkMask() {
        int mask = 0;

        if (AppPreferences.isLinkTypeEmailAddressVisible()) {
            mask |= Linkify.EMAIL_ADDRESSES;
        }

        if (AppPreferences.isLinkTypeWebAddressVisible()) {
            mask |= Linkify.WEB_URLS;
        }

        if (AppPreferences.isLinkTypePhoneNumberVisible()) {
            mask |= Linkify.PHONE_NUMBERS;
        }

        return mask;
    }

    private TextView findBodyText(View container) {
        return (TextView) container.findViewById(R.id.textBody);
    }

    private TextView findFolderText(View container) {
        return (TextView) container.findViewById(R.id.textFolder);
    }

    private LinearLayout findInfoBar(View container) {
        return (LinearLayout) container.findViewById(R.id.layoutInfoField);
    }

    private ImageView findReminderIcon(View container) {
        return (ImageView) container.findViewById(R.id.menuReminderIcon);
    }

    private ImageView findUnstarredIcon(View container) {
        return (ImageView) container.findViewById(R.id.iconNotStarred);
    }

    /**
     * Fetched from the activity on each call rather than cached, so each refresh shows the
     * activity's current data. It may be null, which every binder checks.
     */
    private Note currentNote() {
        return listener.getNote(position);
    }

    private long currentNoteId() {
        return listener.getNoteId(position);
    }

    private TextView findReminderDateText(View container) {
        return (TextView) container.findViewById(R.id.textReminderDate);
    }

    private ImageView findReminderFiredIcon(View container) {
        return (ImageView) container.findViewById(R.id.menuReminderFiredIcon);
    }

    private ImageView findReminderPendingIcon(View container) {
        return (ImageView) container.findViewById(R.id.menuReminderPendingIcon);
    }

    private TextView findReminderTimeText(View container) {
        return (TextView) container.findViewById(R.id.textReminderTime);
    }

    private ImageView findReminderAlertIcon(View container) {
        return (ImageView) container.findViewById(R.id.menuReminderAlertIcon);
    }

    private LinearLayout findReminderLayout(View container) {
        return (LinearLayout) container.findViewById(R.id.layoutViewNoteReminder);
    }

    private ScrollViewEx findScrollView(View container) {
        return (ScrollViewEx) container.findViewById(R.id.scrollView);
    }

    private ImageView findStarredIcon(View container) {
        return (ImageView) container.findViewById(R.id.iconStarred);
    }

    private TextView findTitleText(View container) {
        return (TextView) container.findViewById(R.id.textTitle);
    }

    /**
     * A note is read-only when the screen was launched for a backup or the note is in the trash.
     * This decides the folder label and the disabled click targets.
     */
    private boolean isReadOnlyNote(Note note) {
        return launchType == LaunchType.Backup || note.isTrashed();
    }

    /**
     * Highlighting needs two things: the activity's start intent must allow search mode, and a
     * search must be active for this launch type. If either is false, plain text is shown.
     */
    private boolean isSearchHighlightEnabled() {
        Intent startupIntent = getActivity().getIntent();
        return startupIntent.getBooleanExtra("SearchModeAllowed", false)
                && ActionBroadcaster.getInstance().isSearchActive(launchType);
    }

    /**
     * Passes the position through the arguments bundle so it survives the system re-creating the
     * fragment.
     */
    public static NoteFragment newInstance(int position) {
        NoteFragment fragment = new NoteFragment();

        Bundle args = new Bundle();
        args.putInt("Position", position);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Listens, through the app's BroadcastSupport, only to the three actions that noteReceiver
     * handles.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("net.dalbetro.android.mynotes.NOTE_CHANGED");
        filter.addAction("net.dalbetro.android.mynotes.NOTE_INFORMATION_BAR_VISIBLITY_CHANGED");
        filter.addAction("net.dalbetro.android.mynotes.NOTE_REMINDER_FIRED");
        BroadcastSupport.getInstance(getActivity()).registerReceiver(noteReceiver, filter);
    }

    /**
     * Applies styling that does not depend on the note: link mask and color, fonts and font size.
     * On a dark theme with the black note background, title and body also get the dark-theme text
     * color.
     */
    private void setupViews(View container) {
        ScrollViewEx noteLayout = findScrollView(container);
        TextView titleText = findTitleText(container);
        TextView bodyText = findBodyText(container);

        noteLayout.lockChildFocus();

        bodyText.setAutoLinkMask(buildAutoLinkMask());
        bodyText.setLinkTextColor(AppPreferences.getLinkTextColor(getActivity()));
        findFolderText(container).setTypeface(FontProvider.getRobotoLight());

        // The condensed-font flag comes from resources, so it can differ by device configuration.
        // updateReminder uses the same flag to choose the long date format.
        if (getResources().getBoolean(R.bool.USE_CONDENSED_FONT)) {
            findReminderDateText(container).setTypeface(FontProvider.getRobotoCondensedRegular());
            findReminderTimeText(container).setTypeface(FontProvider.getRobotoCondensedRegular());
        } else {
            findReminderDateText(container).setTypeface(FontProvider.getRobotoRegular());
            findReminderTimeText(container).setTypeface(FontProvider.getRobotoRegular());
        }

        AppPreferences.applyViewNoteFontSize(getActivity(), titleText, bodyText);

        if (AppPreferences.getEffectiveAppBackground() == ThemeMode.Dark && AppPreferences.isNoteBlackBackground()) {
            titleText.setTextColor(getResources().getColor(R.color.viewNoteTextDark));
            bodyText.setTextColor(getResources().getColor(R.color.viewNoteTextDark));
        }
    }

    private void unregisterReceiver() {
        BroadcastSupport.getInstance(getActivity()).unregisterReceiver(noteReceiver);
    }

    /**
     * With no folder set, shows the trash folder title for read-only notes and the main folder
     * title otherwise. A null note leaves the label unchanged.
     */
    private void showFolder(View container, Note note) {
        if (note != null) {
            String noFolderItem;
            if (isReadOnlyNote(note)) {
                noFolderItem = getActivity().getString(R.string.trashFolderTitle);
            } else {
                noFolderItem = getActivity().getString(R.string.mainFolderTitle);
            }

            String folderVisibleValue = noFolderItem;

            if (note.getFolder() != null) {
                folderVisibleValue = FolderNames.getFolderName(note.getFolder());
            }

            TextView folderField = findFolderText(container);
            folderField.setText(folderVisibleValue);
        }
    }

    /**
     * VisibleClosed hides the bar just like AlwaysHidden; only VisibleOpened and AlwaysVisible
     * show it.
     */
    private void updateInfoBarVisibility(View container) {
        switch (AppPreferences.getNoteInfoBarVisibility()) {
            case AlwaysHidden:
            case VisibleClosed:
                findInfoBar(container).setVisibility(View.GONE);
                break;
            case VisibleOpened:
            case AlwaysVisible:
                findInfoBar(container).setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Fills every note view from the activity's current note; a null note leaves the views as they
     * were. Called from onCreateView, from a NOTE_CHANGED broadcast and from onResume.
     */
    private void bindNote(View container) {
        Note note = currentNote();

        if (note != null) {
            // Part of the highlight budget used by the title, subtracted from the body's share.
            int usedSymbols = 0;

            View noteLayout = findScrollView(container);
            TextView titleText = findTitleText(container);
            TextView bodyText = findBodyText(container);

            if (TextUtils.isEmpty(note.getTitle())) {
                titleText.setVisibility(View.GONE);
            } else {
                titleText.setVisibility(View.VISIBLE);

                // Only checked when the title is non-empty. A body ending in three carriage
                // returns gets an auto-link mask of 0 before its text is set.
                if (note.getContent().endsWith("\r\r\r")) {
                    findBodyText(container).setAutoLinkMask(0);
                }

                // Title and body share a budget of 500. If the title highlight returns 120, the
                // body gets 500 - 120 = 380.
                if (isSearchHighlightEnabled()) {
                    usedSymbols = TextHighlighter.highlight(titleText, note.getTitle(),
                            ActionBroadcaster.getInstance().getSearchText(launchType),
                            AppPreferences.getSearchType(), 500);
                } else {
                    titleText.setText(note.getTitle());
                }
            }

            if (isSearchHighlightEnabled()) {
                TextHighlighter.highlight(bodyText, note.getContent(),
                        ActionBroadcaster.getInstance().getSearchText(launchType),
                        AppPreferences.getSearchType(), 500 - usedSymbols);
            } else {
                bodyText.setText(note.getContent());
            }

            // The scroll view always sends touches to the gesture detector, so a double tap
            // anywhere in the note is caught.
            noteLayout.setOnTouchListener(this);

            // Spannable body text, such as linkified or highlighted text, gets its own listener
            // into the detector. For other text the listener is cleared.
            if (bodyText.getText() instanceof Spannable) {
                bodyText.setOnTouchListener(this);
            } else {
                bodyText.setOnTouchListener(null);
            }

            showFolder(container, note);
            updateStar(container, note);
            updateReminder(container, note);

            // Turns off the folder, reminder and star click targets, so a backup or trashed note
            // cannot be changed from this screen.
            if (isReadOnlyNote(note)) {
                findFolderText(container).setClickable(false);
                findReminderLayout(container).setClickable(false);
                findReminderIcon(container).setClickable(false);
                findStarredIcon(container).setClickable(false);
                findUnstarredIcon(container).setClickable(false);
            }
        }
    }

    /**
     * With a reminder, hides the menu icon and shows the reminder row with its date and time.
     * Without one, shows the menu icon and hides the row.
     */
    private void updateReminder(View container, Note note) {
        if (note != null) {
            ImageView menuIcon = findReminderIcon(container);
            ImageView pendingIcon = findReminderPendingIcon(container);
            ImageView alertIcon = findReminderAlertIcon(container);
            ImageView firedIcon = findReminderFiredIcon(container);
            View reminderLayout = findReminderLayout(container);
            TextView dateText = findReminderDateText(container);
            TextView timeText = findReminderTimeText(container);

            if (note.getReminder() != null) {
                String formattedDate;
                if (getResources().getBoolean(R.bool.USE_CONDENSED_FONT)) {
                    formattedDate = DateTimeUtils.formatLongDate(note.getReminder().getDate());
                } else {
                    formattedDate = DateTimeUtils.formatMediumDate(note.getReminder().getDate());
                }
                String formattedTime = DateTimeUtils.formatTime(note.getReminder().getDate());
                SpannableString textDate = new SpannableString(formattedDate);
                SpannableString textTime = new SpannableString(formattedTime);

                menuIcon.setVisibility(View.GONE);
                reminderLayout.setVisibility(View.VISIBLE);

                // A fired reminder gets struck-through date and time and the fired icon. An
                // unfired one shows the alert icon if its date is already past, and the pending
                // icon if it is still ahead.
                if (note.getReminder().hasFired()) {
                    textDate.setSpan(new StrikethroughSpan(), 0, formattedDate.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    textTime.setSpan(new StrikethroughSpan(), 0, formattedTime.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    alertIcon.setVisibility(View.GONE);
                    pendingIcon.setVisibility(View.GONE);
                    firedIcon.setVisibility(View.VISIBLE);
                } else {
                    if (DateTimeUtils.isInPast(note.getReminder().getDate())) {
                        alertIcon.setVisibility(View.VISIBLE);
                        pendingIcon.setVisibility(View.GONE);
                    } else {
                        alertIcon.setVisibility(View.GONE);
                        pendingIcon.setVisibility(View.VISIBLE);
                    }

                    firedIcon.setVisibility(View.GONE);
                }

                dateText.setText(textDate);
                timeText.setText(textTime);
            } else {
                menuIcon.setVisibility(View.VISIBLE);
                reminderLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Exactly one of the two star icons is visible, matching isStarred.
     */
    private void updateStar(View container, Note note) {
        if (note != null) {
            ImageView unstarredIcon = findUnstarredIcon(container);
            ImageView starredIcon = findStarredIcon(container);

            if (note.isStarred()) {
                unstarredIcon.setVisibility(View.GONE);
                starredIcon.setVisibility(View.VISIBLE);
            } else {
                unstarredIcon.setVisibility(View.VISIBLE);
                starredIcon.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Throws ClassCastException if the activity does not implement NoteProvider.
        listener = (NoteProvider) activity;
        // Registering here, paired with onDetach, keeps the receiver live even while the fragment
        // has no view.
        registerReceiver();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        gestureDetector = new GestureDetectorCompat(getActivity(), new DoubleTapListener());
        position = getArguments().getInt("Position");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ensureInitialized();

        View layout = ViewHelper.inflateSafely(inflater, R.layout.fragment_note, container, false);

        // setupViews must run before bindNote, because the auto-link mask takes effect when
        // setText runs on the body.
        setupViews(layout);
        updateInfoBarVisibility(layout);
        bindNote(layout);

        return layout;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        unregisterReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clears the flag first, so one broadcast leads to at most one deferred rebind. The rebind
        // is skipped if the fragment is suspended or has no view.
        if (pendingRefresh) {
            pendingRefresh = false;
            if (!isSuspended() && isAdded() && getView() != null) {
                bindNote(getView());
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The detector's result decides whether this listener consumes the touch; when it returns
        // false, the view's own touch handling still runs.
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Implemented by the host activity. position is the index given to newInstance, and
     * onBodyDoubleTap receives a character offset and a scroll offset, either of which may be -1.
     */
    public interface NoteProvider {
        Note getNote(int position);

        long getNoteId(int position);

        boolean onBodyDoubleTap(int position, int symbolIndex, int topOffset);
    }

    /**
     * Turns a double tap into a body character index and the scroll view's current vertical
     * offset.
     */
    class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            int symbolIndex = -1;
            int scrollPosition = -1;

            if (getView() != null) {
                TextView bodyText = findBodyText(getView());

                if (bodyText != null) {
                    // x is made relative to the text by removing the left padding; y is used as
                    // is.
                    int x = ((int) event.getX()) - bodyText.getPaddingLeft();
                    int y = (int) event.getY();

                    // A tap below the body's height maps to the end of the text, e.g. index 250
                    // for a 250-character body.
                    if (y > bodyText.getHeight()) {
                        symbolIndex = bodyText.length();
                    } else {
                        Layout textLayout = bodyText.getLayout();

                        if (textLayout != null) {
                            // Finds the line at y, then the character offset for x on that line.
                            // The index stays -1 if the layout is not built yet.
                            symbolIndex = textLayout.getOffsetForHorizontal(textLayout.getLineForVertical(y), x);
                        }
                    }
                }

                ScrollViewEx scrollView = findScrollView(getView());
                if (scrollView != null) {
                    scrollPosition = scrollView.getScrollY();
                }
            }

            // Reports to the activity even when either value is still -1. The activity's return
            // value becomes the gesture's result.
            return listener.onBodyDoubleTap(position, symbolIndex, scrollPosition);
        }
    }
}
