/*
 * Shows an OK/Cancel or Yes/No confirmation dialog, built from the arguments Bundle that the
 * static factories write. On attach it picks a ConfirmListener, preferring the target fragment
 * over the host activity. The positive button reports through onConfirm with this fragment as the
 * source, so one listener can tell several dialogs apart. The negative button only dismisses.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

public class ConfirmDialogFragment extends BaseDialogFragment {

	private ConfirmListener listener;
	
	/**
	 * Builds an OK/Cancel dialog. The Yes/No variants differ only in the button labels chosen in
	 * onCreateDialog.
	 */
	public static ConfirmDialogFragment createWithIds(int titleResourceId, int messageResourceId) {
		return createWithIdsAndYesNo(titleResourceId, messageResourceId, false);
	}

	public static ConfirmDialogFragment createWithIdsAndYesNo(int titleResourceId, int messageResourceId, boolean yesNo) {
		ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();
		Bundle args = new Bundle();
		args.putInt("titleId", titleResourceId);
		args.putInt("messageId", messageResourceId);
		args.putBoolean("yesNo", yesNo);
		dialogFragment.setArguments(args);
		return dialogFragment;
	}
	
	public static ConfirmDialogFragment createWithMessage(int titleResourceId, CharSequence message) {
		return createWithMessageAndYesNo(titleResourceId, message, false);
	}
	
	public static ConfirmDialogFragment createWithMessageAndYesNo(int titleResourceId, CharSequence message, boolean yesNo) {
		ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();
		Bundle args = new Bundle();
		args.putInt("titleId", titleResourceId);
		args.putCharSequence("message", message);
		args.putBoolean("yesNo", yesNo);
		dialogFragment.setArguments(args);
		return dialogFragment;
	}

	/**
	 * Passes -1 as the title id, which onCreateDialog reads as "no title".
	 */
	public static ConfirmDialogFragment createYesNo(int messageResourceId, boolean yesNo) {
		return createWithIdsAndYesNo(-1, messageResourceId, yesNo);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// support communicating with fragment target or activity
		if (this.getTargetFragment() != null && this.getTargetFragment() instanceof ConfirmListener) {
			this.listener = (ConfirmListener) this.getTargetFragment();
		} else if (activity instanceof ConfirmListener) {
			this.listener = (ConfirmListener) activity;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The -1 default matches the marker used by createYesNo, so a missing title key also
		// leaves the dialog untitled.
		int titleId = this.getArguments().getInt("titleId", -1);
		int messageId = this.getArguments().getInt("messageId");		
		int okId = this.getArguments().getBoolean("yesNo", false) ? R.string.button_yes : R.string.button_ok;
		int cancelId = this.getArguments().getBoolean("yesNo", false) ? R.string.button_no : R.string.button_cancel;
		CharSequence message = this.getArguments().getCharSequence("message");

		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		if (titleId != -1) {
			builder.setTitle(titleId);
		}
		// A non-empty message text wins over messageId. The resource id is used only when the text
		// is null or empty, as with the createWithIds factories.
		if (!TextUtils.isEmpty(message)) {
			builder.setMessage(message);
		} else {
			builder.setMessage(messageId);
		}
		
		builder.setPositiveButton(okId, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				if (listener != null) {
					listener.onConfirm(ConfirmDialogFragment.this);
				}
			}
		});
		builder.setNegativeButton(cancelId, null);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returns false only for Back, so the dialog handles Back as usual and cancels.
				// Every other key is reported as consumed.
				return keyCode != KeyEvent.KEYCODE_BACK;
			}
		}
		);

		return builder.create();
	}
	
	public interface ConfirmListener {
		void onConfirm(ConfirmDialogFragment source);
	}
}
