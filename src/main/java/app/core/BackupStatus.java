/*
 * Outcomes a backup can report: never run, running, succeeded, canceled, or failed with a general
 * or specific cause.
 */
package app.core;

public enum BackupStatus {
    Never,
    InProgress,
    Success,
    Canceled,
    Failure,
    Failure_NoPermission,
    Failure_NoGoogleAccount,
    Failure_GooglePlayServices,
    Failure_Auth,
    Failure_Version,
    Failure_Password
}
