/*
 * Lets a child dialog tell its parent when it opens and closes.
 */
package app.ui;

public interface ChildDialogListener {
    void onChildClosed();

    void onChildOpened();
}
