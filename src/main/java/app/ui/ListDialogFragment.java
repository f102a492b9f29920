/*
 * Base class for dialogs that show a list of label/value rows. Subclasses supply the title, and
 * the rows through collectItems, and may override hooks for text size, cancel-on-outside-touch, a
 * neutral button and the button handlers. onCreateDialog inflates the list layout and fills it
 * through populateList, and refreshList refills it later from the shown dialog. Cancelling and the
 * OK button both end in onPositiveClick. The neutral button is rebound after show so that its
 * clicks keep the dialog open.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public abstract class ListDialogFragment extends BaseDialogFragment {
	
	private ListView findListView(Dialog dialog) {
		return (ListView) dialog.findViewById(R.id.listView);
	}
	
	private ListView findListView(View view) {
		return (ListView) view.findViewById(R.id.listView);
	}
	
	/**
	 * Asks collectItems for the rows. When it adds none, the list is left with no adapter.
	 */
	private void populateList(ListView listView) {
		// A fresh list is built on each call, so refreshList rebuilds the rows from scratch
		// instead of appending.
		ArrayList<Item> items = new ArrayList<Item>();
		this.collectItems(items);
		if (items.size() > 0) {
			listView.setAdapter(new ItemAdapter(this.getActivity(), items, this.getItemTextSize()));
		} else {
			listView.setAdapter(null);
		}
	}
	
	protected abstract void collectItems(ArrayList<Item> items);

	/**
	 * @return whether dialog is cancelable on touch outside
	 */
	protected boolean isCancelableOnTouchOutside() {
		return true;
	}

	/**
	 * @return custom text for neutral button.
	 * Button will not be displayed when returns null or an empty string.
	 */
	protected String getNeutralButtonText() {
		return null;
	}
	
	protected abstract String getTitle();

	protected float getItemTextSize() {
		return -1;
	}

	protected void onPositiveClick() {
	}

	protected void onNeutralClick() {
	}
	
	protected void refreshList() {
		// Needs the dialog to be shown, since the list view is looked up in it; call this only
		// after onCreateDialog.
		ListDialogFragment.this.populateList(this.findListView(this.getDialog()));
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Back or an outside touch therefore acts as OK for subclasses.
		onPositiveClick();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = LayoutInflater.from(this.getActivity()).inflate(R.layout.list_dialog, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		builder.setTitle(this.getTitle());
		builder.setView(view);
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onPositiveClick();
			}
		});
		if (!TextUtils.isEmpty(this.getNeutralButtonText())) {
			// The listener is null here; the real handler is set in onShow below.
			builder.setNeutralButton(this.getNeutralButtonText(), null);
		}
		
		this.populateList(this.findListView(view));

		final AlertDialog alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(this.isCancelableOnTouchOutside());
		
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				View neutralButton = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
				if (neutralButton != null) {
					// Replacing the button's own click listener after show takes over from the
					// dialog's handler, so the dialog stays open when the button is pressed.
					neutralButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// While isActivityLockable() is true, neutral clicks are ignored.
							if (!ListDialogFragment.this.isActivityLockable()) {
								onNeutralClick();
							}
						}
					});
				}
			}
		});
		
		alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// The Menu key is consumed; all other keys get normal handling.
				if (keyCode == KeyEvent.KEYCODE_MENU) {
					return true;
				}				
				return false;
			}
		});
		
		return alertDialog;
	}
	
	private static class ItemAdapter extends ArrayAdapter<Item> {

		private final LayoutInflater inflater;
		private final float textSize;
		
		ItemAdapter(Context context, List<Item> items, float textSize) {
			super(context, R.layout.detail_item, items);
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.textSize = textSize;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row on every call; convertView is not reused.
			View view = this.inflater.inflate(R.layout.detail_item, parent, false);
			Item item = this.getItem(position);
			
			TextView labelView = (TextView) view.findViewById(R.id.detailLabel);
			TextView valueView = (TextView) view.findViewById(R.id.detailValue);
			
			// Example: label "Size" and value "12" show as "Size:" and "12".
			labelView.setText(item.getLabel() + ":");
			valueView.setText(item.getValue());
			
			float textSize = this.textSize;
			// Example: if getItemTextSize returns 18, the value text is set to 18sp; the default
			// -1 keeps the layout's size. The label is never resized.
			if (textSize > 0) {
				valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			}
			
			return view;
		}
	}
	
	/**
	 * A label/value pair displayed on a 'detail' list view.
	 */
	public static class Item {

		private final String label;
		private final String value;
		
		public Item(String label, String value) {
			this.label = label;
			this.value = value;
		}
		
		public String getLabel() {
			return label;
		}
		
		public String getValue() {
			return value;
		}
	}
}
