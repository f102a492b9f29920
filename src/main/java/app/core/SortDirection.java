/*
 * Date order: newest first or oldest first.
 */
package app.core;

public enum SortDirection {
    NewestFirst,
    OldestFirst
}
