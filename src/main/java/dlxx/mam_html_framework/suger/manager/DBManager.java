/*
 * Wraps the application's ContentResolver as a process-wide singleton for queries, inserts,
 * updates, deletes and observer registration on provider URIs. Records cross this boundary as
 * Model subclasses: writes use getContentValues, while reads create one instance per row by
 * reflection and fill it with reflectFromCursor. The singleton must first be created through
 * getInstance with a context, or with FusionField.mAppContext set. Each convenience overload ends
 * in one synchronized method per operation, so calls made through the instance run one at a time.
 */
package dlxx.mam_html_framework.suger.manager;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import dlxx.mam_html_framework.suger.db.AppDbProdiver;
import dlxx.mam_html_framework.suger.http.model.Model;
import dlxx.mam_html_framework.suger.util.FusionField;
import dlxx.mam_html_framework.suger.util.Logger;

import java.util.ArrayList;

public class DBManager {
    private static final String TAG = "DBManager";


    private ContentResolver mContentResolver = null;
    private static DBManager sSingleton;
    /**
     * Static so the no-argument getInstance can reuse the context stored by the first call.
     */
    private static Context mContext;

    private DBManager(Context context) {
        mContext = context;
        mContentResolver = context.getContentResolver();
    }

    /**
     * Only the first call uses its argument; later calls return the cached instance whatever
     * context they pass. A null context falls back to FusionField.mAppContext, and if that is also
     * null an Error is thrown instead of creating the instance.
     */
    public static DBManager getInstance(Context context) {
        if (sSingleton != null) {
            return sSingleton;
        }
        if (context == null) {
            mContext = FusionField.mAppContext;
        } else {
            mContext = context;
        }
        if (mContext == null) {
            throw new Error("DBManager context is null");
        }
        sSingleton = new DBManager(mContext);
        return sSingleton;
    }

    /**
     * Before any instance exists, mContext is null, so this depends on FusionField.mAppContext.
     */
    public static DBManager getInstance() {
        return getInstance(mContext);
    }

    /**
     * 由指定类返回查询数据
     *
     * @return 返回查询结果
     */
    public Cursor query(Uri url) {
        return query(url, null, null, null, null);
    }

    /**
     * 由指定类返回查询数据
     *
     * @return 返回查询结果
     */
    public Cursor query(Uri url, String[] projectionIn) {
        return query(url, projectionIn, null, null, null);
    }

    /**
     * 由指定类返回查询数据
     *
     * @return 返回查询结果
     */
    public Cursor query(Uri url, String[] projectionIn, String selection) {
        return query(url, projectionIn, selection, null, null);
    }

    /**
     * 由指定类返回查询数据
     *
     * @return 返回查询结果
     */
    public Cursor query(Uri url, String[] projectionIn, String selection, String[] selectionArgs) {
        return query(url, projectionIn, selection, selectionArgs, null);
    }

    /**
     * 由指定类返回查询数据
     *
     * @return 返回查询结果
     */
    public synchronized Cursor query(Uri url, String[] projectionIn, String selection, String[] selectionArgs,
                                     String sortOrder) {
        // The caller owns the returned cursor and must close it; select closes its own.
        return mContentResolver.query(url, projectionIn, selection, selectionArgs, sortOrder);
    }

    /**
     * 由指定类返回查询数据
     *
     * @return 返回查询结果
     */
    public synchronized Cursor queryWithGroupBy(Uri uri, String[] projection, String selection,
                                                String[] selectionArgs, String groupBy, String sortOrder) {
        // Builds a selection shaped for a provider that wraps it in parentheses. With selection
        // "state=?" and groupBy "package_name" it becomes "state=?) AND (1=1) group by
        // package_name --", so the provider's ( and ) close around it and GROUP BY is spliced into
        // the SQL. The trailing -- turns whatever the provider appends afterwards into a comment.
        // With an empty selection only "1=1) group by ... --" is sent.
        String selectionClause = "";
        if (!TextUtils.isEmpty(selection)) {
            selectionClause = selection + ") AND (";
        }
        selectionClause += "1=1) group by " + groupBy + " --";

        return mContentResolver.query(uri, projection, selectionClause, selectionArgs, sortOrder);
    }

    /**
     * 由指定类返回查询数据
     *
     * @return 返回查询结果
     */
    public synchronized ArrayList<Model> select(Uri url, String[] projection, String selection,
                                                String[] selectionArgs, String sortOrder, Class<? extends Model> clazz) {
        // Exceptions are logged, not thrown, so the result is never null: a failed query gives an
        // empty list and a failing row gives a list cut short. The cursor is closed here and again
        // in changeToList, and the isClosed check makes the second close a no-op.
        Cursor cursor = null;
        ArrayList<Model> list = new ArrayList<Model>();
        try {
            cursor = query(url, projection, selection, selectionArgs, sortOrder);
            changeToList(cursor, list, clazz);
        } catch (Exception e) {
            Logger.e(TAG, "select error : " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return list;
    }

    public ArrayList<Model> select(Uri url, String[] projection, Class<? extends Model> clazz) {
        return select(url, projection, null, null, null, clazz);
    }

    public ArrayList<Model> select(Uri url, String selection, String[] selectionArgs, Class<? extends Model> clazz) {
        return select(url, null, selection, selectionArgs, null, clazz);
    }

    public ArrayList<Model> select(Uri url, Class<? extends Model> clazz) {
        return select(url, null, null, null, null, clazz);
    }

    public ArrayList<Model> select(Uri url, String selection, Class<? extends Model> clazz) {
        return select(url, null, selection, null, null, clazz);
    }

    public ArrayList<Model> select(Uri url, String where, String[] whereArgs, String sortOrder, Class<? extends Model> clazz) {
        return select(url, null, where, whereArgs, sortOrder, clazz);
    }

    /**
     * 批量插入
     *
     * @return
     */
    public synchronized boolean insert(Uri url, ArrayList<Model> list) {
        // Rows are inserted one at a time in list order with no transaction. An exception leaves
        // earlier rows stored and returns false, while a null list or a null insert result still
        // returns true.
        try {
            ContentValues cv;
            if (list != null) {
                int lsize = list.size();
                for (int i = 0; i < lsize; i++) {
                    cv = modelToContentValues(list.get(i));
                    insert(url, cv);
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "insert error : " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * 插入单条数据
     *
     * @param url
     * @param model
     * @return
     */
    public Uri insert(Uri url, Model model) {
        return insert(url, modelToContentValues(model));
    }

    /**
     * 插入单条数据
     *
     * @param url
     * @param cv
     * @return
     */
    public synchronized Uri insert(Uri url, ContentValues cv) {
        return mContentResolver.insert(url, cv);
    }

    /**
     * Deletes by _id; a null model returns 0 without touching the resolver.
     */
    public int delete(Uri url, Model model) {
        if (model != null) {
            return delete(url, "_id=?", new String[]{model._id});
        }
        return 0;
    }

    public int delete(Uri url) {
        return delete(url, null, null);
    }

    public int delete(Uri url, String where) {
        return delete(url, where, null);
    }

    public synchronized int delete(Uri url, String where, String[] whereArgs) {
        return mContentResolver.delete(url, where, whereArgs);
    }

    /**
     * Writes every column the model emits, so its always-written int columns overwrite stored
     * values; the row is matched by _id.
     */
    public int update(Uri url, Model model) {
        ContentValues values = modelToContentValues(model);
        return update(url, values, "_id=?", new String[]{model._id});
    }

    public int update(Uri url, Model model, String where, String[] selectionArgs) {
        ContentValues values = modelToContentValues(model);
        return update(url, values, where, selectionArgs);
    }

    public int update(String tableName, ContentValues values, String where, String[] whereArgs) {
        return update(Uri.parse("content://" + AppDbProdiver.AUTHORITY + "/" + tableName), values, where, whereArgs);
    }

    public int update(Uri url, ContentValues values) {
        return update(url, values, null, null);
    }

    public int update(Uri url, ContentValues values, String where) {
        return update(url, values, where, null);
    }

    public synchronized int update(Uri url, ContentValues values, String where, String[] whereArgs) {
        return mContentResolver.update(url, values, where, whereArgs);
    }

    public void registerContentObserver(Uri uri, boolean notifyForDescendents) {
        registerContentObserver(uri, notifyForDescendents, null);
    }

    public synchronized void registerContentObserver(Uri uri, boolean notifyForDescendents,
                                                     ContentObserver observer) {
        mContentResolver.registerContentObserver(uri, notifyForDescendents, observer);
    }

    public synchronized void unregisterContentObserver(ContentObserver observer) {
        mContentResolver.unregisterContentObserver(observer);
    }

    /**
     * 将数据对象转换成ContentValues对象
     *
     * @param model
     * @return
     */
    private ContentValues modelToContentValues(Model model) {
        return model.getContentValues();
    }


    /**
     * Walks exactly getCount rows starting from the first. If converting a row throws, the loop
     * stops and keeps the rows already added, so a failure on row 3 of 5 leaves 2. A null cursor
     * throws at getCount before the try, which select catches.
     */
    private void changeToList(Cursor cursor, ArrayList<Model> list, Class<? extends Model> clazz) {
        int i;
        int size = cursor.getCount();
        cursor.moveToFirst();
        try {
            for (i = 0; i < size; i++) {
                try {
                    Model model = changeToModel(cursor, clazz);
                    list.add(model);
                    cursor.moveToNext();
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * 从cursor中获取数据对象
     *
     * @param cursor
     * @return
     * @throws IllegalAccessException
     * @throws InstantiationException
     * @throws SecurityException
     * @throws NoSuchFieldException
     */
    private Model changeToModel(Cursor cursor, Class<? extends Model> clazz)
            throws IllegalAccessException, InstantiationException, SecurityException,
            NoSuchFieldException {
        // A fresh instance per row, so the class needs a no-argument constructor.
        Model m = Model.getInstanceByModelClass(clazz);
        m.reflectFromCursor(cursor);
        return m;
    }
}
