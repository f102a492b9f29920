/*
 * Activity that closes itself right after creation, without setting any layout.
 */
package net.dalbetro.android.mynotes.controller;

import android.app.Activity;
import android.os.Bundle;

public class ExitActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android throws if onCreate skips the superclass call.
        super.onCreate(savedInstanceState);
        finish();
    }
}
