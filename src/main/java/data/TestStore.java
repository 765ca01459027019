package data;

import android.database.sqlite.SQLiteDatabase;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.CustomApplication;

/**
 * The debug menu's "Clear tests": removes the signed-in user's breath tests from the phone.
 */
public class TestStore {

    public void clearTests() {
        int uid = AppUtils.getUserId();
        SQLiteDatabase db = AppUtils.getDatabaseHelper(CustomApplication.getAppContext()).getWritableDatabase();
        db.delete("tests", "uid = ?", new String[]{String.valueOf(uid)});
        db.delete("meta_data", "uid = ?", new String[]{String.valueOf(uid)});
    }
}
