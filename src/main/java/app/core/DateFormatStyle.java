/*
 * Three date format lengths, each tied to a string resource that getLabel resolves through a
 * Context.
 */
package app.core;

import android.content.Context;

import net.dalbetro.android.mynotes.R;

public enum DateFormatStyle {
    Long(R.string.longFormatMode),
    Medium(R.string.mediumFormatMode),
    Short(R.string.shortFormatMode);

    private final int labelResId;

    DateFormatStyle(int labelResId) {
        this.labelResId = labelResId;
    }

    public String getLabel(Context context) {
        return context.getString(labelResId);
    }
}
