/*
 * Shows a time picker that starts at the hour and minute of a given Calendar and passes the chosen
 * time to a listener. The listener is picked once, at attach time.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Time picker dialog. The chosen hour and minute go to a target fragment that implements
 * TimeSetListener, else to such an activity.
 */
public class SpanFactory extends BaseDialogFragment implements TimePickerDialog.OnTimeSetListener {

	private TimeSetListener listener;

	public static SpanFactory createInstance(Calendar calendar) {
		SpanFactory dialogFragment = new SpanFactory();
		Bundle args = new Bundle();
		// HOUR_OF_DAY is 0 to 23, so 3:30 PM is stored as hour 15 and minute 30, whatever clock
		// the picker shows.
		args.putInt("hour", calendar.get(Calendar.HOUR_OF_DAY));
		args.putInt("minute", calendar.get(Calendar.MINUTE));
		dialogFragment.setArguments(args);
		return dialogFragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The target fragment wins over the activity. If neither implements the interface, the
		// listener stays null and the chosen time is dropped.
		if (this.getTargetFragment() instanceof TimeSetListener) {
			this.listener = (TimeSetListener) this.getTargetFragment();
		} else if (activity instanceof TimeSetListener) {
			this.listener = (TimeSetListener) activity;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int hour = this.getArguments().getInt("hour");
		int minute = this.getArguments().getInt("minute");
		// The 12/24-hour clock follows the device setting.
		return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		if (this.listener != null) {
			this.listener.onTimeSet(hourOfDay, minute);
		}
	}

	public interface TimeSetListener {
		void onTimeSet(int hours, int minutes);
	}
}
