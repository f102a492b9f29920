/*
 * Shows a single-choice dialog with three date format styles and reports the chosen style to a
 * listener. Each style is shown as a styled preview of the same sample date. onAttach picks the
 * listener, onCreateDialog builds the items and preselects the stored style, and onClick turns the
 * tapped index back into a style, notifies the listener and dismisses. The index order 0 Long, 1
 * Medium, 2 Short must stay the same in getSelectedFormatIndex, buildFormatItems and onClick.
 */
package app.ui.notelist;

import app.about.NoteFormatter;
import app.about.AppPreferences;

import app.util.ThemeAttrs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import app.core.DateFormatStyle;

import java.util.Calendar;

import app.ui.BaseDialogFragment;

import net.dalbetro.android.mynotes.R;

public class DateFormatDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {
    private OnDateFormatSelectedListener listener2;

    /**
     * Any stored style other than Long or Medium falls through to index 2, which is the Short row.
     */
    private int getSelectedFormatIndex() {
        switch (AppPreferences.getNoteListDateFormat()) {
            case Long:
                return 0;

            case Medium:
                return 1;

            default:
                return 2;
        }
    }

    /**
     * Builds the text " \n<label>\n<date>\n<dayAndTime>\n ". The leading and trailing " \n" / "\n
     * " pairs get a 0.4 size so they act as small padding lines. The secondary color runs from the
     * end of name to the end, and the 0.7 size covers the same start but stops two characters
     * early. For example, the label "Long" makes name 6 characters long, so both spans start at
     * offset 6, the newline before the date.
     */
    private CharSequence buildPreviewText(DateFormatStyle style, Calendar calendar) {
        String name = " \n" + style.getLabel(getActivity());
        String date = NoteFormatter.formatDate(style, calendar);
        String dayAndTime = NoteFormatter.formatDayAndTime(style, calendar);

        String previewText = String.format("%s\n%s\n%s%s", name, date, dayAndTime, "\n ");

        Spannable span = new SpannableString(previewText);

        int clrSecondary = ThemeAttrs.getColor(getActivity(), android.R.attr.textColorSecondary);
        span.setSpan(new ForegroundColorSpan(clrSecondary), name.length(), span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new RelativeSizeSpan(0.7f), name.length(), span.length() - 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new RelativeSizeSpan(0.4f), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new RelativeSizeSpan(0.4f), span.length() - 2, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return span;
    }

    private CharSequence[] buildFormatItems() {
        // One sample date is shared by all three items, so the previews differ only in style.
        Calendar testCalendar = getLongestDateCalendar();

        CharSequence[] items = new CharSequence[3];
        items[0] = buildPreviewText(DateFormatStyle.Long, testCalendar);
        items[1] = buildPreviewText(DateFormatStyle.Medium, testCalendar);
        items[2] = buildPreviewText(DateFormatStyle.Short, testCalendar);

        return items;
    }

    /**
     * Tries the 20th of each month of the current year and keeps the one whose Long format string
     * is longest, so the preview shows the widest text. Day 20 exists in every month, so setting
     * the month never rolls the date over. Only a strictly greater length replaces the kept month,
     * so on a tie the earlier month stays.
     */
    private Calendar getLongestDateCalendar() {
        Calendar longestCalendar = Calendar.getInstance();
        Calendar calendar = Calendar.getInstance();

        calendar.set(Calendar.DAY_OF_MONTH, 20);
        int maxLen = 0;

        for (int i = 0; i < 12; i++) {
            calendar.set(Calendar.MONTH, i);
            String date = NoteFormatter.formatDate(DateFormatStyle.Long, calendar);
            int length = date.length();
            if (length > maxLen) {
                maxLen = length;
                // A clone is needed because calendar keeps changing in later iterations.
                longestCalendar = (Calendar) calendar.clone();
            }
        }

        return longestCalendar;
    }

    public static DateFormatDialogFragment newInstance() {
        return new DateFormatDialogFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The target fragment wins over the host activity. If neither implements the interface,
        // listener2 stays null.
        if (getTargetFragment() instanceof OnDateFormatSelectedListener) {
            listener2 = (OnDateFormatSelectedListener) getTargetFragment();
        } else if (activity instanceof OnDateFormatSelectedListener) {
            listener2 = (OnDateFormatSelectedListener) activity;
        }
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // With no listener, a tap still closes the dialog. Indices outside 0 to 2 send nothing.
        if (listener2 != null) {
            switch (which) {
                case 0:
                    listener2.onDateFormatSelected(DateFormatStyle.Long);
                    break;

                case 1:
                    listener2.onDateFormatSelected(DateFormatStyle.Medium);
                    break;

                case 2:
                    listener2.onDateFormatSelected(DateFormatStyle.Short);
                    break;
            }
        }

        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(getActivity().getString(R.string.dateFormatTitle));
        // Because this fragment is the item listener, a single tap selects and closes the dialog
        // without a confirm button.
        dialog.setSingleChoiceItems(buildFormatItems(), getSelectedFormatIndex(), this);
        // A null listener means Cancel just closes the dialog and onClick is not called.
        dialog.setNegativeButton(R.string.buttonCancel, null);

        return dialog.create();
    }

    public interface OnDateFormatSelectedListener {
        void onDateFormatSelected(DateFormatStyle style);
    }
}
