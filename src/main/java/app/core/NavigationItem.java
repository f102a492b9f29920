/*
 * Navigation drawer entries in fixed order, with conversion between an entry's ordinal and its
 * on-screen position. Starred through Settings can each be hidden per launch type via
 * AppPreferences. Notes and Premium are never skipped by these checks. For visible entries,
 * getItemAt and getIndexOf invert each other.
 */
package app.core;

import app.about.AppPreferences;

public enum NavigationItem {
    Notes,
    Starred,
    Reminders,
    Folders,
    Tags,
    Trash,
    Settings,
    Premium;

    public static boolean isFolderOrTag(NavigationItem item) {
        return item == Folders || item == Tags;
    }

    /**
     * Each hidden entry at or below the running position shifts that position up by one. The
     * checks must stay in ascending order, because an earlier shift can carry the position past a
     * later threshold. For example, with Starred and Folders hidden, 2 becomes 3 after Starred,
     * stays 3 at Reminders, becomes 4 at Folders, and yields Tags.
     */
    public static NavigationItem getItemAt(LaunchType launchType, int position) {
        if ((position >= Starred.ordinal()) && !AppPreferences.isNavigationDrawerStarredVisible(launchType)) {
            position++;
        }

        if ((position >= Reminders.ordinal()) && !AppPreferences.isNavigationDrawerRemindersVisible(launchType)) {
            position++;
        }

        if ((position >= Folders.ordinal()) && !AppPreferences.isNavigationDrawerFoldersVisible(launchType)) {
            position++;
        }

        if ((position >= Tags.ordinal()) && !AppPreferences.isNavigationDrawerTagsVisible(launchType)) {
            position++;
        }

        if ((position >= Trash.ordinal()) && !AppPreferences.isNavigationDrawerTrashVisible(launchType)) {
            position++;
        }

        if ((position >= Settings.ordinal()) && !AppPreferences.isNavigationDrawerSettingsVisible(launchType)) {
            position++;
        }

        return values()[position];
    }

    /**
     * Subtracts one for every hidden entry whose ordinal is at or below the item's. With Starred
     * and Folders hidden, Tags (ordinal 4) becomes 2, matching getItemAt.
     */
    public static int getIndexOf(LaunchType launchType, NavigationItem item) {
        int result = item.ordinal();

        if ((item.ordinal() >= Starred.ordinal()) && !AppPreferences.isNavigationDrawerStarredVisible(launchType)) {
            result--;
        }

        if ((item.ordinal() >= Reminders.ordinal()) && !AppPreferences.isNavigationDrawerRemindersVisible(launchType)) {
            result--;
        }

        if ((item.ordinal() >= Folders.ordinal()) && !AppPreferences.isNavigationDrawerFoldersVisible(launchType)) {
            result--;
        }

        if ((item.ordinal() >= Tags.ordinal()) && !AppPreferences.isNavigationDrawerTagsVisible(launchType)) {
            result--;
        }

        if ((item.ordinal() >= Trash.ordinal()) && !AppPreferences.isNavigationDrawerTrashVisible(launchType)) {
            result--;
        }

        if ((item.ordinal() >= Settings.ordinal()) && !AppPreferences.isNavigationDrawerSettingsVisible(launchType)) {
            result--;
        }

        return result;
    }
}
