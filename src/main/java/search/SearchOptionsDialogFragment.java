package search;

import app.about.AppPreferences;
import app.about.BroadcastSender;
import app.core.SearchMode;
import app.ui.BaseDialogFragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import net.dalbetro.android.mynotes.R;

/**
 * Picks how a search matches: all words or the exact phrase. A change is stored in AppPreferences
 * and announced with ACTION_SEARCH_OPTIONS_CHANGED, so the searching list reloads.
 */
public class SearchOptionsDialogFragment extends BaseDialogFragment {

    public static SearchOptionsDialogFragment newInstance() {
        return new SearchOptionsDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Item order follows the SearchMode ordinals.
        String[] items = {getString(R.string.search_option_all_words), getString(R.string.search_option_exact_phrase)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.search_options_title);
        builder.setSingleChoiceItems(items, AppPreferences.getSearchType().ordinal(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SearchMode searchMode = SearchMode.values()[which];
                if (searchMode != AppPreferences.getSearchType()) {
                    AppPreferences.setSearchType(searchMode);
                    BroadcastSender.sendSearchOptionsChanged(getActivity());
                }
                dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        return builder.create();
    }
}
