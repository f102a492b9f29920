/*
 * Edits one Calendar that holds both a date and a time. The date row opens a DatePickerFragment
 * and the time row a SpanFactory, both targeting this fragment, and their callbacks write into the
 * calendar and refresh the labels. The calendar is restored in onCreate from saved state, or else
 * from the arguments, and saved back in onSaveInstanceState. On OK, the DateTimeListener found on
 * attach receives the title resource id as its id, plus the calendar.
 */
package app.ui;

import app.util.DateTimeUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

public class DateTimePickerFragment extends BaseDialogFragment implements View.OnClickListener, DialogInterface.OnClickListener, DatePickerFragment.DateSelectListener, SpanFactory.TimeSetListener {

	private Calendar dateTime;
	private DateTimeListener listener;
	
	public interface DateTimeListener {
		// callback method simulation for fragments
		void onDateTimeSelected(int id, Calendar result);
	}
	
	public static DateTimePickerFragment newInstance(int titleId, Calendar initialDateTime) {
		DateTimePickerFragment dialogFragment = new DateTimePickerFragment();
		Bundle args = new Bundle();
		args.putInt("titleId", titleId);
		args.putLong("timeInMillis", initialDateTime.getTimeInMillis());
		dialogFragment.setArguments(args);
		return dialogFragment;
	}

	private void updateLabels() {
		// Picker callbacks can arrive while the fragment is detached or its dialog is gone; this
		// guard skips the label update then.
		if (this.isAdded() && this.getDialog() != null) {
			TextView date = (TextView) this.getDialog().findViewById(R.id.dateView).findViewById(R.id.valueView);
			TextView time = (TextView) this.getDialog().findViewById(R.id.timeView).findViewById(R.id.valueView);
			date.setText(DateTimeUtils.formatLongDate(this.dateTime));
			time.setText(DateTimeUtils.formatTime(this.dateTime));
		}
	}

	@Override
	public void onDateSelected(int id, int year, int monthOfYear, int dayOfMonth) {
		// Only the date fields are replaced, so hour and minute stay as set. The id argument is
		// ignored because the only date picker opened uses id 0.
		this.dateTime.set(Calendar.YEAR, year);
		this.dateTime.set(Calendar.MONTH, monthOfYear);
		this.dateTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		this.updateLabels();
	}

	@Override
	public void onTimeSet(int hourOfDay, int minute) {
		// Seconds and milliseconds are left as they were.
		dateTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
		dateTime.set(Calendar.MINUTE, minute);
		this.updateLabels();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// support communicating with fragment target or activity
		if (this.getTargetFragment() != null && this.getTargetFragment() instanceof DateTimeListener) {
			this.listener = (DateTimeListener) this.getTargetFragment();
		} else if (activity instanceof DateTimeListener) {
			this.listener = (DateTimeListener) activity;
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// The title resource id doubles as the result id, so a caller using one listener for
			// several pickers tells them apart by title.
			this.listener.onDateTimeSelected(this.getArguments().getInt("titleId"), dateTime);
		}
	}

	@Override
	public void onClick(View v) {
		if (!isActivityLockable()) {
			if (hasNoChildren()) {
				switch (v.getId()) {
					case R.id.dateView:
						// Seeds the picker from the current calendar, so it opens on the last
						// value chosen.
						DatePickerFragment datePickerFragment = DatePickerFragment.createInstance(this.dateTime, 0);
						datePickerFragment.setTargetFragment(this, 0);
						datePickerFragment.show(this.getFragmentManager(), "datePicker");
						break;
					case R.id.timeView:
						SpanFactory timePickerFragment = SpanFactory.createInstance(this.dateTime);
						timePickerFragment.setTargetFragment(this, 0);
						timePickerFragment.show(this.getFragmentManager(), "timePicker");
						break;
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.dateTime = Calendar.getInstance();
		if (savedInstanceState != null) {
			// Saved state carries the latest edits; the arguments hold only the value from
			// newInstance.
			this.dateTime.setTimeInMillis(savedInstanceState.getLong("timeInMillis"));
		} else {
			this.dateTime.setTimeInMillis(this.getArguments().getLong("timeInMillis"));
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = LayoutInflater.from(this.getActivity()).inflate(R.layout.date_time_picker, null);
		view.findViewById(R.id.dateView).setOnClickListener(this);
		view.findViewById(R.id.timeView).setOnClickListener(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		// The same titleId serves as the dialog title and as the result id.
		builder.setTitle(this.getString(this.getArguments().getInt("titleId")));
		builder.setView(view);
		builder.setPositiveButton(R.string.button_ok, this);
		// Cancel only dismisses; the listener hears nothing.
		builder.setNegativeButton(R.string.button_cancel, null);
		
		return builder.create();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putLong("timeInMillis", this.dateTime.getTimeInMillis());
	}

	@Override
	public void onStart() {
		super.onStart();

		this.updateLabels();
	}
}
