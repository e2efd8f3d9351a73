/*
 * Holds one application record and maps it to and from database rows. reflectFromCursor fills the
 * mapped fields from the current cursor row, and getContentValues turns them back into column
 * values for insert or update. Column names match field names except mimeType, which is stored as
 * mime_type. Two records count as equal when their app_id values match, whatever their other
 * fields hold.
 */
package dlxx.mam_html_framework.suger.http.model;

import android.content.ContentValues;
import android.database.Cursor;

public class AppModel extends Model{
	/**
	 * Initialised to an empty string, so a newly built record has a non-null app_id for equals and
	 * getContentValues.
	 */
	public String app_id = "";
	public String app_name;
	public String icon;
	public String category;
	public String user_id;
	public String version;
	public String descrip;
	public int state;
	public int type;
	public String hash;
	public String local_path;
	public String update_url;
	public int need_login;
	
	public String mimeType;
	
	/**
	 * 通过Service下载，通过下载ID获取下载状态
	 */
	public long download_id;
	public String size;
	//当前版本号
	public String version_name;
	//包名
	public String package_name;

	public String issg;
	public int isnormal;
	public int totalStars;
	public String pro_code;
	public String appCode;

	/**
	 * Reads the row the cursor currently points at, so the cursor must be positioned on a row and
	 * contain each column named below, since getColumnIndex returns -1 for an absent column.
	 * totalStars, appCode and id are not read and keep their current values.
	 */
	@Override
	public void reflectFromCursor(Cursor cursor) {
		this._id = cursor.getString(cursor.getColumnIndex("_id"));
		this.app_id = cursor.getString(cursor.getColumnIndex("app_id"));
		this.app_name = cursor.getString(cursor.getColumnIndex("app_name"));
		this.icon = cursor.getString(cursor.getColumnIndex("icon"));
		this.category = cursor.getString(cursor.getColumnIndex("category"));
		this.user_id = cursor.getString(cursor.getColumnIndex("user_id"));
		this.version = cursor.getString(cursor.getColumnIndex("version"));
		this.descrip = cursor.getString(cursor.getColumnIndex("descrip"));
		this.state = cursor.getInt(cursor.getColumnIndex("state"));
		this.type = cursor.getInt(cursor.getColumnIndex("type"));
		this.hash = cursor.getString(cursor.getColumnIndex("hash"));
		this.local_path = cursor.getString(cursor.getColumnIndex("local_path"));
		this.update_url = cursor.getString(cursor.getColumnIndex("update_url"));
		this.need_login = cursor.getInt(cursor.getColumnIndex("need_login"));
		this.download_id = cursor.getLong(cursor.getColumnIndex("download_id"));
		this.size = cursor.getString(cursor.getColumnIndex("size"));
		this.isnormal = cursor.getInt(cursor.getColumnIndex("isnormal"));
		this.version_name = cursor.getString(cursor.getColumnIndex("version_name"));
		this.package_name = cursor.getString(cursor.getColumnIndex("package_name"));
		this.mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));
		this.issg=cursor.getString(cursor.getColumnIndex("issg"));
		this.pro_code=cursor.getString(cursor.getColumnIndex("pro_code"));
	}

	/**
	 * String columns are added only when non-null, so an update leaves those columns untouched
	 * instead of clearing them. state, type, need_login, download_id and isnormal are always
	 * written, so their default 0 overwrites stored values. size and version_name are put even
	 * when null, which writes an SQL NULL.
	 */
	@Override
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
        if(this._id!=null) {
            cv.put("_id", this._id);
        }
        if(this.app_id!=null) {
            cv.put("app_id", this.app_id);
        }
        if(this.app_name!=null) {
            cv.put("app_name", this.app_name);
        }
        if(this.icon!=null) {
            cv.put("icon", this.icon);
        }
        if(this.category!=null) {
            cv.put("category", this.category);
        }
        if(this.user_id!=null) {
            cv.put("user_id", this.user_id);
        }
        if(this.version!=null) {
            cv.put("version", this.version);
        }
        if(this.descrip!=null) {
            cv.put("descrip", this.descrip);
        }
        cv.put("state", this.state);
        cv.put("type", this.type);
        if(this.hash!=null) {
            cv.put("hash", this.hash);
        }
        if(this.local_path!=null) {
            cv.put("local_path", this.local_path);
        }
        if(this.update_url!=null) {
            cv.put("update_url", this.update_url);
        }
        cv.put("need_login", this.need_login);
        cv.put("download_id", this.download_id);
        cv.put("size", this.size);
        cv.put("isnormal", this.isnormal);
        cv.put("version_name", this.version_name);
        if(this.package_name!=null) {
            cv.put("package_name", this.package_name);
        }
        if(this.mimeType!=null) {
            cv.put("mime_type", this.mimeType);
        }
        if(this.issg!=null) {
            cv.put("issg", this.issg);
        }
        if(this.pro_code!=null) {
            cv.put("pro_code", this.pro_code);
        }
		return cv;
	}

	/**
	 * Compares only app_id: two records with app_id "42" but different versions are equal, so
	 * contains and indexOf on a list of records match by app_id alone.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AppModel)) {
			return false;
		}
		AppModel other=(AppModel)o;
		if (!this.app_id.equals(other.app_id)) {
			return false;
		}
			return true;

	}

	

}
