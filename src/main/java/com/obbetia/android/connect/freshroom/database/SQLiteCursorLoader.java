/*
 * Base loader for database cursors. A subclass supplies the query in loadCursor, which runs on a
 * worker thread; the loader keeps the last cursor, hands it to the started client, and closes the
 * cursors it replaces, cancels or resets.
 */
package com.obbetia.android.connect.freshroom.database;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;

/**
 * Runs a subclass's query in the background and delivers the cursor. A cursor that is replaced or
 * reset is closed.
 */
public abstract class SQLiteCursorLoader extends AsyncTaskLoader<Cursor> {

    private Cursor mCursor;

    public SQLiteCursorLoader(Context context) {
        super(context);
    }

    protected abstract Cursor loadCursor();

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = loadCursor();
        if (cursor != null) {
            // fills the cursor window here, off the main thread
            cursor.getCount();
        }
        return cursor;
    }

    @Override
    public void deliverResult(Cursor data) {
        Cursor oldCursor = mCursor;
        mCursor = data;

        // While the loader is stopped, the cursor is kept but not delivered; onStartLoading
        // delivers it later.
        if (isStarted()) {
            super.deliverResult(data);
        }

        // The old cursor is closed only after the new one has gone out, and never when the same
        // cursor is delivered again from onStartLoading.
        if (oldCursor != null && oldCursor != data && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (mCursor != null) {
            deliverResult(mCursor);
        }
        // Reloads when the content changed since the last load or nothing is cached yet.
        if (takeContentChanged() || mCursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        mCursor = null;
    }
}
