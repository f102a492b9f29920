package net.dalbetro.android.mynotes.controller;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.about.AppPreferences;
import app.core.AppManager;
import app.core.LaunchType;
import app.notes.Note;
import notes.db.NotesRepository;

/**
 * The README's start example: the app started from its launcher activity under Robolectric, the
 * way a device starts it. The host's part is all it does: it builds LaunchActivity with the
 * launcher intent, then builds each activity the app starts, and writes a PNG of every screen it
 * reaches to target/screens/<Activity>.png.
 *
 *     mvn -B test -Dtest=StartExampleTest
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExampleTest {

    @Test
    public void startFromTheLauncher() throws Exception {
        // A returning user's data: a few notes, so the list has rows to show, and the drawer seen
        // once, so it starts closed (on the very first start it opens over the list).
        AppManager.getInstance().initialize(RuntimeEnvironment.getApplication());
        NotesRepository notes = AppManager.getInstance().getSettings();
        AppPreferences.setNavigationDrawerLearned(LaunchType.Default, true);
        long now = System.currentTimeMillis();
        String[][] samples = {
            {"Shopping", "Milk, bread, eggs and coffee"},
            {"Ideas", "A garden bench under the apple tree"},
            {"Call Anna", "About the trip in May"},
        };
        for (String[] sample : samples) {
            Note note = new Note();
            note.setTitle(sample[0]);
            note.setContent(sample[1]);
            note.setDateCreated(now);
            note.setDateUpdated(now);
            now -= 26 * 3600 * 1000L;
            notes.insertNoteRow(note);
        }

        File dir = new File(System.getProperty("user.dir"), "target/screens");
        dir.mkdirs();

        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), LaunchActivity.class.getName());
        int screens = 0;
        while (intent != null && intent.getComponent() != null) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Loaders run on background threads and post their results to the main thread.
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            if (!activity.isFinishing()) {
                shoot(activity, new File(dir, type.getSimpleName() + ".png"));
                screens++;
            }
            intent = shadowOf(activity).getNextStartedActivity();
        }
        assertTrue(new File(dir, "MainActivity.png").exists());
        assertTrue(screens > 0);
    }

    private static void shoot(Activity activity, File file) throws Exception {
        View view = activity.getWindow().getDecorView();
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
