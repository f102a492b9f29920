/*
 * Edit text that opts out of autofill on Android 8.0 and later by reporting AUTOFILL_TYPE_NONE,
 * which is 0; earlier releases keep the default type.
 */
package net.dalbetro.android.util;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class PasswordEditText extends AppCompatEditText {
    public PasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getAutofillType() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            return 0;
        }
        else {
            return super.getAutofillType();
        }
    }
}
