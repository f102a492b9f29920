/*
 * Splits the rows of a note cursor into titled, ordered sections for an expandable list. On
 * refresh(), queryGroups walks the cursor and skips hidden rows. For each remaining row it builds
 * a comparable key from the inherited list, group and sort modes, and files the row in a TreeMap
 * under that key. Rows whose keys compare equal land in one section, and sections come out in key
 * order. buildGroups then records each section's label and cursor positions and appends row ids to
 * sortedItems. The accessors map a group and child position back to a cursor position and move the
 * one shared cursor there.
 */
package app.calendar.events;

import android.content.Context;

import app.about.FolderNames;
import app.core.DateSortField;
import app.core.LaunchType;
import app.core.NavigationItem;
import app.core.SortDirection;
import app.notes.NoteCursor;
import app.ui.NoteListBase;
import app.util.DateTimeUtils;
import app.util.MathUtils;
import app.util.StringUtils;

import java.text.Collator;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

public class GroupedNoteAdapter extends SortedNoteList {
    /**
     * Groups by calendar year. compareKey compares the numbers and flips the sign for NewestFirst:
     * values 7 and 9 give -1 ascending and 1 newest-first, which puts 9 ahead.
     */
    private static class YearKey implements Comparable {
        private final int value;
        private final SortDirection order;

        public YearKey(int value, SortDirection order) {
            this.value = value;
            this.order = order;
        }

        public int compareKey(YearKey other) {
            int result = MathUtils.compareInts(value, other.value);
            return order == SortDirection.NewestFirst ? -result : result;
        }

        @Override
        public int compareTo(Object o) {
            return compareKey((YearKey) o);
        }

        @Override
        public String toString() {
            return value + "";
        }
    }

    /**
     * Only year and month take part in comparing, so every row in the same month maps to one
     * section. The label comes from timeMillis, which is the time of the first row filed in that
     * month, because later equal keys reuse the stored entry.
     */
    private static class MonthKey implements Comparable {
        private final Context context;
        private final int year;
        private final int month;
        private final long timeMillis;
        private final SortDirection order;

        public MonthKey(Context context, Calendar date, SortDirection order) {
            this.context = context;
            this.year = date.get(Calendar.YEAR);
            this.month = date.get(Calendar.MONTH);
            this.timeMillis = date.getTimeInMillis();
            this.order = order;
        }

        public int compareKey(MonthKey other) {
            // The year decides first and the 0-based month only breaks a tie: year 3 month 10
            // against year 4 month 1 gives -1 from the years alone. NewestFirst then negates this
            // to 1.
            int result = (year < other.year ? -1 : (year > other.year ? 1 : (month < other.month ? -1 : (month > other.month ? 1 : 0))));
            return order == SortDirection.NewestFirst ? -result : result;
        }

        @Override
        public int compareTo(Object o) {
            return compareKey((MonthKey) o);
        }

        @Override
        public String toString() {
            return DateTimeUtils.formatRelativeDate(context, timeMillis);
        }
    }

    /**
     * Groups by a seven-day span beginning at startDate. endDate is startDate plus six days and
     * only feeds the label; ordering and equality use startDate alone.
     */
    private static class WeekKey implements Comparable {
        DateFormat format;
        Calendar startDate;
        Calendar endDate;
        private SortDirection order;

        public WeekKey(DateFormat format, int year, int month, int day, SortDirection order) {
            this.format = format;
            this.startDate = Calendar.getInstance();
            // Every key built here starts from instant 0, so all keys share the same hour, minute,
            // second and millisecond. Two keys for the same day therefore compare equal, and their
            // rows share a section.
            this.startDate.setTimeInMillis(0);
            this.startDate.set(year, month, day);
            this.endDate = (Calendar) startDate.clone();
            this.endDate.add(Calendar.DATE, 6);
            this.order = order;
        }

        public int compareKey(WeekKey other) {
            int result = startDate.compareTo(other.startDate);
            return order == SortDirection.NewestFirst ? -result : result;
        }

        @Override
        public int compareTo(Object o) {
            return compareKey((WeekKey) o);
        }

        @Override
        public String toString() {
            return String.format("%s - %s",
                    format.format(startDate.getTime()), format.format(endDate.getTime()));
        }
    }

    /**
     * A one-day WeekKey: same ordering, labelled with the single date.
     */
    private static class DayKey extends WeekKey {
        /**
         * Uses the row's own date as the start and as the only label, so each calendar day becomes
         * its own section.
         */
        public DayKey(DateFormat format, Calendar date, SortDirection order) {
            super(format, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), order);
        }

        @Override
        public String toString() {
            return format.format(startDate.getTime());
        }
    }

    /**
     * Splits reminders three ways. isFirst comes from the done mark, and isLast from whether the
     * reminder time is after the adapter's creation time. The constructor clears isLast when
     * isFirst is set, so a done reminder counts as done whatever its time.
     */
    private static class SpecialKey implements Comparable {
        private final Context context;
        private final boolean isFirst;
        private final boolean isLast;

        public SpecialKey(Context context, boolean isFirst, boolean isLast) {
            this.context = context;
            this.isFirst = isFirst;
            this.isLast = !isFirst && isLast;
        }

        // Plain reminders sort first, then upcoming ones, then done ones.
        public int compareKey(SpecialKey other) {
            // Like flags tie: done with done, upcoming with upcoming, plain with plain. Every
            // other pair follows the order above; for example, a done key against an upcoming one
            // returns 1. SortDirection plays no part here.
            int result;
            if (isFirst) {
                result = (other.isFirst ? 0 : 1);
            }
            else if (isLast) {
                result = (other.isFirst ? -1 : (other.isLast ? 0 : 1));
            }
            else {
                result = (other.isFirst || other.isLast ? -1 : 0);
            }

            return result;
        }

        @Override
        public int compareTo(Object o) {
            return compareKey((SpecialKey) o);
        }

        @Override
        public String toString() {
            if (isFirst) {
                return context.getString(R.string.done);
            }
            else if (isLast) {
                return context.getString(R.string.upcoming);
            }
            else {
                return context.getString(R.string.reminders);
            }
        }
    }

    /**
     * Groups by the upper-cased first character of the title, so "apple" and "Avocado" both give
     * "A" and share a section.
     */
    private static class TitleKey implements Comparable {
        private final Context context;
        private final String title;
        private final Collator collator;

        public TitleKey(Context context, String title, Collator collator) {
            this.context = context;
            this.title = title;
            this.collator = collator;
        }

        private String firstLetter(String title) {
            return !title.isEmpty() ? title.substring(0, 1).toUpperCase() : title;
        }

        public int compareKey(TitleKey other) {
            // When exactly one title is empty, the empty one sorts after, so untitled notes form
            // the last section in either direction. When both are empty, firstLetter yields two
            // empty strings and the collator ties them.
            if (title.isEmpty() != other.title.isEmpty()) {
                return title.isEmpty() ? 1 : -1;
            }
            else {
                // Initials are compared through the inherited collator, so any two letters it
                // treats as equal end up in the same section.
                return collator.compare(firstLetter(title), firstLetter(other.title));
            }
        }

        @Override
        public int compareTo(Object o) {
            return compareKey((TitleKey) o);
        }

        @Override
        public String toString() {
            String key = firstLetter(title);
            return key.isEmpty() ? context.getString(R.string.no_title) : key;
        }
    }

    /**
     * Groups by the whole string from getTagNames. Empty strings form one section, which sorts
     * last and is labelled with the no-tag string.
     */
    private static class TagKey implements Comparable {
        private final Context context;
        private final String tag;

        public TagKey(Context context, String tag) {
            this.context = context;
            this.tag = tag;
        }

        public int compareKey(TagKey other) {
            if (tag.isEmpty() != other.tag.isEmpty()) {
                return tag.isEmpty() ? 1 : -1;
            }
            else {
                // String.compareTo orders by UTF-16 code units and is case-sensitive, so "Zed"
                // sorts before "apple".
                return tag.compareTo(other.tag);
            }
        }

        @Override
        public int compareTo(Object o) {
            return compareKey((TagKey) o);
        }

        @Override
        public String toString() {
            return tag.isEmpty() ? context.getString(R.string.no_tag) : tag;
        }
    }

    /**
     * Groups by folder name with the same rules as TagKey. Non-empty names sort in
     * String.compareTo order, and the empty name sorts last under the home label.
     */
    private static class FolderKey implements Comparable {
        private final Context context;
        private final String folder;

        public FolderKey(Context context, String folder) {
            this.context = context;
            this.folder = folder;
        }

        public int compareKey(FolderKey other) {
            if (folder.isEmpty() != other.folder.isEmpty()) {
                return folder.isEmpty() ? 1 : -1;
            }
            else {
                return folder.compareTo(other.folder);
            }
        }

        @Override
        public int compareTo(Object o) {
            return compareKey((FolderKey) o);
        }

        @Override
        public String toString() {
            return folder.isEmpty() ? context.getString(R.string.home) : folder;
        }
    }

    /**
     * Order comes from the keys' compareTo, which casts the other key to its own class, so one map
     * holds one key class.
     */
    private static class GroupMap extends TreeMap<Object, NoteListBase.IndexMap> { }

    private static class Group {
        private final String title;
        private final List childIds;

        public Group(String title, List childIds) {
            this.title = title;
            this.childIds = childIds;
        }

        public String getTitle() {
            return title;
        }

        public List getChildIds() {
            return childIds;
        }
    }

    /**
     * Group objects in section order; a group position indexes into this list.
     */
    private final ArrayList groups = new ArrayList();
    private final DateFormat dateFormat;
    /**
     * Fixed when the adapter is built and used as "now" for reminders. A reminder whose time
     * passes later still counts as upcoming until a new adapter is made.
     */
    private final long createdTime;
    private final OnChangeListener listener;

    public GroupedNoteAdapter(Context context, LaunchType launchType, NoteCursor cursor,
            OnChangeListener listener)
    {
        super(context, launchType, cursor);
        DateFormat mediumFormat = android.text.format.DateFormat.getMediumDateFormat(context);
        Date today = Calendar.getInstance().getTime();
        // Keeps the medium format when StringUtils.containsLetter finds a letter in today's date
        // formatted with it; otherwise uses the short date format.
        dateFormat = StringUtils.containsLetter(mediumFormat.format(today))
                ? mediumFormat : android.text.format.DateFormat.getDateFormat(context);
        createdTime = System.currentTimeMillis();
        this.listener = listener;
    }

    /**
     * The listener fires once per call, before any section is added. Each map entry becomes one
     * Group, and its rows' ids go onto sortedItems in the same order, so sortedItems lists rows
     * section by section.
     */
    private void buildGroups(GroupMap groups) {
        OnChangeListener listener = this.listener;
        if (listener != null) {
            listener.onChanged();
        }

        for (Object key : groups.keySet()) {
            ArrayList ids = new ArrayList(groups.get(key).size());
            for (NoteListBase.PositionEntry rowEntry : (Collection<NoteListBase.PositionEntry>) groups.get(key).values()) {
                // getPosition is the cursor position later passed to moveToPosition, while getId
                // is what sortedItems holds.
                ids.add(rowEntry.getPosition());
                sortedItems.add(rowEntry.getId());
            }

            String title = key.toString();
            this.groups.add(new Group(title, ids));
        }
    }

    private int getChildId(int groupPosition, int childPosition) {
        // Returns a cursor position, not an id; the cast unboxes the Integer stored by
        // buildGroups.
        return (Integer) ((Group) groups.get(groupPosition)).getChildIds().get(childPosition);
    }

    private Object createDateKey(Calendar date) {
        switch (sortMode) {
            case Year:
                return new YearKey(date.get(Calendar.YEAR), sortDirection);

            case Month:
                return new MonthKey(context, date, sortDirection);

            case Week:
                // The key starts on the first day of the note's week, so a week's notes share it.
                Calendar weekStart = (Calendar) date.clone();
                // Steps back to the week's first day. With Sunday first (1) and a Wednesday note
                // (4), (4 - 1 + 7) % 7 = 3 days back. With Monday first (2) and a Sunday note (1),
                // (1 - 2 + 7) % 7 = 6 days back. Adding 7 keeps the remainder non-negative.
                weekStart.add(Calendar.DATE, -((weekStart.get(Calendar.DAY_OF_WEEK) - weekStart.getFirstDayOfWeek() + 7) % 7));
                return new WeekKey(dateFormat, weekStart.get(Calendar.YEAR), weekStart.get(Calendar.MONTH),
                        weekStart.get(Calendar.DAY_OF_MONTH), sortDirection);

            case Day:
                return new DayKey(dateFormat, date, sortDirection);

            default:
                return null;
        }
    }

    private Object createGroupKey() {
        // Outside a search, the reminders view uses the reminder-state key and ignores groupMode.
        if (listMode == NavigationItem.Reminders && !searching) {
            return new SpecialKey(context, notes.isMarkedAsDone(),
                    notes.getReminderMillis() > createdTime);
        }
        else if (listMode == NavigationItem.Folders && !searching) {
            switch (groupMode) {
                // In the folders view, Folder grouping uses date buckets and FolderAndTitle uses
                // title initials. dateKind picks the created or the updated date.
                case Date:
                case Folder:
                    return dateKind == DateSortField.Created
                            ? createDateKey(notes.getDateCreated())
                            : createDateKey(notes.getDateUpdated());

                case FolderAndTitle:
                case Title:
                    return new TitleKey(context, notes.getTitle(), collator);

                case Tag:
                    return new TagKey(context, notes.getTagNames());

                default:
                    return null;
            }
        }
        else {
            switch (groupMode) {
                case Date:
                    return dateKind == DateSortField.Created
                            ? createDateKey(notes.getDateCreated())
                            : createDateKey(notes.getDateUpdated());

                // Elsewhere, both folder modes group by the folder name FolderNames gives for the
                // current row.
                case Folder:
                case FolderAndTitle:
                    return new FolderKey(context, FolderNames.getFolderName(notes));

                case Title:
                    return new TitleKey(context, notes.getTitle(), collator);

                case Tag:
                    return new TagKey(context, notes.getTagNames());

                default:
                    return null;
            }
        }
    }

    /**
     * Each key is built from the current row of the shared cursor, so this moves the cursor. An
     * empty cursor gives an empty map.
     */
    private GroupMap queryGroups() {
        GroupMap groups = new GroupMap();
        NoteListBase.IndexMap items;

        if (notes.moveToFirst()) {
            do {
                // Only rows for which isHidden() returns false are grouped.
                if (!isHidden()) {
                    Object key = createGroupKey();
                    // Rows whose keys compare equal reuse this entry, and the first key stored
                    // supplies the section's label.
                    items = groups.get(key);
                    if (items == null) {
                        items = new NoteListBase.IndexMap();
                        groups.put(key, items);
                    }

                    collectInto(items);
                }
            }
            while (notes.moveToNext());
        }

        return groups;
    }

    @Override
    protected void iterateRows(NoteListBase.RowVisitor visitor) {
        // Visits rows in section order, not cursor order, and skips positions the cursor cannot
        // move to.
        for (Group group : (List<Group>) groups) {
            for (int id : (List<Integer>) group.getChildIds()) {
                if (notes.moveToPosition(id)) {
                    visitor.visit(notes);
                }
            }
        }
    }

    @Override
    public int getCount() {
        // Counts rows across all sections, not sections.
        return sortedItems.size();
    }

    @Override
    public void refresh() {
        // The superclass refresh runs first; the sections are then rebuilt from the cursor.
        super.refresh();
        buildGroups(queryGroups());
    }

    public void close() {
        notes.close();
    }

    public String getGroupTitle(int groupPosition) {
        return ((Group) groups.get(groupPosition)).getTitle();
    }

    public int getGroupCount() {
        return groups.size();
    }

    public int getChildrenCount(int groupPosition) {
        return ((Group) groups.get(groupPosition)).getChildIds().size();
    }

    public NoteCursor getChild(int groupPosition, int childPosition) {
        // Moves the shared cursor and returns it, so the caller must read the row before the next
        // move. The result of moveToPosition is not checked.
        notes.moveToPosition(getChildId(groupPosition, childPosition));
        return notes;
    }

    public interface OnChangeListener {
        void onChanged();
    }
}
