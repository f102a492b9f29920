package app.util;

import android.text.TextUtils;
import android.util.Patterns;

/**
 * Checks the format of an email address, such as the app lock's recovery address.
 */
public abstract class EmailValidator {

    public static boolean isValid(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
