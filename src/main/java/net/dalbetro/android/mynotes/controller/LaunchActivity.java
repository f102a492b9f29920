package net.dalbetro.android.mynotes.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.core.AppManager;

import net.dalbetro.android.mynotes.controller.note.ViewNoteActivity;

/**
 * The launcher. It sets the app going (AppManager) and opens the note list, or, for a reminder
 * notification, the note it names. The screen it opens asks for the app lock itself.
 */
public class LaunchActivity extends Activity {

    private static final String ACTION_NOTIFICATION_VIEW_NOTE = "net.dalbetro.android.mynotes.NOTIFICATION_VIEW_NOTE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppManager appManager = AppManager.getInstance();
        if (!appManager.isInitialized()) {
            appManager.initialize(getApplicationContext());
        }

        Intent intent;
        if (ACTION_NOTIFICATION_VIEW_NOTE.equals(getIntent().getAction()) && getIntent().hasExtra("NoteId")) {
            // The viewer keeps the action, so that leaving it opens the note list.
            long noteId = getIntent().getLongExtra("NoteId", -1);
            intent = new Intent(this, ViewNoteActivity.class);
            intent.setAction(ACTION_NOTIFICATION_VIEW_NOTE);
            intent.putExtra("NoteId", noteId);
            intent.putExtra("NoteIds", new long[] { noteId });
        } else {
            intent = new Intent(this, MainActivity.class);
        }

        startActivity(intent);
        finish();
    }
}
