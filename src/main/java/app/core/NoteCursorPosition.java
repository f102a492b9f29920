package app.core;

/**
 * Where the editor puts the cursor when a note opens. Stored by name (AppPreferences).
 */
public enum NoteCursorPosition {
    Default,
    End
}
