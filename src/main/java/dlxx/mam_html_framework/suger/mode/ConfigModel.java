/*
 * Maps the single config row between the database and Java fields. reflectFromCursor reads each
 * column into a field, and getContentValues writes the fields back. Int fields are written as
 * strings, and html_version stays "0" until a row has been read.
 */
package dlxx.mam_html_framework.suger.mode;

import android.content.ContentValues;
import android.database.Cursor;

import dlxx.mam_html_framework.suger.db.AppDbProdiver.ConfigColumns;
import dlxx.mam_html_framework.suger.http.model.Model;

/**
 * The one row of the config table: the app version seen last, the update found by the version
 * check, and the installed HTML bundle.
 */
public class ConfigModel extends Model {
    public String user_id;
    /**
     * Read with getInt, so a NULL column comes back as 0.
     */
    public int last_version_code;
    public String last_version_name;
    public String update_url;
    public String latest_version;
    public String update_content;
    public String auto_login;
    /**
     * is_downloading and is_update are int flags; they are read with getInt and written as decimal
     * strings.
     */
    public int is_downloading;
    public int is_update;
    public String html_app_id;
    public String html_address;
    public String html_app_code;
    public String html_downloadid;
    /**
     * "0" holds only until reflectFromCursor runs; after that the field holds the column's value,
     * which is null when the column is NULL.
     */
    public String html_version = "0";

    @Override
    public void reflectFromCursor(Cursor cursor) {
        // Each getColumnIndex needs its column in the cursor; a missing one gives -1, and the read
        // then fails.
        this._id = cursor.getString(cursor.getColumnIndex(ConfigColumns._ID));
        this.user_id = cursor.getString(cursor.getColumnIndex(ConfigColumns.USER_ID));
        this.last_version_code = cursor.getInt(cursor.getColumnIndex(ConfigColumns.LAST_VERSION_CODE));
        this.last_version_name = cursor.getString(cursor.getColumnIndex(ConfigColumns.LAST_VERSION_NAME));
        this.update_url = cursor.getString(cursor.getColumnIndex(ConfigColumns.UPDATE_URL));
        this.latest_version = cursor.getString(cursor.getColumnIndex(ConfigColumns.LATEST_VERSION));
        this.update_content = cursor.getString(cursor.getColumnIndex(ConfigColumns.UPDATE_CONTENT));
        this.auto_login = cursor.getString(cursor.getColumnIndex(ConfigColumns.AUTO_LOGIN));
        this.is_downloading = cursor.getInt(cursor.getColumnIndex(ConfigColumns.IS_DOWNLOADING));
        this.is_update = cursor.getInt(cursor.getColumnIndex(ConfigColumns.IS_UPDATE));
        this.html_app_id = cursor.getString(cursor.getColumnIndex(ConfigColumns.HTML_APP_ID));
        this.html_address = cursor.getString(cursor.getColumnIndex(ConfigColumns.HTML_APP_ADDRESS));
        this.html_app_code = cursor.getString(cursor.getColumnIndex(ConfigColumns.HTML_APP_CODE));
        this.html_downloadid = cursor.getString(cursor.getColumnIndex(ConfigColumns.HTML_APP_DOWNLOADID));
        this.html_version = cursor.getString(cursor.getColumnIndex(ConfigColumns.HTML_VERSION));
    }

    @Override
    public ContentValues getContentValues() {
        // _id is not put, so these values never change the row key; a null String field writes
        // NULL to its column.
        ContentValues cv = new ContentValues();
        cv.put(ConfigColumns.USER_ID, user_id);
        // Ints go in as decimal strings, e.g. 3 becomes "3", and are read back with getInt.
        cv.put(ConfigColumns.LAST_VERSION_CODE, String.valueOf(last_version_code));
        cv.put(ConfigColumns.LAST_VERSION_NAME, last_version_name);
        cv.put(ConfigColumns.UPDATE_URL, update_url);
        cv.put(ConfigColumns.LATEST_VERSION, latest_version);
        cv.put(ConfigColumns.UPDATE_CONTENT, update_content);
        cv.put(ConfigColumns.AUTO_LOGIN, auto_login);
        cv.put(ConfigColumns.IS_DOWNLOADING, String.valueOf(is_downloading));
        cv.put(ConfigColumns.IS_UPDATE, String.valueOf(is_update));
        cv.put(ConfigColumns.HTML_APP_ID, html_app_id);
        cv.put(ConfigColumns.HTML_APP_ADDRESS, html_address);
        cv.put(ConfigColumns.HTML_APP_CODE, html_app_code);
        cv.put(ConfigColumns.HTML_APP_DOWNLOADID, html_downloadid);
        // html_version is written as it stands, so a freshly built model writes "0".
        cv.put(ConfigColumns.HTML_VERSION, html_version);
        return cv;
    }
}
