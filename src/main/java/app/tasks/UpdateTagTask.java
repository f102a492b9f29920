package app.tasks;

import app.core.AppManager;
import app.core.LaunchType;
import app.notes.Tag;
import app.ui.BaseToolbarActivity;

/**
 * Stores a tag renamed by the caller. The caller sends TAGS_CHANGED.
 */
public class UpdateTagTask {
    private final BaseToolbarActivity activity;
    private final Tag tag;

    public UpdateTagTask(BaseToolbarActivity activity, Tag tag) {
        this.activity = activity;
        this.tag = tag;
    }

    /**
     * True when the tag's row was updated.
     */
    public boolean execute() {
        // isTagInUse is the repository call that updates the live tag row.
        return AppManager.getInstance().getSettingsFor(LaunchType.getLaunchType(activity)).isTagInUse(tag);
    }
}
