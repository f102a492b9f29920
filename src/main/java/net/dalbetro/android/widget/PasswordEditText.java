/*
 * Password edit text that opts out of autofill.
 */
package net.dalbetro.android.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class PasswordEditText extends AppCompatEditText {

    public PasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // отключаем автозаполнение на API 26+
    @Override
    public int getAutofillType() {
        // 0 equals View.AUTOFILL_TYPE_NONE; below API 26 the superclass value is kept.
        return Build.VERSION.SDK_INT >= 26 ? 0 : super.getAutofillType();
    }
}
