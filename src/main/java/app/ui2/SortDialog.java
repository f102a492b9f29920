/*
 * Builds the "More" sort dialog in code as four radio groups, each filled from a string array and
 * checked from a stored preference's enum ordinal. On OK, each group's checked button is turned
 * back into the enum constant with the same ordinal. Then the period is stored and the other three
 * values go to the host activity.
 */
package app.ui2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import app.about.AppPreferences;
import app.about.BroadcastSender;
import app.core.DateGroupPeriod;
import app.core.DateSortField;
import app.core.NoteGrouping;
import app.core.SortDirection;
import app.ui.BaseDialogFragment;
import app.util.DisplayUtils;

/**
 * The "More" choice of the sort popup: how notes are grouped, the period of date groups, the date
 * they are sorted by and the order. OK stores the period and hands the sort to the host's
 * SortListener, which stores it and reloads the list; a new period alone asks for a list update.
 */
public class SortDialog extends BaseDialogFragment {

    private RadioGroup groupingGroup;
    private RadioGroup periodGroup;
    private RadioGroup dateFieldGroup;
    private RadioGroup directionGroup;

    public static SortDialog newInstance() {
        return new SortDialog();
    }

    /**
     * Adds a title and one radio button per string array entry. The array order must match the
     * enum's declaration order, because the index is used as the ordinal both ways.
     */
    private RadioGroup addChoices(LinearLayout layout, int titleResId, int entriesResId, int checked) {
        Context context = layout.getContext();
        TextView title = new TextView(context);
        title.setText(titleResId);
        title.setPadding(0, (int) DisplayUtils.dpToPx(context, 12f), 0, 0);
        layout.addView(title);

        RadioGroup group = new RadioGroup(context);
        String[] entries = getResources().getStringArray(entriesResId);
        for (int i = 0; i < entries.length; i++) {
            RadioButton button = new RadioButton(context);
            // The button id is its index, which is the ordinal of the enum constant it stands for.
            button.setId(i + 1);
            button.setText(entries[i]);
            group.addView(button);
        }
        group.check(checked + 1);
        layout.addView(group);
        return group;
    }

    private static int checkedIndex(RadioGroup group) {
        // Turns id 3 back into index 2. When nothing is checked, getCheckedRadioButtonId gives -1,
        // which becomes -2, and the max clamps it to index 0, the first constant.
        return Math.max(group.getCheckedRadioButtonId() - 1, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        int padding = (int) DisplayUtils.dpToPx(context, 20f);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, 0, padding, 0);

        groupingGroup = addChoices(layout, R.string.sort_group_by, R.array.sort_grouping_entries,
                AppPreferences.getNoteSortBy(sessionHelper).ordinal());
        periodGroup = addChoices(layout, R.string.sort_group_period, R.array.sort_period_entries,
                AppPreferences.getNoteGroupBy(sessionHelper).ordinal());
        dateFieldGroup = addChoices(layout, R.string.sort_by, R.array.sort_field_entries,
                AppPreferences.getNoteSortByDate(sessionHelper).ordinal());
        directionGroup = addChoices(layout, R.string.sort_order, R.array.sort_direction_entries,
                AppPreferences.getNoteSortByDateDirection(sessionHelper).ordinal());

        // The scroll view keeps all four groups reachable on short screens.
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(layout);

        return new AlertDialog.Builder(context)
                .setTitle(R.string.sort_more)
                .setView(scrollView)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onSortChosen();
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .create();
    }

    private void onSortChosen() {
        // Each index selects the constant with that ordinal, matching how the groups were checked
        // in onCreateDialog.
        NoteGrouping grouping = NoteGrouping.values()[checkedIndex(groupingGroup)];
        DateGroupPeriod period = DateGroupPeriod.values()[checkedIndex(periodGroup)];
        DateSortField dateField = DateSortField.values()[checkedIndex(dateFieldGroup)];
        SortDirection direction = SortDirection.values()[checkedIndex(directionGroup)];

        // Only the period is written here, and the broadcast is sent only when it differs from the
        // stored value, so an unchanged period causes no extra list update.
        if (period != AppPreferences.getNoteGroupBy(sessionHelper)) {
            AppPreferences.setNoteGroupBy(sessionHelper, period);
            BroadcastSender.sendNoteListUpdateRequired(getActivity());
        }
        // If the activity is not a SortListener, the grouping, date field and direction are
        // dropped.
        if (getActivity() instanceof SortMenuPopup.SortListener) {
            ((SortMenuPopup.SortListener) getActivity()).onSortSelected(grouping, dateField, direction);
        }
    }
}
