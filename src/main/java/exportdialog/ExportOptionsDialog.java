/*
 * Shows a dialog where the user picks a note date range and an export file type, then hands the
 * export to a listener. The state lives in fileType, dateRange and the startDate and endDate
 * calendars. onCreate fills them from saved state or from the last-used preferences, the two popup
 * menus and the range picker change them, and onSaveInstanceState writes them back. Labels are
 * refreshed from that state once the dialog shows and after each change. The Export button stores
 * the choices in preferences and then asks the listener to export all notes, the notes in the
 * range, or the selected notes, depending on the exportCurrentView argument.
 */
package exportdialog;

import app.about.AppPreferences;
import app.export.ExportSettings;
import app.ui.BaseDialogFragment;
import app.ui.DateRangePickerFragment;
import app.util.DateTimeUtils;
import app.util.DisplayUtils;
import app.util.FontProvider;
import app.util.ToastUtils;
import app.util.ViewHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import java.io.Serializable;
import java.util.Calendar;

import net.dalbetro.android.mynotes.R;
import net.dalbetro.android.mynotes.controller.settings.options.export.ExportToHtmlFileOptionsActivity;
import net.dalbetro.android.mynotes.controller.settings.options.export.ExportToPdfFileOptionsActivity;
import net.dalbetro.android.mynotes.controller.settings.options.export.ExportToTextFileOptionsActivity;

/**
 * Serves as the click listener for both option rows and as the callback the custom range picker
 * reaches through its target fragment.
 */
public class ExportOptionsDialog extends BaseDialogFragment implements View.OnClickListener, DateRangePickerFragment.DateRangeListener {

    /**
     * Each popup field holds its menu only while it is open; the dismiss listeners set it back to
     * null, so onDetach closes only the menus still showing.
     */
    private PopupMenu dateMenu;
    private PopupMenu fileTypeMenu;

    /**
     * Stays null when neither the target fragment nor the activity implements
     * ExportOptionsListener; in that case Export only saves the preferences.
     */
    private ExportOptionsListener listener;

    private ExportSettings.ExportFileType fileType;
    /**
     * Custom keeps the calendars exactly as picked; every other range derives them in
     * applyDateRange.
     */
    private ExportSettings.DateRange dateRange;

    /**
     * These are the bounds passed to getNoteIdsInRange. For AllTime they copy the min and max
     * dates of the current view.
     */
    private Calendar startDate;
    private Calendar endDate;

    /**
     * Falls back to the current time when the arguments carry no min date, so an AllTime range
     * then starts at the moment of the call.
     */
    private Calendar getMinDate() {
        Calendar minDate = (Calendar)getArguments().getSerializable(KEY_CURRENT_VIEW_MIN_DATE);
        if (minDate == null) {
            minDate = Calendar.getInstance();
        }
        return minDate;
    }

    /**
     * Same fallback as getMinDate: without a max date argument, the current time is used.
     */
    private Calendar getMaxDate() {
        Calendar maxDate = (Calendar)getArguments().getSerializable(KEY_CURRENT_VIEW_MAX_DATE);
        if (maxDate == null) {
            maxDate = Calendar.getInstance();
        }
        return maxDate;
    }

    /**
     * Returns the title text inside the date-range row, or null when the dialog's layout has no
     * such row.
     */
    private TextView getDateRangeView() {
        View dateRangeView = getDialog().findViewById(R.id.dlg_export_date_range);
        if (dateRangeView != null) {
            return (TextView)dateRangeView.findViewById(R.id.dlg_icon_item_title);
        }
        else {
            return null;
        }
    }

    /**
     * Width of the whole date-range row as measured by ViewHelper; updateDateRangeLabel calls it
     * again after each font or text change.
     */
    private int getDateRangeWidth() {
        return ViewHelper.measureWidth(getDialog().findViewById(R.id.dlg_export_date_range));
    }

    /**
     * A missing flag counts as true, which means a current-view export.
     */
    private boolean isExportCurrentView() {
        return getArguments().getBoolean(KEY_EXPORT_CURRENT_VIEW, true);
    }

    /**
     * Only the date-range and file-type rows get this fragment as click listener, and onClick
     * tells them apart by view id. The hint is shown only in current-view mode.
     */
    private void bindViews(View view) {
        View dateRangeView = view.findViewById(R.id.dlg_export_date_range);
        View fileTypeView = view.findViewById(R.id.dlg_export_file_type);
        View currentViewHintView = view.findViewById(R.id.dlg_export_current_view_hint);

        dateRangeView.setOnClickListener(this);
        fileTypeView.findViewById(R.id.dlg_export_file_type).setOnClickListener(this);
        if (isExportCurrentView()) {
            currentViewHintView.setVisibility(View.VISIBLE);
        }
        else {
            currentViewHintView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a new popup on each call, anchored on the range label. For a fixed range,
     * applyDateRange runs before the label update so the stored calendars match what the label
     * says.
     */
    private void showDateMenu() {
        dateMenu = new PopupMenu(getActivity(), getDialog().findViewById(R.id.dlg_export_date_range_label));
        dateMenu.getMenuInflater().inflate(R.menu.menu_export_date_range, dateMenu.getMenu());
        dateMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (!isActivityLockable()) {
                    switch (item.getItemId()) {
                        case R.id.menu_date_range_last_7_days:
                            dateRange = ExportSettings.DateRange.Last7Days;
                            applyDateRange();
                            updateDateRangeLabel();
                            break;
                        case R.id.menu_date_range_last_30_days:
                            dateRange = ExportSettings.DateRange.Last30Days;
                            applyDateRange();
                            updateDateRangeLabel();
                            break;
                        case R.id.menu_date_range_all_time:
                            dateRange = ExportSettings.DateRange.AllTime;
                            applyDateRange();
                            updateDateRangeLabel();
                            break;
                        // Custom does not change dateRange here. It only opens the picker, which
                        // starts from the current bounds, and the range becomes Custom in
                        // onRangeSelected.
                        case R.id.menu_date_range_custom:
                            if (hasNoChildren()) {
                                DateRangePickerFragment dlg = DateRangePickerFragment.newInstance(startDate, endDate);
                                // The picker gets this fragment as its target, matching the
                                // DateRangeListener this class implements.
                                dlg.setTargetFragment(ExportOptionsDialog.this, 0);
                                dlg.show(getFragmentManager(), "dateRange");
                            }
                            break;
                    }
                }
                return true;
            }
        });
        dateMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                dateMenu = null;
            }
        });
        dateMenu.show();
    }

    /**
     * Any item id other than the two handled leaves fileType unchanged, but the label is refreshed
     * anyway.
     */
    private void showFileTypeMenu() {
        fileTypeMenu = new PopupMenu(getActivity(), getDialog().findViewById(R.id.dlg_export_file_type_label));
        fileTypeMenu.getMenuInflater().inflate(R.menu.menu_export_file_type, fileTypeMenu.getMenu());
        fileTypeMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (!isActivityLockable()) {
                    switch (item.getItemId()) {
                        case R.id.menu_export_file_type_text:
                            fileType = ExportSettings.ExportFileType.Text;
                            break;
                        case R.id.menu_export_file_type_html:
                            fileType = ExportSettings.ExportFileType.HTML;
                            break;
                    }
                    updateFileTypeLabel();
                }
                return true;
            }
        });
        fileTypeMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                fileTypeMenu = null;
            }
        });
        fileTypeMenu.show();
    }

    /**
     * Each file type has its own options activity. If no case matches, intent stays null and
     * nothing starts.
     */
    private void openOptionsActivity() {
        Intent intent = null;
        switch (fileType) {
            case Text:
                intent = new Intent(getActivity(), ExportToTextFileOptionsActivity.class);
                break;
            case HTML:
                intent = new Intent(getActivity(), ExportToHtmlFileOptionsActivity.class);
                break;
            case PDF:
                intent = new Intent(getActivity(), ExportToPdfFileOptionsActivity.class);
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Skipped while the fragment is detached or before the dialog exists, because the label lives
     * in the dialog's view.
     */
    private void updateDateRangeLabel() {
        if (isAdded() && getDialog() != null) {
            TextView dateRangeLabelView = getDateRangeView();
            if (dateRangeLabelView != null) {
                dateRangeLabelView.setTypeface(FontProvider.getRobotoRegular());
                switch (dateRange) {
                    case AllTime:
                        dateRangeLabelView.setText(getString(R.string.all_time));
                        break;
                    case Last7Days:
                        dateRangeLabelView.setText(getString(R.string.last_7_days));
                        break;
                    case Last30Days:
                        dateRangeLabelView.setText(getString(R.string.last_30_days));
                        break;
                    // Custom shows the actual dates and shrinks them to fit in up to three steps:
                    // medium dates in the regular font, then condensed, then short dates in the
                    // regular font, then short dates condensed. The code takes each next step only
                    // while the row plus padding is still wider than the layout.
                    case Custom:
                        dateRangeLabelView.setText(DateTimeUtils.formatMediumDate(startDate) + " - " + DateTimeUtils.formatMediumDate(endDate));
                        // Twice the pixel size of 8 dp. For example, if 8 dp were 16 px,
                        // minPadding is 32 and a 700 px layout fits a row of at most 668 px.
                        float minPadding = DisplayUtils.dpToPx(getActivity(), 8.0F) * 2.0F;
                        int availableWidth = getDialog().findViewById(R.id.layout_export_options).getWidth();

                        if (getDateRangeWidth() + minPadding > availableWidth) {
                            dateRangeLabelView.setTypeface(FontProvider.getRobotoCondensedRegular());
                            if (getDateRangeWidth() + minPadding > availableWidth) {
                                dateRangeLabelView.setTypeface(FontProvider.getRobotoRegular());
                                dateRangeLabelView.setText(DateTimeUtils.formatShortDate(startDate) + " - " + DateTimeUtils.formatShortDate(endDate));
                                // If short dates in the regular font still overflow, the condensed
                                // font is the last step and no further one follows.
                                if (getDateRangeWidth() + minPadding > availableWidth) {
                                    dateRangeLabelView.setTypeface(FontProvider.getRobotoCondensedRegular());
                                }
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * AllTime copies into the existing calendars, while the fixed ranges replace them with new
     * ones. Custom is left alone because its bounds come from the picker or from preferences. Both
     * fields must already exist, and onCreate creates them before any call.
     */
    private void applyDateRange() {
        switch (dateRange) {
            case AllTime:
                startDate.setTimeInMillis(getMinDate().getTimeInMillis());
                endDate.setTimeInMillis(getMaxDate().getTimeInMillis());
                break;
            // Seven days counting today. If today is the 10th, offset -6 starts the range at the
            // start of the 4th, and offset 0 ends it at the end of the 10th.
            case Last7Days:
                endDate = DateTimeUtils.endOfDayPlusDays(Calendar.getInstance(), 0);
                startDate = DateTimeUtils.startOfDayPlusDays(Calendar.getInstance(), -6);
                break;
            // Same pattern over thirty days: if today is the 30th, offset -29 starts the range at
            // the 1st.
            case Last30Days:
                endDate = DateTimeUtils.endOfDayPlusDays(Calendar.getInstance(), 0);
                startDate = DateTimeUtils.startOfDayPlusDays(Calendar.getInstance(), -29);
                break;
        }
    }

    private void updateFileTypeLabel() {
        if (isAdded() && getDialog() != null) {
            View fileTypeView = getDialog().findViewById(R.id.dlg_export_file_type);
            TextView fileTypeLabelView = (TextView)fileTypeView.findViewById(R.id.dlg_icon_item_title);
            fileTypeLabelView.setTypeface(FontProvider.getRobotoRegular());
            switch (fileType) {
                case Text:
                    fileTypeLabelView.setText(R.string.export_file_type_option_text);
                    break;
                case HTML:
                    fileTypeLabelView.setText(R.string.export_file_type_option_html);
                    break;
                case PDF:
                    fileTypeLabelView.setText(R.string.export_file_type_option_pdf);
                    break;
            }
        }
    }

    @Override
    public void onRangeSelected(Calendar startDate, Calendar endDate) {
        dateRange = ExportSettings.DateRange.Custom;
        // The picker sets days only; the range takes the whole first and last day.
        this.startDate.setTimeInMillis(DateTimeUtils.startOfDayPlusDays(startDate, 0).getTimeInMillis());
        this.endDate.setTimeInMillis(DateTimeUtils.endOfDayPlusDays(endDate, 0).getTimeInMillis());
        updateDateRangeLabel();
    }

    private static final String KEY_CURRENT_VIEW_MIN_DATE = "currentViewMinDate";
    private static final String KEY_CURRENT_VIEW_MAX_DATE = "currentViewMaxDate";
    private static final String KEY_EXPORT_CURRENT_VIEW = "exportCurrentView";

    /**
     * Sets every argument the dialog reads later: the mode flag, plus the min and max dates used
     * for AllTime. A null date falls back to the current time when read.
     */
    public static ExportOptionsDialog newInstance(boolean exportCurrentView, Calendar minDate, Calendar maxDate) {
        ExportOptionsDialog dlg = new ExportOptionsDialog();
        Bundle args = new Bundle();
        args.putBoolean(KEY_EXPORT_CURRENT_VIEW, exportCurrentView);
        args.putSerializable(KEY_CURRENT_VIEW_MIN_DATE, minDate);
        args.putSerializable(KEY_CURRENT_VIEW_MAX_DATE, maxDate);
        dlg.setArguments(args);
        return dlg;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (getTargetFragment() instanceof ExportOptionsListener) {
            listener = (ExportOptionsListener)getTargetFragment();
        }
        else if (activity instanceof ExportOptionsListener) {
            listener = (ExportOptionsListener)activity;
        }
    }

    @Override
    public void onClick(View view) {
        if (!isActivityLockable()) {
            switch (view.getId()) {
                case R.id.dlg_export_date_range:
                    showDateMenu();
                    break;
                case R.id.dlg_export_file_type:
                    showFileTypeMenu();
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The calendars are created first because both restore paths, and applyDateRange, write
        // into them.
        startDate = Calendar.getInstance();
        endDate = Calendar.getInstance();
        if (savedInstanceState != null) {
            // A name missing from the bundle falls back to Text. Saved names come from
            // onSaveInstanceState, which writes an enum's name().
            fileType = ExportSettings.ExportFileType.valueOf(
                savedInstanceState.getString(KEY_FILE_TYPE, ExportSettings.ExportFileType.Text.name())
            );

            Serializable d = savedInstanceState.getSerializable(KEY_DATE_RANGE);
            // Anything in the bundle that is not a DateRange, including a missing entry, becomes
            // AllTime.
            if (d instanceof ExportSettings.DateRange) {
                dateRange = (ExportSettings.DateRange)d;
            }
            else {
                dateRange = ExportSettings.DateRange.AllTime;
            }
            // A missing saved time keeps the calendar's current time, which is the moment onCreate
            // ran.
            startDate.setTimeInMillis(savedInstanceState.getLong(KEY_START_DATE, startDate.getTimeInMillis()));
            endDate.setTimeInMillis(savedInstanceState.getLong(KEY_END_DATE, endDate.getTimeInMillis()));
        }
        else {
            fileType = AppPreferences.getLastExportFileType();
            if (fileType == ExportSettings.ExportFileType.PDF) {
                // No PDF writer exists, so a stored PDF type falls back to plain text.
                fileType = ExportSettings.ExportFileType.Text;
                AppPreferences.setLastExportFileType(fileType);
            }
            // A saved Custom range reuses its stored bounds as they are. Any other range is
            // recomputed against today, so Last7Days ends today rather than on the day it was
            // saved.
            dateRange = AppPreferences.getLastExportDateRange();
            if (dateRange == ExportSettings.DateRange.Custom) {
                startDate.setTimeInMillis(AppPreferences.getLastExportCustomStartDate());
                endDate.setTimeInMillis(AppPreferences.getLastExportCustomEndDate());
            }
            else {
                applyDateRange();
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View dlgView = LayoutInflater.from(getActivity()).inflate(R.layout.dlg_export_options, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (isExportCurrentView()) {
            builder.setTitle(getString(R.string.dialog_title_export_current_view));
        }
        else {
            builder.setTitle(getString(R.string.dialog_title_export_selected_notes));
        }
        builder.setView(dlgView);
        builder.setPositiveButton(R.string.dialog_btn_export, null);
        builder.setNeutralButton(R.string.dialog_btn_options, null);

        // Runs on the inflated view before the dialog exists; the labels need getDialog(), so they
        // are filled later in onShow.
        bindViews(dlgView);

        final AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Nothing is wired if the fragment has already been detached by the time the
                // dialog shows.
                if (isAdded()) {
                    Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    View neutralButton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);

                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!isActivityLockable()) {
                                if (isExportCurrentView()) {
                                    // The range choice is saved only in current-view mode. The
                                    // file type is saved in every mode, before the listener is
                                    // checked.
                                    AppPreferences.setLastExportDateRange(dateRange);
                                    if (dateRange == ExportSettings.DateRange.Custom) {
                                        AppPreferences.setLastExportCustomDates(startDate.getTimeInMillis(), endDate.getTimeInMillis());
                                    }
                                }
                                AppPreferences.setLastExportFileType(fileType);

                                if (listener != null) {
                                    if (isExportCurrentView()) {
                                        // AllTime needs no id lookup, so the dialog closes and the
                                        // whole export starts at once.
                                        if (dateRange == ExportSettings.DateRange.AllTime) {
                                            dismissAllowingStateLoss();
                                            listener.exportAllNotes(fileType);
                                        }
                                        else {
                                            // Disabling the button blocks further taps while the
                                            // lookup is queued. It is enabled again only when the
                                            // range holds no notes, since a non-empty result
                                            // closes the dialog.
                                            positiveButton.setEnabled(false);
                                            new Handler().post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // getNoteIdsInRange must return an array, possibly
                                                    // empty, and never null, because its length is read
                                                    // directly.
                                                    long[] noteIds = listener.getNoteIdsInRange(startDate, endDate);
                                                    if (noteIds.length > 0) {
                                                        dismissAllowingStateLoss();
                                                        listener.exportNotesInRange(fileType, noteIds);
                                                    }
                                                    else {
                                                        positiveButton.setEnabled(true);
                                                        ToastUtils.showShortToast(getActivity(), R.string.toast_notes_not_in_selected_range);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                    else {
                                        // Selected-notes mode ignores the date range and passes
                                        // only the file type.
                                        dismissAllowingStateLoss();
                                        listener.exportSelectedNotes(fileType);
                                    }
                                }
                            }
                        }
                    });

                    neutralButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!isActivityLockable()) {
                                openOptionsActivity();
                            }
                        }
                    });

                    // The date label is refreshed only in current-view mode; the file-type label
                    // is refreshed in every mode.
                    if (isExportCurrentView()) {
                        updateDateRangeLabel();
                    }
                    updateFileTypeLabel();
                }
            }
        });

        return alertDialog;
    }

    @Override
    public void onDetach() {
        // Closes any menu still open so it does not outlive the fragment it calls back into.
        if (dateMenu != null) {
            dateMenu.dismiss();
        }
        if (fileTypeMenu != null) {
            fileTypeMenu.dismiss();
        }
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The date range goes in as a Serializable enum and the file type as its name; onCreate
        // reads both back with the matching getters and defaults.
        super.onSaveInstanceState(outState);
        outState.putString(KEY_FILE_TYPE, fileType.name());
        outState.putSerializable(KEY_DATE_RANGE, dateRange);
        outState.putLong(KEY_START_DATE, startDate.getTimeInMillis());
        outState.putLong(KEY_END_DATE, endDate.getTimeInMillis());
    }

    private static final String KEY_FILE_TYPE = "fileType";
    private static final String KEY_DATE_RANGE = "dateRange";
    private static final String KEY_START_DATE = "startDate";
    private static final String KEY_END_DATE = "endDate";

    /**
     * getNoteIdsInRange receives the startDate and endDate fields themselves, not copies.
     */
    public interface ExportOptionsListener {
        void exportSelectedNotes(ExportSettings.ExportFileType fileType);
        void exportAllNotes(ExportSettings.ExportFileType fileType);
        void exportNotesInRange(ExportSettings.ExportFileType fileType, long[] noteIds);
        long[] getNoteIdsInRange(Calendar minDate, Calendar maxDate);
    }
}
