/*
 * Maps seek bar positions 0 to 15 to percents and writes every new position to AppPreferences at
 * once, resizing a sample line to match. The size read on entry is kept so that finish can tell
 * whether it changed and only then send the note list update broadcast.
 */
package net.dalbetro.android.mynotes.controller.settings.options.notelist;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TextView;

import app.about.AppPreferences;
import app.about.BroadcastSender;
import app.ui.BaseToolbarActivity;

import net.dalbetro.android.mynotes.R;

/**
 * Picks the note list's font size, 50% to 200% in steps of 10, with a sample line at that size.
 * The value is stored at once; on leaving, a changed size asks the note list to rebuild, and the
 * result is RESULT_OK (NoteListSettingsFragment re-reads the summary).
 */
public class NoteListFontSizeActivity extends BaseToolbarActivity implements SeekBar.OnSeekBarChangeListener {
    private static final int MIN_PERC = 50;
    private static final int STEP_PERC = 10;

    private int startPerc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_list_font_size);
        setupToolbar();
        setTitle(R.string.noteListFontSizeTitle);
        setHomeButtonEnabled(true);

        startPerc = AppPreferences.getNoteListFontSizePerc();
        SeekBar seekBar = findViewById(R.id.font_size_seek_bar);
        // Max is (200 - 50) / 10 = 15. A stored 150 starts at (150 - 50) / 10 = 10, and integer
        // division drops any remainder. The listener is attached only after setProgress, so the
        // initial position is not written back.
        seekBar.setMax((200 - MIN_PERC) / STEP_PERC);
        seekBar.setProgress((startPerc - MIN_PERC) / STEP_PERC);
        seekBar.setOnSeekBarChangeListener(this);
        showSize(startPerc);
        // Set up front so the caller gets RESULT_OK however the screen is left.
        setResult(RESULT_OK);
    }

    private void showSize(int perc) {
        ((TextView) findViewById(R.id.font_size_value)).setText(perc + "%");
        TextView sample = findViewById(R.id.font_size_sample);
        // Scales the large list text dimension in pixels. Multiplying before dividing keeps
        // integer precision: 42 px at 150% gives 42 * 150 / 100 = 63.
        sample.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.note_list_text_large) * perc / 100);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Stores on every change, whether from the user or not; position 7 gives 50 + 7 * 10 =
        // 120.
        int perc = MIN_PERC + progress * STEP_PERC;
        AppPreferences.setNoteListFontSizePerc(perc);
        showSize(perc);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        // Compares with the size read in onCreate, so moving away and back to the starting size
        // sends nothing.
        if (AppPreferences.getNoteListFontSizePerc() != startPerc) {
            BroadcastSender.sendNoteListUpdateRequired(this);
        }
        super.finish();
    }
}
