/*
 * Lets the user pick a start day and an end day in one dialog. Each row opens a DatePickerFragment
 * that targets this fragment and is tagged with that row's view id, and the chosen day comes back
 * through onDateSelected. The two Calendars are restored in onCreate from saved state or
 * arguments, saved again in onSaveInstanceState, and kept in order by the clamp methods after
 * every pick. Pressing OK hands both calendars to the DateRangeListener found on attach.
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

public class DateRangePickerFragment extends BaseDialogFragment implements View.OnClickListener, DialogInterface.OnClickListener, DatePickerFragment.DateSelectListener {
	
	private DateRangeListener listener;
	private Calendar startDate;
	private Calendar endDate;

	/**
	 * Copies the full millisecond value, so the end also takes the start's time of day. Example:
	 * moving the start to 10 March while the end is 5 March gives an end of 10 March at the
	 * start's time.
	 */
	private void clampEndDate() {
		if (this.endDate.getTimeInMillis() < this.startDate.getTimeInMillis()) {
			this.endDate.setTimeInMillis(this.startDate.getTimeInMillis());
		}
	}

	/**
	 * Mirror of clampEndDate, run after the end changes: an end earlier than the start pulls the
	 * start back to it.
	 */
	private void clampStartDate() {
		if (this.startDate.getTimeInMillis() > this.endDate.getTimeInMillis()) {
			this.startDate.setTimeInMillis(this.endDate.getTimeInMillis());
		}
	}

	public static DateRangePickerFragment newInstance(Calendar startDate, Calendar endDate) {
		DateRangePickerFragment dialogFragment = new DateRangePickerFragment();
		Bundle args = new Bundle();
		args.putLong("startDate", startDate.getTimeInMillis());
		args.putLong("endDate", endDate.getTimeInMillis());
		dialogFragment.setArguments(args);
		return dialogFragment;
	}

	/**
	 * Needs the dialog to exist, so it is called only from onStart and from picker results, both
	 * of which come after onCreateDialog.
	 */
	private void updateLabels() {
		TextView startDateView = (TextView) this.getDialog().findViewById(R.id.startDate).findViewById(R.id.valueView);
		TextView endDateView = (TextView) this.getDialog().findViewById(R.id.endDate).findViewById(R.id.valueView);
		
		startDateView.setText(DateTimeUtils.formatLongDate(this.startDate));
		endDateView.setText(DateTimeUtils.formatLongDate(this.endDate));
	}
	
	@Override
	public void onDateSelected(int listenerId, int year, int monthOfYear, int dayOfMonth) {
		// The listenerId is the view id that onClick passed to createInstance. Any other id
		// changes nothing, but the labels are still refreshed.
		switch (listenerId) {
			case R.id.startDate:
				// Only year, month and day change; each calendar keeps the time of day it already
				// has.
				this.startDate.set(Calendar.YEAR, year);
				this.startDate.set(Calendar.MONTH, monthOfYear);
				this.startDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				clampEndDate();
				break;
			case R.id.endDate:
				this.endDate.set(Calendar.YEAR, year);
				this.endDate.set(Calendar.MONTH, monthOfYear);
				this.endDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				clampStartDate();
				break;
		}

		this.updateLabels();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// support communicating with fragment target or activity
		if (this.getTargetFragment() != null && this.getTargetFragment() instanceof DateRangeListener) {
			this.listener = (DateRangeListener) this.getTargetFragment();
		} else if (activity instanceof DateRangeListener) {
			this.listener = (DateRangeListener) activity;
		}
	}	

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// The listener receives this fragment's own Calendar objects, not copies.
			this.listener.onRangeSelected(this.startDate, this.endDate);
		}   
	}
	
	/**
	 * Pickers open only when hasNoChildren() is true and isActivityLockable() is false. Each picker
	 * targets this fragment, so the chosen date comes back through onDateSelected.
	 */
	@Override
	public void onClick(View v) {
		if (!isActivityLockable()) {
			if (hasNoChildren()) {
				switch (v.getId()) {
					case R.id.startDate:
						DatePickerFragment startDateFragment = DatePickerFragment.createInstance(this.startDate, R.id.startDate);
						startDateFragment.setTargetFragment(this, 0);
						startDateFragment.show(this.getFragmentManager(), "datePicker");
						break;
					case R.id.endDate:
						DatePickerFragment endDateFragment = DatePickerFragment.createInstance(this.endDate, R.id.endDate);
						endDateFragment.setTargetFragment(this, 0);
						endDateFragment.show(this.getFragmentManager(), "datePicker");
						break;
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.startDate = Calendar.getInstance();
		this.endDate = Calendar.getInstance();
		// try to retrieve arguments preferring savedInstanceState to keep updated
		long startMillis, endMillis;
		// Saved state holds the user's latest picks from onSaveInstanceState, so it is read first.
		// The arguments hold only the values given to newInstance.
		if (savedInstanceState != null) {
			// use most current arguments
			startMillis = savedInstanceState.getLong("startDate", Integer.MAX_VALUE);
			endMillis = savedInstanceState.getLong("endDate", Integer.MAX_VALUE);
		} else {
			// use initial arguments
			startMillis = this.getArguments().getLong("startDate", Integer.MAX_VALUE);
			endMillis = this.getArguments().getLong("endDate", Integer.MAX_VALUE);
		}
		// Integer.MAX_VALUE marks a missing key. In that case the calendar stays at the current
		// time set by Calendar.getInstance.
		if (startMillis != Integer.MAX_VALUE) {
			this.startDate.setTimeInMillis(startMillis);
		}
		if (endMillis != Integer.MAX_VALUE) {
			this.endDate.setTimeInMillis(endMillis);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = LayoutInflater.from(this.getActivity()).inflate(R.layout.date_range_picker, null);
		view.findViewById(R.id.startDate).setOnClickListener(this);
		view.findViewById(R.id.endDate).setOnClickListener(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		builder.setTitle(this.getString(R.string.search_date_range));
		builder.setView(view);
		builder.setPositiveButton(R.string.button_ok, this);
		// A null listener makes Cancel just dismiss without telling the range listener.
		builder.setNegativeButton(R.string.button_cancel, null);

		return builder.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putLong("startDate", this.startDate.getTimeInMillis());
		outState.putLong("endDate", this.endDate.getTimeInMillis());
	}

	@Override
	public void onStart() {
		super.onStart();

		// The labels can be filled only here, once the dialog's views exist.
		this.updateLabels();
	}
	
	public interface DateRangeListener {
		void onRangeSelected(Calendar startDate, Calendar endDate);
	}
}
