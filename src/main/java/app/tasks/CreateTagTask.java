package app.tasks;

import app.core.AppManager;
import app.core.LaunchType;
import app.notes.Tag;
import app.ui.BaseToolbarActivity;

/**
 * Adds a tag with the given name. The caller has validated the name and sends TAGS_CHANGED.
 */
public class CreateTagTask {
    private final BaseToolbarActivity activity;
    private final String name;

    public CreateTagTask(BaseToolbarActivity activity, String name) {
        this.activity = activity;
        this.name = name;
    }

    /**
     * True when the tag was stored.
     */
    public boolean execute() {
        Tag tag = new Tag();
        tag.setName(name);
        return AppManager.getInstance().getSettingsFor(LaunchType.getLaunchType(activity)).insertTag(tag) != -1;
    }
}
