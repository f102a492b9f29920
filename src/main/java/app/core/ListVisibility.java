/*
 * Visibility modes: shown open, shown closed, always shown, or always hidden.
 */
package app.core;

public enum ListVisibility {
    VisibleOpened,
    VisibleClosed,
    AlwaysVisible,
    AlwaysHidden
}
