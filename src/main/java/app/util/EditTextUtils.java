/*
 * Sets the text cursor drawable of an EditText from a resource id.
 */
package app.util;

import android.widget.EditText;

public abstract class EditTextUtils {

    public static void setCursorDrawable(EditText editText, int resId) {
        editText.setTextCursorDrawable(resId);
    }
}
