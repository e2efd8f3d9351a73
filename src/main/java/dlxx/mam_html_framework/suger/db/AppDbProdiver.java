/*
 * Exposes a local SQLite database with a login table and a config table through an Android
 * ContentProvider, addressed by content URIs under one authority. Each public operation matches
 * the URI against a shared UriMatcher, then uses the match code both to pick the table and to
 * decide whether a trailing numeric segment restricts the call to one row by _id. A nested
 * SQLiteOpenHelper creates the schema by replaying version steps, and every write notifies
 * observers of the URI so cursors registered by query can refresh.
 */
package dlxx.mam_html_framework.suger.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.annotation.Nullable;
import android.util.Log;

public class AppDbProdiver extends ContentProvider {

	private static final String TAG = "DBProvider";

	public static final String AUTHORITY = "dlxx.mam.html.provider";
	private static final String sDatabaseName = "html_framework.db";
	/**
	 * Order matters: a table is chosen as TABLE_NAMES[match % 2], so even match codes must map to
	 * login at index 0 and odd codes to config at index 1.
	 */
	private static final String[] TABLE_NAMES = { AccountsColumns.TABLE_NAME, ConfigColumns.TABLE_NAME };

	/**
	 * 登入表.
	 */
	private static final String CREATE_LOGIN_TABLE = new StringBuffer("CREATE TABLE ").append(AccountsColumns.TABLE_NAME).append("(")
			.append(AccountsColumns._ID).append(" INTEGER PRIMARY KEY, ").append(AccountsColumns.USER_ID).append(" TEXT  DEFAULT '', ")
			.append(AccountsColumns.NAMECODE).append(" TEXT, ").append(AccountsColumns.USERTYPE).append(" TEXT, ")
			.append(AccountsColumns.PWMM).append(" TEXT, ").append(AccountsColumns.NAME).append(" TEXT, ")
			.append(AccountsColumns.TEL).append(" TEXT, ").append(AccountsColumns.EMAIL).append(" TEXT, ")
			.append(AccountsColumns.SYSID).append(" TEXT, ").append(AccountsColumns.LOGINTYPE).append(" TEXT, ")
			.append(AccountsColumns.UNIONID).append(" TEXT, ").append(AccountsColumns.AUTOLOGIN).append(" TEXT").append(")").toString();

	/**
	 * The config table holds one text column per ConfigColumns constant besides the integer _id
	 * key.
	 */
	private static final String CREATE_CONFIG_TABLE = "CREATE TABLE " + ConfigColumns.TABLE_NAME + "("
			+ ConfigColumns._ID + " INTEGER PRIMARY KEY, " + ConfigColumns.USER_ID + " TEXT  , "
			+ ConfigColumns.LAST_VERSION_CODE + " TEXT , " + ConfigColumns.LAST_VERSION_NAME
			+ " TEXT ," + ConfigColumns.UPDATE_URL + " TEXT , " + ConfigColumns.LATEST_VERSION
			+ " TEXT , " + ConfigColumns.UPDATE_CONTENT + " TEXT , " + ConfigColumns.AUTO_LOGIN
			+ " TEXT , " + ConfigColumns.IS_DOWNLOADING + " TEXT , " + ConfigColumns.IS_UPDATE
			+ " TEXT ," + ConfigColumns.HTML_APP_ID + " TEXT ," + ConfigColumns.HTML_APP_ADDRESS
			+ " TEXT ," + ConfigColumns.HTML_APP_CODE + " TEXT ," + ConfigColumns.HTML_APP_DOWNLOADID
			+ " TEXT ," + ConfigColumns.HTML_VERSION + " TEXT  )";

	/**
	 * Created in onCreate and shared by every query, insert, delete and update call, so none of
	 * them may run before onCreate.
	 */
	private DatabaseHelper mOpenHelper;

	/**
	 * Each table gets two patterns: the bare table path for the whole table, and table/# where #
	 * matches only a numeric segment, read later as the row _id.
	 */
	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		URI_MATCHER.addURI(AUTHORITY, TABLE_NAMES[0], AppDbProdiver.URI_MATCH_LOGIN);
		URI_MATCHER.addURI(AUTHORITY, TABLE_NAMES[0] + "/#", AppDbProdiver.URI_MATCH_LOGIN_ID);

		URI_MATCHER.addURI(AUTHORITY, TABLE_NAMES[1], AppDbProdiver.URI_MATCH_CONFIG);
		URI_MATCHER.addURI(AUTHORITY, TABLE_NAMES[1] + "/#", AppDbProdiver.URI_MATCH_CONFIG_ID);
	}
	/**
	 * Codes are chosen so that match % 2 gives the table index: 0 and 2 for login, 1 and 3 for
	 * config.
	 */
	private static final int URI_MATCH_LOGIN = 0;
	private static final int URI_MATCH_CONFIG = 1;
	private static final int URI_MATCH_LOGIN_ID = 2;
	private static final int URI_MATCH_CONFIG_ID = 3;

	public static final class AccountsColumns implements BaseColumns {

		/**用户表.*/
		public static final String TABLE_NAME = "login";

		/**基本URI地址.*/
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/login");

		/**
		 * Stored in a column named id, separate from the provider's _id key used by the /# URIs.
		 */
		public static final String USER_ID = "id";

		public static final String NAMECODE = "nameCode";

		public static final String USERTYPE = "userType";

		public static final String PWMM = "pwmm";

		public static final String NAME = "name";

		public static final String TEL = "tel";

		public static final String EMAIL = "email";

		public static final String SYSID = "SYSID";

		public static final String LOGINTYPE = "loginType";

		public static final String UNIONID = "unionId";

		public static final String AUTOLOGIN = "autoLogin";

	}

	public static final class ConfigColumns implements BaseColumns {

		public static final String TABLE_NAME = "config";

		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/config");

		public static final String USER_ID = "user_id";
		public static final String LAST_VERSION_CODE = "last_version_code";
		public static final String LAST_VERSION_NAME = "last_version_name";
		public static final String UPDATE_URL = "update_url";
		public static final String LATEST_VERSION = "latest_version";
		public static final String UPDATE_CONTENT = "update_content";
		public static final String AUTO_LOGIN = "auto_login";
		public static final String IS_DOWNLOADING = "is_downloading";
		public static final String IS_UPDATE = "is_update";

		// html app
		public static final String HTML_APP_ID = "html_app_id";

		public static final String HTML_APP_ADDRESS = "html_app_address";

		public static final String HTML_APP_CODE = "html_app_code";

		public static final String HTML_APP_DOWNLOADID = "html_downloadid";

		public static final String HTML_VERSION = "html_version";

	}

	/**
	 * Inner class, so it reads the outer constants for the file name and the schema strings.
	 */
	public class DatabaseHelper extends SQLiteOpenHelper {

		public final int DB_VERSION_BASIC = 1;

		/**
		 * Version 1 creates both tables; version 2 has no step of its own in upgradeTo.
		 */
		private static final int DB_VERSION = 2;

		public DatabaseHelper(Context context) {
			super(context, sDatabaseName, null, DB_VERSION);
		}

		public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, sDatabaseName, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.e(TAG, "DatabaseHelper.onCreate() ");
			// A fresh database is built by replaying every step from version 0, so onCreate and
			// onUpgrade share one path.
			onUpgrade(db, 0, DB_VERSION);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An old version above the new one is reset to 0, so the loop below replays all steps
			// from version 1 again.
			if (oldVersion < 1) {
				oldVersion = 0;
			} else if (oldVersion > newVersion) {
				oldVersion = 0;
				Log.i(TAG, "Downgrading downloads database from version " + oldVersion + " (current version is " + newVersion
						+ "), destroying all old data");
			}

			Log.i(TAG, "Upgrading downloads database from version " + oldVersion + " to version " + newVersion
					+ ", which will destroy all old data");
			// Runs each step once in ascending order; from 0 to 2 this calls upgradeTo(1), which
			// creates the tables, then upgradeTo(2), which does nothing.
			for (int version = oldVersion + 1; version <= newVersion; version++) {
				upgradeTo(db, version);
			}
		}

		private void upgradeTo(SQLiteDatabase db, int version) {
			Log.e(TAG, "upgradeTo() version=" + version);
			switch (version) {
			// Any version without a case, such as 2, falls through to default and leaves the
			// schema as it is.
			case DB_VERSION_BASIC:
				createBasicVersionTables(db);
				break;
			default:
				break;
			}
		}

		private void createBasicVersionTables(SQLiteDatabase db) {
			Log.e(TAG, "createBasicVersionTables() +++");

			db.execSQL(CREATE_LOGIN_TABLE);
			Log.d("cooker", "------" + CREATE_CONFIG_TABLE);
			db.execSQL(CREATE_CONFIG_TABLE);
		}
	}

	/**
	 * Only builds the helper; the database file itself is opened lazily on the first get*Database
	 * call.
	 */
	public boolean onCreate() {
		Log.e(TAG, "AppDbProdiver.onCreate() ");

		Context context = getContext();

		mOpenHelper = new DatabaseHelper(context);

		return true;
	}

	@Nullable
	@Override
	public Cursor query(Uri url, String[] projectionIn, String selection, String[] selectionArgs, String sortOrder) {
		int match = URI_MATCHER.match(url);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URL");
		}

		String[] projection = null;
		// A null or empty projection is passed on as null, which returns all columns; otherwise
		// _id is appended, e.g. {"name"} becomes {"name", "_id AS _id"}.
		if (projectionIn != null && projectionIn.length > 0) {
			projection = new String[projectionIn.length + 1];
			System.arraycopy(projectionIn, 0, projection, 0, projectionIn.length);
			projection[projectionIn.length] = BaseColumns._ID + " AS " + BaseColumns._ID;
		}

		StringBuilder whereClause = new StringBuilder(256);
		// For a URI ending in a row id the id is inlined and the caller's selection is ANDed after
		// it, e.g. login/5 with "tel = ?" gives "(_id = 5) AND (tel = ?)".
		if (match == URI_MATCH_LOGIN_ID || match == URI_MATCH_CONFIG_ID) {
			whereClause.append("(").append(BaseColumns._ID).append(" = ").append(url.getPathSegments().get(1)).append(")");
		}
		if (selection != null && selection.length() > 0) {
			if (whereClause.length() > 0) {
				whereClause.append(" AND ");
			}
			whereClause.append('(');
			whereClause.append(selection);
			whereClause.append(')');
		}

		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		// login/5 has match 2, and 2 % 2 = 0 picks login; config/5 has match 3 and picks config.
		int tableNameIndex = match % 2;
		Cursor cursor = db.query(TABLE_NAMES[tableNameIndex], projection, whereClause.toString(), selectionArgs, null, null, sortOrder, null);
		// Lets the cursor be refreshed by the notifyChange calls made in insert, update and delete
		// for this URI.
		cursor.setNotificationUri(getContext().getContentResolver(), url);
		return cursor;
	}

	@Nullable
	@Override
	public String getType(Uri url) {
		String type = null;
		int match = URI_MATCHER.match(url);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URL");
		} else {
			switch (match) {
			case URI_MATCH_LOGIN:
				type = "vnd.android.cursor.dir/" + AccountsColumns.TABLE_NAME;
				break;
			case URI_MATCH_CONFIG:
				type = "vnd.android.cursor.dir/" + ConfigColumns.TABLE_NAME;
				break;
			case URI_MATCH_LOGIN_ID:
				type = "vnd.android.cursor.item/" + AccountsColumns.TABLE_NAME;
				break;
			case URI_MATCH_CONFIG_ID:
				type = "vnd.android.cursor.item/" + ConfigColumns.TABLE_NAME;
				break;
			default:
				throw new IllegalArgumentException("Unknown URL");
			}
		}
		return type;
	}

	@Nullable
	@Override
	public Uri insert(Uri url, ContentValues values) {
		int match = URI_MATCHER.match(url);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URL");
		}

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// For the table URIs, match is 0 or 1, so match % 10 is the index itself.
		long rowID = db.insert(TABLE_NAMES[match % 10], null, values);

		Uri insertedUri = null;
		switch (match) {
		case URI_MATCH_LOGIN:
			if (rowID > 0) {
				insertedUri = ContentUris.withAppendedId(AccountsColumns.CONTENT_URI, rowID);
			}
			break;
		case URI_MATCH_CONFIG:
			if (rowID > 0) {
				insertedUri = ContentUris.withAppendedId(ConfigColumns.CONTENT_URI, rowID);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URL---match = " + match + "-----url = " + url);
		}

		// A failed insert, which left insertedUri null, ends in an exception rather than a null
		// return.
		if (insertedUri == null) {
			throw new IllegalArgumentException("Unknown URL");
		}
		getContext().getContentResolver().notifyChange(insertedUri, null);
		return insertedUri;
	}

	@Override
	public int delete(Uri url, String where, String[] whereArgs) {
		int count = -1;

		int match = URI_MATCHER.match(url);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URL");
		}

		// For these codes the caller's where clause is wrapped and an id filter from the path is
		// added; for the config table URI the where clause passes through unchanged.
		if (match == URI_MATCH_LOGIN || match == URI_MATCH_LOGIN_ID || match == URI_MATCH_CONFIG_ID) {
			StringBuilder sb = new StringBuilder();
			if (where != null && where.length() > 0) {
				sb.append("( ").append(where).append(" )");
			}

			// Only a /# URI has a second path segment; login/3 with where "tel = ?" becomes "( tel
			// = ? ) AND _id = 3".
			if (url.getPathSegments().size() > 1) {
				String id = url.getPathSegments().get(1);
				if (sb.length() > 0) {
					sb.append(" AND ");
				}
				sb.append(BaseColumns._ID).append(" = ").append(id);
			}
			where = sb.toString();
		}

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// Any exception from the delete or the notification is printed and swallowed, so the
		// caller then gets -1 instead of a row count.
		try {
			count = db.delete(TABLE_NAMES[match % 2], where, whereArgs);

			getContext().getContentResolver().notifyChange(url, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return count;
	}

	@Override
	public int update(Uri url, ContentValues values, String selection, String[] selectionArgs) {
		int ret = 0;
		int match = URI_MATCHER.match(url);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URL");
		}
		// The row id is bound as a selection argument instead of being inlined, e.g. config/4 with
		// "user_id = ?" and {"u1"} gives "(user_id = ?) AND (_id = ?)" with {"u1", "4"}.
		if (match == URI_MATCH_LOGIN_ID || match == URI_MATCH_CONFIG_ID) {
			selection = DatabaseUtils.concatenateWhere(selection, BaseColumns._ID + " = ?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { url.getPathSegments().get(1) });
		}
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// Observers are notified after the update even when no row changed and ret is 0.
		ret = db.update(TABLE_NAMES[match % 2], values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(url, null);
		return ret;
	}
}
