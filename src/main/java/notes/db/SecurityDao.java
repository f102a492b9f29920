/*
 * Keeps app lock settings and secrets as key/value rows in the security table. Non-empty secret
 * values (password, PIN, recovery address, one-time code) and the encrypted-flag marker go through
 * EncodedStrings.encode on write and decode on read, while hints and plain options are stored as
 * text. Many settings are cached in nullable fields that stay null until the first getter reads
 * the row, and their setters update the field and the row together. Enum settings are stored by
 * constant name and fall back to a default when the stored text is empty or matches no constant.
 */
package notes.db;

import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import app.core.AppLockDelay;
import app.core.LockType;
import app.crypto.EncodedStrings;
import app.util.StringUtils;

import java.util.HashSet;
import java.util.Random;

/**
 * Dao class for security table.
 */
public class SecurityDao extends KeyValueStore {

    /**
     * These three key names are built once at class load from the same decoded and reversed prefix
     * plus a fixed suffix. Each flag's getter and setter use the same constant, so they read and
     * write the same row.
     */
    private static final String encryptedFlagKey = StringUtils.reverse2(EncodedStrings.decode("")) + "encryptedFlag";
    private static final String flagOKey = StringUtils.reverse2(EncodedStrings.decode("")) + "flagO";
    private static final String flagPKey = StringUtils.reverse2(EncodedStrings.decode("")) + "flagP";

    // Memory cache
    private LockType appLockType = null;
    /**
     * null marks a setting not yet loaded. Each getter loads its setting once per instance, and
     * the matching setter replaces the cached value.
     */
    private AppLockDelay appLockDelay = null;
    private Boolean widgetLockNewNote = null;
    private Boolean widgetsLockChooseNote = null;
    private Boolean widgetsLockNote = null;
    private Boolean notificationsLockNote = null;
    private Boolean encryptedFlag = null;
    private Boolean flagO = null;
    private Boolean flagP = null;
    private Boolean unlockWithFingerprint = null;

    public SecurityDao(SQLiteOpenHelper dbHelper) {
        super(dbHelper);
    }

    @Override
    protected String getTableName() {
        return "security";
    }

    /**
     * Builds a string of six distinct decimal digits. Each draw is from 0-9, and a digit is
     * appended only the first time it appears, so the loop ends once six different digits have
     * been seen. For example, draws 3,3,7,0,7,1,9,4 give "370194".
     */
    private String generateSupportIdentifier() {
        StringBuilder encryptedDigits = new StringBuilder();
        Random random = new Random();
        HashSet<Integer> set = new HashSet<>();
        while (set.size() < 6) {
            final int nextInt = random.nextInt(10);
            if (!set.contains(nextInt)) {
                set.add(nextInt);
                encryptedDigits.append(nextInt);
            }
        }
        return encryptedDigits.toString();
    }

    public void removeSupportIdentifier() {
        remove("supportIdentifier");
    }

    public AppLockDelay getAppLockDelay() {
        if (appLockDelay == null) {
            String value = getString("appLockDelay");
            if (!TextUtils.isEmpty(value)) {
                try {
                    // valueOf throws for a name that matches no constant. That case and an empty
                    // value both resolve to NoDelay, which is then cached.
                    appLockDelay = AppLockDelay.valueOf(value);
                } catch (Exception e) {
                    appLockDelay = AppLockDelay.NoDelay;
                }
            } else {
                appLockDelay = AppLockDelay.NoDelay;
            }
        }
        return appLockDelay;
    }

    public LockType getAppLockType() {
        if (appLockType == null) {
            String value = getString("appLockType");
            if (!TextUtils.isEmpty(value)) {
                try {
                    // Same fallback as the delay: unknown or empty text becomes LockType.None and
                    // is cached.
                    appLockType = LockType.valueOf(value);
                } catch (Exception e) {
                    appLockType = LockType.None;
                }
            } else {
                appLockType = LockType.None;
            }
        }
        return appLockType;
    }

    public boolean isFlagO() {
        if (flagO == null) {
            // setFlagO writes the text true or removes the key, and an absent key reads as false
            // through the default given here.
            flagO = getBoolean(flagOKey, false);
        }
        return flagO;
    }

    public boolean isFlagP() {
        if (flagP == null) {
            flagP = getBoolean(flagPKey, false);
        }
        return flagP;
    }

    public boolean isEncryptedFlag() {
        if (encryptedFlag == null) {
            // The stored value is encoded, and it counts only if it decodes to "true", ignoring
            // case. A missing value or a failing decode gives false, and that result is cached
            // too.
            String flag = getString(encryptedFlagKey);
            if (!TextUtils.isEmpty(flag)) {
                try {
                    flag = EncodedStrings.decode(flag);
                    encryptedFlag = Boolean.TRUE.toString().equalsIgnoreCase(flag);
                } catch (Exception e) {
                    encryptedFlag = false;
                }
            } else {
                encryptedFlag = false;
            }
        }
        return encryptedFlag;
    }

    public boolean isNotificationsLockNote() {
        if (notificationsLockNote == null) {
            // An unset row counts as true here, as it does for the three widget settings below.
            notificationsLockNote = getBoolean("notificationsLockNote", true);
        }
        return notificationsLockNote;
    }

    public String getPassword() {
        // getPassword and getPin call decode without the try/catch used by the recovery getters,
        // so a decode exception reaches the caller.
        return EncodedStrings.decode(getString("password"));
    }

    public String getPasswordHint() {
        return getString("passwordHint");
    }

    public String getPin() {
        return EncodedStrings.decode(getString("pin"));
    }

    public String getPinHint() {
        return getString("pinHint");
    }

    public String getRecoveryEmailAddress() {
        // ret starts empty, so a missing or undecodable value returns "" instead of throwing.
        String ret = "";
        try {
            ret = EncodedStrings.decode(getString("recoveryEmailAddress"));
        } catch (Exception ignore) {
            // Do nothing.
        }
        return ret;
    }

    public String getRecoveryOneTimeCode() {
        String ret = "";
        try {
            ret = EncodedStrings.decode(getString("recoveryOneTimeCode"));
        } catch (Exception ignore) {
            // Do nothing.
        }
        return ret;
    }

    public String getSupportIdentifier() {
        // The identifier is created lazily. The first call with no stored value generates one and
        // saves it, and later calls return that same value until removeSupportIdentifier deletes
        // the row.
        String identifier = getString("supportIdentifier");
        if (TextUtils.isEmpty(identifier)) {
            identifier = generateSupportIdentifier();
            putString("supportIdentifier", identifier);
        }

        return identifier;
    }

    public boolean isUnlockWithFingerprint() {
        if (unlockWithFingerprint == null) {
            unlockWithFingerprint = getBoolean("unlockWithFingerprint", false);
        }
        return unlockWithFingerprint;
    }

    public boolean isWidgetsLockChooseNote() {
        if (widgetsLockChooseNote == null) {
            widgetsLockChooseNote = getBoolean("widgetsLockChooseNote", true);
        }
        return widgetsLockChooseNote;
    }

    public boolean isWidgetLockNewNote() {
        if (widgetLockNewNote == null) {
            widgetLockNewNote = getBoolean("widgetLockNewNote", true);
        }
        return widgetLockNewNote;
    }

    public boolean isWidgetsLockNote() {
        if (widgetsLockNote == null) {
            widgetsLockNote = getBoolean("widgetsLockNote", true);
        }
        return widgetsLockNote;
    }

    public void setAppLockDelay(AppLockDelay value) {
        appLockDelay = value;
        putString("appLockDelay", value.name());
    }

    public void setAppLockType(LockType value) {
        appLockType = value;
        putString("appLockType", value.name());
    }

    public void setFlagO(boolean value) {
        this.flagO = value;
        // false removes the row instead of storing "false"; the next read then falls back to the
        // default false.
        if (value) {
            putString(flagOKey, Boolean.TRUE.toString());
        } else {
            remove(flagOKey);
        }
    }

    public void setFlagP(boolean value) {
        this.flagP = value;
        if (value) {
            putString(flagPKey, Boolean.TRUE.toString());
        } else {
            remove(flagPKey);
        }
    }

    public void setEncryptedFlag(boolean value) {
        this.encryptedFlag = value;
        if (value) {
            // The true marker is encoded before storing, which matches the decode in
            // isEncryptedFlag.
            putString(encryptedFlagKey, EncodedStrings.encode(Boolean.TRUE.toString()));
        } else {
            remove(encryptedFlagKey);
        }
    }

    public void setNotificationsLockNote(boolean value) {
        // Unlike the flag setters, false is stored as explicit text here, because a removed row
        // would read back as the default true.
        notificationsLockNote = value;
        if (value) {
            putString("notificationsLockNote", Boolean.TRUE.toString());
        } else {
            putString("notificationsLockNote", Boolean.FALSE.toString());
        }
    }

    public void setPassword(String value) {
        // Empty or null input is stored as empty text without encoding; any other value is stored
        // encoded.
        if (TextUtils.isEmpty(value)) {
            putString("password", "");
        } else {
            putString("password", EncodedStrings.encode(value));
        }
    }

    public void setPasswordHint(String value) {
        putString("passwordHint", value);
    }

    public void setPin(String value) {
        if (TextUtils.isEmpty(value)) {
            putString("pin", "");
        } else {
            putString("pin", EncodedStrings.encode(value));
        }
    }

    public void setPinHint(String value) {
        putString("pinHint", value);
    }

    public void setRecoveryEmailAddress(String emailAddress) {
        // An empty address is stored as plain empty text. getRecoveryEmailAddress decodes it
        // inside its try/catch, so a failed decode still yields "".
        if (TextUtils.isEmpty(emailAddress)) {
            putString("recoveryEmailAddress", "");
        } else {
            putString("recoveryEmailAddress", EncodedStrings.encode(emailAddress));
        }
    }

    public void setRecoveryOneTimeCode(String code) {
        if (TextUtils.isEmpty(code)) {
            putString("recoveryOneTimeCode", "");
        } else {
            putString("recoveryOneTimeCode", EncodedStrings.encode(code));
        }
    }

    public void setUnlockWithFingerprint(boolean value) {
        // The cache and the row are updated together, so isUnlockWithFingerprint needs no further
        // read after this.
        unlockWithFingerprint = value;
        if (value) {
            putString("unlockWithFingerprint", Boolean.TRUE.toString());
        } else {
            putString("unlockWithFingerprint", Boolean.FALSE.toString());
        }
    }

    public void setWidgetsLockChooseNote(boolean value) {
        // Same pattern for the widget settings: both true and false are written explicitly,
        // because their getters default to true when the row is absent.
        widgetsLockChooseNote = value;
        if (value) {
            putString("widgetsLockChooseNote", Boolean.TRUE.toString());
        } else {
            putString("widgetsLockChooseNote", Boolean.FALSE.toString());
        }
    }

    public void setWidgetLockNewNote(boolean value) {
        widgetLockNewNote = value;
        if (value) {
            putString("widgetLockNewNote", Boolean.TRUE.toString());
        } else {
            putString("widgetLockNewNote", Boolean.FALSE.toString());
        }
    }

    public void setWidgetsLockNote(boolean value) {
        widgetsLockNote = value;
        if (value) {
            putString("widgetsLockNote", Boolean.TRUE.toString());
        } else {
            putString("widgetsLockNote", Boolean.FALSE.toString());
        }
    }
}
