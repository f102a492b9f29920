package app.search;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.widget.TextView;

import app.core.SearchMode;

import net.dalbetro.android.mynotes.R;

/**
 * Sets a text on a view with the search terms marked. The terms are split as the search splits
 * them (SearchQueryParser), and every occurrence is marked, ignoring case, until the budget of
 * marked characters runs out. Spans already on the text are kept.
 */
public abstract class TextHighlighter {

    private static int indexOfIgnoreCase(String text, String term, int from) {
        for (int i = from; i <= text.length() - term.length(); i++) {
            if (text.regionMatches(true, i, term, 0, term.length())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the number of characters marked, so a caller can share one budget over several
     * views.
     */
    public static int highlight(TextView view, CharSequence text, String searchText, SearchMode searchMode, int budget) {
        SpannableString span = new SpannableString(text != null ? text : "");
        String plain = span.toString();
        int color = view.getContext().getResources().getColor(R.color.search_highlight);
        int used = 0;

        for (String term : SearchQueryParser.splitQuery(searchText, searchMode)) {
            int start = indexOfIgnoreCase(plain, term, 0);
            while (start >= 0 && used + term.length() <= budget) {
                span.setSpan(new BackgroundColorSpan(color), start, start + term.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                used += term.length();
                start = indexOfIgnoreCase(plain, term, start + term.length());
            }
        }

        view.setText(span);
        return used;
    }
}
