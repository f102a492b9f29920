/*
 * Explains why a permission is needed, using the name and description from the arguments. Its
 * button opens this app's details page in system settings, and Cancel only dismisses.
 */
package app.ui;

import app.util.ToastUtils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class PermissionDialogFragment extends BaseDialogFragment {

    public static PermissionDialogFragment createInstance(String permissionName, String permissionDescription) {
        PermissionDialogFragment dialogFragment = new PermissionDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", permissionName);
        args.putString("permissionDescription", permissionDescription);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    private void bindViews(View view) {
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView permissionText = (TextView) view.findViewById(R.id.permissionText);
        // Both texts are shown as passed to createInstance; a missing key gives null, which the
        // TextView shows as empty.
        title.setText(getArguments().getString("title"));
        permissionText.setText(getArguments().getString("permissionDescription"));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.permission_dialog, null);

        bindViews(view);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.setPositiveButton(R.string.systemSettings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent detailsIntent = new Intent();
                detailsIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                // Uri.fromParts gives "package:" followed by the app's package name, which tells
                // the details settings screen which app to show.
                detailsIntent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                try {
                    getActivity().startActivity(detailsIntent);
                } catch (ActivityNotFoundException e) {
                    ToastUtils.showLongToast(getActivity(), e.getMessage());
                }
            }
        });

        return builder.create();
    }
}
