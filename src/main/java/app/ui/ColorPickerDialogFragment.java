/*
 * Shows a dialog that lays colors out four per row in a table, marks the selected one with a check
 * and reports a tapped color to a listener. newInstance stores title, colors, selection and
 * background name as arguments. onCreateDialog inflates the layout and fills it, and onClick
 * redraws the table with the tapped color before dismissing and calling back. onStart dismisses at
 * once if the listener rejects the background name.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import app.R;
import app.util.ColorUtils;

public class ColorPickerDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    private View view;
    private ColorPickerListener listener;
    private boolean clickEnabled = true;

    private TableLayout getColorTable() {
        return (TableLayout) view.findViewById(R.id.color_table);
    }

    /**
     * Maps a color index to its row: index 9 gives row 9 / 4 = 2. Returns null when the layout has
     * fewer rows, so extra colors are skipped.
     */
    private TableRow getRow(int position) {
        TableLayout table = getColorTable();
        int row = position / 4;
        if (table.getChildCount() > row) {
            return (TableRow) table.getChildAt(row);
        }

        return null;
    }

    public static ColorPickerDialogFragment newInstance(String title, int[] colors, int selectedColor, String appBackgroundName) {
        ColorPickerDialogFragment returned = new ColorPickerDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putIntArray("colors", colors);
        args.putInt("selectedColor", selectedColor);
        args.putString("appBackgroundName", appBackgroundName);
        returned.setArguments(args);

        return returned;
    }

    private void populateColors(int selectedColor) {
        int[] colors = getArguments().getIntArray("colors");
        if (colors != null)
            for (int x = 0; x < colors.length; x++) {
                TableRow row = getRow(x);
                if (row == null)
                    continue;

                // The column is the index mod 4, so index 9 is the second cell of row 2.
                View cell = row.getChildAt(x % 4);

                ImageView colorView = (ImageView) cell.findViewById(R.id.color_swatch_drawing);
                ImageView checkCellLight = (ImageView) cell.findViewById(R.id.check_cell_light);
                ImageView checkCellDark = (ImageView) cell.findViewById(R.id.check_cell_dark);

                // Only rows and cells that get a color are made visible; unused cells keep
                // whatever the layout gives them.
                row.setVisibility(View.VISIBLE);
                cell.setVisibility(View.VISIBLE);
                cell.setOnClickListener(this);
                // The tag carries the color that onClick reads back.
                cell.setTag(colors[x]);

                if (selectedColor == colors[x]) {
                    // A selected color whose darkness is above 0.2 gets the dark check, any other
                    // the light one; unselected cells hide both.
                    if (ColorUtils.getColorDarkness(colors[x]) > .2) {
                        checkCellLight.setVisibility(View.GONE);
                        checkCellDark.setVisibility(View.VISIBLE);
                    } else {
                        checkCellLight.setVisibility(View.VISIBLE);
                        checkCellDark.setVisibility(View.GONE);
                    }
                } else {
                    checkCellLight.setVisibility(View.GONE);
                    checkCellDark.setVisibility(View.GONE);
                }

                // The swatch background must be a GradientDrawable or this cast throws.
                GradientDrawable drawable = (GradientDrawable) colorView.getBackground();
                drawable.setColor(colors[x]);
            }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The target fragment is preferred over the activity as listener.
        if (getTargetFragment() instanceof ColorPickerListener) {
            listener = (ColorPickerListener) getTargetFragment();
        } else if (activity instanceof ColorPickerListener) listener = (ColorPickerListener) activity;
    }

    @Override
    public void onClick(View v) {
        final int color = (int) v.getTag();
        // clickEnabled is never set back to true, so only the first tap in a dialog instance
        // counts.
        if (clickEnabled) {
            clickEnabled = false; //Simple debounce.
            populateColors(color);

            // Dismissal and the callback run on a later message, after this click handler has
            // returned and the check has been redrawn.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {

                    dismissAllowingStateLoss();
                    if (listener != null) listener.onColorSelected(color);
                }
            });
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString("title");
        // view must be set before populateColors, which finds the table through it.
        view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_color_picker, null);
        int selectedColor = getArguments().getInt("selectedColor");
        populateColors(selectedColor);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // An absent name reads as the empty string; with no listener the dialog stays open.
        String backgroundName = getArguments().getString("appBackgroundName", "");
        if (listener != null && !listener.isBackgroundAllowed(backgroundName))
            dismissAllowingStateLoss();
    }

    public interface ColorPickerListener {
        void onColorSelected(int color);

        boolean isBackgroundAllowed(String name);
    }
}
