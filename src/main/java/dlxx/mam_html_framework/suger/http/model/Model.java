/*
 * Base for database records: each subclass reads itself from a cursor row and writes itself as
 * ContentValues, and DBManager creates instances reflectively through getInstanceByModelClass.
 */
package dlxx.mam_html_framework.suger.http.model;

import android.content.ContentValues;
import android.database.Cursor;

public abstract class Model {
    public String _id;
    public String id;

    /**
     * 根据类对象生成实例对象
     *
     * @param clazz 类对象
     * @return
     */
    public static Model getInstanceByModelClass(Class<? extends Model> clazz) {
        // Needs an accessible no-argument constructor; any failure is rethrown as an unchecked
        // RuntimeException.
        try {
            return clazz.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 从Cursor中获取基本信息
     *
     * @param cursor
     */
    public abstract void reflectFromCursor(Cursor cursor);

    public abstract ContentValues getContentValues();
}
