/*
 * Stores the app's user settings in static fields backed by two SharedPreferences files and a
 * notes repository, so any screen can read or change a setting without holding an instance.
 * initialize must run first. It keeps the repository, opens the default preferences, and opens a
 * private "app_lock_preferences" file that only the last-touch time uses. Most getters treat a
 * null field as "not loaded yet": they read the key once, cache the result, and fall back to a
 * default when the stored value has the wrong type or names no enum constant. Setters update the
 * cache and write through with apply(). Navigation, sort and grouping settings take a LaunchType
 * and keep separate copies for normal launches, Backup and WidgetSelectNote, and drawer-view
 * changes are announced through ActionBroadcaster.
 */
package app.about;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.TextView;

import app.R;
import app.core.AccentColor;
import app.core.ColorTheme;
import app.core.DateFormatStyle;
import app.core.DateGroupPeriod;
import app.core.DateSortField;
import app.core.ExpandMode;
import app.core.FolderSortType;
import app.core.Language;
import app.core.LaunchType;
import app.core.ListVisibility;
import app.core.NavigationItem;
import app.core.NoteCursorPosition;
import app.core.NoteGrouping;
import app.core.NoteLimit;
import app.core.NoteSortType;
import app.core.SearchMode;
import app.core.SortDirection;
import app.core.ThemeMode;
import app.search.ActionBroadcaster;
import app.export.ExportSettings.DateRange;
import app.export.ExportSettings.ExportFileType;

import java.util.HashMap;

public abstract class AppPreferences {
    /**
     * The repository handed to initialize. Only isAppLockEnabled and setAppLockEnabled go through
     * it, so the app-lock flag lives there and not in either preferences file.
     */
    private static notes.db.NotesRepository appLockStore;
    /**
     * defaultPreferences is the app's default SharedPreferences and holds almost every key here.
     * appLockPreferences is a separate private file used only for LastTouchTime. Both stay null
     * until initialize runs.
     */
    private static SharedPreferences defaultPreferences, appLockPreferences;

    private static ExpandMode defaultNoteGrouping = ExpandMode.ExpandAll;
    /**
     * Copied from the note default when the class loads, so both groupings start as ExpandAll.
     * Reassigning defaultNoteGrouping later does not change this value. This value is also what
     * getReminderGrouping and setReminderGrouping substitute for ExpandMode.None.
     */
    private static ExpandMode defaultReminderGrouping = defaultNoteGrouping;
    /**
     * These defaults and defaultNavigationDrawerView are public and not final, so other code can
     * reassign them. A getter that has not cached its value yet, and resetWidgetSettings, read
     * whatever value they hold at that moment.
     */
    public static DateGroupPeriod defaultNoteGroupBy = DateGroupPeriod.Month;
    public static NoteGrouping defaultNoteSortBy = NoteGrouping.Date;
    public static DateSortField defaultNoteSortByDate = DateSortField.Created;
    public static SortDirection defaultNoteSortByDirection = SortDirection.NewestFirst;
    public static NavigationItem defaultNavigationDrawerView = NavigationItem.Notes;
    private static DateRange defaultExportDateRange = DateRange.AllTime;
    private static ExportFileType defaultExportFileType = ExportFileType.Text;
    private final static SearchMode defaultSearchType = SearchMode.SearchAllWords;

    /**
     * For every setting below, null means "not read yet", and the first getter call loads it from
     * preferences. The backup* fields follow the same rule under their own Backup-prefixed keys.
     * The widget* fields start at a default and are never persisted, so they return to their
     * defaults whenever the process restarts.
     */
    private static ExpandMode noteGrouping = null;
    private static ExpandMode backupNoteGrouping = null;
    private static ExpandMode widgetNoteGrouping = defaultNoteGrouping;
    private static ExpandMode reminderGrouping = null;
    private static ExpandMode backupReminderGrouping = null;
    private static ExpandMode widgetReminderGrouping = defaultReminderGrouping;
    private static DateGroupPeriod noteGroupBy = null;
    private static DateGroupPeriod backupNoteGroupBy = null;
    private static DateGroupPeriod widgetNoteGroupBy = defaultNoteGroupBy;
    private static NoteGrouping noteSortBy = null;
    private static NoteGrouping backupNoteSortBy = null;
    private static NoteGrouping widgetNoteSortBy = defaultNoteSortBy;
    private static DateSortField noteSortByDate = null;
    private static DateSortField backupNoteSortByDate = null;
    private static DateSortField widgetNoteSortByDate = defaultNoteSortByDate;
    private static SortDirection noteSortByDirection = null;
    private static SortDirection backupNoteSortByDirection = null;
    private static SortDirection widgetNoteSortByDirection = defaultNoteSortByDirection;
    private static NoteSortType folderSortBy = null;
    private static FolderSortType tagSortBy = null;
    /**
     * Unlike the other backup fields, backupNavigationDrawerView starts at the default and not at
     * null, and it is never written to preferences. Only setNavigationDrawerView and
     * resetBackupNavigation change it. navigationDrawerView is the only one of the three that is
     * loaded from and saved to preferences.
     */
    private static NavigationItem navigationDrawerView = null, backupNavigationDrawerView = defaultNavigationDrawerView, widgetNavigationDrawerView = defaultNavigationDrawerView;
    /**
     * Boxed so that null can mean "not loaded yet". The getters fill them from preferences, with 0
     * when the key is absent or unreadable.
     */
    private static Long navigationDrawerFolderId = null, navigationDrawerTagId = null;
    /**
     * Primitive longs start at 0 and exist only in memory. After a restart the Backup and widget
     * folder and tag ids are 0 until setNavigationDrawerFolderId or setNavigationDrawerTagId
     * assigns them.
     */
    private static long backupNavigationDrawerFolderId, backupNavigationDrawerTagId, widgetNavigationDrawerFolderId, widgetNavigationDrawerTagId;
    private static Boolean navigationDrawerLearned = null, backupNavigationDrawerLearned = null, navigationDrawerPremiumVisible = null, navigationDrawerSettingsVisible = null
            , navigationDrawerTrashVisible = null, navigationDrawerStarredVisible = null
            , navigationDrawerFoldersVisible = null, navigationDrawerRemindersVisible = null, navigationDrawerSyncStatusVisible = null
            , appLockEnabled = null;
    private static Integer changeLogVersion = null;
    private static Language appLocale = null;
    private static ColorTheme appTheme = null;
    private static Boolean floatingActionButtonVisible = null;
    private static Boolean linkTypeEmailAddressVisible = null, linkTypeWebAddressVisible = null, linkTypePhoneNumberVisible = null;
    private static Boolean addTitle = null;
    private static Integer noteListFontSizePerc = null;
    private static DateFormatStyle noteListDateFormat = null;
    private static Boolean noteListDateVisible = null, noteListFolderVisible = null, noteListTitleVisible = null, noteListTextVisible = null;
    private static AccentColor appWidgetsBackgroundColor = null;
    private static ListVisibility noteInfoBarVisibility = null;
    private static Boolean noteEditAllowed = null, doubleTapToEdit = null, navigationDrawerFoldersExpanded = null, navigationDrawerTagsExpanded = null, autoSave = null;
    private static ThemeMode appBackground = null;
    private static String notificationRingtoneUri = null, notificationRingtoneTitle = null;
    private static Boolean moveCursorToEnd = null;
    private static ExportFileType lastExportFileType = null;
    private static DateRange lastExportDateRange = null;
    private static Boolean noteDateVisible = null, noteShowToastSaved = null
            , exportToTextFileDateVisible = null, exportToTextFileFolderVisible = null, exportToTextFileTitleVisible = null, exportToTextFileTextVisible = null
            , exportToHtmlFileDateVisible = null, exportToHtmlFileFolderVisible = null, exportToHtmlFileTitleVisible = null, exportToHtmlFileTextVisible = null
            , exportToPdfFileDateVisible = null, exportToPdfFileFolderVisible = null, exportToPdfFileTitleVisible = null, exportToPdfFileTextVisible = null;
    private static Long lastExportCustomStartDate = null, lastExportCustomEndDate = null;
    private static Boolean noteBlackBackground = null;
    private static Boolean noteKeepScreenOn = null;
    private static Long lastTouchTime = null;
    private static NoteLimit noteTextLengthLimit = null;
    /**
     * Supplied from outside through setSystemDarkTheme and never persisted. Until that call it is
     * false, so getEffectiveAppBackground resolves SystemDefault to Light.
     */
    private static boolean systemDarkTheme = false;
    private static String selectedStorageBackupTempFileName = null, selectedStorageExportTempFileName = null;
    private static NoteCursorPosition noteCursorPosition = null;
    private static SearchMode searchType = null;
    /**
     * Caches isStateSaved results per key, where the key is the view-model name plus
     * "StateSavedToFile". Any entry, true or false, skips the preferences read on later calls.
     */
    private final static HashMap stateSavedMap = new HashMap<String, Boolean>();

    public static void setOneTimeCodeSendTime(long value) {
        defaultPreferences.edit().putLong("OneTimeCodeSendTime", value).apply();
    }

    /**
     * Not cached: each call reads preferences directly. The result is 0 when
     * setOneTimeCodeSendTime was never called.
     */
    public static long getOneTimeCodeSendTime() {
        return defaultPreferences.getLong("OneTimeCodeSendTime", 0);
    }

    /**
     * A true value stores the key. A false value removes the key and does not store false, so the
     * file only ever holds true entries and isStateSaved's default of false covers the removed
     * case. The map is updated first so that an isStateSaved call right after sees the new value.
     * Example: setStateSaved("Notes", false) caches false under "NotesStateSavedToFile" and
     * removes that key.
     */
    public static void setStateSaved(String viewModelName, boolean value) {
        String key = viewModelName + "StateSavedToFile";
        stateSavedMap.put(key, value);

        SharedPreferences.Editor e = defaultPreferences.edit();
        if (value) {
            e.putBoolean(key, true);
        } else {
            e.remove(key);
        }
        e.apply();
    }

    public static boolean isStateSaved(String viewModelName) {
        String key = viewModelName + "StateSavedToFile";
        // A missing map entry triggers one preferences read. If the stored value is not a boolean,
        // getBoolean throws ClassCastException and false is cached, so the failing read is not
        // retried on later calls.
        if (stateSavedMap.get(key) == null) {
            try {
                stateSavedMap.put(key, defaultPreferences.getBoolean(key, false));
            } catch (Exception ignored) {
                stateSavedMap.put(key, false);
            }
        }
        // The map is raw, so get returns Object. Boolean.TRUE.equals avoids unboxing it and yields
        // false for anything that is not Boolean.TRUE.
        return Boolean.TRUE.equals(stateSavedMap.get(key));
    }

    public static void setSystemDarkTheme(boolean value) {
        systemDarkTheme = value;
    }

    public static void setSelectedStorageBackupTempFileName(String value) {
        selectedStorageBackupTempFileName = value;
        // apply() updates the in-memory SharedPreferences at once and writes to disk in the
        // background. A later read in this process sees the value even before the disk write
        // finishes.
        defaultPreferences.edit().putString("SelectedStorageBackupTempFileName", value).apply();
    }

    public static String getSelectedStorageBackupTempFileName() {
        // An absent key yields the empty string, and that string is cached, so callers should test
        // for "" to mean "no file name". A null passed to the setter leaves the cache null, so the
        // next call here reads preferences again.
        if (selectedStorageBackupTempFileName == null) {
            try {
                selectedStorageBackupTempFileName = defaultPreferences.getString("SelectedStorageBackupTempFileName", "");
            } catch (Exception ignored) {
                selectedStorageBackupTempFileName = "";
            }
        }
        return selectedStorageBackupTempFileName;
    }

    public static void setSelectedStorageExportTempFileName(String value) {
        selectedStorageExportTempFileName = value;
        defaultPreferences.edit().putString("SelectedStorageExportTempFileName", value).apply();
    }

    public static String getSelectedStorageExportTempFileName() {
        // Works like the backup temp file name but under its own key, so the backup and export
        // flows can hold different pending file names at the same time.
        if (selectedStorageExportTempFileName == null) {
            try {
                selectedStorageExportTempFileName = defaultPreferences.getString("SelectedStorageExportTempFileName", "");
            } catch (Exception ignored) {
                selectedStorageExportTempFileName = "";
            }
        }
        return selectedStorageExportTempFileName;
    }

    public static void setNoteCursorPosition(NoteCursorPosition value) {
        noteCursorPosition = value;
        // The value must not be null: name() is called on it, so null throws NullPointerException.
        // By then the cache has already been set to null, so the next getter call reloads the last
        // stored position.
        defaultPreferences.edit().putString("NoteCursorPosition", noteCursorPosition.name()).apply();
    }

    public static NoteCursorPosition getNoteCursorPosition() {
        if (noteCursorPosition == null) {
            // The MoveCursorToEnd flag is consulted only while no NoteCursorPosition key exists,
            // because && skips isMoveCursorToEnd once contains is true. Example: with no stored
            // position and MoveCursorToEnd true, the result is End. With a stored "Default", the
            // stored value wins whatever the flag says. The End result is cached but not written
            // back.
            boolean defaultValueUsed = !defaultPreferences.contains("NoteCursorPosition") && isMoveCursorToEnd();
            if (defaultValueUsed) {
                noteCursorPosition = NoteCursorPosition.End;
            } else {
                try {
                    // A stored name that matches no NoteCursorPosition constant, or a value that
                    // is not a string, makes valueOf or getString throw. The catch then caches
                    // Default.
                    noteCursorPosition = NoteCursorPosition.valueOf(defaultPreferences.getString("NoteCursorPosition", NoteCursorPosition.Default.name()));
                } catch (Exception e) {
                    noteCursorPosition = NoteCursorPosition.Default;
                }
            }
        }
        return noteCursorPosition;
    }

    public static void setSearchType(SearchMode value) {
        searchType = value;
        defaultPreferences.edit().putString("SearchType", searchType.name()).apply();
    }

    public static SearchMode getSearchType() {
        if (searchType == null) {
            try {
                // Same pattern as the other enum getters. The stored name goes through valueOf,
                // and an unknown or unreadable value falls back to defaultSearchType. That default
                // is the one final default in this class, so it cannot be reassigned elsewhere.
                searchType = SearchMode.valueOf(defaultPreferences.getString("SearchType", defaultSearchType.name()));
            } catch (Exception ignored) {
                searchType = defaultSearchType;
            }
        }
        return searchType;
    }

    public static void setNoteTextLengthLimit(NoteLimit value) {
        noteTextLengthLimit = value;
        defaultPreferences.edit().putString("NoteTextLengthLimit", noteTextLengthLimit.name()).apply();
    }

    public static NoteLimit getNoteTextLengthLimit() {
        if (noteTextLengthLimit == null) {
            try {
                // Limit_100000 is both the default for an absent key and the fallback when the
                // stored name matches no NoteLimit constant.
                noteTextLengthLimit = NoteLimit.valueOf(defaultPreferences.getString("NoteTextLengthLimit", NoteLimit.Limit_100000.name()));
            } catch (Exception e) {
                noteTextLengthLimit = NoteLimit.Limit_100000;
            }
        }
        return noteTextLengthLimit;
    }

    public static void setLastTouchTime(long value) {
        lastTouchTime = value;
        // Written to the separate app-lock file and not to the default preferences.
        // getLastTouchTime reads from the same file, and a value kept in the default preferences
        // would not be seen here.
        SharedPreferences.Editor e = appLockPreferences.edit();
        e.putLong("LastTouchTime", value);
        e.apply();
    }

    public static long getLastTouchTime() {
        if (lastTouchTime == null) {
            try {
                // 0 when no touch time has been recorded yet or the stored value is not a long.
                // Because it is cached, a value written by setLastTouchTime in this process is
                // returned without another file read.
                lastTouchTime = appLockPreferences.getLong("LastTouchTime", 0);
            } catch (Exception ignored) {
                lastTouchTime = 0L;
            }
        }
        return lastTouchTime;
    }

    public static boolean isNoteKeepScreenOn() {
        if (noteKeepScreenOn == null) {
            // There is no try block here, unlike most getters. A non-boolean value under this key
            // throws ClassCastException to the caller and does not fall back. noteBlackBackground,
            // noteDateVisible, noteShowToastSaved, moveCursorToEnd, autoSave, doubleTapToEdit and
            // addTitle load the same way.
            noteKeepScreenOn = defaultPreferences.getBoolean("NoteKeepScreenOn", false);
        }
        return noteKeepScreenOn;
    }

    public static void setNoteKeepScreenOn(boolean value) {
        noteKeepScreenOn = value;
        defaultPreferences.edit().putBoolean("NoteKeepScreenOn", noteKeepScreenOn).apply();
    }

    public static boolean isNoteBlackBackground() {
        if (noteBlackBackground == null) {
            noteBlackBackground = defaultPreferences.getBoolean("NoteBlackBackground", false);
        }
        return noteBlackBackground;
    }

    public static void setNoteBlackBackground(boolean value) {
        noteBlackBackground = value;
        defaultPreferences.edit().putBoolean("NoteBlackBackground", noteBlackBackground).apply();
    }

    public static long getLastExportCustomStartDate() {
        if (lastExportCustomStartDate == null) {
            try {
                // 0 is returned when no custom range was ever saved. setLastExportCustomDates
                // always writes this key together with LastExportCustomEndDate, so the two come
                // from the same save.
                lastExportCustomStartDate = defaultPreferences.getLong("LastExportCustomStartDate", 0);
            } catch (Exception ignored) {
                lastExportCustomStartDate = 0L;
            }
        }
        return lastExportCustomStartDate;
    }

    public static long getLastExportCustomEndDate() {
        if (lastExportCustomEndDate == null) {
            try {
                lastExportCustomEndDate = defaultPreferences.getLong("LastExportCustomEndDate", 0);
            } catch (Exception ignored) {
                lastExportCustomEndDate = 0L;
            }
        }
        return lastExportCustomEndDate;
    }

    public static void setLastExportCustomDates(long startDate, long endDate) {
        lastExportCustomStartDate = startDate;
        lastExportCustomEndDate = endDate;
        // A single editor writes both keys in one apply, so the start and end dates are persisted
        // together. The two caches are assigned first, so the getters return the new pair at once.
        defaultPreferences.edit().putLong("LastExportCustomStartDate", startDate).putLong("LastExportCustomEndDate", endDate).apply();
    }

    public static boolean isExportToHtmlFileDateVisible() {
        // The export visibility flags come in three sets of four keys, for text, HTML and PDF. In
        // each set, date, title and text default to visible and folder defaults to hidden. A
        // non-boolean stored value falls back to that same default.
        if (exportToHtmlFileDateVisible == null) {
            try {
                exportToHtmlFileDateVisible = defaultPreferences.getBoolean("ExportToHtmlFileDateVisible", true);
            } catch (Exception ignored) {
                exportToHtmlFileDateVisible = true;
            }
        }
        return exportToHtmlFileDateVisible;
    }

    public static void setExportToHtmlFileDateVisible(boolean value) {
        exportToHtmlFileDateVisible = value;
        defaultPreferences.edit().putBoolean("ExportToHtmlFileDateVisible", exportToHtmlFileDateVisible).apply();
    }

    public static boolean isExportToHtmlFileFolderVisible() {
        // Unlike the other HTML flags, the folder line is off unless the user turns it on. Both
        // the absent-key default and the catch fallback are false.
        if (exportToHtmlFileFolderVisible == null) {
            try {
                exportToHtmlFileFolderVisible = defaultPreferences.getBoolean("ExportToHtmlFileFolderVisible", false);
            } catch (Exception ignored) {
                exportToHtmlFileFolderVisible = false;
            }
        }
        return exportToHtmlFileFolderVisible;
    }

    public static void setExportToHtmlFileFolderVisible(boolean value) {
        exportToHtmlFileFolderVisible = value;
        defaultPreferences.edit().putBoolean("ExportToHtmlFileFolderVisible", exportToHtmlFileFolderVisible).apply();
    }

    public static boolean isExportToHtmlFileTitleVisible() {
        if (exportToHtmlFileTitleVisible == null) {
            try {
                exportToHtmlFileTitleVisible = defaultPreferences.getBoolean("ExportToHtmlFileTitleVisible", true);
            } catch (Exception ignored) {
                exportToHtmlFileTitleVisible = true;
            }
        }
        return exportToHtmlFileTitleVisible;
    }

    public static void setExportToHtmlFileTitleVisible(boolean value) {
        exportToHtmlFileTitleVisible = value;
        defaultPreferences.edit().putBoolean("ExportToHtmlFileTitleVisible", exportToHtmlFileTitleVisible).apply();
    }

    public static boolean isExportToHtmlFileTextVisible() {
        if (exportToHtmlFileTextVisible == null) {
            try {
                exportToHtmlFileTextVisible = defaultPreferences.getBoolean("ExportToHtmlFileTextVisible", true);
            } catch (Exception ignored) {
                exportToHtmlFileTextVisible = true;
            }
        }
        return exportToHtmlFileTextVisible;
    }

    public static void setExportToHtmlFileTextVisible(boolean value) {
        exportToHtmlFileTextVisible = value;
        defaultPreferences.edit().putBoolean("ExportToHtmlFileTextVisible", exportToHtmlFileTextVisible).apply();
    }

    public static boolean isExportToPdfFileDateVisible() {
        if (exportToPdfFileDateVisible == null) {
            try {
                exportToPdfFileDateVisible = defaultPreferences.getBoolean("ExportToPdfFileDateVisible", true);
            } catch (Exception ignored) {
                exportToPdfFileDateVisible = true;
            }
        }
        return exportToPdfFileDateVisible;
    }

    public static void setExportToPdfFileDateVisible(boolean value) {
        exportToPdfFileDateVisible = value;
        defaultPreferences.edit().putBoolean("ExportToPdfFileDateVisible", exportToPdfFileDateVisible).apply();
    }

    public static boolean isExportToPdfFileFolderVisible() {
        if (exportToPdfFileFolderVisible == null) {
            try {
                exportToPdfFileFolderVisible = defaultPreferences.getBoolean("ExportToPdfFileFolderVisible", false);
            } catch (Exception ignored) {
                exportToPdfFileFolderVisible = false;
            }
        }
        return exportToPdfFileFolderVisible;
    }

    public static void setExportToPdfFileFolderVisible(boolean value) {
        exportToPdfFileFolderVisible = value;
        defaultPreferences.edit().putBoolean("ExportToPdfFileFolderVisible", exportToPdfFileFolderVisible).apply();
    }

    public static boolean isExportToPdfFileTitleVisible() {
        if (exportToPdfFileTitleVisible == null) {
            try {
                exportToPdfFileTitleVisible = defaultPreferences.getBoolean("ExportToPdfFileTitleVisible", true);
            } catch (Exception ignored) {
                exportToPdfFileTitleVisible = true;
            }
        }
        return exportToPdfFileTitleVisible;
    }

    public static void setExportToPdfFileTitleVisible(boolean value) {
        exportToPdfFileTitleVisible = value;
        defaultPreferences.edit().putBoolean("ExportToPdfFileTitleVisible", exportToPdfFileTitleVisible).apply();
    }

    public static boolean isExportToPdfFileTextVisible() {
        if (exportToPdfFileTextVisible == null) {
            try {
                exportToPdfFileTextVisible = defaultPreferences.getBoolean("ExportToPdfFileTextVisible", true);
            } catch (Exception ignored) {
                exportToPdfFileTextVisible = true;
            }
        }
        return exportToPdfFileTextVisible;
    }

    public static void setExportToPdfFileTextVisible(boolean value) {
        exportToPdfFileTextVisible = value;
        defaultPreferences.edit().putBoolean("ExportToPdfFileTextVisible", exportToPdfFileTextVisible).apply();
    }

    public static boolean isExportToTextFileDateVisible() {
        if (exportToTextFileDateVisible == null) {
            try {
                exportToTextFileDateVisible = defaultPreferences.getBoolean("ExportToTextFileDateVisible", true);
            } catch (Exception ignored) {
                exportToTextFileDateVisible = true;
            }
        }
        return exportToTextFileDateVisible;
    }

    public static void setExportToTextFileDateVisible(boolean value) {
        exportToTextFileDateVisible = value;
        defaultPreferences.edit().putBoolean("ExportToTextFileDateVisible", exportToTextFileDateVisible).apply();
    }

    public static boolean isExportToTextFileFolderVisible() {
        if (exportToTextFileFolderVisible == null) {
            try {
                exportToTextFileFolderVisible = defaultPreferences.getBoolean("ExportToTextFileFolderVisible", false);
            } catch (Exception ignored) {
                exportToTextFileFolderVisible = false;
            }
        }
        return exportToTextFileFolderVisible;
    }

    public static void setExportToTextFileFolderVisible(boolean value) {
        exportToTextFileFolderVisible = value;
        defaultPreferences.edit().putBoolean("ExportToTextFileFolderVisible", exportToTextFileFolderVisible).apply();
    }

    public static boolean isExportToTextFileTitleVisible() {
        if (exportToTextFileTitleVisible == null) {
            try {
                exportToTextFileTitleVisible = defaultPreferences.getBoolean("ExportToTextFileTitleVisible", true);
            } catch (Exception ignored) {
                exportToTextFileTitleVisible = true;
            }
        }
        return exportToTextFileTitleVisible;
    }

    public static void setExportToTextFileTitleVisible(boolean value) {
        exportToTextFileTitleVisible = value;
        defaultPreferences.edit().putBoolean("ExportToTextFileTitleVisible", exportToTextFileTitleVisible).apply();
    }

    public static boolean isExportToTextFileTextVisible() {
        if (exportToTextFileTextVisible == null) {
            try {
                exportToTextFileTextVisible = defaultPreferences.getBoolean("ExportToTextFileTextVisible", true);
            } catch (Exception ignored) {
                exportToTextFileTextVisible = true;
            }
        }
        return exportToTextFileTextVisible;
    }

    public static void setExportToTextFileTextVisible(boolean value) {
        exportToTextFileTextVisible = value;
        defaultPreferences.edit().putBoolean("ExportToTextFileTextVisible", exportToTextFileTextVisible).apply();
    }

    public static boolean isNoteDateVisible() {
        if (noteDateVisible == null) {
            // Visible by default. A value read once stays cached for the process, and only
            // setNoteDateVisible changes it afterwards.
            noteDateVisible = defaultPreferences.getBoolean("NoteDateVisible", true);
        }
        return noteDateVisible;
    }

    public static void setNoteDateVisible(boolean value) {
        noteDateVisible = value;
        defaultPreferences.edit().putBoolean("NoteDateVisible", noteDateVisible).apply();
    }

    public static boolean isNoteShowToastSaved() {
        if (noteShowToastSaved == null) {
            noteShowToastSaved = defaultPreferences.getBoolean("NoteShowToastSaved", true);
        }
        return noteShowToastSaved;
    }

    public static void setNoteShowToastSaved(boolean value) {
        noteShowToastSaved = value;
        defaultPreferences.edit().putBoolean("NoteShowToastSaved", noteShowToastSaved).apply();
    }

    public static ExportFileType getLastExportFileType() {
        if (lastExportFileType == null) {
            try {
                // The stored enum name is parsed with valueOf. Example: a stored name that matches
                // no ExportFileType constant throws, and the catch caches defaultExportFileType
                // (Text), which is also the default when the key is absent.
                lastExportFileType = ExportFileType.valueOf(defaultPreferences.getString("LastExportFileType", defaultExportFileType.name()));
            } catch (Exception ignored) {
                lastExportFileType = defaultExportFileType;
            }
        }
        return lastExportFileType;
    }

    public static void setLastExportFileType(ExportFileType value) {
        lastExportFileType = value;
        defaultPreferences.edit().putString("LastExportFileType", lastExportFileType.name()).apply();
    }

    public static DateRange getLastExportDateRange() {
        if (lastExportDateRange == null) {
            try {
                // Defaults to AllTime. The custom start and end dates are stored under their own
                // keys and are kept whichever range is chosen here.
                lastExportDateRange = DateRange.valueOf(defaultPreferences.getString("LastExportDateRange", defaultExportDateRange.name()));
            } catch (Exception ignored) {
                lastExportDateRange = defaultExportDateRange;
            }
        }
        return lastExportDateRange;
    }

    public static void setLastExportDateRange(DateRange value) {
        lastExportDateRange = value;
        defaultPreferences.edit().putString("LastExportDateRange", lastExportDateRange.name()).apply();
    }

    public static boolean isMoveCursorToEnd() {
        if (moveCursorToEnd == null) {
            // Read by getNoteCursorPosition only while no NoteCursorPosition key exists. After
            // setNoteCursorPosition writes one, this flag no longer affects the cursor.
            moveCursorToEnd = defaultPreferences.getBoolean("MoveCursorToEnd", false);
        }
        return moveCursorToEnd;
    }

    public static void setNotificationRingtone(String uri, String title) {
        notificationRingtoneUri = uri;
        notificationRingtoneTitle = title;
        // Uri and title are cached and written in one editor, so they are persisted as a pair. A
        // null or empty uri makes isNotificationRingtoneEmpty return true.
        SharedPreferences.Editor e = defaultPreferences.edit();
        e.putString("NotificationRingtoneUri", notificationRingtoneUri);
        e.putString("NotificationRingtoneTitle", notificationRingtoneTitle);
        e.apply();
    }

    public static void resetNotificationRingtone() {
        // Stores empty strings and does not remove the keys. Afterwards both getters return "" and
        // isNotificationRingtoneEmpty reports true.
        setNotificationRingtone("", "");
    }

    public static String getNotificationRingtoneUri() {
        if (notificationRingtoneUri == null) {
            try {
                // The empty string means "no ringtone chosen". It is both the absent-key default
                // and the fallback when the stored value is not a string.
                notificationRingtoneUri = defaultPreferences.getString("NotificationRingtoneUri", "");
            } catch (Exception ignored) {
                notificationRingtoneUri = "";
            }
        }
        return notificationRingtoneUri;
    }

    public static String getNotificationRingtoneTitle() {
        if (notificationRingtoneTitle == null) {
            try {
                notificationRingtoneTitle = defaultPreferences.getString("NotificationRingtoneTitle", "");
            } catch (Exception ignored) {
                notificationRingtoneTitle = "";
            }
        }
        return notificationRingtoneTitle;
    }

    public static boolean isNotificationRingtoneEmpty() {
        // TextUtils.isEmpty is true for both null and "". That covers a reset ringtone and a null
        // uri passed to setNotificationRingtone.
        return TextUtils.isEmpty(getNotificationRingtoneUri());
    }

    public static boolean isAutoSave() {
        if (autoSave == null) {
            autoSave = defaultPreferences.getBoolean("AutoSave", true);
        }
        return autoSave;
    }

    public static void setAutoSave(boolean value) {
        autoSave = value;
        defaultPreferences.edit().putBoolean("AutoSave", autoSave).apply();
    }

    public static boolean isDoubleTapToEdit() {
        if (doubleTapToEdit == null) {
            doubleTapToEdit = defaultPreferences.getBoolean("DoubleTapToEdit", true);
        }
        return doubleTapToEdit;
    }

    public static void setDoubleTapToEdit(boolean value) {
        doubleTapToEdit = value;
        defaultPreferences.edit().putBoolean("DoubleTapToEdit", doubleTapToEdit).apply();
    }

    public static ThemeMode getAppBackground() {
        // The default depends on the API level. On Android Q (API 29) and later, a fresh install
        // follows the system setting; on older devices it gets Light. The default is computed on
        // every call but is only used while the cache is empty.
        ThemeMode defaultAppTheme = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? ThemeMode.SystemDefault : ThemeMode.Light;
        if (appBackground == null) {
            try {
                appBackground = ThemeMode.valueOf(defaultPreferences.getString("AppBackground", defaultAppTheme.name()));
            } catch (Exception e) {
                appBackground = defaultAppTheme;
            }
        }
        return appBackground;
    }

    public static void setAppBackground(ThemeMode value) {
        appBackground = value;
        defaultPreferences.edit().putString("AppBackground", appBackground.name()).apply();
    }

    // Resolves SystemDefault to Dark or Light using the current system setting.
    public static ThemeMode getEffectiveAppBackground() {
        // Example: a stored SystemDefault with setSystemDarkTheme(true) gives Dark. A stored Light
        // or Dark is returned unchanged whatever the system flag says.
        ThemeMode themeMode = getAppBackground();
        if (themeMode == ThemeMode.SystemDefault) {
            if (systemDarkTheme) {
                themeMode = ThemeMode.Dark;
            } else {
                themeMode = ThemeMode.Light;
            }
        }
        return themeMode;
    }

    public static boolean isNavigationDrawerFoldersExpanded(LaunchType launchType) {
        // Backup always shows folders collapsed and skips the stored value. The cache is not
        // touched, so a normal launch afterwards still sees the saved choice.
        if (launchType == LaunchType.Backup) {
            return false;
        } else {
            if (navigationDrawerFoldersExpanded == null) {
                try {
                    navigationDrawerFoldersExpanded = defaultPreferences.getBoolean("NavigationDrawerFoldersExpanded", false);
                } catch (Exception ignored) {
                    navigationDrawerFoldersExpanded = false;
                }
            }
            return navigationDrawerFoldersExpanded;
        }
    }

    public static void setNavigationDrawerFoldersExpanded(boolean value) {
        navigationDrawerFoldersExpanded = value;
        defaultPreferences.edit().putBoolean("NavigationDrawerFoldersExpanded", navigationDrawerFoldersExpanded).apply();
    }

    public static void setNavigationDrawerTagsExpanded(boolean value) {
        navigationDrawerTagsExpanded = value;
        defaultPreferences.edit().putBoolean("NavigationDrawerTagsExpanded", navigationDrawerTagsExpanded).apply();
    }

    public static boolean isNavigationDrawerFoldersVisible(LaunchType launchType) {
        // Backup forces folders, reminders, starred, tags and trash to visible, and sync status,
        // settings and premium to hidden. In every case the stored choice is left alone for other
        // launch types. WidgetSelectNote uses the stored values except for settings and premium.
        if (launchType == LaunchType.Backup) {
            return true;
        } else {
            if (navigationDrawerFoldersVisible == null) {
                try {
                    navigationDrawerFoldersVisible = defaultPreferences.getBoolean("NavigationDrawerFoldersVisible", true);
                } catch (Exception ignored) {
                    navigationDrawerFoldersVisible = true;
                }
            }
            return navigationDrawerFoldersVisible;
        }
    }

    public static void setNavigationDrawerFoldersVisible(boolean value) {
        navigationDrawerFoldersVisible = value;
        defaultPreferences.edit().putBoolean("NavigationDrawerFoldersVisible", navigationDrawerFoldersVisible).apply();
    }

    public static boolean isNavigationDrawerRemindersVisible(LaunchType launchType) {
        if (launchType == LaunchType.Backup) {
            return true;
        } else {
            if (navigationDrawerRemindersVisible == null) {
                try {
                    navigationDrawerRemindersVisible = defaultPreferences.getBoolean("NavigationDrawerRemindersVisible", true);
                } catch (Exception ignored) {
                    navigationDrawerRemindersVisible = true;
                }
            }
            return navigationDrawerRemindersVisible;
        }
    }

    public static void setNavigationDrawerRemindersVisible(boolean value) {
        navigationDrawerRemindersVisible = value;
        defaultPreferences.edit().putBoolean("NavigationDrawerRemindersVisible", navigationDrawerRemindersVisible).apply();
    }

    public static boolean isNavigationDrawerStarredVisible(LaunchType launchType) {
        if (launchType == LaunchType.Backup) {
            return true;
        } else {
            if (navigationDrawerStarredVisible == null) {
                try {
                    navigationDrawerStarredVisible = defaultPreferences.getBoolean("NavigationDrawerStarredVisible", true);
                } catch (Exception ignored) {
                    navigationDrawerStarredVisible = true;
                }
            }
            return navigationDrawerStarredVisible;
        }
    }

    public static void setNavigationDrawerStarredVisible(boolean value) {
        navigationDrawerStarredVisible = value;
        defaultPreferences.edit().putBoolean("NavigationDrawerStarredVisible", navigationDrawerStarredVisible).apply();
    }

    private static Boolean navigationDrawerTagsVisible = null;

    /**
     * In Backup tags are always shown, like folders; the stored choice applies only to the other
     * launch types.
     */
    public static boolean isNavigationDrawerTagsVisible(LaunchType launchType) {
        if (launchType == LaunchType.Backup) {
            return true;
        } else {
            if (navigationDrawerTagsVisible == null) {
                try {
                    navigationDrawerTagsVisible = defaultPreferences.getBoolean("NavigationDrawerTagsVisible", true);
                } catch (Exception ignored) {
                    navigationDrawerTagsVisible = true;
                }
            }
            return navigationDrawerTagsVisible;
        }
    }

    public static boolean isNavigationDrawerTrashVisible(LaunchType launchType) {
        if (launchType == LaunchType.Backup) {
            return true;
        } else {
            if (navigationDrawerTrashVisible == null) {
                try {
                    navigationDrawerTrashVisible = defaultPreferences.getBoolean("NavigationDrawerTrashVisible", true);
                } catch (Exception ignored) {
                    navigationDrawerTrashVisible = true;
                }
            }
            return navigationDrawerTrashVisible;
        }
    }

    public static void setNavigationDrawerTrashVisible(boolean value) {
        navigationDrawerTrashVisible = value;
        defaultPreferences.edit().putBoolean("NavigationDrawerTrashVisible", navigationDrawerTrashVisible).apply();
    }

    public static boolean isNavigationDrawerSettingsVisible(LaunchType launchType) {
        // Both WidgetSelectNote and Backup hide the settings entry whatever was saved. Only other
        // launch types read the NavigationDrawerSettingsVisible key, with visible as the default.
        if (launchType == LaunchType.WidgetSelectNote) {
            return false;
        } else if (launchType == LaunchType.Backup) {
            return false;
        } else {
            if (navigationDrawerSettingsVisible == null) {
                try {
                    navigationDrawerSettingsVisible = defaultPreferences.getBoolean("NavigationDrawerSettingsVisible", true);
                } catch (Exception ignored) {
                    navigationDrawerSettingsVisible = true;
                }
            }
            return navigationDrawerSettingsVisible;
        }
    }

    public static void setNavigationDrawerSettingsVisible(boolean value) {
        navigationDrawerSettingsVisible = value;
        defaultPreferences.edit().putBoolean("NavigationDrawerSettingsVisible", navigationDrawerSettingsVisible).apply();
    }

    public static boolean isNavigationDrawerPremiumVisible(LaunchType launchType) {
        // Same launch-type rule as the settings entry: hidden for WidgetSelectNote and Backup, and
        // the stored value otherwise.
        if (launchType == LaunchType.WidgetSelectNote) {
            return false;
        } else if (launchType == LaunchType.Backup) {
            return false;
        } else {
            if (navigationDrawerPremiumVisible == null) {
                try {
                    navigationDrawerPremiumVisible = defaultPreferences.getBoolean("NavigationDrawerPremiumVisible", true);
                } catch (Exception ignored) {
                    navigationDrawerPremiumVisible = true;
                }
            }
            return navigationDrawerPremiumVisible;
        }
    }

    public static void setNavigationDrawerPremiumVisible(boolean value) {
        navigationDrawerPremiumVisible = value;
        defaultPreferences.edit().putBoolean("NavigationDrawerPremiumVisible", navigationDrawerPremiumVisible).apply();
    }

    public static boolean isNavigationDrawerSyncStatusVisible(LaunchType launchType) {
        // Backup hides sync status, while WidgetSelectNote falls through to the stored value like
        // a normal launch.
        if (launchType == LaunchType.Backup) {
            return false;
        } else {
            if (navigationDrawerSyncStatusVisible == null) {
                try {
                    navigationDrawerSyncStatusVisible = defaultPreferences.getBoolean("NavigationDrawerSyncStatusVisible", true);
                } catch (Exception ignored) {
                    navigationDrawerSyncStatusVisible = true;
                }
            }
            return navigationDrawerSyncStatusVisible;
        }
    }

    public static void setNavigationDrawerSyncStatusVisible(boolean value) {
        navigationDrawerSyncStatusVisible = value;
        defaultPreferences.edit().putBoolean("NavigationDrawerSyncStatusVisible", navigationDrawerSyncStatusVisible).apply();
    }

    public static NavigationItem getNavigationDrawerView(LaunchType launchType) {
        // Widget and Backup return their in-memory views, which start at
        // defaultNavigationDrawerView. Only the normal launch reads the NavigationDrawerView key,
        // and an unknown stored name falls back to the default.
        if (launchType == LaunchType.WidgetSelectNote) {
            return widgetNavigationDrawerView;
        } else if (launchType == LaunchType.Backup) {
            return backupNavigationDrawerView;
        } else {
            if (navigationDrawerView == null) {
                try {
                    navigationDrawerView = NavigationItem.valueOf(defaultPreferences.getString("NavigationDrawerView", defaultNavigationDrawerView.name()));
                } catch (Exception ignored) {
                    navigationDrawerView = defaultNavigationDrawerView;
                }
            }
            return navigationDrawerView;
        }
    }

    public static boolean isNavigationDrawerLearned(LaunchType launchType) {
        if (launchType == LaunchType.WidgetSelectNote) {
            // The widget always reports the drawer as learned, and its setter branch does nothing.
            // Backup keeps its own persisted flag, so learning the drawer in one mode does not
            // mark it learned in the other.
            return true;
        } else if (launchType == LaunchType.Backup) {
            if (backupNavigationDrawerLearned == null) {
                try {
                    backupNavigationDrawerLearned = defaultPreferences.getBoolean("BackupNavigationDrawerLearned", false);
                } catch (Exception ignored) {
                    backupNavigationDrawerLearned = false;
                }
            }
            return backupNavigationDrawerLearned;
        } else {
            if (navigationDrawerLearned == null) {
                try {
                    navigationDrawerLearned = defaultPreferences.getBoolean("NavigationDrawerLearned", false);
                } catch (Exception ignored) {
                    navigationDrawerLearned = false;
                }
            }
            return navigationDrawerLearned;
        }
    }

    public static void setNavigationDrawerLearned(LaunchType launchType, boolean value) {
        if (launchType == LaunchType.WidgetSelectNote) {
            // Not tracked for the widget.
        } else if (launchType == LaunchType.Backup) {
            backupNavigationDrawerLearned = value;
            defaultPreferences.edit().putBoolean("BackupNavigationDrawerLearned", backupNavigationDrawerLearned).apply();
        } else {
            navigationDrawerLearned = value;
            defaultPreferences.edit().putBoolean("NavigationDrawerLearned", navigationDrawerLearned).apply();
        }
    }

    public static long getNavigationDrawerFolderId(LaunchType launchType) {
        // The widget and Backup ids live only in memory, starting at 0. The normal launch loads
        // NavigationDrawerFolderId once, with 0 when the key is absent or unreadable.
        if (launchType == LaunchType.WidgetSelectNote) {
            return widgetNavigationDrawerFolderId;
        } else if (launchType == LaunchType.Backup) {
            return backupNavigationDrawerFolderId;
        } else {
            if (navigationDrawerFolderId == null) {
                try {
                    navigationDrawerFolderId = defaultPreferences.getLong("NavigationDrawerFolderId", 0);
                } catch (Exception ignored) {
                    navigationDrawerFolderId = 0L;
                }
            }
            return navigationDrawerFolderId;
        }
    }

    public static void setNavigationDrawerFolderId(LaunchType launchType, long value) {
        // Choosing a folder id also switches the drawer view to Folders for the same launch type.
        // That call broadcasts the change before the id is assigned below. Example:
        // setNavigationDrawerFolderId(Backup, 7) sets backupNavigationDrawerView to Folders,
        // notifies listeners, then sets backupNavigationDrawerFolderId to 7 in memory only.
        setNavigationDrawerView(launchType, NavigationItem.Folders);
        if (launchType == LaunchType.WidgetSelectNote) {
            widgetNavigationDrawerFolderId = value;
        } else if (launchType == LaunchType.Backup) {
            backupNavigationDrawerFolderId = value;
        } else {
            navigationDrawerFolderId = value;
            defaultPreferences.edit().putLong("NavigationDrawerFolderId", navigationDrawerFolderId).apply();
        }
    }

    public static long getNavigationDrawerTagId(LaunchType launchType) {
        // Same split as the folder id: widget and Backup in memory, the normal launch loaded once
        // from NavigationDrawerTagId with 0 as the default.
        if (launchType == LaunchType.WidgetSelectNote) {
            return widgetNavigationDrawerTagId;
        } else if (launchType == LaunchType.Backup) {
            return backupNavigationDrawerTagId;
        } else {
            if (navigationDrawerTagId == null) {
                try {
                    navigationDrawerTagId = defaultPreferences.getLong("NavigationDrawerTagId", 0);
                } catch (Exception ignored) {
                    navigationDrawerTagId = 0L;
                }
            }
            return navigationDrawerTagId;
        }
    }

    public static void setNavigationDrawerTagId(LaunchType launchType, long value) {
        // The tag id is stored separately from the folder id. Switching the view to Tags leaves
        // the previous folder id in place for a later return to Folders.
        setNavigationDrawerView(launchType, NavigationItem.Tags);
        if (launchType == LaunchType.WidgetSelectNote) {
            widgetNavigationDrawerTagId = value;
        } else if (launchType == LaunchType.Backup) {
            backupNavigationDrawerTagId = value;
        } else {
            navigationDrawerTagId = value;
            defaultPreferences.edit().putLong("NavigationDrawerTagId", navigationDrawerTagId).apply();
        }
    }

    public static void setNavigationDrawerView(LaunchType launchType, NavigationItem value) {
        // Only the normal launch writes to preferences. The broadcast below runs for every launch
        // type, even when the value has not changed, so listeners get one notification per call.
        if (launchType == LaunchType.WidgetSelectNote) {
            widgetNavigationDrawerView = value;
        } else if (launchType == LaunchType.Backup) {
            backupNavigationDrawerView = value;
        } else {
            navigationDrawerView = value;
            // The value must not be null, because name() is called on it. For Widget and Backup a
            // null would only be stored in memory.
            defaultPreferences.edit().putString("NavigationDrawerView", navigationDrawerView.name()).apply();
        }
        ActionBroadcaster.getInstance().notifyChanged(launchType);
    }

    public static boolean isDefaultNavigationTarget(LaunchType launchType) {
        return false;
    }

    public static void setLinkTypesVisible(boolean emailAddress, boolean webAddress, boolean phoneNumber) {
        linkTypeEmailAddressVisible = emailAddress;
        linkTypeWebAddressVisible = webAddress;
        linkTypePhoneNumberVisible = phoneNumber;
        // The three link flags are cached and then chained into one editor and one apply, so they
        // are persisted together. Each getter below defaults to visible.
        defaultPreferences.edit().putBoolean("LinkTypeEmailAddressVisible", emailAddress)
                .putBoolean("LinkTypeWebAddressVisible", webAddress).putBoolean("LinkTypePhoneNumberVisible", phoneNumber).apply();
    }

    public static boolean isLinkTypeEmailAddressVisible() {
        if (linkTypeEmailAddressVisible == null) {
            try {
                linkTypeEmailAddressVisible = defaultPreferences.getBoolean("LinkTypeEmailAddressVisible", true);
            } catch (Exception ignored) {
                linkTypeEmailAddressVisible = true;
            }
        }
        return linkTypeEmailAddressVisible;
    }

    public static boolean isLinkTypeWebAddressVisible() {
        if (linkTypeWebAddressVisible == null) {
            try {
                linkTypeWebAddressVisible = defaultPreferences.getBoolean("LinkTypeWebAddressVisible", true);
            } catch (Exception ignored) {
                linkTypeWebAddressVisible = true;
            }
        }
        return linkTypeWebAddressVisible;
    }

    public static boolean isLinkTypePhoneNumberVisible() {
        if (linkTypePhoneNumberVisible == null) {
            try {
                linkTypePhoneNumberVisible = defaultPreferences.getBoolean("LinkTypePhoneNumberVisible", true);
            } catch (Exception ignored) {
                linkTypePhoneNumberVisible = true;
            }
        }
        return linkTypePhoneNumberVisible;
    }

    // The dark background keeps its own link color; the default is the first entry of the color array.
    public static int getLinkTextColor(Context context) {
        // Not cached: each call reads the resource array and preferences again. The branch follows
        // getEffectiveAppBackground, so a change in the system dark flag switches which saved
        // color is returned without any setter call.
        if (getEffectiveAppBackground() == ThemeMode.Dark) {
            int defaultColor = context.getResources().getIntArray(2130903043)[0];
            return defaultPreferences.getInt("DarkBackgroundLinkTextColor", defaultColor);
        }
        int defaultColor = context.getResources().getIntArray(2130903046)[0];
        return defaultPreferences.getInt("LinkTextColor", defaultColor);
    }

    public static void setLinkTextColor(int value) {
        SharedPreferences.Editor e = defaultPreferences.edit();
        // The key is chosen by the current effective background. Example: a color set while the
        // background is Light goes to LinkTextColor, and the dark background still reads
        // DarkBackgroundLinkTextColor or its resource default.
        if (getEffectiveAppBackground() == ThemeMode.Dark) {
            e.putInt("DarkBackgroundLinkTextColor", value);
        } else {
            e.putInt("LinkTextColor", value);
        }
        e.apply();
    }

    public static boolean isFloatingActionButtonVisible() {
        if (floatingActionButtonVisible == null) {
            try {
                floatingActionButtonVisible = defaultPreferences.getBoolean("FloatingActionButtonVisible", true);
            } catch (Exception ignored) {
                floatingActionButtonVisible = true;
            }
        }
        return floatingActionButtonVisible;
    }

    public static void setFloatingActionButtonVisible(boolean value) {
        floatingActionButtonVisible = value;
        defaultPreferences.edit().putBoolean("FloatingActionButtonVisible", floatingActionButtonVisible).apply();
    }

    public static int getChangeLogVersion() {
        if (changeLogVersion == null) {
            try {
                // 0 when no change log version was ever stored. It is compared by callers to
                // decide what to show, so its cached value changes only through
                // setChangeLogVersion.
                changeLogVersion = defaultPreferences.getInt("ChangeLogVersion", 0);
            } catch (Exception ignored) {
                changeLogVersion = 0;
            }
        }
        return changeLogVersion;
    }

    public static void setChangeLogVersion(int value) {
        changeLogVersion = value;
        defaultPreferences.edit().putInt("ChangeLogVersion", changeLogVersion).apply();
    }

    public static Language getAppLocale() {
        if (appLocale == null) {
            try {
                // Auto is the default for an absent key and the fallback for a name that matches
                // no Language constant.
                appLocale = Language.valueOf(defaultPreferences.getString("AppLocale", Language.Auto.name()));
            } catch (Exception ignored) {
                appLocale = Language.Auto;
            }
        }
        return appLocale;
    }

    public static void setAppLocale(Language value) {
        appLocale = value;
        defaultPreferences.edit().putString("AppLocale", appLocale.name()).apply();
    }

    public static ColorTheme getAppTheme() {
        // A dark effective background always yields Night_Grey without reading or changing the
        // cache. The saved theme survives and comes back when the background turns light.
        // setAppTheme while dark stores a theme that only shows once the background is light
        // again.
        if (getEffectiveAppBackground() == ThemeMode.Dark) {
            return ColorTheme.Night_Grey;
        } else {
            if (appTheme == null) {
                try {
                    appTheme = ColorTheme.valueOf(defaultPreferences.getString("AppTheme", ColorTheme.Default.name()));
                } catch (Exception ignored) {
                    appTheme = ColorTheme.Default;
                }
            }
            return appTheme;
        }
    }

    public static void setAppTheme(ColorTheme value) {
        appTheme = value;
        defaultPreferences.edit().putString("AppTheme", appTheme.name()).apply();
    }

    public static AccentColor getAppWidgetsBackgroundColor() {
        if (appWidgetsBackgroundColor == null) {
            try {
                // AccentColor.Default is used both when the key is absent and when the stored name
                // is unknown.
                appWidgetsBackgroundColor = AccentColor.valueOf(defaultPreferences.getString("AppWidgetsBackgroundColor", AccentColor.Default.name()));
            } catch (Exception ignored) {
                appWidgetsBackgroundColor = AccentColor.Default;
            }
        }
        return appWidgetsBackgroundColor;
    }

    public static void setAppWidgetsBackgroundColor(AccentColor value) {
        appWidgetsBackgroundColor = value;
        defaultPreferences.edit().putString("AppWidgetsBackgroundColor", appWidgetsBackgroundColor.name()).apply();
    }

    public static DateFormatStyle getNoteListDateFormat() {
        if (noteListDateFormat == null) {
            try {
                // Long is the default date style for the note list and the fallback for an
                // unreadable stored value.
                noteListDateFormat = DateFormatStyle.valueOf(defaultPreferences.getString("NoteListDateFormat", DateFormatStyle.Long.name()));
            } catch (Exception ignored) {
                noteListDateFormat = DateFormatStyle.Long;
            }
        }
        return noteListDateFormat;
    }

    public static void setNoteListDateFormat(DateFormatStyle value) {
        noteListDateFormat = value;
        defaultPreferences.edit().putString("NoteListDateFormat", noteListDateFormat.name()).apply();
    }

    public static boolean isNoteListDateVisible() {
        if (noteListDateVisible == null) {
            try {
                // The four note-list visibility flags default to shown. Each has its own key and
                // its own cache, so changing one never touches the others.
                noteListDateVisible = defaultPreferences.getBoolean("NoteListDateVisible", true);
            } catch (Exception ignored) {
                noteListDateVisible = true;
            }
        }
        return noteListDateVisible;
    }

    public static void setNoteListDateVisible(boolean value) {
        noteListDateVisible = value;
        defaultPreferences.edit().putBoolean("NoteListDateVisible", noteListDateVisible).apply();
    }

    public static boolean isNoteListFolderVisible() {
        if (noteListFolderVisible == null) {
            try {
                noteListFolderVisible = defaultPreferences.getBoolean("NoteListFolderVisible", true);
            } catch (Exception ignored) {
                noteListFolderVisible = true;
            }
        }
        return noteListFolderVisible;
    }

    public static void setNoteListFolderVisible(boolean value) {
        noteListFolderVisible = value;
        defaultPreferences.edit().putBoolean("NoteListFolderVisible", noteListFolderVisible).apply();
    }

    public static boolean isNoteListTitleVisible() {
        if (noteListTitleVisible == null) {
            try {
                noteListTitleVisible = defaultPreferences.getBoolean("NoteListTitleVisible", true);
            } catch (Exception ignored) {
                noteListTitleVisible = true;
            }
        }
        return noteListTitleVisible;
    }

    public static void setNoteListTitleVisible(boolean value) {
        noteListTitleVisible = value;
        defaultPreferences.edit().putBoolean("NoteListTitleVisible", noteListTitleVisible).apply();
    }

    public static boolean isNoteListTextVisible() {
        if (noteListTextVisible == null) {
            try {
                noteListTextVisible = defaultPreferences.getBoolean("NoteListTextVisible", true);
            } catch (Exception ignored) {
                noteListTextVisible = true;
            }
        }
        return noteListTextVisible;
    }

    public static void setNoteListTextVisible(boolean value) {
        noteListTextVisible = value;
        defaultPreferences.edit().putBoolean("NoteListTextVisible", noteListTextVisible).apply();
    }

    public static boolean isAddTitle() {
        if (addTitle == null) {
            // On by default, with no try block, so a non-boolean value stored under AddTitle
            // throws to the caller.
            addTitle = defaultPreferences.getBoolean("AddTitle", true);
        }
        return addTitle;
    }

    public static void setAddTitle(boolean value) {
        addTitle = value;
        defaultPreferences.edit().putBoolean("AddTitle", addTitle).apply();
    }

    public static int getNoteListFontSizePerc() {
        if (noteListFontSizePerc == null) {
            try {
                // 100 percent is the default. This value is cached, while getViewNoteFontSizePerc
                // below reads preferences on every call.
                noteListFontSizePerc = defaultPreferences.getInt("NoteListFontSizePerc", 100);
            } catch (Exception ignored) {
                noteListFontSizePerc = 100;
            }
        }
        return noteListFontSizePerc;
    }

    public static void setNoteListFontSizePerc(int value) {
        noteListFontSizePerc = value;
        defaultPreferences.edit().putInt("NoteListFontSizePerc", noteListFontSizePerc).apply();
    }

    public static int getViewNoteFontSizePerc() {
        // Not cached: setViewNoteFontSizePerc writes straight to preferences, and this read picks
        // the value up on the next call.
        return defaultPreferences.getInt("ViewNoteFontSizePerc", 100);
    }

    public static void setViewNoteFontSizePerc(int value) {
        defaultPreferences.edit().putInt("ViewNoteFontSizePerc", value).apply();
    }

    public static void applyViewNoteFontSize(Context context, TextView titleTextView, TextView textTextView) {
        int fontSizePerc = getViewNoteFontSizePerc();
        // getDimensionPixelSize returns an int, so the multiply and divide are integer arithmetic
        // before the float conversion, and the result truncates. Example: 45 px at 133 percent
        // gives 45*133 = 5985, then 5985/100 = 59, not 59.85. setTextSize is given pixels, so
        // screen density is not applied a second time.
        float titleFontSize = context.getResources().getDimensionPixelSize(R.dimen.text_size_title) * fontSizePerc / 100;
        float textFontSize = context.getResources().getDimensionPixelSize(R.dimen.text_size) * fontSizePerc / 100;
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleFontSize);
        textTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textFontSize);
    }

    public static ListVisibility getNoteInfoBarVisibility() {
        if (noteInfoBarVisibility == null) {
            try {
                // VisibleOpened is the default and the fallback when the stored name is unknown.
                noteInfoBarVisibility = ListVisibility.valueOf(defaultPreferences.getString("NoteInfoBarVisibility", ListVisibility.VisibleOpened.name()));
            } catch (Exception ignored) {
                noteInfoBarVisibility = ListVisibility.VisibleOpened;
            }
        }
        return noteInfoBarVisibility;
    }

    public static void setNoteInfoBarVisibility(ListVisibility value) {
        noteInfoBarVisibility = value;
        defaultPreferences.edit().putString("NoteInfoBarVisibility", noteInfoBarVisibility.name()).apply();
    }

    public static NoteGrouping getNoteSortBy(LaunchType launchType) {
        // The widget value lives only in memory. Backup and normal launches each persist under
        // their own key and load once, falling back to defaultNoteSortBy as it stands when first
        // read.
        if (launchType == LaunchType.WidgetSelectNote) {
            return widgetNoteSortBy;
        } else if (launchType == LaunchType.Backup) {
            if (backupNoteSortBy == null) {
                try {
                    backupNoteSortBy = NoteGrouping.valueOf(defaultPreferences.getString("BackupNoteSortBy", defaultNoteSortBy.name()));
                } catch (Exception ignored) {
                    backupNoteSortBy = defaultNoteSortBy;
                }
            }
            return backupNoteSortBy;
        } else {
            if (noteSortBy == null) {
                try {
                    noteSortBy = NoteGrouping.valueOf(defaultPreferences.getString("NoteSortBy", defaultNoteSortBy.name()));
                } catch (Exception ignored) {
                    noteSortBy = defaultNoteSortBy;
                }
            }
            return noteSortBy;
        }
    }

    public static void setNoteSortBy(LaunchType launchType, NoteGrouping value) {
        if (launchType == LaunchType.WidgetSelectNote) {
            widgetNoteSortBy = value;
        } else if (launchType == LaunchType.Backup) {
            backupNoteSortBy = value;
            defaultPreferences.edit().putString("BackupNoteSortBy", backupNoteSortBy.name()).apply();
        } else {
            noteSortBy = value;
            defaultPreferences.edit().putString("NoteSortBy", noteSortBy.name()).apply();
        }
    }

    public static DateSortField getNoteSortByDate(LaunchType launchType) {
        // Same three-way split as getNoteSortBy. Backup uses BackupNoteSortByDate and normal
        // launches use NoteSortByDate.
        if (launchType == LaunchType.WidgetSelectNote) {
            return widgetNoteSortByDate;
        } else if (launchType == LaunchType.Backup) {
            if (backupNoteSortByDate == null) {
                try {
                    backupNoteSortByDate = DateSortField.valueOf(defaultPreferences.getString("BackupNoteSortByDate", defaultNoteSortByDate.name()));
                } catch (Exception ignored) {
                    backupNoteSortByDate = defaultNoteSortByDate;
                }
            }
            return backupNoteSortByDate;
        } else {
            if (noteSortByDate == null) {
                try {
                    noteSortByDate = DateSortField.valueOf(defaultPreferences.getString("NoteSortByDate", defaultNoteSortByDate.name()));
                } catch (Exception ignored) {
                    noteSortByDate = defaultNoteSortByDate;
                }
            }
            return noteSortByDate;
        }
    }

    public static void setNoteSortByDate(LaunchType launchType, DateSortField value) {
        if (launchType == LaunchType.WidgetSelectNote) {
            widgetNoteSortByDate = value;
        } else if (launchType == LaunchType.Backup) {
            backupNoteSortByDate = value;
            defaultPreferences.edit().putString("BackupNoteSortByDate", backupNoteSortByDate.name()).apply();
        } else {
            noteSortByDate = value;
            defaultPreferences.edit().putString("NoteSortByDate", noteSortByDate.name()).apply();
        }
    }

    public static SortDirection getNoteSortByDateDirection(LaunchType launchType) {
        // The widget direction starts at defaultNoteSortByDirection and is not among the fields
        // resetWidgetSettings restores. A value set for the widget stays until the process ends.
        if (launchType == LaunchType.WidgetSelectNote) {
            return widgetNoteSortByDirection;
        } else if (launchType == LaunchType.Backup) {
            if (backupNoteSortByDirection == null) {
                try {
                    // The Backup key ends in DateDirection while the field is named
                    // backupNoteSortByDirection. The setter writes the same key, so the two stay
                    // paired.
                    backupNoteSortByDirection = SortDirection.valueOf(defaultPreferences.getString("BackupNoteSortByDateDirection", defaultNoteSortByDirection.name()));
                } catch (Exception ignored) {
                    backupNoteSortByDirection = defaultNoteSortByDirection;
                }
            }
            return backupNoteSortByDirection;
        } else {
            if (noteSortByDirection == null) {
                try {
                    noteSortByDirection = SortDirection.valueOf(defaultPreferences.getString("NoteSortByDateDirection", defaultNoteSortByDirection.name()));
                } catch (Exception ignored) {
                    noteSortByDirection = defaultNoteSortByDirection;
                }
            }
            return noteSortByDirection;
        }
    }

    public static void setNoteSortByDateDirection(LaunchType launchType, SortDirection value) {
        if (launchType == LaunchType.WidgetSelectNote) {
            widgetNoteSortByDirection = value;
        } else if (launchType == LaunchType.Backup) {
            backupNoteSortByDirection = value;
            defaultPreferences.edit().putString("BackupNoteSortByDateDirection", backupNoteSortByDirection.name()).apply();
        } else {
            noteSortByDirection = value;
            defaultPreferences.edit().putString("NoteSortByDateDirection", noteSortByDirection.name()).apply();
        }
    }

    /**
     * The widget field holds the default until resetWidgetSettings or setNoteGroupBy reassigns it.
     */
    public static DateGroupPeriod getNoteGroupBy(LaunchType launchType) {
        if (launchType == LaunchType.WidgetSelectNote) {
            return widgetNoteGroupBy;
        } else if (launchType == LaunchType.Backup) {
            if (backupNoteGroupBy == null) {
                try {
                    backupNoteGroupBy = DateGroupPeriod.valueOf(defaultPreferences.getString("BackupNoteGroupBy", defaultNoteGroupBy.name()));
                } catch (Exception ignored) {
                    backupNoteGroupBy = defaultNoteGroupBy;
                }
            }
            return backupNoteGroupBy;
        } else {
            if (noteGroupBy == null) {
                try {
                    noteGroupBy = DateGroupPeriod.valueOf(defaultPreferences.getString("NoteGroupBy", defaultNoteGroupBy.name()));
                } catch (Exception ignored) {
                    noteGroupBy = defaultNoteGroupBy;
                }
            }
            return noteGroupBy;
        }
    }

    public static ExpandMode getNoteGrouping(LaunchType launchType) {
        // The widget grouping lives in memory. Backup and normal launches load once from their own
        // keys, with ExpandAll as the default.
        if (launchType == LaunchType.WidgetSelectNote) {
            return widgetNoteGrouping;
        } else if (launchType == LaunchType.Backup) {
            if (backupNoteGrouping == null) {
                try {
                    backupNoteGrouping = ExpandMode.valueOf(defaultPreferences.getString("BackupNoteGrouping", defaultNoteGrouping.name()));
                } catch (Exception ignored) {
                    backupNoteGrouping = defaultNoteGrouping;
                }
            }
            return backupNoteGrouping;
        } else {
            if (noteGrouping == null) {
                try {
                    noteGrouping = ExpandMode.valueOf(defaultPreferences.getString("NoteGrouping", defaultNoteGrouping.name()));
                } catch (Exception ignored) {
                    noteGrouping = defaultNoteGrouping;
                }
            }
            return noteGrouping;
        }
    }

    /**
     * Set by the sort dialog. Backup keeps its own persisted key; the widget value is in memory only.
     */
    public static void setNoteGroupBy(LaunchType launchType, DateGroupPeriod value) {
        if (launchType == LaunchType.WidgetSelectNote) {
            widgetNoteGroupBy = value;
        } else if (launchType == LaunchType.Backup) {
            backupNoteGroupBy = value;
            defaultPreferences.edit().putString("BackupNoteGroupBy", backupNoteGroupBy.name()).apply();
        } else {
            noteGroupBy = value;
            defaultPreferences.edit().putString("NoteGroupBy", noteGroupBy.name()).apply();
        }
    }

    public static void setNoteGrouping(LaunchType launchType, ExpandMode value) {
        if (launchType == LaunchType.WidgetSelectNote) {
            widgetNoteGrouping = value;
        } else if (launchType == LaunchType.Backup) {
            backupNoteGrouping = value;
            defaultPreferences.edit().putString("BackupNoteGrouping", backupNoteGrouping.name()).apply();
        } else {
            noteGrouping = value;
            defaultPreferences.edit().putString("NoteGrouping", noteGrouping.name()).apply();
        }
    }

    public static ExpandMode getReminderGrouping(LaunchType launchType) {
        ExpandMode expandMode;
        if (launchType == LaunchType.WidgetSelectNote) {
            expandMode = widgetReminderGrouping;
        } else if (launchType == LaunchType.Backup) {
            if (backupReminderGrouping == null) {
                try {
                    backupReminderGrouping = ExpandMode.valueOf(defaultPreferences.getString("BackupReminderGrouping", defaultReminderGrouping.name()));
                } catch (Exception ignored) {
                    backupReminderGrouping = defaultReminderGrouping;
                }
            }
            expandMode = backupReminderGrouping;
        } else {
            if (reminderGrouping == null) {
                try {
                    reminderGrouping = ExpandMode.valueOf(defaultPreferences.getString("ReminderGrouping", defaultReminderGrouping.name()));
                } catch (Exception ignored) {
                    reminderGrouping = defaultReminderGrouping;
                }
            }
            expandMode = reminderGrouping;
        }
        // ExpandMode.None is never returned. Example: a stored "None" loads as None, is cached as
        // None, and each call maps it to defaultReminderGrouping (ExpandAll). The widget field
        // gets the same substitution.
        return expandMode == ExpandMode.None ? defaultReminderGrouping : expandMode;
    }

    public static void setReminderGrouping(LaunchType launchType, ExpandMode value) {
        // None is normalized before it is stored, so this setter never writes "None". Example:
        // setReminderGrouping(Backup, ExpandMode.None) stores defaultReminderGrouping under
        // BackupReminderGrouping and caches it.
        if (value == ExpandMode.None) {
            value = defaultReminderGrouping;
        }
        if (launchType == LaunchType.WidgetSelectNote) {
            widgetReminderGrouping = value;
        } else if (launchType == LaunchType.Backup) {
            backupReminderGrouping = value;
            defaultPreferences.edit().putString("BackupReminderGrouping", backupReminderGrouping.name()).apply();
        } else {
            reminderGrouping = value;
            defaultPreferences.edit().putString("ReminderGrouping", reminderGrouping.name()).apply();
        }
    }

    public static NoteSortType getFolderSortBy() {
        if (folderSortBy == null) {
            try {
                // Folder sorting uses the NoteSortType enum and defaults to Name. An unknown
                // stored name also gives Name.
                folderSortBy = NoteSortType.valueOf(defaultPreferences.getString("FolderSortBy", NoteSortType.Name.name()));
            } catch (Exception ignored) {
                folderSortBy = NoteSortType.Name;
            }
        }
        return folderSortBy;
    }

    public static void setFolderSortBy(NoteSortType value) {
        folderSortBy = value;
        defaultPreferences.edit().putString("FolderSortBy", folderSortBy.name()).apply();
    }

    public static FolderSortType getTagSortBy() {
        if (tagSortBy == null) {
            try {
                // Tag sorting uses the FolderSortType enum, with Name as the default and fallback.
                tagSortBy = FolderSortType.valueOf(defaultPreferences.getString("TagSortBy", FolderSortType.Name.name()));
            } catch (Exception ignored) {
                tagSortBy = FolderSortType.Name;
            }
        }
        return tagSortBy;
    }

    public static boolean isAppLockEnabled() {
        // The assignment inside the condition loads the value from the repository once. A null
        // result is turned into false and cached, so the repository is asked only on the first
        // call and is not asked again until setAppLockEnabled overwrites the cache.
        if ((appLockEnabled == null) && ((appLockEnabled = appLockStore.getAutoSyncSetting()) == null))
            appLockEnabled = false;
        return appLockEnabled;
    }

    public static void setAppLockEnabled(boolean value) {
        // The cache is set before the repository call, so isAppLockEnabled returns the new value
        // even while the repository write is pending.
        appLockEnabled = value;
        appLockStore.setShowPreviews(value);
    }

    public static void initialize(Context context, notes.db.NotesRepository appLockStore) {
        // This must run before any other accessor. Before it, getters that wrap their read in try
        // catch the null-pointer failure and cache their fallback, which then stays after
        // initialize. Getters without try throw instead. Calling initialize again replaces the
        // references but keeps every cached value.
        AppPreferences.appLockStore = appLockStore;
        defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // MODE_PRIVATE limits the file to this app. It is separate from the default preferences,
        // so clearing one file leaves the other intact.
        appLockPreferences = context.getSharedPreferences("app_lock_preferences", Context.MODE_PRIVATE);
    }

    public static void resetWidgetSettings() {
        // Restores grouping, group-by, sort field, date field and drawer view for the widget.
        // widgetNoteSortByDirection, widgetReminderGrouping and the widget folder and tag ids keep
        // their values. A single broadcast follows the whole reset, not one per field.
        widgetNoteGrouping = defaultNoteGrouping;
        widgetNoteGroupBy = defaultNoteGroupBy;
        widgetNoteSortBy = defaultNoteSortBy;
        widgetNoteSortByDate = defaultNoteSortByDate;
        widgetNavigationDrawerView = defaultNavigationDrawerView;
        ActionBroadcaster.getInstance().notifyChanged(LaunchType.WidgetSelectNote);
    }

    public static void resetBackupNavigation() {
        // Resets the Backup drawer view in memory. It also clears both the learned cache and its
        // stored key, so the next isNavigationDrawerLearned(Backup) reads the default false. The
        // Backup sort and grouping keys are left as they are, and unlike setNavigationDrawerView
        // this method sends no broadcast.
        backupNavigationDrawerView = AppPreferences.defaultNavigationDrawerView;
        backupNavigationDrawerLearned = null;
        defaultPreferences.edit().remove("BackupNavigationDrawerLearned").apply();
    }
}
