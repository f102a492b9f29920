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
}
