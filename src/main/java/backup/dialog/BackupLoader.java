/*
 * Loads backups off the main thread: it asks the BackupManager for its backups, wraps them in a
 * BackupList sorted newest first, and caches the result. Starting redelivers any cached list at
 * once and loads again when nothing is cached or the content changed. Stopping cancels an
 * in-flight load, and reset also drops the cache.
 */
package backup.dialog;

import android.content.AsyncTaskLoader;
import android.content.Context;

import app.backup.BackupManager;

public class BackupLoader
extends AsyncTaskLoader<BackupList> {
    private BackupList result;
    private final BackupManager source;

    public BackupLoader(Context context, BackupManager backupManager) {
        super(context);
        this.source = backupManager;
    }

    /**
     * The list is always cached, but it is handed on only while the loader is started; otherwise
     * onStartLoading delivers it later.
     */
    public void setResult(BackupList backupList) {
        this.result = backupList;
        if (this.isStarted()) {
            super.deliverResult(backupList);
        }
    }

    @Override
    public BackupList loadInBackground() {
        this.result = new BackupList(this.source.listBackups());
        this.result.sortByDateDescending();
        return this.result;
    }

    @Override
    public void deliverResult(BackupList backupList) {
        // Results pass through setResult so the cache stays in step with what was delivered.
        this.setResult(backupList);
    }

    @Override
    protected void onReset() {
        super.onReset();
        this.onStopLoading();
        this.result = null;
    }

    @Override
    protected void onStartLoading() {
        BackupList backupList = this.result;
        if (backupList != null) {
            this.setResult(backupList);
        }
        // A cached list already went out above, and a fresh load follows only if a change was
        // flagged or nothing is cached yet.
        if (this.takeContentChanged() || this.result == null) {
            this.forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        this.cancelLoad();
    }

}
