/*
 * Holds a calendar year and quarter number, built either from epoch milliseconds or by parsing
 * "year-quarter" text. toString writes that same text form back, and equality compares both
 * fields.
 */
package app.about;

import app.util.DateTimeUtils;

import java.util.Calendar;

public class YearQuarter {
    private int quarter;

    private int year;

    public YearQuarter(long timeInMillis) {
        Calendar cal = DateTimeUtils.calendarFromMillis(timeInMillis);
        year = cal.get(Calendar.YEAR);
        // Calendar months are 0-based, so adding 1 gives 1 to 12. For example, May gives 5, and
        // ceil(5/3) = 2.
        quarter = toQuarter(cal.get(Calendar.MONTH) + 1);
    }

    public YearQuarter(String quarter) {
        String[] parts = quarter.split("-");
        // Input without exactly two parts leaves both fields at 0. "2024-x" sets year 2024 and
        // then leaves the quarter at 0, because the second parse throws.
        if (parts.length == 2) {
            try {
                year = Integer.valueOf(parts[0]);
                this.quarter = Integer.valueOf(parts[1]);
            } catch (NumberFormatException ignored) {
            }
        }
    }

    private int toQuarter(int month) {
        return (int)Math.ceil((double) month / 3);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other == null) || !(other instanceof YearQuarter)) {
            return false;
        }
        YearQuarter otherObject = (YearQuarter) other;
        return this.year == otherObject.year && this.quarter == otherObject.quarter;
    }

    @Override
    public int hashCode() {
        // Equal objects give equal products, so this stays consistent with equals. For example,
        // 2024-2 hashes to 4048.
        return year * quarter;
    }

    @Override
    public String toString() {
        return year + "-" + quarter;
    }
}
