/*
 * Three backup settings: disabled, Wi-Fi only, or Wi-Fi or mobile network.
 */
package app.core;

public enum BackupMode {
    Disabled,
    Enabled_WifiOnly,
    Enabled_WifiOrMobileNetwork
}
