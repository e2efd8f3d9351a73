/*
 * Maps a saved account between a row of the accounts table and Java fields. reflectFromCursor
 * reads each column by name into a field, and getContentValues writes the fields back as values
 * for an insert or update. _id holds the row key and id holds the USER_ID column; both are
 * inherited from Model.
 */
package dlxx.mam_html_framework.suger.mode;

import android.content.ContentValues;
import android.database.Cursor;

import dlxx.mam_html_framework.suger.db.AppDbProdiver.AccountsColumns;
import dlxx.mam_html_framework.suger.http.model.Model;

/**
 * A saved account of the login table; id is the server's user id, pwmm the password encrypted
 * for storage.
 */
public class AccountModel extends Model {
    public String nameCode;
    public String userType;
    public String pwmm;
    public String name;
    public String tel;
    public String email;
    public String SYSID;
    public String loginType;
    public String unionId;
    public String autoLogin;

    @Override
    public void reflectFromCursor(Cursor cursor) {
        // getColumnIndex returns -1 for a column the cursor lacks, and reading index -1 then
        // fails, so the cursor must include every column read here.
        this._id = cursor.getString(cursor.getColumnIndex(AccountsColumns._ID));
        this.id = cursor.getString(cursor.getColumnIndex(AccountsColumns.USER_ID));
        this.nameCode = cursor.getString(cursor.getColumnIndex(AccountsColumns.NAMECODE));
        this.userType = cursor.getString(cursor.getColumnIndex(AccountsColumns.USERTYPE));
        this.pwmm = cursor.getString(cursor.getColumnIndex(AccountsColumns.PWMM));
        this.name = cursor.getString(cursor.getColumnIndex(AccountsColumns.NAME));
        this.tel = cursor.getString(cursor.getColumnIndex(AccountsColumns.TEL));
        this.email = cursor.getString(cursor.getColumnIndex(AccountsColumns.EMAIL));
        this.SYSID = cursor.getString(cursor.getColumnIndex(AccountsColumns.SYSID));
        this.loginType = cursor.getString(cursor.getColumnIndex(AccountsColumns.LOGINTYPE));
        this.unionId = cursor.getString(cursor.getColumnIndex(AccountsColumns.UNIONID));
        this.autoLogin = cursor.getString(cursor.getColumnIndex(AccountsColumns.AUTOLOGIN));
    }

    @Override
    public ContentValues getContentValues() {
        // _id is never put, so these values never set the row key; a null field writes NULL to its
        // column.
        ContentValues cv = new ContentValues();
        // The inherited id goes to the USER_ID column, mirroring the read in reflectFromCursor.
        cv.put(AccountsColumns.USER_ID, id);
        cv.put(AccountsColumns.NAMECODE, nameCode);
        cv.put(AccountsColumns.USERTYPE, userType);
        cv.put(AccountsColumns.PWMM, pwmm);
        cv.put(AccountsColumns.NAME, name);
        cv.put(AccountsColumns.TEL, tel);
        cv.put(AccountsColumns.EMAIL, email);
        cv.put(AccountsColumns.SYSID, SYSID);
        cv.put(AccountsColumns.LOGINTYPE, loginType);
        cv.put(AccountsColumns.UNIONID, unionId);
        // Every value is put as a String, including loginType and autoLogin.
        cv.put(AccountsColumns.AUTOLOGIN, autoLogin);
        return cv;
    }
}
