package data;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dao.EntityDaoBase;

/**
 * Shows a line of text inside a host view of a screen (ViewNoteActivity's activityHost) and
 * takes it away with the screen.
 */
public abstract class LocalDataHelper {

    /** Nothing to prepare: messages need no app-wide state. */
    public static void init(Context context) {
    }

    /**
     * Adds a text view with the message to the host view. Returns null (nothing shown) when the
     * host is missing or is not a view group.
     */
    public static EntityDaoBase showMessage(Activity activity, int hostViewId, String message) {
        View host = activity.findViewById(hostViewId);
        if (!(host instanceof ViewGroup)) {
            return null;
        }
        TextView text = new TextView(activity);
        text.setText(message);
        ((ViewGroup) host).addView(text);
        return new EntityDaoBase(text);
    }

    public static void dismissMessage(EntityDaoBase message) {
        if (message != null) {
            message.dismiss();
        }
    }

    /** A text message has nothing running to pause. */
    public static void pauseMessage(EntityDaoBase message) {
    }

    /** A text message has nothing running to resume. */
    public static void resumeMessage(EntityDaoBase message) {
    }
}
