/*
 * Stand-in for the device's checkin host (a platform content provider that a real device has and
 * this machine does not). It takes the events CheckinEventWrapper inserts at
 * content://com.motorola.checkin/events, keeps them for this process and answers queries with
 * them. Register it with Robolectric.buildContentProvider(CheckinHost.class).create(CheckinEventWrapper.AUTHORITY).
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.motorola.blur.util.CheckinEventWrapper;

import java.util.ArrayList;
import java.util.List;

public class CheckinHost extends ContentProvider {

    private static final String[] COLUMNS = {
            CheckinEventWrapper.COLUMN_TAG, CheckinEventWrapper.COLUMN_NAME,
            CheckinEventWrapper.COLUMN_VERSION, CheckinEventWrapper.COLUMN_TIME,
            CheckinEventWrapper.COLUMN_DATA
    };

    private final List<ContentValues> mEvents = new ArrayList<ContentValues>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        if (values == null || values.getAsString(CheckinEventWrapper.COLUMN_TAG) == null) {
            throw new IllegalArgumentException("an event needs a tag");
        }
        mEvents.add(new ContentValues(values));
        return ContentUris.withAppendedId(uri, mEvents.size());
    }

    /** All events, oldest first; selection and order are not used. */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (ContentValues event : mEvents) {
            Object[] row = new Object[COLUMNS.length];
            for (int i = 0; i < COLUMNS.length; i++) {
                row[i] = event.get(COLUMNS[i]);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("events are kept");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("events are kept");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
