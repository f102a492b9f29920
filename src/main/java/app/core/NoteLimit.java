/*
 * List size caps, each with a label resource. NoLimit stores -1 as a sentinel that isUnlimited
 * tests, so check isUnlimited before treating getLimit as a count.
 */
package app.core;

import net.dalbetro.android.mynotes.R;

public enum NoteLimit {
    Limit_20000(20000, R.string.listLimit20000),
    Limit_50000(50000, R.string.listLimit50000),
    Limit_100000(100000, R.string.listLimit100000),
    NoLimit(-1, R.string.listLimitNoLimit);

    private final int limit;
    private final int labelResId;

    NoteLimit(int limit, int labelResId) {
        this.limit = limit;
        this.labelResId = labelResId;
    }

    public int getLabelResId() {
        return labelResId;
    }

    public int getLimit() {
        return limit;
    }

    public boolean isUnlimited() {
        return limit == -1;
    }
}
