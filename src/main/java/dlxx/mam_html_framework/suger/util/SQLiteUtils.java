package dlxx.mam_html_framework.suger.util;

import android.content.Context;

import dlxx.mam_html_framework.suger.db.AppDbProdiver.AccountsColumns;
import dlxx.mam_html_framework.suger.db.AppDbProdiver.ConfigColumns;
import dlxx.mam_html_framework.suger.http.model.Model;
import dlxx.mam_html_framework.suger.manager.DBManager;
import dlxx.mam_html_framework.suger.mode.AccountModel;
import dlxx.mam_html_framework.suger.mode.ConfigModel;

import java.util.ArrayList;

/**
 * The config row and the saved accounts, read and written through DBManager and AppDbProdiver.
 */
public class SQLiteUtils {

    /** The one config row; made with the defaults on first use. */
    public static synchronized ConfigModel getConfig() {
        // synchronized so that two first calls cannot both find the table empty and each insert a
        // row.
        DBManager db = DBManager.getInstance();
        ArrayList<Model> list = db.select(ConfigColumns.CONTENT_URI, ConfigModel.class);
        // On an empty table, a default row is inserted and the table is read again, so list.get(0)
        // always has a row.
        if (list.isEmpty()) {
            db.insert(ConfigColumns.CONTENT_URI, new ConfigModel());
            list = db.select(ConfigColumns.CONTENT_URI, ConfigModel.class);
        }
        return (ConfigModel) list.get(0);
    }

    public static synchronized int updateConfig(ConfigModel model) {
        return DBManager.getInstance().update(ConfigColumns.CONTENT_URI, model);
    }

    /**
     * True on the first start after install and after an update changed the version code; the
     * running version code is kept as last_version_code.
     */
    public static boolean isFirstOpen() {
        ConfigModel config = getConfig();
        // This throws NumberFormatException when APK_VERSION_CODE is not a number, for example
        // before it is set.
        int current = Integer.parseInt(FusionField.APK_VERSION_CODE);
        if (config.last_version_code == current) {
            return false;
        }
        config.last_version_code = current;
        // The new code is saved before returning true, so only the first call after an install or
        // update sees true.
        updateConfig(config);
        return true;
    }

    public static void changeNeverPromptUpdate(int neverPrompt) {
        // This value lives in the "config" shared preferences, not in the config table. commit
        // writes it before returning.
        FusionField.mAppContext.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .putInt("never_prompt_update", neverPrompt).commit();
    }

    /** The account saved last, or null when none is saved. */
    public static AccountModel getLastLoginAccounts() {
        // Rows are ordered by highest _ID first. saveAccount re-inserts on every save, so this is
        // the most recent save.
        ArrayList<Model> list = DBManager.getInstance().select(AccountsColumns.CONTENT_URI, null, null,
                AccountsColumns._ID + " DESC", AccountModel.class);
        return list.isEmpty() ? null : (AccountModel) list.get(0);
    }

    /**
     * Saves the account as the newest one, replacing the row of the same login: the same name for
     * a plain login, the same union id for a third-party one.
     */
    public static void saveAccount(AccountModel model) {
        DBManager db = DBManager.getInstance();
        // Type "0" is the plain login and is matched by name code. Every other type is matched by
        // union id.
        if ("0".equals(model.loginType)) {
            db.delete(AccountsColumns.CONTENT_URI, AccountsColumns.LOGINTYPE + "=? AND " + AccountsColumns.NAMECODE + "=?",
                    new String[]{model.loginType, model.nameCode});
        } else {
            db.delete(AccountsColumns.CONTENT_URI, AccountsColumns.LOGINTYPE + "=? AND " + AccountsColumns.UNIONID + "=?",
                    new String[]{model.loginType, model.unionId});
        }
        // Delete then insert gives the account a new _ID, which puts it first for
        // getLastLoginAccounts.
        db.insert(AccountsColumns.CONTENT_URI, model);
    }
}
