/*
 * Maps folder ids to display names. A stored non-empty name is returned as is. An empty or null
 * name on folders 1 to 6 falls back to a default read from string resources. The six defaults live
 * in static fields that loadStrings fills lazily from the app context on first use. refreshStrings
 * reloads them when the default Locale differs from the one cached at its last load. The Folder,
 * FolderCursor and NoteCursor overloads all funnel into the id-and-name version.
 */
package app.about;

import app.util.Logger2;

import android.content.Context;
import android.text.TextUtils;

import app.core.AppManager;
import app.notes.Folder;
import app.notes.FolderCursor;
import app.notes.NoteCursor;

import java.util.Locale;

public abstract class FolderNames {

    /**
     * Locale recorded by the last successful refreshStrings load. A null value makes the next
     * refresh reload the strings.
     */
    private static Locale cachedLocale;
    private static String defaultFolderNameFive;
    private static String defaultFolderNameFour;
    private static String defaultFolderNameOne;
    private static String defaultFolderNameSix;
    private static String defaultFolderNameThree;
    private static String defaultFolderNameTwo;
    /**
     * Set once loadStrings has run. The lazy load in ensureStringsLoaded checks it, and it does
     * not record which locale was loaded.
     */
    private static boolean stringsLoaded;

    private static void ensureStringsLoaded() {
        if (!stringsLoaded) {
            loadStrings(AppManager.getInstance().getAppContext());
        }
    }

    public static String getFolderName(long folderId, String folderName) {
        ensureStringsLoaded();
        // Empty and null names are handled alike. For example, id 3 with "" returns the third
        // default, while id 7 with "" returns "" because no default matches.
        if (TextUtils.isEmpty(folderName)) {
            String defaultFolderName = null;
            if (folderId == 1L)
                defaultFolderName = defaultFolderNameOne;
            else if (folderId == 2L)
                defaultFolderName = defaultFolderNameTwo;
            else if (folderId == 3L)
                defaultFolderName = defaultFolderNameThree;
            else if (folderId == 4L)
                defaultFolderName = defaultFolderNameFour;
            else if (folderId == 5L)
                defaultFolderName = defaultFolderNameFive;
            else if (folderId == 6L)
                defaultFolderName = defaultFolderNameSix;
            return defaultFolderName != null ? defaultFolderName : "";
        }
        return folderName;
    }

    public static String getFolderName(Folder folder) {
        return getFolderName(folder.getId(), folder.getName());
    }

    public static String getFolderName(FolderCursor folder) {
        return getFolderName(folder.getId(), folder.getName());
    }

    public static String getFolderName(NoteCursor note) {
        return getFolderName(note.getFolderId(), note.getFolderName());
    }

    // Default names of the built-in folders 1 to 6
    private static void loadStrings(Context context) {
        Logger2.logDebug("FolderUtils.initStrings");
        defaultFolderNameOne = context.getString(2131755239);
        defaultFolderNameTwo = context.getString(2131755241);
        defaultFolderNameThree = context.getString(2131755238);
        defaultFolderNameFour = context.getString(2131755234);
        defaultFolderNameFive = context.getString(2131755237);
        defaultFolderNameSix = context.getString(2131755240);
        stringsLoaded = true;
    }

    public static void refreshStrings(Context context) {
        try {
            if (cachedLocale == null || !cachedLocale.equals(Locale.getDefault())) {
                loadStrings(context);
                cachedLocale = (Locale) Locale.getDefault().clone();
            }
        } catch (Exception ex) {
            cachedLocale = null;
            loadStrings(context);
        }
    }
}
