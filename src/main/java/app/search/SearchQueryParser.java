package app.search;

import java.util.ArrayList;
import java.util.List;

import app.core.SearchMode;

/**
 * Turns the typed search text into the items a note must all contain (NoteDataStore.getNoteIdsForQuery).
 */
public abstract class SearchQueryParser {

    /**
     * SearchAllWords gives each whitespace-separated word; SearchExactPhrase gives the trimmed
     * text as one item. Blank text gives no items.
     */
    public static String[] splitQuery(String searchQuery, SearchMode searchMode) {
        String trimmed = searchQuery == null ? "" : searchQuery.trim();
        if (trimmed.isEmpty()) {
            return new String[0];
        }
        if (searchMode == SearchMode.SearchExactPhrase) {
            return new String[] { trimmed };
        }
        List<String> words = new ArrayList<>();
        for (String word : trimmed.split("\\s+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words.toArray(new String[0]);
    }
}
