/*
 * Which timestamp a date sort uses: creation or last update.
 */
package app.core;

public enum DateSortField {
    Created,
    Updated
}
