package dlxx.mam_html_framework.suger.util.downloadutil;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import dlxx.mam_html_framework.suger.service.DownloadService;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The downloads table behind Downloads.getContentURI() and Downloads.getAllDownloadsContentUri()
 * (both show all rows of this app). Every change is announced on both URIs, so the observers of
 * DownloadService and DownloadController fire; a new row or a row marked deleted starts
 * DownloadService.
 */
public class DownloadProvider extends ContentProvider {

    private static final String DB_NAME = "downloads.db";
    private static final int DB_VERSION = 1;
    private static final String DB_TABLE = "downloads";

    private static final int MY_DOWNLOADS = 1;
    private static final int MY_DOWNLOADS_ID = 2;
    private static final int ALL_DOWNLOADS = 3;
    private static final int ALL_DOWNLOADS_ID = 4;

    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sURIMatcher.addURI(Downloads.AUTHORITY, "my_downloads", MY_DOWNLOADS);
        sURIMatcher.addURI(Downloads.AUTHORITY, "my_downloads/#", MY_DOWNLOADS_ID);
        sURIMatcher.addURI(Downloads.AUTHORITY, "all_downloads", ALL_DOWNLOADS);
        sURIMatcher.addURI(Downloads.AUTHORITY, "all_downloads/#", ALL_DOWNLOADS_ID);
    }

    private static final Uri[] BASE_URIS = new Uri[] { Downloads.getContentURI(),
            Downloads.getAllDownloadsContentUri() };

    private SQLiteOpenHelper mOpenHelper;

    private static final class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + DB_TABLE + "("
                    + Downloads._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Downloads.COLUMN_URI + " TEXT, "
                    + Downloads.COLUMN_FILE_NAME_HINT + " TEXT, "
                    + Downloads._DATA + " TEXT, "
                    + Downloads.COLUMN_MIME_TYPE + " TEXT, "
                    + Downloads.COLUMN_DESTINATION + " INTEGER, "
                    + Downloads.COLUMN_VISIBILITY + " INTEGER, "
                    + Downloads.COLUMN_STATUS + " INTEGER, "
                    + Downloads.COLUMN_LAST_MODIFICATION + " BIGINT, "
                    + Downloads.COLUMN_NOTIFICATION_PACKAGE + " TEXT, "
                    + Downloads.COLUMN_TOTAL_BYTES + " INTEGER, "
                    + Downloads.COLUMN_CURRENT_BYTES + " INTEGER, "
                    + Downloads.COLUMN_DELETED + " BOOLEAN NOT NULL DEFAULT 0, "
                    + Downloads.COLUMN_ALLOWED_NETWORK_TYPES + " INTEGER, "
                    + Downloads.COLUMN_IS_VISIBLE_IN_DOWNLOADS_UI + " BOOLEAN, "
                    + Downloads.COLUMN_HEADERS + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
            onCreate(db);
        }
    }

    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        int match = match(uri);
        return match == MY_DOWNLOADS || match == ALL_DOWNLOADS ? "vnd.android.cursor.dir/download"
                : "vnd.android.cursor.item/download";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        if (match != MY_DOWNLOADS && match != ALL_DOWNLOADS) {
            throw new IllegalArgumentException("Cannot insert into URI: " + uri);
        }
        ContentValues filteredValues = new ContentValues(values);
        filteredValues.put(Downloads.COLUMN_STATUS, Downloads.STATUS_PENDING);
        filteredValues.put(Downloads.COLUMN_LAST_MODIFICATION, System.currentTimeMillis());
        filteredValues.put(Downloads.COLUMN_TOTAL_BYTES, -1);
        filteredValues.put(Downloads.COLUMN_CURRENT_BYTES, 0);
        long rowId = mOpenHelper.getWritableDatabase().insert(DB_TABLE, null, filteredValues);
        if (rowId == -1) {
            return null;
        }
        notifyContentChanged(rowId);
        startDownloadService();
        return ContentUris.withAppendedId(Downloads.getContentURI(), rowId);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = match(uri);
        return mOpenHelper.getReadableDatabase().query(DB_TABLE, projection,
                whereWithId(match, selection), argsWithId(uri, match, selectionArgs), null, null,
                sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        int match = match(uri);
        int count = mOpenHelper.getWritableDatabase().update(DB_TABLE, values,
                whereWithId(match, where), argsWithId(uri, match, whereArgs));
        if (count > 0) {
            notifyContentChanged(isItem(match) ? ContentUris.parseId(uri) : -1);
            Integer deleted = values.getAsInteger(Downloads.COLUMN_DELETED);
            if (deleted != null && deleted == 1) {
                startDownloadService();
            }
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int match = match(uri);
        int count = mOpenHelper.getWritableDatabase().delete(DB_TABLE,
                whereWithId(match, where), argsWithId(uri, match, whereArgs));
        if (count > 0) {
            notifyContentChanged(isItem(match) ? ContentUris.parseId(uri) : -1);
        }
        return count;
    }

    /**
     * Opens the file of a download (its _data) for reading.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = null;
        Cursor cursor = query(uri, new String[] { Downloads._DATA }, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (path == null) {
            throw new FileNotFoundException("No file found for " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private static int match(Uri uri) {
        int match = sURIMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return match;
    }

    private static boolean isItem(int match) {
        return match == MY_DOWNLOADS_ID || match == ALL_DOWNLOADS_ID;
    }

    private static String whereWithId(int match, String where) {
        if (!isItem(match)) {
            return where;
        }
        return TextUtils.isEmpty(where) ? Downloads._ID + "=?"
                : Downloads._ID + "=? AND (" + where + ")";
    }

    private static String[] argsWithId(Uri uri, int match, String[] whereArgs) {
        if (!isItem(match)) {
            return whereArgs;
        }
        int count = whereArgs == null ? 0 : whereArgs.length;
        String[] args = new String[count + 1];
        args[0] = uri.getLastPathSegment();
        if (count > 0) {
            System.arraycopy(whereArgs, 0, args, 1, count);
        }
        return args;
    }

    /**
     * Announces a change on both base URIs, with the row id appended when one row changed.
     */
    private void notifyContentChanged(long id) {
        for (Uri uri : BASE_URIS) {
            getContext().getContentResolver().notifyChange(
                    id == -1 ? uri : ContentUris.withAppendedId(uri, id), null);
        }
    }

    private void startDownloadService() {
        Context context = getContext();
        context.startService(new Intent(context, DownloadService.class));
    }
}
