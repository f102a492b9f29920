/*
 * A dialog for picking a reminder date and time, either editing a passed-in Reminder or starting
 * from a default. The working value lives in reminderDate: onCreate restores it from saved state,
 * copies it from the reminder or computes it. The quick menu, date picker and time picker
 * callbacks then change it, and updateLabels redraws the two labels. The OK button is wired after
 * the dialog shows, so it can refuse past times and keep the dialog open. On success it reports
 * the date to a listener, taken from the target fragment or else the activity, and dismisses.
 */
package net.dalbetro.android.mynotes.controller.note;

import app.notes.Reminder;

import app.about.NotificationScheduler;

import app.util.DateTimeUtils;

import app.util.ToastUtils;

import app.ui.BaseDialogFragment;

import app.ui.DatePickerFragment;

import app.ui.SpanFactory;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import java.util.Calendar;

import net.dalbetro.android.mynotes.R;

public class ReminderDialogFragment extends BaseDialogFragment implements View.OnClickListener, DatePickerFragment.DateSelectListener, SpanFactory.TimeSetListener {
    /**
     * The reminder being edited, or null for a new one. It is only assigned in onCreate.
     */
    private Reminder reminder;
    /**
     * Working copy of the chosen date; when computed here, its seconds and milliseconds are zero.
     * onSaveInstanceState keeps it across re-creation.
     */
    private Calendar reminderDate;
    /**
     * Non-null only while the quick menu is showing. Its dismiss listener clears it, and onDetach
     * dismisses it.
     */
    private PopupMenu quickMenu;
    private OnReminderSetListener listener;
    private PopupMenu pendingMenu;

    /**
     * Only a date that is today and earlier than now is moved. It is set to now, then pushed 60
     * minutes ahead if DateTimeUtils.minutesBetween reports more than 60 minutes to the end of
     * today, or else set to the end of today. E.g. choosing today at 14:30 with a 09:00 time gives
     * 15:30. Dates on other days, even past ones, are left alone.
     */
    private void adjustToFuture() {
        Calendar currentTime = currentTimeTruncated();

        if (DateTimeUtils.isToday(reminderDate)) {
            if (reminderDate.getTimeInMillis() < currentTime.getTimeInMillis()) {
                reminderDate.setTimeInMillis(currentTime.getTimeInMillis());

                long minutesToNextDay = DateTimeUtils.minutesBetween(DateTimeUtils.endOfToday(), currentTime);
                if (minutesToNextDay > 60) {
                    reminderDate.add(Calendar.MINUTE, 60);
                } else {
                    reminderDate.setTimeInMillis(DateTimeUtils.endOfToday().getTimeInMillis());
                }
            }
        }
    }

    private boolean isNewReminder() {
        return reminder == null;
    }

    /**
     * A new reminder always counts as changed. An existing one is compared with Calendar.equals,
     * which checks calendar settings as well as the instant.
     */
    private boolean hasChanges() {

        return reminder == null || !reminder.getDate().equals(reminderDate);
    }

    /**
     * Before 13:00 the default is 18:00 today; from 13:00 on, it is 09:00 the next day. E.g. at
     * 10:15 it gives 18:00 today, and at 16:40 it gives 09:00 tomorrow, with seconds and
     * milliseconds zero.
     */
    private Calendar defaultReminderDate() {
        Calendar reminderDate = currentTimeTruncated();
        reminderDate.set(Calendar.MINUTE, 0);

        if (reminderDate.get(Calendar.HOUR_OF_DAY) < 13) {
            reminderDate.set(Calendar.HOUR_OF_DAY, 18);
        } else {
            reminderDate.add(Calendar.DAY_OF_MONTH, 1);
            reminderDate.set(Calendar.HOUR_OF_DAY, 9);
        }

        return reminderDate;
    }

    public static ReminderDialogFragment newInstance() {
        return newInstance(null);
    }

    /**
     * For a null reminder the key is left out, so onCreate reads null back and treats the dialog
     * as new.
     */
    public static ReminderDialogFragment newInstance(Reminder reminder) {
        ReminderDialogFragment fragment = new ReminderDialogFragment();

        Bundle arguments = new Bundle();
        if (reminder != null) {
            arguments.putSerializable("reminder", reminder);
        }
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Zeroing seconds and milliseconds makes comparisons work at minute precision, matching the
     * time picker's hours and minutes.
     */
    private Calendar currentTimeTruncated() {
        Calendar currentTime = Calendar.getInstance();
        currentTime.set(Calendar.SECOND, 0);
        currentTime.set(Calendar.MILLISECOND, 0);
        return currentTime;
    }

    private void showQuickMenu() {
        quickMenu = new PopupMenu(getActivity(), getDialog().findViewById(R.id.layoutReminder));
        quickMenu.getMenuInflater().inflate(R.menu.quick_reminder_menu, quickMenu.getMenu());

        quickMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (!isActivityLockable()) {
                    // The four quick items keep the chosen time of day but reset the date to
                    // today, then add 0 days, 1 day, 7 days or 1 month. Any other item opens the
                    // date picker instead.
                    if (item.getItemId() == R.id.menuReminderMorrow || item.getItemId() == R.id.menuReminderToday || item.getItemId() == R.id.menuReminderInAWeek || item.getItemId() == R.id.menuReminderInAMonth) {
                        Calendar today = Calendar.getInstance();

                        reminderDate.set(Calendar.YEAR, today.get(Calendar.YEAR));
                        reminderDate.set(Calendar.MONTH, today.get(Calendar.MONTH));
                        reminderDate.set(Calendar.DAY_OF_MONTH, today.get(Calendar.DAY_OF_MONTH));

                        if (item.getItemId() == R.id.menuReminderMorrow) {
                            reminderDate.add(Calendar.DAY_OF_MONTH, 1);
                        } else if (item.getItemId() == R.id.menuReminderInAWeek) {
                            reminderDate.add(Calendar.DAY_OF_MONTH, 7);
                        } else if (item.getItemId() == R.id.menuReminderInAMonth) {
                            reminderDate.add(Calendar.MONTH, 1);
                        }

                        // Picking today can leave a time that has already passed, which
                        // adjustToFuture moves ahead.
                        adjustToFuture();
                        updateLabels();
                    } else {
                        if (hasNoChildren()) {
                            DatePickerFragment datePicker = DatePickerFragment.createInstance(reminderDate, 0);
                            // Setting this dialog as the target fragment lets the picker call back
                            // onDateSelected here.
                            datePicker.setTargetFragment(ReminderDialogFragment.this, 0);
                            datePicker.show(getFragmentManager(), "datePicker");
                        }
                    }
                }

                return true;
            }
        });

        quickMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                // Clearing the reference keeps onDetach from dismissing a menu that is already
                // closed.
                quickMenu = null;
            }
        });

        quickMenu.show();
    }

    /**
     * Both labels are looked up in the dialog's view, so nothing is drawn before the dialog
     * exists. onStart calls it once the dialog has been created.
     */
    private void updateLabels() {
        if (isAdded() && getDialog() != null) {
            TextView dateLabel = (TextView)getDialog().findViewById(R.id.layoutReminderDate).findViewById(R.id.labelValue);
            TextView timeLabel = (TextView)getDialog().findViewById(R.id.layoutReminderTime).findViewById(R.id.labelValue);

            dateLabel.setText(DateTimeUtils.formatLongDate(reminderDate));
            timeLabel.setText(DateTimeUtils.formatTime(reminderDate));
        }
    }

    @Override
    public void onDateSelected(int requestCode, int year, int month, int day) {
        // month is stored as a Calendar.MONTH value, so January is 0.
        reminderDate.set(Calendar.YEAR, year);
        reminderDate.set(Calendar.MONTH, month);
        reminderDate.set(Calendar.DAY_OF_MONTH, day);

        adjustToFuture();
        updateLabels();
    }

    @Override
    public void onTimeSet(int hours, int minutes) {
        // No adjustToFuture here: a past time picked for today stays until the OK button rejects
        // it.
        reminderDate.set(Calendar.HOUR_OF_DAY, hours);
        reminderDate.set(Calendar.MINUTE, minutes);

        updateLabels();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The target fragment takes precedence over the activity. If neither implements
        // OnReminderSetListener, the listener stays null and OK only closes the dialog.
        if ((getTargetFragment() != null) && (getTargetFragment() instanceof OnReminderSetListener)) {
            listener = (OnReminderSetListener)getTargetFragment();
        } else if (activity instanceof OnReminderSetListener) {
            listener = (OnReminderSetListener)activity;
        }
    }

    @Override
    public void onClick(View view) {
        if (!isActivityLockable()) {
            int id = view.getId();

            // The date row opens the quick menu rather than going straight to the date picker; the
            // time row opens the time picker.
            if (id == R.id.layoutReminderDate) {
                showQuickMenu();
            } else if (id == R.id.layoutReminderTime) {
                if (hasNoChildren()) {
                    SpanFactory timePicker = SpanFactory.createInstance(reminderDate);
                    timePicker.setTargetFragment(this, 0);
                    timePicker.show(getFragmentManager(), "timePicker");
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        // Read before reminderDate so that an existing reminder can seed it.
        reminder = (Reminder)arguments.getSerializable("reminder");

        if (savedInstanceState != null) {
            reminderDate = (Calendar)savedInstanceState.getSerializable("reminderDate");
        } else {
            if (reminder != null) {
                // The clone keeps edits to reminderDate from changing the reminder's own date,
                // which hasChanges compares against.
                reminderDate = (Calendar)reminder.getDate().clone();
            } else {
                reminderDate = defaultReminderDate();
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_reminder, null);
        view.findViewById(R.id.layoutReminderDate).setOnClickListener(this);
        view.findViewById(R.id.layoutReminderTime).setOnClickListener(this);

        android.app.AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (isNewReminder()) {
            builder.setTitle(getString(R.string.reminderDialogTitle));
        } else {
            builder.setTitle(getString(R.string.menuReminderEdit));
        }

        builder.setView(view);
        // The builder gets null listeners. The real positive handler is set in onShow and replaces
        // the default one, which would close the dialog on every click.
        builder.setPositiveButton(R.string.okButton, null);
        builder.setNegativeButton(R.string.cancelButton, null);

        final AlertDialog dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface di) {
                if (isAdded()) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (hasChanges()) {
                                Calendar currentTime = currentTimeTruncated();

                                // Times before the current minute are rejected with a toast, and
                                // the dialog stays open.
                                if (reminderDate.getTimeInMillis() < currentTime.getTimeInMillis()) {
                                    ToastUtils.showShortToast(getActivity(), R.string.reminderPastValidationMessage);
                                } else {
                                    // The permission request does not wait for an answer.
                                    // onReminderDateSet is called and the dialog closes whatever the
                                    // user chooses.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                                        if (!NotificationScheduler.isNotificationPermissionGranted(getActivity())) {
                                            androidx.core.app.ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.POST_NOTIFICATIONS}, 505);
                                        }
                                    if (listener != null) {
                                        listener.onReminderDateSet(reminderDate);
                                    }
                                    dismissAllowingStateLoss();
                                }
                            } else {
                                // For an unchanged reminder the dialog closes without calling the
                                // listener.
                                dismissAllowingStateLoss();
                            }
                        }
                    });
                }
            }
        });

        return dialog;
    }

    @Override
    public void onDetach() {
        // Dismissing open popups here stops them from outliving the fragment.
        if (quickMenu != null) {
            quickMenu.dismiss();
        }

        if (pendingMenu != null) {
            pendingMenu.dismiss();
        }

        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // onCreate restores this, so a re-created dialog keeps an unsaved choice instead of
        // recomputing the default.
        outState.putSerializable("reminderDate", reminderDate);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Labels are filled here rather than in onCreateDialog, because updateLabels needs
        // getDialog to return the created dialog.
        updateLabels();
    }

    public interface OnReminderSetListener {
        void onReminderDateSet(Calendar reminderDate);
    }
}
