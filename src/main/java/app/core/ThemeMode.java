/*
 * Theme choices: light, dark, or follow the system.
 */
package app.core;

public enum ThemeMode {
    Light,
    Dark,
    SystemDefault
}
