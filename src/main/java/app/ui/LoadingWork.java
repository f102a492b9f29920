package app.ui;

/**
 * A piece of work that LoadingDialogFragment runs on a worker thread while it shows its progress
 * dialog, or that a caller runs directly with execute() when it is short.
 */
public abstract class LoadingWork {

    /**
     * Does the work. Runs on the thread that calls it.
     *
     * @return true when the work succeeded.
     */
    public abstract boolean run();

    /**
     * Runs the work at once on the calling thread, without a progress dialog.
     */
    public boolean execute() {
        return run();
    }
}
