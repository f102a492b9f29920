/*
 * Dialog for adding a tag or renaming one. onCreate looks up the tag from the "tagId" argument,
 * and a null tag means a new one. onCreateDialog builds an alert with the name prefilled and, once
 * the dialog is shown, replaces the OK handling. Input is validated first, then saved by
 * CreateTagTask or UpdateTagTask, announced by broadcast and toast, and the dialog is dismissed.
 */
package app.tags;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import app.about.BroadcastSender;
import app.notes.Tag;
import app.tasks.CreateTagTask;
import app.tasks.UpdateTagTask;
import app.ui.BaseDialogFragment;
import app.ui.BaseToolbarActivity;
import app.util.ToastUtils;

import java.util.List;

public class TagEditDialogFragment extends BaseDialogFragment {
    private Tag tag = null;

    /**
     * Rejects blank trimmed input, then scans every tag for an exact name match. Editing "Work"
     * and keeping "Work" passes, because the tag's own name is skipped. The match is
     * case-sensitive, so "work" does not clash with "Work".
     */
    private boolean validateInput() {
        if (TextUtils.isEmpty(getInputText())) {
            showError(R.string.error_empty_tag_name);
            return false;
        }

        for (Tag other : (List<Tag>) appComponent.getSettings().listTags(false)) {
            // For a new tag the comparison value is "", so only a tag with an empty name would be
            // skipped.
            if (other.getName().equals(tag != null ? tag.getName() : "")) {
                continue;
            }
            if (other.getName().equals(getInputText())) {
                showError(R.string.error_duplicate_tag_name);
                return false;
            }
        }

        return true;
    }

    private String getInputText() {
        return getNameEditText().getText().toString().trim();
    }

    private EditText getNameEditText() {
        // Looks the field up in the live dialog, so it works only after the dialog exists.
        return (EditText) getDialog().findViewById(R.id.name_edit_text);
    }

    private EditText findNameEditText(View view) {
        return (EditText) view.findViewById(R.id.name_edit_text);
    }

    private boolean isNewTag() {
        return tag == null;
    }

    public static TagEditDialogFragment newInstance() {
        // isNewTag is true only if the lookup in onCreate yields null for this id.
        return newInstance(-1L);
    }

    public static TagEditDialogFragment newInstance(long tagId) {
        TagEditDialogFragment fragment = new TagEditDialogFragment();

        Bundle args = new Bundle();
        args.putLong("tagId", tagId);
        fragment.setArguments(args);

        return fragment;
    }

    private void saveTag() {
        if (isNewTag()) {
            new CreateTagTask((BaseToolbarActivity) getActivity(), getInputText()).execute();
        } else {
            // An unchanged name returns early: no task, broadcast or toast, though onClick still
            // dismisses the dialog.
            if (tag.getName().equals(getInputText())) {
                return;
            }
            // The tag object is renamed before the update task is built from it.
            tag.setName(getInputText());
            new UpdateTagTask((BaseToolbarActivity) getActivity(), tag).execute();
        }
        // Reached for both create and rename.
        BroadcastSender.sendTagsChanged(getActivity());
        ToastUtils.showLongToast(getActivity(), R.string.tag_saved);
    }

    private void showError(int resourceId) {
        getNameEditText().setError(getString(resourceId));
        getNameEditText().requestFocus();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bundle.getLong returns 0 when "tagId" is absent.
        long id = getArguments().getLong("tagId");
        tag = preferences.getTagById(id);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View content = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_tag_editor, null);

        // Prefills only on first creation, so the restored text is not overwritten when the
        // fragment is recreated.
        if (savedInstanceState == null) {
            if (!isNewTag()) {
                findNameEditText(content).setText(tag.getName());
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (isNewTag()) {
            builder.setTitle(R.string.title_add_tag);
        } else {
            builder.setTitle(R.string.title_edit_tag);
        }
        builder.setView(content);
        // Null listeners here; the positive button gets its real listener in onShow below.
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, null);

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog1) {
                // Skips wiring if the fragment is no longer attached to an activity.
                if (!isAdded()) {
                    return;
                }
                // Replace the default click handling so the dialog stays open on invalid input
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (validateInput()) {
                            saveTag();
                            // Dismisses only after valid input, so a rejected name leaves the
                            // dialog open with the error shown.
                            TagEditDialogFragment.this.dismiss();
                        }
                    }
                });
            }
        });

        return dialog;
    }
}
