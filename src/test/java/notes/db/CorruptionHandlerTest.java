/*
 * Checks start-up recovery from a damaged notes database. A file with a valid SQLite header but
 * filler bytes after it ends up copied into the external "database/corrupt" folder. The repository
 * then opens a working database that stores and returns a new note.
 */
package notes.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import app.core.AppManager;
import app.notes.Note;

@RunWith(RobolectricTestRunner.class)
public class CorruptionHandlerTest {

    @Test
    public void corruptDatabaseIsSetAsideAndAWorkingOneOpens() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The device has room for the copy of the damaged file.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        File file = context.getDatabasePath("mynotes.db");
        file.getParentFile().mkdirs();
        byte[] junk = new byte[8192];
        Arrays.fill(junk, (byte) 0x5a);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The header string lets the file pass as SQLite by its first 16 bytes, so the damage
            // only shows once the 8192 filler bytes after it are read as pages.
            out.write("SQLite format 3\0".getBytes(StandardCharsets.US_ASCII));
            out.write(junk);
        }

        // The damaged file is handled during initialize, so the folder and the repository checked
        // below already reflect the recovery.
        AppManager.getInstance().initialize(context);
        NotesRepository repo = AppManager.getInstance().getSettings();

        String[] setAside = context.getExternalFilesDir("database/corrupt").list();
        assertEquals(1, setAside.length);
        // Passing the name as the message shows what was found when it doesn't match MyNotes_,
        // then eight digits, then _corrupt.db.
        assertTrue(setAside[0], setAside[0].matches("MyNotes_\\d{8}_corrupt\\.db"));
        // The copy could not be read, so the new database holds the note that tells of it.
        assertEquals(1, repo.getLastModifiedTime());
        Note note = new Note();
        note.setTitle("after");
        repo.insertNoteRow(note);
        assertNotNull(repo.getNoteDetail(note.getId()));
    }
}
