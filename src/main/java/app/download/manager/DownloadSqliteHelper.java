package app.download.manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** Creates table_download with the columns DownloadTaskManager reads and writes. */
public class DownloadSqliteHelper extends SQLiteOpenHelper {
    public DownloadSqliteHelper(Context context) {
        super(context, "download.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE table_download (DOWNLOAD_ID TEXT PRIMARY KEY, TOTAL_SIZE INTEGER,"
                + " COMPLETED_SIZE INTEGER, SAVE_DIR_PATH TEXT, URL TEXT, FILE_NAME TEXT, DOWNLOAD_STATUS INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
