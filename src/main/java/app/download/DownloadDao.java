/*
 * Persists download records in a single SQLite table named download, keyed by the _key column, and
 * maps rows to and from DownloadInfo objects. Each operation takes a lock on the DownloadDao
 * class, opens a database through the shared DatabaseHelper, runs one statement and builds a
 * boolean or list from the result. Because the lock is on the class object, calls from every DAO
 * instance and thread run one at a time. The nested helper creates the table on first open and
 * rebuilds it from scratch on a version change.
 */
package app.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DownloadDao {
	/**
	 * Opens the database file named download at schema version 1; every query here goes through
	 * it.
	 */
	public DatabaseHelper helper;

	public DownloadDao(Context context) {
		super();
		helper = new DatabaseHelper(context);
	}

	public boolean delete(DownloadInfo task){
		if(task == null){
			return false;
		}
		boolean res;
		synchronized(DownloadDao.class) {
			SQLiteDatabase db = helper.getWritableDatabase();
			int count = db.delete("download", "_key=?", new String[]{ task.key });
			db.close();
			// True only when at least one row with this key was removed; a key with no row gives
			// false.
			res = count > 0;
		}
		return res;
	}

	public boolean exists(DownloadInfo task){
		if(task == null){
			return false;
		}
		int count = 0;
		synchronized(DownloadDao.class) {
			SQLiteDatabase db = helper.getReadableDatabase();
			// Counts rows carrying the task's key; exists() is true for any nonzero count, so a
			// key stored twice still answers true.
			Cursor c = db.rawQuery("select count(_key) from download where _key=?", new String[]{ task.key });
			if(c != null && c.moveToFirst()) {
				count = c.getInt(0);
				c.close();
			}
			db.close();
		}
		return count != 0;
	}

	public boolean insert(DownloadInfo task) {
		if(task == null){
			return false;
		}
		long id;
		synchronized(DownloadDao.class) {
			SQLiteDatabase db = helper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("_key", task.key);
			values.put("url", task.url);
			values.put("name", task.name);
			values.put("path", task.path);
			values.put("source", task.source);
			values.put("extras", task.extras);
			values.put("downloadId", task.downloadId);
			values.put("createTime", task.createTime);
			values.put("finishTime", task.finishTime);
			values.put("contentLength", task.contentLength);
			values.put("finishedLength", task.finishedLength);
			values.put("state", task.state);
			// SQLiteDatabase.insert returns -1 on failure, for instance when another row already
			// holds the same url, which the table declares UNIQUE NOT NULL; a null url or name
			// also fails.
			id = db.insert("download", null, values);
			db.close();
		}
		return id != -1;
	}

	public List<DownloadInfo> queryAll() {
		List<DownloadInfo> tasks;
		synchronized(DownloadDao.class) {
			tasks = new ArrayList<>();
			SQLiteDatabase db = helper.getReadableDatabase();
			// Newest records come first because rows are sorted by createTime descending; an empty
			// table yields an empty list rather than null.
			Cursor c = db.rawQuery("select * from download order by createTime desc", null);
			if(c != null) {
				int keyIdx = c.getColumnIndex("_key");
				int urlIdx = c.getColumnIndex("url");
				int nameIdx = c.getColumnIndex("name");
				int pathIdx = c.getColumnIndex("path");
				int sourceIdx = c.getColumnIndex("source");
				int extrasIdx = c.getColumnIndex("extras");
				int downloadIdx = c.getColumnIndex("downloadId");
				int createIdx = c.getColumnIndex("createTime");
				int finishIdx = c.getColumnIndex("finishTime");
				int lengthIdx = c.getColumnIndex("contentLength");
				int finishedIdx = c.getColumnIndex("finishedLength");
				int stateIdx = c.getColumnIndex("state");
				while(c.moveToNext()) {
					DownloadInfo task = new DownloadInfo();
					task.key = c.getString(keyIdx);
					task.url = c.getString(urlIdx);
					task.name = c.getString(nameIdx);
					task.path = c.getString(pathIdx);
					task.source = c.getString(sourceIdx);
					task.extras = c.getString(extrasIdx);
					task.downloadId = c.getLong(downloadIdx);
					task.createTime = c.getLong(createIdx);
					task.finishTime = c.getLong(finishIdx);
					task.contentLength = c.getLong(lengthIdx);
					task.finishedLength = c.getLong(finishedIdx);
					task.state = c.getInt(stateIdx);
					tasks.add(task);
				}
				c.close();
			}
			db.close();
		}
		return tasks;
	}

	public boolean update(DownloadInfo task) {
		if(task == null){
			return false;
		}
		int count;
		synchronized(DownloadDao.class) {
			SQLiteDatabase db = helper.getReadableDatabase();
			ContentValues values = new ContentValues();
			values.put("_key", task.key);
			values.put("url", task.url);
			values.put("name", task.name);
			values.put("path", task.path);
			values.put("source", task.source);
			values.put("extras", task.extras);
			values.put("downloadId", task.downloadId);
			values.put("createTime", task.createTime);
			values.put("finishTime", task.finishTime);
			values.put("contentLength", task.contentLength);
			values.put("finishedLength", task.finishedLength);
			values.put("state", task.state);
			// Rewrites every column of the rows matched by key, including _key with the same
			// value; returns true only if some row matched, so a record never inserted is not
			// created here.
			count = db.update("download", values, "_key=?", new String[]{ task.key });
		}
		return count > 0;
	}

	public class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, "download", null, 1);
		}

		/**
		 * IF NOT EXISTS lets this run against a database that already has the table without
		 * raising an error.
		 */
		public final void createTable(SQLiteDatabase db) {
			// @formatter:off
			db.execSQL("CREATE TABLE IF NOT EXISTS download(" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"_key TEXT, " +
					"url TEXT UNIQUE NOT NULL, " +
					"name TEXT NOT NULL, " +
					"path TEXT, " +
					"source TEXT, " +
					"extras TEXT, " +
					"createTime INTEGER, " +
					"finishTime INTEGER, " +
					"downloadId INTEGER, " +
					"contentLength INTEGER, " +
					"finishedLength INTEGER, " +
					"state INTEGER" +
					")");
			// @formatter:on
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createTable(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// A version change discards all stored records and recreates an empty table.
			db.execSQL("DROP TABLE download");
			createTable(db);
		}
	}
}
