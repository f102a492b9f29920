/*
 * Checks that four AppPreferences values are stored, not only held in memory. They are set, their
 * static cache fields are cleared by reflection, and the app is initialized again. Each getter
 * must then return the value that was set.
 */
package app.about;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import app.core.AppManager;
import app.core.LaunchType;
import app.core.NavigationItem;
import app.core.NoteCursorPosition;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {

    /** A new process starts with empty caches: each getter reloads from storage. */
    private static void dropCaches(String... fields) throws Exception {
        // Each name must match a static field of AppPreferences; a misspelled name throws
        // NoSuchFieldException and fails the test.
        for (String name : fields) {
            Field field = AppPreferences.class.getDeclaredField(name);
            field.setAccessible(true);
            // For a static field the instance argument is ignored, so the first null only
            // satisfies the signature.
            field.set(null, null);
        }
    }

    @Test
    public void settingsSurviveAFreshLoadOfTheCache() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppManager.getInstance().initialize(context);
        AppPreferences.setNoteCursorPosition(NoteCursorPosition.End);
        AppPreferences.setNavigationDrawerView(LaunchType.Default, NavigationItem.Starred);
        AppPreferences.setNoteListFontSizePerc(130);
        AppPreferences.setLastTouchTime(12345L);

        dropCaches("noteCursorPosition", "navigationDrawerView", "noteListFontSizePerc", "lastTouchTime");
        // Initializing again after the caches are cleared is how a new process would start before
        // the getters run.
        AppManager.getInstance().initialize(context);

        // Checks an enum, a per-launch-type value, an int and a long, one for each cleared field.
        assertEquals(NoteCursorPosition.End, AppPreferences.getNoteCursorPosition());
        assertEquals(NavigationItem.Starred, AppPreferences.getNavigationDrawerView(LaunchType.Default));
        assertEquals(130, AppPreferences.getNoteListFontSizePerc());
        assertEquals(12345L, AppPreferences.getLastTouchTime());
    }
}
