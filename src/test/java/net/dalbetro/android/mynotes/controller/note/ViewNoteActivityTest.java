/*
 * Opens the middle one of three seeded notes and checks that the viewer's pager holds all three in
 * list order. It also checks that the action bar title follows the current page's creation date in
 * long format, and that the info bar toggles both its own panels and the page's info field.
 */
package net.dalbetro.android.mynotes.controller.note;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.about.NoteFormatter;
import app.core.DateFormatStyle;
import notes.db.NotesRepository;
import net.dalbetro.android.mynotes.R;
import net.dalbetro.android.mynotes.controller.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ViewNoteActivityTest {

    @Test
    public void tapOpensNoteSwipePagesTitleShowsDateInfoBarOpensAndCloses() {
        NotesRepository repo = NoteFlow.repo();
        long[] ids = NoteFlow.seed(repo, 3);
        MainActivity main = NoteFlow.startList();
        assertEquals(3, NoteFlow.rowIds(main).size());

        ViewNoteActivity viewer = NoteFlow.openNote(main, ids[1]);
        assertEquals("body 1", NoteFlow.pageBody(viewer));
        String date = NoteFormatter.formatDate(DateFormatStyle.Long, repo.getNoteDetail(ids[1]).getDateCreated());
        assertEquals(date, viewer.getSupportActionBar().getTitle().toString());

        ViewPager pager = viewer.findViewById(R.id.notesPager);
        // Steps one page forward to body 2, then two pages back to body 0, the first note.
        pager.setCurrentItem(pager.getCurrentItem() + 1, false);
        assertEquals("body 2", NoteFlow.pageBody(viewer));
        assertEquals(NoteFormatter.formatDate(DateFormatStyle.Long, repo.getNoteDetail(ids[2]).getDateCreated()),
                viewer.getSupportActionBar().getTitle().toString());
        pager.setCurrentItem(pager.getCurrentItem() - 2, false);
        assertEquals("body 0", NoteFlow.pageBody(viewer));

        // The info bar starts opened. Closing it swaps the panels and hides the page's info field,
        // and opening it brings both back.
        View opened = viewer.findViewById(R.id.infoBarOpenedPanel);
        View closed = viewer.findViewById(R.id.infoBarClosedPanel);
        assertEquals(View.VISIBLE, opened.getVisibility());
        NoteFlow.clickDescribed(viewer, R.string.info_bar_close);
        assertEquals(View.GONE, opened.getVisibility());
        assertEquals(View.VISIBLE, closed.getVisibility());
        assertEquals(View.GONE, NoteFlow.page(viewer).findViewById(R.id.layoutInfoField).getVisibility());
        NoteFlow.clickDescribed(viewer, R.string.info_bar_open);
        assertEquals(View.VISIBLE, opened.getVisibility());
        assertEquals(View.VISIBLE, NoteFlow.page(viewer).findViewById(R.id.layoutInfoField).getVisibility());
    }
}
