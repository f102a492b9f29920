/*
 * Shows a titled message with a single OK button, built from the arguments Bundle written by the
 * factories. OK reports to a MessageConfirmListener taken on attach from the target fragment, or
 * else from the activity. The cancelable argument, false unless given, decides whether Back and
 * outside touches may close the dialog.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

public class MessageDialogFragment extends BaseDialogFragment {

	private MessageConfirmListener listener;
	
	private boolean isCancelableArg() {
		return this.getArguments().getBoolean("cancelable", false);
	}
	
	public static MessageDialogFragment createInstance(String title, CharSequence message) {
		return createInstanceWithCancelable(title, message, false);
	}
	
	public static MessageDialogFragment createInstanceWithCancelable(String title, CharSequence message, boolean cancelable) {
		MessageDialogFragment dialogFragment = new MessageDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putCharSequence("message", message);
		args.putBoolean("cancelable", cancelable);
		dialogFragment.setArguments(args);
		return dialogFragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// support communicating with fragment target or activity
		if (this.getTargetFragment() != null && this.getTargetFragment() instanceof MessageConfirmListener) {
			this.listener = (MessageConfirmListener) this.getTargetFragment();
		} else if (activity instanceof MessageConfirmListener) {
			this.listener = (MessageConfirmListener) activity;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// DialogFragment applies its own cancelable flag to the dialog it shows. This call is
		// therefore what blocks Back and outside touches when the argument is false.
		this.setCancelable(this.isCancelableArg());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String title = this.getArguments().getString("title");
		CharSequence message = this.getArguments().getCharSequence("message");

		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		builder.setTitle(title);
		builder.setCancelable(this.isCancelableArg());
		builder.setMessage(message);

		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			// With no listener, OK just dismisses.
			if (listener != null) {
				listener.onMessageConfirmed(MessageDialogFragment.this);
			}
			}
		});
		
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// When the dialog is not cancelable, every key, Back included, is consumed, so the
				// dialog stays open. When it is cancelable, Back passes through and cancels, and
				// other keys are consumed.
				return !isCancelableArg() || keyCode != KeyEvent.KEYCODE_BACK;
			}
		});
		
		return builder.create();
	}
	
	public interface MessageConfirmListener {
		// callback method simulation for fragments
		void onMessageConfirmed(MessageDialogFragment source);
	}
}
