/*
 * Search modes: match all words or the exact phrase.
 */
package app.core;

public enum SearchMode {
    SearchAllWords,
    SearchExactPhrase
}
