/*
 * Calendar periods for date grouping, from coarsest, year, to finest, day.
 */
package app.core;

public enum DateGroupPeriod {
    Year,
    Month,
    Week,
    Day
}
