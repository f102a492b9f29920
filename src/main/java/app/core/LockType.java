package app.core;

/**
 * The app lock: none, a PIN or a password. Stored by name (SecurityDao key appLockType).
 */
public enum LockType {
    None,
    Pin,
    Password
}
