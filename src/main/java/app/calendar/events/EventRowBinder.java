/*
 * Binds note data into reusable list row views and group header views. getItemView and bindItem
 * fill an ItemHolder cached on each row view with styled title and snippet text, date and time,
 * folder, star and reminder state, and the selection foreground; header views get a HeaderHolder
 * the same way. Text sizes and the text color are computed once and cached in fields. The inner
 * WidthMeasurer measures detached TextViews to fix one date column width for all rows and to flag
 * months whose dates only fit in a condensed font. resetLayout or setSelectedMonths clears those
 * caches so the next bind recomputes them.
 */
package app.calendar.events;

import app.about.AppPreferences;
import app.about.FolderNames;
import app.about.NoteFormatter;
import base.ActivityBase;
import app.core.AppManager;
import app.core.DateFormatStyle;
import app.core.DateSortField;
import app.core.LaunchType;
import app.notes.NoteCursor;
import app.search.ActionBroadcaster;
import app.search.TextHighlighter;
import app.ui.BaseToolbarActivity;
import app.util.DateTimeUtils;
import app.util.FileIntents;
import app.util.FontProvider;
import app.util.HighlightSpan;
import app.util.ThemeAttrs;
import app.util.ViewHelper;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;

public class EventRowBinder {

    private final BaseToolbarActivity activity;
    private final LaunchType preferences;
    private final LayoutInflater inflater;
    private final HashSet selectedIds;
    /**
     * Indexed by Calendar.MONTH, 0 to 11. An entry turns true when WidthMeasurer finds that
     * month's bold date wider than the allowed column, and bindItem then draws that date in
     * condensed bold. Only resetLayout clears it.
     */
    private final boolean[] wideMonths = new boolean[12];   // months with long localized names
    private final EventRowBinder.WidthMeasurer widthMeasurer;

    /**
     * The sizes and the color use -1 to mean not yet computed; each is filled on first use and
     * reused until resetLayout sets it back to -1.
     */
    private int largeTextSize = -1;
    private int mediumTextSize = -1;
    private int smallTextSize = -1;
    private int textColor = -1;

    public EventRowBinder(BaseToolbarActivity activity, HashSet selectedIds) {
        this.activity = activity;
        this.preferences = LaunchType.getLaunchType(activity);
        this.selectedIds = selectedIds;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.widthMeasurer = new EventRowBinder.WidthMeasurer(this.activity);
    }

    /**
     * Binds a row without note metadata. The date is passed as both created and updated date, so
     * the sort setting makes no difference. diary is shown as the title and currentSearch as the
     * body, with no folder, star or reminder, and with id and folder set to -1.
     */
    public void bindSimple(View convertView, Calendar date, String diary, String currentSearch, int fontSizePerc)
    {
        bindItem(convertView, date, date, null, null, diary, currentSearch, "", false, -1, -1, fontSizePerc, false);
    }

    public void bindItem(View view, Calendar dateCreated, Calendar dateUpdated, Calendar reminderDate,
                         Calendar markedAsDone, String title, String diary, String categoryName,
                         boolean starred, long id, long folder, int fontSizePerc, boolean isLast) {
        SpannableString span;
        int finalLength;
        int unformattedTextLength;
        String day;
        String time;
        String searchText;
        CharSequence unformattedText;
        // The sort preference picks the created or updated date; that same date drives the date
        // and time labels and the wideMonths lookup further down.
        Calendar date = AppPreferences.getNoteSortByDate(preferences) == DateSortField.Created ? dateCreated : dateUpdated;

        day = NoteFormatter.formatDate(AppPreferences.getNoteListDateFormat(), date);
        time = NoteFormatter.formatDayAndTime(AppPreferences.getNoteListDateFormat(), date);

        boolean showTitle = AppPreferences.isNoteListTitleVisible();
        // The title gets a trailing newline so the body starts on its own line; an empty or hidden
        // title adds nothing.
        unformattedText = showTitle && !title.isEmpty() ? title + "\n" : "";
        searchText = AppPreferences.isNoteListTextVisible() ?
                diary : "";

        unformattedTextLength = unformattedText.length();
        finalLength = searchText.length();
        // Spans are placed by offset on the joined text. Title "Trip" plus its newline is 5
        // characters and body "Packed" is 6, so bold covers 0 to 5 and regular covers 5 to 11;
        // each span is set only when its part is non-empty.
        span = new SpannableString(TextUtils.concat(unformattedText, searchText));

        if (unformattedTextLength > 0)
            span.setSpan(new HighlightSpan(FontProvider.getRobotoBold()),
                    0, unformattedTextLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (finalLength > 0)
            span.setSpan(new HighlightSpan(FontProvider.getRobotoRegular()),
                    unformattedTextLength, unformattedTextLength + finalLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ItemHolder holder = obtainItemHolder(view);
        // Only the content text gets the cached color, and applyTextColor skips setTextColor when
        // the view already has it.
        applyTextColor(holder.contentText);

        if (!AppPreferences.isNoteListDateVisible()) {
            holder.rightHeader.setVisibility(View.GONE);
        } else {
            holder.rightHeader.setVisibility(View.VISIBLE);
            // This runs before the typeface choice below reads wideMonths, so the flags for the
            // measured months are set even on the first bind. When the date is hidden, no
            // measuring happens and the flags keep their earlier values.
            widthMeasurer.updateHeaderWidth(holder);
            holder.dateText.setText(day);
            holder.timeText.setText(time);
        }

        // While a search is active the highlighter sets the text itself; otherwise the span is set
        // directly.
        if (ActionBroadcaster.getInstance().isSearchActive(preferences)) {
            TextHighlighter.highlight(holder.contentText, span,
                    ActionBroadcaster.getInstance().getSearchText(preferences),
                    AppPreferences.getSearchType(), 50);
        } else {
            holder.contentText.setText(span);
        }

        if (AppPreferences.isNoteListTextVisible())
            holder.contentText.setLines(3);
        else
            holder.contentText.setLines(2);

        // fontSizePerc only counts the first time each size is computed. Later calls reuse the
        // cached pixel size even if another percentage is passed, until resetLayout runs.
        applyMediumTextSize(activity, holder.dateText, fontSizePerc);
        applySmallTextSize(activity, holder.timeText, fontSizePerc);
        applyLargeTextSize(activity, holder.contentText, fontSizePerc);

        boolean hasReminder = reminderDate != null;
        boolean isMarkedDone = markedAsDone != null;

        // The metadata strip shows when at least one applies: a folder name with the folder
        // preference on, a star, or a reminder. Each child is then shown or hidden on its own,
        // because a recycled view may still carry the previous row's visibility.
        if (((!categoryName.isEmpty() && AppPreferences.isNoteListFolderVisible()) || starred || hasReminder)) {
            holder.categoryWrap.setVisibility(View.VISIBLE);
            if (!categoryName.isEmpty() && AppPreferences.isNoteListFolderVisible()) {
                holder.categoryFolder.setVisibility(View.VISIBLE);
                holder.categoryText.setText(categoryName);
            } else
                holder.categoryFolder.setVisibility(View.GONE);

            if (starred)
                holder.favoriteIcon.setVisibility(View.VISIBLE);
            else
                holder.favoriteIcon.setVisibility(View.GONE);

            if (hasReminder) {
                String reminderStr = NoteFormatter.formatDateTime(DateFormatStyle.Medium, reminderDate);
                SpannableString spannableText = new SpannableString(reminderStr);
                holder.reminderWrap.setVisibility(View.VISIBLE);

                // Done takes precedence over overdue. A done reminder is struck through and shows
                // only the done icon; otherwise the overdue or upcoming icon is chosen by whether
                // the reminder time is already past.
                if (isMarkedDone) {
                    StrikethroughSpan strikeThrough = new StrikethroughSpan();
                    spannableText.setSpan(strikeThrough, 0, reminderStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.overdueIcon.setVisibility(View.GONE);
                    holder.reminderIcon.setVisibility(View.GONE);
                    holder.doneIcon.setVisibility(View.VISIBLE);
                } else {
                    if (DateTimeUtils.isInPast(reminderDate)) {
                        holder.overdueIcon.setVisibility(View.VISIBLE);
                        holder.reminderIcon.setVisibility(View.GONE);
                    } else {
                        holder.overdueIcon.setVisibility(View.GONE);
                        holder.reminderIcon.setVisibility(View.VISIBLE);
                    }
                    holder.doneIcon.setVisibility(View.GONE);
                }
                holder.reminderText.setText(spannableText);
            } else
                holder.reminderWrap.setVisibility(View.GONE);
        } else
            holder.categoryWrap.setVisibility(View.GONE);

        if (wideMonths[date.get(Calendar.MONTH)])
            holder.dateText.setTypeface(FontProvider.getRobotoCondensedBold());
        else
            holder.dateText.setTypeface(FontProvider.getRobotoBold());

        holder.timeText.setTypeface(FontProvider.getRobotoRegular());
        holder.categoryText.setTypeface(FontProvider.getRobotoRegular());
        holder.reminderText.setTypeface(FontProvider.getRobotoCondensedRegular());

        // The last row gets bottom padding equal to its top padding and every other row gets zero.
        // Both branches set it, so a recycled view loses the previous row's value.
        if (isLast) {
            holder.rightBlock.setPadding(holder.rightBlock.getPaddingLeft(), holder.rightBlock.getPaddingTop(), holder.rightBlock.getPaddingRight(), holder.rightBlock.getPaddingTop());
        } else {
            holder.rightBlock.setPadding(holder.rightBlock.getPaddingLeft(), holder.rightBlock.getPaddingTop(), holder.rightBlock.getPaddingRight(), 0);
        }

        // Row values are stored as tags on child views rather than the root, because the root's
        // tag holds the ItemHolder.
        holder.leftBlock.setTag(id);
        holder.categoryFolder.setTag(folder);
        holder.favoriteIcon.setTag(starred);
        holder.reminderText.setTag(hasReminder);
        holder.doneIcon.setTag(isMarkedDone);
        updateSelection(holder, id);
    }

    /**
     * With nothing selected, every row gets the normal foreground. Once any id is selected,
     * selected rows get the selected foreground and the others none. The set is read at bind time,
     * so a row only changes when it is rebound.
     */
    private void updateSelection(EventRowBinder.ItemHolder holder, long id) {
        if (selectedIds.size() > 0) {
            if (selectedIds.contains(id))
                holder.leftBlock.setForeground(ThemeAttrs.getDrawable2(activity, R.attr.noteListSelectedForeground));
            else
                holder.leftBlock.setForeground(null);
        } else
            holder.leftBlock.setForeground(ThemeAttrs.getDrawable2(activity, R.attr.noteListForeground));
    }

    /**
     * Call this after the font size or month filter changes. The sizes, color and month flags are
     * cleared, and the measurer drops its cached widths; the measurer also recomputes the medium
     * and small sizes right away with the new percentage.
     */
    public void resetLayout(boolean[] monthFilters, int fontSizePerc) {
        Arrays.fill(this.wideMonths, false);
        largeTextSize = -1;
        mediumTextSize = -1;
        smallTextSize = -1;
        textColor = -1;
        widthMeasurer.configure(monthFilters, fontSizePerc);
    }

    /**
     * Measures text in TextViews that are never attached to a layout. Results are cached in
     * fields, with -1 meaning not yet measured.
     */
    private class WidthMeasurer
    {
        /**
         * Null means all twelve months are measured; otherwise only months whose entry is true are
         * considered.
         */
        private boolean[] wideMonthFlags;
        private final ActivityBase context;
        private final TextView monthNameView;
        private final TextView longMonthView;
        private final TextView weekdayView;
        private float cachedTitleTextSize = -1;
        private int cachedHeaderWidth = -1;
        private int cachedWeekdayWidth = -1;

        public WidthMeasurer(ActivityBase context) {
            this.context = context;

            monthNameView = createMeasureView();
            monthNameView.setTypeface(FontProvider.getRobotoBold());
            monthNameView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            longMonthView = createMeasureView();
            longMonthView.setTypeface(FontProvider.getRobotoCondensedBold());
            longMonthView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            weekdayView = createMeasureView();
            weekdayView.setTypeface(FontProvider.getRobotoRegular());
            weekdayView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            applyTextSizes(AppPreferences.getNoteListFontSizePerc());
        }

        /**
         * Falls back to the application context if building the view with the activity throws.
         */
        private TextView createMeasureView() {
            try {
                return new TextView(context);
            } catch (Exception e) {
                return new TextView(AppManager.getInstance().getAppContext());
            }
        }

        private void applyTextSizes(int fontSizePerc) {
            applyMediumTextSize(context, monthNameView, fontSizePerc);
            applyMediumTextSize(context, longMonthView, fontSizePerc);
            applySmallTextSize(context, weekdayView, fontSizePerc);
        }

        /**
         * Finds the widest weekday-and-time label over all seven days, with the hour held at 22 so
         * only the weekday changes. It is computed once until configure clears it.
         */
        private int measureWeekdayWidth() {
            if (cachedWeekdayWidth == -1) {
                Calendar date = Calendar.getInstance();
                date.set(Calendar.HOUR_OF_DAY, 22);
                for (int i = 0; i < 7; i++) {
                    date.set(Calendar.DAY_OF_WEEK, i + 1);
                    String time = DateTimeUtils.formatTime(date);
                    String day = NoteFormatter.formatDay(AppPreferences.getNoteListDateFormat(), date);
                    weekdayView.setText(day + ", " + time);
                    int weekdayWidth = ViewHelper.measureWidth(weekdayView);
                    if (weekdayWidth > cachedWeekdayWidth)
                        cachedWeekdayWidth = weekdayWidth;
                }
            }
            return cachedWeekdayWidth;
        }

        private void measureMonthWidth(ItemHolder holder) {
            if (cachedHeaderWidth == -1) {
                // This is the space allowed for a date in regular bold: screen width divided by
                // 2.3, minus three dimension resources, truncated to int. For example, a 1080 px
                // screen gives about 469.6 px before the subtractions.
                int monthWidth = (int) (FileIntents.screenWidth(context) / 2.3 -
                        context.getResources().getDimensionPixelSize(2131165367) -
                        context.getResources().getDimensionPixelSize(2131165365) -
                        context.getResources().getDimensionPixelSize(2131165360));
                Calendar date = Calendar.getInstance();
                // Day and hour are fixed so that only the month changes between measurements.
                date.set(Calendar.DAY_OF_MONTH, 22);
                date.set(Calendar.HOUR_OF_DAY, 22);
                for (int i = 0; i < 12; i++) {
                    if (wideMonthFlags == null || wideMonthFlags[i]) {
                        date.set(Calendar.MONTH, i);
                        monthNameView.setText(NoteFormatter.formatDate(AppPreferences.getNoteListDateFormat(), date));
                        int thisMonthWidth = ViewHelper.measureWidth(monthNameView);
                        // A month that overflows in bold is remeasured in condensed bold and
                        // flagged in wideMonths, and its condensed width is what counts toward the
                        // column.
                        if (thisMonthWidth > monthWidth) {
                            longMonthView.setText(NoteFormatter.formatDate(AppPreferences.getNoteListDateFormat(), date));
                            thisMonthWidth = ViewHelper.measureWidth(longMonthView);
                            wideMonths[i] = true;
                        }
                        if (thisMonthWidth > cachedHeaderWidth)
                            cachedHeaderWidth = thisMonthWidth;
                    }
                }
                // The column takes the largest of the month widths and the weekday width; the
                // second call just returns the cached value.
                if (measureWeekdayWidth() > cachedHeaderWidth)
                    cachedHeaderWidth = measureWeekdayWidth();
            }
            // Every row's date view gets the same cached width so the date column lines up across
            // rows.
            holder.dateText.setWidth(cachedHeaderWidth);
        }

        /**
         * This leaves cachedTitleTextSize alone, so a header title size already fitted stays in
         * use.
         */
        public void configure(boolean[] wideMonthFlags, int fontSizePerc) {
            this.wideMonthFlags = wideMonthFlags;
            cachedHeaderWidth = -1;
            cachedWeekdayWidth = -1;
            applyTextSizes(fontSizePerc);
        }

        public void updateHeaderWidth(ItemHolder holder) {
            measureMonthWidth(holder);
        }

        /**
         * Fits once and then caches. With the count set to "(999)" and the title empty, the group
         * is measured, and the remaining screen width is what the title may use. The sample title
         * plus "ww" then shrinks 0.5 px at a time until it fits; a 40 px title that is too wide
         * tries 39.5, then 39.0, and so on. Later headers just get the cached size.
         */
        public void fitTitleSize(EventRowBinder.HeaderHolder holder, String title) {
            if (cachedTitleTextSize == -1) {
                holder.titleText.setText("");
                holder.countText.setText("(999)");
                int monthWidth = FileIntents.screenWidth(context);
                int countWidth = ViewHelper.measureWidth(holder.group);
                monthWidth -= countWidth;
                holder.titleText.setText(title + "ww");
                float textSize = holder.titleText.getTextSize();
                int width = ViewHelper.measureWidth(holder.titleText);
                while (width > monthWidth) {
                    textSize -= 0.5;
                    holder.titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    width = ViewHelper.measureWidth(holder.titleText);
                }
                cachedTitleTextSize = textSize;
            } else {
                holder.titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, cachedTitleTextSize);
            }
        }

    }

    /**
     * Child views of a header row, found once per inflated view and stored as its tag.
     */
    private static class HeaderHolder {
        ViewGroup group;
        ImageView expander;
        TextView titleText;
        TextView countText;
    }

    /**
     * Child views of a note row, looked up once per inflated view by obtainItemHolder and kept as
     * the root's tag, so recycled rows skip findViewById.
     */
    private static class ItemHolder {
        TextView contentText;
        TextView timeText;
        TextView dateText;
        TextView categoryText;
        TextView reminderText;
        ImageView favoriteIcon;
        ImageView reminderIcon;
        ImageView overdueIcon;
        ImageView doneIcon;
        LinearLayout rightHeader;
        LinearLayout categoryWrap;
        LinearLayout categoryFolder;
        LinearLayout reminderWrap;
        FrameLayout leftBlock;
        FrameLayout rightBlock;
    }

    /**
     * This never fits the title size, because it passes an empty sample text.
     */
    public View createHeaderView(int groupPosition, View convertView, ViewGroup parent, boolean isExpanded,
                           String headerText, int titleCount) {
        return createHeaderViewWithLabel(groupPosition, convertView, parent, isExpanded, headerText, titleCount, "");
    }

    public View createHeaderViewWithLabel(int groupPosition, View convertView, ViewGroup parent, boolean isExpanded,
                                 String headerText, int titleCount, String sampleText) {
        // A recycled convertView is reused as it is; only a null one is inflated.
        if (convertView == null) {
            convertView = inflater.inflate(2131492973, parent, false);
        }

        EventRowBinder.HeaderHolder holder = obtainHeaderHolder(convertView);

        holder.titleText.setTypeface(FontProvider.getRobotoRegular());
        holder.countText.setTypeface(FontProvider.getRobotoRegular());

        if (!TextUtils.isEmpty(sampleText))
            widthMeasurer.fitTitleSize(holder, sampleText);

        holder.expander.setImageResource(isExpanded ? 2131230868
                : 2131230869);

        holder.titleText.setText(headerText);
        holder.countText.setText("" + titleCount);
        // The group position is stored on the count view as its tag.
        holder.countText.setTag(groupPosition);

        return convertView;
    }

    /**
     * Every field is read from the cursor at its current row, so the caller must position the
     * cursor first, as EventListAdapter.cursorAt does.
     */
    public View getItemView(View convertView, ViewGroup parent, NoteCursor cursor, boolean isLast) {
        activity.applyPendingUpdates();

        if (convertView == null) {
            convertView = inflater.inflate(2131492975, parent, false);
        }

        bindItem(convertView, cursor.getDateCreated(), cursor.getDateUpdated(),
                cursor.getReminderDate(), cursor.getMarkedAsDoneDate(), cursor.getTitle(), cursor.getContentSnippet(),
                FolderNames.getFolderName(cursor), cursor.isStarred(), cursor.getId(), cursor.getFolderId(),
                AppPreferences.getNoteListFontSizePerc(), isLast);

        return convertView;
    }

    public void setSelectedMonths(boolean[] monthFilters) {
        resetLayout(monthFilters, AppPreferences.getNoteListFontSizePerc());
    }

    /**
     * The color depends on whether dates are shown and is read from the theme only once; a later
     * change to that preference takes effect only after resetLayout.
     */
    private void applyTextColor(TextView textView) {
        if (textColor == -1) {
            if (!AppPreferences.isNoteListDateVisible())
                textColor = ThemeAttrs.getColor(activity, R.attr.noteListTextColorNoDate);
            else
                textColor = ThemeAttrs.getColor(activity, R.attr.noteListTextColor);
        }

        if (textColor != textView.getCurrentTextColor())
            textView.setTextColor(textColor);
    }

    /**
     * The pixel size is the dimension scaled by the percentage with integer division; for example,
     * 15 px at 110 gives 1650 / 100 = 16, with the fraction dropped. setTextSize runs only when
     * the view's current size differs.
     */
    private void applyLargeTextSize(Context context, TextView text, int fontSizePerc) {
        if (largeTextSize == -1)
            largeTextSize = context.getResources().getDimensionPixelSize(2131165359)
                    * fontSizePerc / 100;

        if (largeTextSize != text.getTextSize())
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, largeTextSize);
    }

    /**
     * Same scheme with its own cache and dimension. WidthMeasurer also uses it for its measuring
     * views, so the rows and the measurements share one cached size.
     */
    private void applyMediumTextSize(Context context, TextView text, int fontSizePerc) {
        if (mediumTextSize == -1)
            mediumTextSize = context.getResources().getDimensionPixelSize(2131165361)
                    * fontSizePerc / 100;

        if (mediumTextSize != text.getTextSize())
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, mediumTextSize);
    }

    /**
     * Same scheme again, used for the time text and the weekday measuring view.
     */
    private void applySmallTextSize(Context context, TextView text, int fontSizePerc) {
        if (smallTextSize == -1)
            smallTextSize = context.getResources().getDimensionPixelSize(2131165368)
                    * fontSizePerc / 100;

        if (smallTextSize != text.getTextSize())
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
    }

    private EventRowBinder.HeaderHolder obtainHeaderHolder(View convertView) {
        EventRowBinder.HeaderHolder holder;
        Object tag = convertView.getTag();

        if (tag == null) {
            holder = new EventRowBinder.HeaderHolder();
            holder.group = (ViewGroup) convertView.findViewById(R.id.group);
            holder.expander = (ImageView) convertView.findViewById(R.id.expander);
            holder.titleText = (TextView) convertView.findViewById(R.id.dateOrTitle);
            holder.countText = (TextView) convertView.findViewById(R.id.noteCount);
            convertView.setTag(holder);
        } else {
            holder = (EventRowBinder.HeaderHolder) tag;
        }
        return holder;
    }

    /**
     * A null tag marks a freshly inflated view. After this call the root tag holds the ItemHolder,
     * so the row's values go on child views instead.
     */
    private EventRowBinder.ItemHolder obtainItemHolder(View view) {
        EventRowBinder.ItemHolder holder;
        Object tag = view.getTag();

        if (tag == null) {
            holder = new EventRowBinder.ItemHolder();
            holder.contentText = (TextView) view.findViewById(R.id.noteContent);
            holder.timeText = (TextView) view.findViewById(R.id.time);
            holder.dateText = (TextView) view.findViewById(2131296649);
            holder.categoryText = (TextView) view.findViewById(R.id.category);
            holder.reminderText = (TextView) view.findViewById(R.id.reminder);
            holder.favoriteIcon = (ImageView) view.findViewById(R.id.favorite_inlist);
            holder.reminderIcon = (ImageView) view.findViewById(R.id.reminder_inlist);
            holder.overdueIcon = (ImageView) view.findViewById(R.id.reminder_overdue_inlist);
            holder.doneIcon = (ImageView) view.findViewById(R.id.reminder_done_inlist);
            holder.leftBlock = (FrameLayout) view.findViewById(R.id.left_block);
            holder.rightBlock = (FrameLayout) view.findViewById(R.id.right_block);
            holder.rightHeader = (LinearLayout) view.findViewById(R.id.right_header);
            holder.categoryWrap = (LinearLayout) view.findViewById(R.id.category_wrap);
            holder.categoryFolder = (LinearLayout) view.findViewById(R.id.category_folder);
            holder.reminderWrap = (LinearLayout) view.findViewById(R.id.reminder_wrap);
            view.setTag(holder);
        } else {
            holder = (EventRowBinder.ItemHolder) tag;
        }
        return holder;
    }

}
