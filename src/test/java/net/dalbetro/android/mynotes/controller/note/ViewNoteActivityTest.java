package net.dalbetro.android.mynotes.controller.note;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.core.AppManager;
import app.notes.Note;
import notes.db.NotesRepository;
import net.dalbetro.android.mynotes.R;
import net.dalbetro.android.mynotes.controller.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ViewNoteActivityTest {

    @Test
    public void explore() {
        AppManager.getInstance().initialize(RuntimeEnvironment.getApplication());
        NotesRepository repo = AppManager.getInstance().getSettings();
        for (int i = 0; i < 3; i++) {
            Note n = new Note();
            n.setTitle("T" + i);
            n.setContent("Body " + i);
            System.out.println("inserted " + repo.insertNoteRow(n));
        }
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup().visible();
        ShadowLooper.idleMainLooper();
        MainActivity main = c.get();
        ExpandableListView list = main.findViewById(android.R.id.list);
        System.out.println("list count " + list.getCount() + " children " + list.getChildCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            System.out.println("child " + v + " " + (v.findViewById(R.id.left_block) != null ? v.findViewById(R.id.left_block).getTag() : null));
        }
    }
}
