package app.util;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;

public abstract class CursorLoaderBase extends AsyncTaskLoader<Cursor> {

    private Cursor cursor;

    public CursorLoaderBase(Context context) {
        super(context);
    }

    public void swapCursor(Cursor newCursor) {

        // After a reset nobody takes the new cursor, so it is closed here to avoid leaking it.
        if (isReset()) {
            // загрузчик сброшен, закрываем курсор

            if (newCursor != null) {
                newCursor.close();
            }
            return;
        }

        Cursor oldCursor = cursor;
        cursor = newCursor;

        if (isStarted()) {
            // если загрузчик запущен, то курсор отдается

            super.deliverResult(newCursor);
        }

        // The old cursor is closed only after the new one is delivered, and never when the same
        // cursor is delivered again.
        if (oldCursor != null && oldCursor != newCursor && !oldCursor.isClosed()) {
            // закрываем "старый" курсор

            oldCursor.close();
        }
    }

    @Override
    public void deliverResult(Cursor cursor) {
        swapCursor(cursor);
    }

    @Override
    public void onCanceled(Cursor cursor) {
        closeCursor(cursor);
    }

    @Override
    protected void onReset() {
        // вызывается при сбросе загрузчика

        super.onReset();

        // Any running load is cancelled before the held cursor is released.
        onStopLoading(); // останавливаем

        // закрываем курсор
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }

    @Override
    protected void onStartLoading() {
        // вызывается при запуске загрузчика

        if (cursor != null) {
            swapCursor(cursor);
        }

        // Reload when content changed while stopped, or when nothing has been loaded yet.
        if (takeContentChanged() || cursor == null) { // контент запланировал запрос, но не был ещё прочитан методом takeContentChanged()
            // данные изменились - запускаем загрузку
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // останавливаем загрузку
        cancelLoad();
    }

    public void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
}
