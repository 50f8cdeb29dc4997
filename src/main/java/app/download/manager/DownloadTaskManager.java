/*
 * Keeps download task records in a SQLite table and mirrors them in an in-memory map keyed by the
 * hash code of each download id. The constructor opens a writable database and loads every row
 * into the map. After that, lookups read only the map, while insert, update and delete change both
 * the map and the table. Both update forms insert a task whose id is not yet in the map and
 * overwrite one that is; the list form wraps all writes in one transaction.
 */
package app.download.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.SparseArray;

import java.util.List;

public class DownloadTaskManager {

    /**
     * Keyed by downloadId.hashCode(), so two different ids with equal hash codes share one slot
     * and the later put replaces the earlier task.
     */
    public final SparseArray<DownloadTask> taskMap = new SparseArray<>();
    public SQLiteDatabase database;

    public DownloadTaskManager(final Context context) {
        database = new DownloadSqliteHelper(context).getWritableDatabase();
        // Must run after database is assigned, since loading queries it.
        loadAllTasks();
    }

    public final void loadAllTasks() {
        long startTime = System.currentTimeMillis();
        final Cursor cursor = database.rawQuery("SELECT * FROM table_download", null);

        try {
            while (cursor.moveToNext()) {
                DownloadTask downloadTask = new DownloadTask();
                downloadTask.setDownloadId(cursor.getString(cursor.getColumnIndex("DOWNLOAD_ID")));

                downloadTask.setTotalSize(cursor.getLong(cursor.getColumnIndex("TOTAL_SIZE")));
                downloadTask.setCompletedSize(cursor.getLong(cursor.getColumnIndex("COMPLETED_SIZE")));
                downloadTask.setSaveDirPath(cursor.getString(cursor.getColumnIndex("SAVE_DIR_PATH")));
                downloadTask.setUrl(cursor.getString(cursor.getColumnIndex("URL")));
                downloadTask.setFileName(cursor.getString(cursor.getColumnIndex("FILE_NAME")));
                downloadTask.setDownloadStatus(cursor.getInt(cursor.getColumnIndex("DOWNLOAD_STATUS")));

                // If two rows have ids with the same hash, only the row read last stays in the
                // map.
                taskMap.put((downloadTask.getDownloadId()).hashCode(), downloadTask);
            }
        } finally {
            // Runs even if reading a row throws, so the cursor is always closed and the elapsed
            // milliseconds are still logged.
            cursor.close();
            Log.i("DownloadTaskManager", String.format("检索时间为：%d 毫秒", System.currentTimeMillis() - startTime));
        }
    }

    public void insert(final DownloadTask downloadTask) {
        taskMap.put(downloadTask.getDownloadId().hashCode(), downloadTask);
        database.insert("table_download", null, toContentValues(downloadTask));
    }

    public void update(final DownloadTask downloadTask) {
        if (downloadTask == null) {
            return;
        }
        // Existence is judged from the map, not the table, so a row that is in the table but not
        // in the map goes down the insert branch.
        if (findTask(downloadTask.getDownloadId()) != null) {

            taskMap.remove(downloadTask.getDownloadId().hashCode());
            taskMap.put(downloadTask.getDownloadId().hashCode(), downloadTask);
            // Matches rows by DOWNLOAD_ID and rewrites every column, including the id itself with
            // its unchanged value.
            database.update("table_download", toContentValues(downloadTask),
                    "DOWNLOAD_ID = ? ", new String[]{downloadTask.getDownloadId()});

        } else {
            insert(downloadTask);
        }
    }

    /**
     * Uses the same column names that loadAllTasks reads, so a saved task loads back with the same
     * fields.
     */
    public final ContentValues toContentValues(final DownloadTask downloadTask) {
        final ContentValues contentValues = new ContentValues();

        contentValues.put("DOWNLOAD_ID", downloadTask.getDownloadId());
        contentValues.put("COMPLETED_SIZE", downloadTask.getCompletedSize());
        contentValues.put("TOTAL_SIZE", downloadTask.getTotalSize());
        contentValues.put("SAVE_DIR_PATH", downloadTask.getSaveDirPath());
        contentValues.put("URL", downloadTask.getUrl());
        contentValues.put("FILE_NAME", downloadTask.getFileName());
        contentValues.put("DOWNLOAD_STATUS", downloadTask.getDownloadStatus());

        return contentValues;
    }

    /**
     * Reads only the map and returns null when no task with that id hash is loaded.
     */
    public DownloadTask findTask(String downloadId) {
        return taskMap.get(downloadId.hashCode());
    }

    public boolean delete(final DownloadTask downloadTask) {
        taskMap.remove(downloadTask.getDownloadId().hashCode());
        // Returns true when at least one row was deleted, while the map entry is removed either
        // way.
        return (database.delete("table_download", "DOWNLOAD_ID = ?",
                new String[]{downloadTask.getDownloadId()})) != 0;
    }

    public void update(final List<DownloadTask> downloads) {
        if (downloads == null) {
            return;
        }

        // If an exception escapes the loop, endTransaction runs without setTransactionSuccessful
        // and the table writes roll back, but the map changes already made stay.
        database.beginTransaction();
        try {
            for (final DownloadTask info : downloads) {
                if (findTask(info.getDownloadId()) != null) {

                    taskMap.remove(info.getDownloadId().hashCode());
                    taskMap.put(info.getDownloadId().hashCode(), info);
                    database.update("table_download", toContentValues(info),
                            "DOWNLOAD_ID = ? ", new String[]{info.getDownloadId()});
                } else {
                   // 插入多个
                    taskMap.put(info.getDownloadId().hashCode(), info);
                    database.insert("table_download", null, toContentValues(info));
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
