/*
 * Edit text that reports input state to a listener and signals its first draw.
 * setOnStateChangeListener creates the InputHelper and a focus listener; from then on helper
 * changes, focus gain, activate and deactivate push the current correction and suggestion flags to
 * the listener. Until that setter runs, activate, deactivate, state saving and the setText
 * bracketing do nothing extra. Saved state becomes a Bundle holding the superclass state plus the
 * helper's data, and paste from the context menu is done as plain text.
 */
package net.dalbetro.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import base.BaseEditText;
import input.InputHelper;

public class EditTextEx extends BaseEditText {

    public interface OnFirstDrawListener {
        void onFirstDraw();
    }

    public interface OnStateChangeListener {
        void onStateChanged(boolean correctionShown, boolean suggestionsShown);
    }

    /**
     * Set on the first onDraw and never cleared, so the first-draw listener fires at most once per
     * view; a listener set after the first draw is never called.
     */
    private boolean firstDrawDone;
    private OnFirstDrawListener firstDrawListener;
    private InputHelper inputHelper;
    private OnStateChangeListener stateChangeListener;

    public EditTextEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * False while no helper exists, that is before setOnStateChangeListener has run.
     */
    private boolean isSuggestionShown() {
        return inputHelper != null && inputHelper.isSuggestionShown();
    }

    private boolean isCorrectionShown() {
        return inputHelper != null && inputHelper.isCorrectionShown();
    }

    private void notifyStateChange() {
        if (stateChangeListener != null) {
            stateChangeListener.onStateChanged(isCorrectionShown(), isSuggestionShown());
        }
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        stateChangeListener = listener;

        // Each call replaces the helper with a new one and replaces any focus listener set
        // elsewhere, since a view holds only one.
        inputHelper = new InputHelper(this, new InputHelper.Listener() {
            @Override
            public void onChanged() {
                notifyStateChange();
            }
        });

        setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only gaining focus notifies; losing focus does not.
                if (hasFocus) {
                    notifyStateChange();
                }
            }
        });
    }

    public void activate() {
        if (inputHelper != null) {
            inputHelper.activate();
            notifyStateChange();
        }
    }

    public void deactivate() {
        if (inputHelper != null) {
            inputHelper.deactivate();
            notifyStateChange();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!firstDrawDone) {
            firstDrawDone = true;

            if (firstDrawListener != null) {
                firstDrawListener.onFirstDraw();
            }
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        // Without a helper the superclass state is returned as is, unwrapped.
        Parcelable parcel = superState;

        if (inputHelper != null) {
            Bundle bundle = new Bundle();
            // The key "superState" must match the one read in onRestoreInstanceState.
            bundle.putParcelable("superState", superState);
            inputHelper.saveState(bundle);
            parcel = bundle;
        }

        return parcel;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle)state;
            Parcelable superState = bundle.getParcelable("superState");
            // Superclass state is restored first, then the helper's data; if no helper exists at
            // restore time the helper part is ignored.
            super.onRestoreInstanceState(superState);

            if (inputHelper != null) {
                inputHelper.restoreState(bundle);
            }
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        if (id == android.R.id.paste) {
            // Rewriting the id sends every context-menu paste through the plain-text path, so
            // clipboard formatting is dropped.
            id = android.R.id.pasteAsPlainText;
        }
        return super.onTextContextMenuItem(id);
    }

    public void setOnFirstDrawListener(OnFirstDrawListener listener) {
        firstDrawListener = listener;
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // TextView constructors call setText before this class's fields are set, so the helper is
        // null then and this check also covers that case.
        if (inputHelper != null) {
            inputHelper.beginSetText();
        }

        // The finally block keeps beginSetText and endSetText paired even if the superclass
        // setText throws.
        try {
            super.setText(text, type);
        } finally {
            if (inputHelper != null) {
                inputHelper.endSetText();
            }
        }
    }
}
