/*
 * Turns app events into broadcasts. Every method except the widget ones builds a fresh Intent with
 * a fixed action string, adds any payload extras, and hands it to BroadcastSupport for the given
 * context. Receivers match on the action and read extras by the keys used here. The widget methods
 * instead resolve widget ids through BackupScheduler and send a standard app-widget update with
 * Context.sendBroadcast. No method keeps state, so calls are independent and can come in any
 * order.
 */
package app.about;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import app.core.NoteFilter;

import app.auth.AuthRequest;

import app.broadcast.BroadcastSupport;

import app.backup.BackupScheduler;

import net.dalbetro.android.mynotes.appwidget.ViewNoteAppWidgetProvider;

/**
 * Declared abstract and holds only static methods, so it cannot be instantiated directly and needs
 * no setup before use.
 */
public abstract class BroadcastSender {
    /**
     * Carries no extras, like most senders here. Receivers can only match on the action, so the
     * action text must stay identical on both sides.
     */
    public static void sendPremiumTurnedOn(Context context) {
        BroadcastSupport.forContext(context).send(new Intent("net.dalbetro.android.mynotes.PREMIUM_TURNED_ON"));
    }

    /**
     * A new Intent is built on each call, so repeated calls send independent broadcasts rather
     * than updating an earlier one.
     */
    public static void sendProviderDataChanged(Context context) {
        Intent intent = new Intent("net.dalbetro.android.mynotes.PROVIDER_DATA_CHANGED");
        BroadcastSupport.forContext(context).send(intent);
    }

    public static void sendScheduleExactAlarmPermissionGranted(Context context) {
        Intent intent = new Intent("net.dalbetro.android.mynotes.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_GRANTED");
        BroadcastSupport.forContext(context).send(intent);
    }

    public static void sendSearchOptionsChanged(Context context) {
        Intent intent = new Intent("net.dalbetro.android.mynotes.ACTION_SEARCH_OPTIONS_CHANGED");
        BroadcastSupport.forContext(context).send(intent);
    }

    /**
     * The auth request is converted with toParcelable and stored under the extra key "Intent",
     * which receivers must read with that same key. A null authRequest throws a
     * NullPointerException here, before anything is sent.
     */
    public static void sendSyncAuthRequired(Context context, AuthRequest authRequest) {
        Intent intent = new Intent("net.dalbetro.android.mynotes.SYNC_AUTH_REQUIRED").putExtra("Intent", authRequest.toParcelable());
        BroadcastSupport.forContext(context).send(intent);
    }

    public static void sendSyncDataChanged(Context context) {
        BroadcastSupport.forContext(context).send(new Intent("net.dalbetro.android.mynotes.SYNC_DATA_CHANGED"));
    }

    public static void sendSyncGooglePlayServicesRequired(Context context) {
        BroadcastSupport.forContext(context).send(new Intent("net.dalbetro.android.mynotes.SYNC_GOOGLE_PLAY_SERVICES_REQUIRED"));
    }

    /**
     * The progress value is passed through unchecked as an int under "Progress". No range is
     * enforced, so values such as 150 or -1 reach receivers unchanged.
     */
    public static void sendSyncProgressChanged(Context context, int progress) {
        Intent intent = new Intent("net.dalbetro.android.mynotes.SYNC_PROGRESS_CHANGED");
        intent.putExtra("Progress", progress);
        BroadcastSupport.forContext(context).send(intent);
    }

    public static void sendSyncRestartRequired(Context context) {
        BroadcastSupport.forContext(context).send(new Intent("net.dalbetro.android.mynotes.SYNC_RESTART_REQUIRED"));
    }

    public static void sendSyncStatusVisibilityChanged(Context context) {
        BroadcastSupport.forContext(context).send(new Intent("net.dalbetro.android.mynotes.ACTION_SYNC_STATUS_VISIBILITY_CHANGED"));
    }

    public static void sendTagsChanged(Context context) {
        BroadcastSupport.forContext(context).send(new Intent("net.dalbetro.android.mynotes.TAGS_CHANGED"));
    }

    public static void sendThemeChanged(Context context) {
        BroadcastSupport.forContext(context).send(new Intent("net.dalbetro.android.mynotes.THEME_CHANGED"));
    }

    /**
     * Passing null makes sendWidgetUpdate fall back to every widget id instead of a per-note
     * lookup.
     */
    public static void sendWidgetsUpdate(Context context) {
        sendWidgetUpdate(context, null);
    }

    /**
     * Wraps the single id in a one-element array, so note 42 becomes {42} and only widgets tied to
     * that note are targeted.
     */
    public static void sendWidgetUpdateForNote(Context context, long noteId) {
        sendWidgetUpdate(context, new long[]{noteId});
    }

    /**
     * Send intent to update widgets to redraw the given notes.
     * @param noteIds The note ids.
     */
    public static void sendWidgetUpdate(Context context, long[] noteIds) {
        // Null and empty noteIds both select every widget. A non-empty array asks BackupScheduler
        // for just the widgets tied to those notes.
        int[] widgetIds = (noteIds != null && noteIds.length > 0)
                ? BackupScheduler.getWidgetIdsForNotes(noteIds)
                : BackupScheduler.getAllWidgetIds(context);
        // If the lookup returns null or no ids, nothing is sent at all.
        if (widgetIds != null && widgetIds.length > 0) {
            // This explicit component intent reaches only ViewNoteAppWidgetProvider, and it
            // bypasses BroadcastSupport entirely.
            Intent intent = new Intent(context, ViewNoteAppWidgetProvider.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            // The ids travel under the framework's standard extra key, which is where app-widget
            // update handling reads them.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);

            // Sent directly through the context as an ordinary broadcast to the provider class,
            // unlike every other sender in this class.
            context.sendBroadcast(intent);
        }
    }

    public static void sendAppBackgroundChanged(Context context) {
        BroadcastSupport.forContext(context).send(new Intent("net.dalbetro.android.mynotes.APP_BACKGROUND_CHANGED"));
    }

    /**
     * Like its neighbours, this carries no detail of the new setting, only the fact that it
     * changed.
     */
    public static void sendAppLockChanged(Context context) {
        BroadcastSupport.forContext(context).send(new Intent("net.dalbetro.android.mynotes.APP_LOCK_CHANGED"));
    }

    public static void sendAppLockDelayChanged(Context context) {
        BroadcastSupport.forContext(context).send(new Intent("net.dalbetro.android.mynotes.APP_LOCK_DELAY_CHANGED"));
    }

    public static void sendBackupsOnLegacyStorageChanged(Context context) {
        BroadcastSupport.forContext(context).send(new Intent("net.dalbetro.android.mynotes.BACKUPS_ON_LEGACY_STORAGE_CHANGED"));
    }

    public static void sendConnectivityChanged(Context context) {
        Intent intent = new Intent("net.dalbetro.android.mynotes.ACTION_CONNECTIVITY_CHANGED");
        BroadcastSupport.forContext(context).send(intent);
    }

    public static void sendConsentFormDismissed(Context context) {
        Intent intent = new Intent("net.dalbetro.android.mynotes.ACTION_CONSENT_FORM_DISMISSED");
        BroadcastSupport.forContext(context).send(intent);
    }

    public static void sendConsentInfoUpdated(Context context) {
        Intent intent = new Intent("net.dalbetro.android.mynotes.ACTION_CONSENT_INFO_UPDATED");
        BroadcastSupport.forContext(context).send(intent);
    }

    /**
     * Uses the same payload layout as the sync auth broadcast: the toParcelable result goes under
     * "Intent". A null authIntent throws before anything is sent.
     */
    public static void sendDeleteHiddenAppDataAuthRequired(Context context, AuthRequest authIntent) {
        Intent intent = new Intent("net.dalbetro.android.mynotes.DELETE_HIDDEN_APP_DATA_AUTH_REQUIRED")
                .putExtra("Intent", authIntent.toParcelable());
        BroadcastSupport.forContext(context).send(intent);
    }

    public static void sendDeleteHiddenAppDataGooglePlayServicesRequired(Context context) {
        BroadcastSupport.forContext(context).send(new Intent("net.dalbetro.android.mynotes.DELETE_HIDDEN_APP_DATA_GOOGLE_PLAY_SERVICES_REQUIRED"));
    }

    public static void sendFabVisibilityChanged(Context context) {
        BroadcastSupport.forContext(context).send(new Intent("net.dalbetro.android.mynotes.ACTION_FAB_VISIBILITY_CHANGED"));
    }

    public static void sendFoldersChanged(Context context) {
        BroadcastSupport.forContext(context).send(new Intent("net.dalbetro.android.mynotes.FOLDERS_CHANGED"));
    }

    public static void sendLanguageChanged(Context context) {
        BroadcastSupport.forContext(context).send(new Intent("net.dalbetro.android.mynotes.LANGUAGE_CHANGED"));
    }

    public static void sendLastSyncInfoChanged(Context context) {
        Intent intent = new Intent("net.dalbetro.android.mynotes.LAST_SYNC_INFO_CHANGED");
        BroadcastSupport.forContext(context).send(intent);
    }

    public static void sendNavigationDrawerUpdateRequired(Context context) {
        BroadcastSupport.forContext(context).send(new Intent("net.dalbetro.android.mynotes.ACTION_NAVIGATION_DRAWER_UPDATE_REQUIRED"));
    }

    public static void sendNoteAppearanceChanged(Context context) {
        BroadcastSupport.forContext(context).send(new Intent("net.dalbetro.android.mynotes.ACTION_NOTE_APPEARANCE_CHANGED"));
    }

    public static void sendNoteBlackBackgroundChanged(Context context) {
        BroadcastSupport.forContext(context).send(new Intent("net.dalbetro.android.mynotes.ACTION_NOTE_BLACK_BACKGROUND_CHANGED"));
    }

    /**
     * Delegates with a null field, which leaves the NoteField extra out entirely.
     */
    public static void sendNoteChanged(Context context, long noteId) {
        sendNoteChanged(context, noteId, null);
    }

    /**
     * NoteId is always set. NoteField is added only for a non-null filter, and it carries the
     * enum's ordinal. Reordering the NoteFilter constants therefore changes the integers that
     * receivers see. Receivers can detect that no field was given by the extra being absent.
     */
    public static void sendNoteChanged(Context context, long noteId, NoteFilter noteField) {
        Intent intent = new Intent("net.dalbetro.android.mynotes.NOTE_CHANGED");
        intent.putExtra("NoteId", noteId);
        if (noteField != null)
            intent.putExtra("NoteField", noteField.ordinal());
        BroadcastSupport.forContext(context).send(intent);
    }

    public static void sendNoteDateVisibilityChanged(Context context) {
        BroadcastSupport.forContext(context).send(new Intent("net.dalbetro.android.mynotes.NOTE_DATE_VISIBILITY_CHANGED"));
    }

    public static void sendNoteInformationBarVisibilityChanged(Context context) {
        BroadcastSupport.forContext(context).send(new Intent("net.dalbetro.android.mynotes.NOTE_INFORMATION_BAR_VISIBLITY_CHANGED"));
    }

    public static void sendNoteKeepScreenOnChanged(Context context) {
        BroadcastSupport.forContext(context).send(new Intent("net.dalbetro.android.mynotes.ACTION_NOTE_KEEP_SCREEN_ON_CHANGED"));
    }

    public static void sendNoteListUpdateRequired(Context context) {
        BroadcastSupport.forContext(context).send(new Intent("net.dalbetro.android.mynotes.ACTION_NOTE_LIST_UPDATE_REQUIRED"));
    }

    /**
     * The note id goes under the same "NoteId" key that NOTE_CHANGED uses, so a receiver can read
     * both broadcasts the same way.
     */
    public static void sendNoteReminderFired(Context context, long noteId) {
        Intent intent = new Intent("net.dalbetro.android.mynotes.NOTE_REMINDER_FIRED");
        intent.putExtra("NoteId", noteId);
        BroadcastSupport.forContext(context).send(intent);
    }

    public static void sendNoteTextLengthLimitChanged(Context context) {
        BroadcastSupport.forContext(context).send(new Intent("net.dalbetro.android.mynotes.ACTION_NOTE_TEXT_LENGTH_LIMIT_CHANGED"));
    }

    public static void sendNotesChanged(Context context) {
        BroadcastSupport.forContext(context).send(new Intent("net.dalbetro.android.mynotes.NOTES_CHANGED"));
    }

    /**
     * Pairs with sendPremiumTurnedOn. The two differ only in action, so a receiver tells on from
     * off by the action alone.
     */
    public static void sendPremiumTurnedOff(Context context) {
        BroadcastSupport.forContext(context).send(new Intent("net.dalbetro.android.mynotes.PREMIUM_TURNED_OFF"));
    }
}
