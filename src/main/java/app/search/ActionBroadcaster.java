package app.search;

import java.util.EnumMap;
import java.util.Map;

import app.core.LaunchType;

/**
 * The submitted search text of each launch type (Default, Backup, WidgetSelectNote), held in
 * memory for the process. A launch type is searching once a text is set, until it is cleared or
 * its drawer view changes (notifyChanged).
 */
public final class ActionBroadcaster {
    private static final ActionBroadcaster instance = new ActionBroadcaster();

    private final Map<LaunchType, String> searchTexts = new EnumMap<>(LaunchType.class);

    private ActionBroadcaster() {
    }

    public static ActionBroadcaster getInstance() {
        return instance;
    }

    public synchronized void setSearchText(LaunchType launchType, String searchText) {
        searchTexts.put(launchType, searchText);
    }

    public synchronized void clearSearch(LaunchType launchType) {
        searchTexts.remove(launchType);
    }

    /** The drawer view of this launch type changed: its search ends. */
    public void notifyChanged(LaunchType launchType) {
        clearSearch(launchType);
    }

    public synchronized String getSearchText(LaunchType launchType) {
        return searchTexts.get(launchType);
    }

    public synchronized boolean isSearchActive(LaunchType launchType) {
        return searchTexts.get(launchType) != null;
    }

    public String getSearchTerms(LaunchType launchType) {
        return getSearchText(launchType);
    }

    public String getHighlightTerm(LaunchType launchType) {
        return getSearchText(launchType);
    }

    public String getSearchTitle(LaunchType launchType) {
        return getSearchText(launchType);
    }

    public boolean isSearching(LaunchType launchType) {
        return isSearchActive(launchType);
    }

    public boolean isSearchEnabled(LaunchType launchType) {
        return isSearchActive(launchType);
    }

    public boolean isHighlightEnabled(LaunchType launchType) {
        return isSearchActive(launchType);
    }

    /** Search option changes matter to a launch type only while it is searching. */
    public boolean isForLaunchType(LaunchType launchType) {
        return isSearchActive(launchType);
    }

    /** While searching, the list shows matching notes, not the reminder list. */
    public boolean shouldSkipReminders(LaunchType launchType) {
        return isSearchActive(launchType);
    }

    /** While searching, the sort menu offers the note list's full choice in every view. */
    public boolean isReadyFor(LaunchType launchType) {
        return isSearchActive(launchType);
    }
}
