/*
 * Shows a platform date picker seeded from the year, month and day stored in the arguments. It
 * passes the picked date and the caller-chosen listenerId to a DateSelectListener taken on attach,
 * from the target fragment first and otherwise from the activity. On Samsung devices running API
 * 21 or 22, the dialog gets a context whose Resources retry string formatting after an
 * IllegalFormatConversionException. TrackedDatePickerDialog marks the span of onStop so that
 * onDateSet can drop a callback arriving then.
 */
package app.ui;

import app.util.DateTimeUtils;
import app.util.DeviceUtils;
import app.util.Logger2;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.IllegalFormatConversionException;

public class DatePickerFragment extends BaseDialogFragment implements DatePickerDialog.OnDateSetListener {

	private DateSelectListener listener;
	
	/**
	 * The id is not used here. It is echoed back so one listener can tell several pickers apart,
	 * as DateRangePickerFragment does with its two view ids.
	 */
	private int getListenerId() {
		return this.getArguments().getInt("listenerId");
	}
	
	private boolean hasDatePickerBug() {
		int sdkInt = Build.VERSION.SDK_INT;
		return DeviceUtils.isSamsung() && (sdkInt == Build.VERSION_CODES.LOLLIPOP || sdkInt == Build.VERSION_CODES.LOLLIPOP_MR1);
	}
	
	private boolean isPastAllowed() {
		// Defaults to true, so fragments made by createInstance accept any date.
		return this.getArguments().getBoolean("pastAllowed", true);
	}
	
	public static DatePickerFragment createInstance(Calendar calendar, int listenerId) {
		return createInstanceWithOptions(calendar, true, listenerId);
	}
	
	public static DatePickerFragment createInstanceWithOptions(Calendar calendar, boolean pastAllowed, int listenerId) {
		DatePickerFragment dialogFragment = new DatePickerFragment();
		Bundle args = new Bundle();
		// Only the date fields are stored; the calendar's time of day does not reach the picker.
		args.putInt("year", calendar.get(Calendar.YEAR));
		args.putInt("month", calendar.get(Calendar.MONTH));
		args.putInt("day", calendar.get(Calendar.DAY_OF_MONTH));
		args.putBoolean("pastAllowed", pastAllowed);
		args.putInt("listenerId", listenerId);
		dialogFragment.setArguments(args);
		return dialogFragment;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// support communicating with fragment target or activity
		if (this.getTargetFragment() instanceof DateSelectListener) {
			this.listener = (DateSelectListener) this.getTargetFragment();
		} else if (activity instanceof DateSelectListener) {
			this.listener = (DateSelectListener) activity;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final int year = this.getArguments().getInt("year");
		final int month = this.getArguments().getInt("month");
		final int day = this.getArguments().getInt("day");

		// On other devices the activity itself is the context.
		Context context = hasDatePickerBug() ?
			new ContextWrapper(getActivity()) {
				@Override
				public Resources getResources() {
					final Resources passthru = super.getResources();
					return new Resources(
						passthru.getAssets(),
						passthru.getDisplayMetrics(),
						passthru.getConfiguration()) {
							@Override
							public String getString(int id, Object... formatArgs) {
								// Normal case: format as requested. Only a failed conversion takes
								// the retry path below.
								String text;
								try {
									text = super.getString(id, formatArgs);
								} catch (IllegalFormatConversionException e) {
									Logger2.logError("IllegalFormatConversionException: " + e.getMessage());
									// retry with the failing conversion replaced by a plain string conversion
									text = super.getString(id).replaceAll("%"+e.getConversion(), "%s");
									text = String.format(getConfiguration().locale, text, formatArgs);
								}
								return text;
							}
						};
				}
		} :
		getActivity();
		DatePickerDialog dialog = new TrackedDatePickerDialog(context, this, year, month, day);
		// A null click listener makes Cancel just dismiss without calling onDateSet.
		dialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, getString(R.string.button_cancel), (DialogInterface.OnClickListener) null);
		return dialog;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// The cast holds because onCreateDialog only ever builds a TrackedDatePickerDialog.
		TrackedDatePickerDialog dialog = (TrackedDatePickerDialog) this.getDialog();
		// ignore the callback fired while the dialog is stopping
		if (this.listener != null && !dialog.isStopping()) {
			// Example: with pastAllowed false and a day that isBeforeDay reports as past, the
			// listener receives the fields of startOfToday instead of the picked ones.
			if (!this.isPastAllowed() && DateTimeUtils.isBeforeDay(year, month, day)) {
				// adjust to today
				Calendar today = DateTimeUtils.startOfToday();
				this.listener.onDateSelected(this.getListenerId(), today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
			} else {  
				this.listener.onDateSelected(this.getListenerId(), year, month, day);
			}
		}
	}
	
	// helper class to keep track when dialog is stopping
	private static class TrackedDatePickerDialog extends DatePickerDialog {

		private boolean stopping = false;
		
		public TrackedDatePickerDialog(Context context, DatePickerDialog.OnDateSetListener listener, int year, int month, int day) {
			super(context, listener, year, month, day);
		}
		
		public boolean isStopping() {
			return this.stopping;
		}

		@Override
		protected void onStop() {
			// The flag is true only during super.onStop. The finally block clears it even if that
			// call throws.
			this.stopping = true;
			try {
				super.onStop();
			} finally {
				this.stopping = false;
			}
		}
	}
	
	public interface DateSelectListener {
		void onDateSelected(int listenerId, int year, int monthOfYear, int dayOfMonth);
	}
}
