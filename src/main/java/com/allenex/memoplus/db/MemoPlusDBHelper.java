/*
 * Stores and serves the app's local data in one SQLite database: tasks, notifications, templates,
 * content texts, channels, TV lists, balance logs, items, feedback, tags, pending SMS and saved
 * locations. The constructor reads every table name and CREATE statement from string resources.
 * onCreate builds all the tables and seeds several from resource string arrays, and onUpgrade
 * rebuilds and reseeds the reference tables while keeping user data. Writes go through the private
 * insert, delete and update helpers, which take a static lock, open the writable database, run one
 * statement and close it. Reads open the database through getDbReader and copy rows into entities,
 * except the methods that return a live Cursor. Many writes then call notifyChange on
 * Constants.ContentResolverUri so registered observers can reload.
 */
package com.allenex.memoplus.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.common.Constants;
import com.allenex.memoplus.entity.ContentEntity;
import com.allenex.memoplus.entity.TemplateEntity;
import com.allenex.memoplus.entity.base.TriggerEntity;
import com.allenex.memoplus.entity.channel.ChannelDBEntity;
import com.allenex.memoplus.entity.data.BalanceLogEntity;
import com.allenex.memoplus.entity.data.FeedbackEntity;
import com.allenex.memoplus.entity.data.ItemEntity;
import com.allenex.memoplus.entity.data.NotificationEntity;
import com.allenex.memoplus.entity.data.PoiEntity;
import com.allenex.memoplus.entity.data.SmsEntity;
import com.allenex.memoplus.entity.data.TvEntity;
import com.allenex.memoplus.entity.task.TaskEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MemoPlusDBHelper extends SQLiteOpenHelper {
	/**
	 * Kept for the resource lookups in onCreate and onUpgrade, the shared preferences, the content
	 * resolver used after writes, and the task decoding in restoreTaskFromCursor.
	 */
	private Context context;
	/**
	 * Each table has a name and CREATE pair, both read from string resources in the constructor.
	 * The names are concatenated straight into SQL text by the DROP, ALTER and query code below.
	 */
	private String TASKTABLENAME;
	private String TASKTABLECREATE;

	private String NOTIFYTABLENAME;
	private String NOTIFYTABLECREATE;

	private String TEMPLATETABELNAME;
	private String TEMPLATETABELCREATE;
	
	private String TAGLTABLENAME;
	private String TAGTABLECREATE;

	private String CONTENTTABLENAME;
	private String CONTENTTABLECREATE;
	
	private String ITEMTABLENAME;
	private String ITEMTABLECREATE;
	
	private String BALANCETABLENAME;
	private String BALANCETABLECREATE;
	
	private String CHANNELTABLENAME;
	private String CHANNELTABLECREATE;
	
	private String TVTABLENAME;
	private String TVTABLECREATE;
	
	private String SMSTEMPTABLENAME;
	private String SMSTEMPTABLECREATE;
	
	private String FEEDBACKTABLENAME;
	private String FEEDBACKTABLECREATE;
	
	private String COMMONLOCATIONTABLENAME;
	private String COMMONLOCATIONTABLECREATE;
	
	/**
	 * The lock is static, so every instance of this helper shares it. insert, delete, update,
	 * execute and getDbReader each open a database inside it. Once getDbReader returns, reads on
	 * that database run outside the lock.
	 */
	private static Object SyncObject = new Object();

	/**
	 * Resolves the database name and every table name and DDL string once, so onCreate and
	 * onUpgrade can run later without looking them up again.
	 */
	public MemoPlusDBHelper(Context context) {
		// Schema version 9. The framework calls onCreate when no database exists yet, and
		// onUpgrade when the stored version is lower than 9.
		super(context, context.getResources().getString(R.string.dbname), null,
				9);
		this.context = context;
		TASKTABLENAME = context.getResources()
				.getString(R.string.task_table_name);
		TASKTABLECREATE = context.getResources()
				.getString(R.string.task_table_create);
		NOTIFYTABLENAME = context.getResources().getString(
				R.string.notify_table_name);
		NOTIFYTABLECREATE = context.getResources().getString(
				R.string.notify_table_create);
		TEMPLATETABELNAME = context.getResources().getString(
				R.string.template_table_name);
		TEMPLATETABELCREATE = context.getResources().getString(
				R.string.template_table_create);
		TAGLTABLENAME = context.getResources().getString(
				R.string.gmail_tag_table_name);
		TAGTABLECREATE = context.getResources().getString(
				R.string.gmail_tag_table_create);
		CONTENTTABLENAME = context.getResources().getString(
				R.string.content_table_name);
		CONTENTTABLECREATE = context.getResources().getString(
				R.string.content_table_create);
		ITEMTABLENAME = context.getResources().getString(R.string.item_table_name);
		ITEMTABLECREATE = context.getResources().getString(R.string.item_table_create);
		BALANCETABLENAME = context.getResources().getString(R.string.balance_table_name);
		BALANCETABLECREATE = context.getResources().getString(R.string.balance_table_create);
		CHANNELTABLENAME = context.getResources().getString(R.string.channel_table_name);
		CHANNELTABLECREATE = context.getResources().getString(R.string.channel_table_create);
		TVTABLENAME = context.getResources().getString(R.string.tv_table_name);
		TVTABLECREATE = context.getResources().getString(R.string.tv_table_create);
		SMSTEMPTABLENAME = context.getResources().getString(R.string.sms_temp_table_name);
		SMSTEMPTABLECREATE = context.getResources().getString(R.string.sms_temp_table_create);
		FEEDBACKTABLENAME = context.getResources().getString(R.string.feedback_table_name);
		FEEDBACKTABLECREATE = context.getResources().getString(R.string.feedback_table_create);
		COMMONLOCATIONTABLENAME = context.getResources().getString(R.string.common_location_table_name);
		COMMONLOCATIONTABLECREATE = context.getResources().getString(R.string.common_location_table_create);

	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Creates all twelve tables before any seed inserts run, because the seed statements below
		// target the channel, content, template and TV tables.
		db.execSQL(TASKTABLECREATE);
		db.execSQL(NOTIFYTABLECREATE);
		db.execSQL(TEMPLATETABELCREATE);
		db.execSQL(TAGTABLECREATE);
		db.execSQL(CONTENTTABLECREATE);
		db.execSQL(ITEMTABLECREATE);
		db.execSQL(BALANCETABLECREATE);
		db.execSQL(CHANNELTABLECREATE);
		db.execSQL(TVTABLECREATE);
		db.execSQL(SMSTEMPTABLECREATE);
		db.execSQL(FEEDBACKTABLECREATE);
		db.execSQL(COMMONLOCATIONTABLECREATE);

		int i = 0;
		int length = 0;

		// Seeds the channel table by running each statement in the resource array as-is, in array
		// order.
		String[] sqls = context.getResources().getStringArray(
				R.array.channel_table_insert);
		length = sqls.length;
		for (; i < length; i++) {
			db.execSQL(sqls[i]);
		}

		String sql = null;
		sqls = context.getResources().getStringArray(
				R.array.content_template_table_insert);
		i = 0;
		length = sqls.length;
		for (; i < length; i++) {
			// Before each template seed runs, the bracket pairs "(]" and "[)" are rewritten to
			// "(>" and "<)", and each newline becomes "<br>". For example, a resource line holding
			// "a(]b" followed by a line break runs as "a(>b<br>".
			sql = sqls[i].replace("(]", "(>").replace("[)", "<)");
			sql = sql.replace("\n", "<br>");
			db.execSQL(sql);
		}

		// The condition templates get the same rewriting as the content templates before they run.
		sqls = context.getResources().getStringArray(
				R.array.condition_template_table_insert);
		i = 0;
		length = sqls.length;
		for (; i < length; i++) {
			sql = sqls[i].replace("(]", "(>").replace("[)", "<)");
			sql = sql.replace("\n", "<br>");
			db.execSQL(sql);
		}

		// The TV seed statements are executed exactly as the resource array holds them.
		sqls = context.getResources().getStringArray(
				R.array.tv_table_insert);
		sql = sql.replace("\n", "<br>");
		i = 0;
		length = sqls.length;
		for (; i < length; i++) {
			sql = sqls[i];
			db.execSQL(sql);
		}
		
	}

	/**
	 * Rebuilds the reference tables and keeps the task, item, balance and tag tables. The
	 * notification table is kept too unless oldVersion is below 8. For example, oldVersion 7 runs
	 * both version branches, while oldVersion 8 skips the column additions and the notification
	 * rebuild.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		AppUtils.log(Log.VERBOSE, "MemoPlus", "On upgrade: old version:"
				+ oldVersion + ", new version:" + newVersion);

		// Writes the fixed SYSTEM_CHANGE_LAST_TIME value to the "memoplus" preferences and commits
		// it before any schema change runs. The value therefore stays even if a later statement
		// throws.
		SharedPreferences sp = context.getSharedPreferences(
				"memoplus", Context.MODE_PRIVATE);
		SharedPreferences.Editor localEditor = sp.edit();
		localEditor.putString("SYSTEM_CHANGE_LAST_TIME",
				"1326808000");
		localEditor.commit();

		// Drops every table that is recreated and reseeded below, so the seed inserts never meet
		// rows left over from the old version.
		db.execSQL("DROP TABLE IF EXISTS " + CHANNELTABLENAME + ";");
		db.execSQL("DROP TABLE IF EXISTS " + CONTENTTABLENAME + ";");
		db.execSQL("DROP TABLE IF EXISTS " + TEMPLATETABELNAME + ";");
		db.execSQL("DROP TABLE IF EXISTS " + TVTABLENAME + ";");
		db.execSQL("DROP TABLE IF EXISTS " + SMSTEMPTABLENAME + ";");
		db.execSQL("DROP TABLE IF EXISTS " + FEEDBACKTABLENAME + ";");
		db.execSQL("DROP TABLE IF EXISTS " + COMMONLOCATIONTABLENAME + ";");
		
		// Versions before 8 lack the tr_count and fr_count task columns. Both are added with
		// default 1, which matches the fallback that restoreTaskFromCursor applies to a zero
		// count. The notification table is also dropped and recreated empty.
		if (8 > oldVersion) {
			db.execSQL("ALTER TABLE " + TASKTABLENAME + " ADD tr_count INTEGER default 1;");
			db.execSQL("ALTER TABLE " + TASKTABLENAME + " ADD fr_count INTEGER default 1;");
			db.execSQL("DROP TABLE IF EXISTS " + NOTIFYTABLENAME + ";");
			db.execSQL(NOTIFYTABLECREATE);

			// Resets task_edit_time to "0" and sets refresh to 1, reusing the editor created
			// above, and commits again.
			localEditor.putString("task_edit_time", "0");
			localEditor.putInt("refresh", 1);
			localEditor.commit();
		}
		if (9 > oldVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + CONTENTTABLENAME + ";");
			db.execSQL("DROP TABLE IF EXISTS " + TEMPLATETABELNAME + ";");
		}
		
		// Recreates the dropped tables from the current DDL, so their schema always matches this
		// version after an upgrade.
		db.execSQL(CHANNELTABLECREATE);
		db.execSQL(CONTENTTABLECREATE);
		db.execSQL(TEMPLATETABELCREATE);
		db.execSQL(TVTABLECREATE);
		db.execSQL(SMSTEMPTABLECREATE);
		db.execSQL(FEEDBACKTABLECREATE);
		db.execSQL(COMMONLOCATIONTABLECREATE);
		
		// Reseeding repeats onCreate's channel inserts and logs each statement before running it.
		String[] sqls = context.getResources().getStringArray(
				R.array.channel_table_insert);
		int length = sqls.length;
		int i = 0;
		for (; i < length; i++) {
			AppUtils.log(Log.VERBOSE, "MemoPlus", sqls[i]);
			db.execSQL(sqls[i]);
		}

		String sql = null;
		sqls = context.getResources().getStringArray(
				R.array.content_template_table_insert);
		i = 0;
		length = sqls.length;
		for (; i < length; i++) {
			// Applies the same bracket and newline rewriting as onCreate.
			sql = sqls[i].replace("(]", "(>").replace("[)", "<)");
			sql = sql.replace("\n", "<br>");
			db.execSQL(sql);
		}

		sqls = context.getResources().getStringArray(
				R.array.condition_template_table_insert);
		i = 0;
		length = sqls.length;
		for (; i < length; i++) {
			sql = sqls[i].replace("(]", "(>").replace("[)", "<)");
			sql = sql.replace("\n", "<br>");
			db.execSQL(sql);
		}

		sqls = context.getResources().getStringArray(
				R.array.tv_table_insert);
		i = 0;
		length = sqls.length;
		for (; i < length; i++) {
			sql = sqls[i];
			// On upgrade, TV seed statements also have each newline turned into "<br>" before they
			// run.
			sql = sql.replace("\n", "<br>");
			db.execSQL(sql);
		}
	}

	/**
	 * Every row insert goes through here. It returns the new row id, or -1, which
	 * SQLiteDatabase.insert reports when the insert fails. Callers that count successes treat any
	 * value above 0 as success.
	 */
	private long insert(String table, String nullColumnHack, ContentValues values) {
		long ts = System.currentTimeMillis();
		AppUtils.log(Log.VERBOSE, "DB", "Start insert:" + table + "/time:" + ts);
		// Opening the writable database and running the insert inside the shared lock keeps two
		// helpers from opening or closing the database at the same moment.
		synchronized (SyncObject) {
			SQLiteDatabase localSQLiteDatabase = getWritableDatabase();
			long id = localSQLiteDatabase.insert(table, nullColumnHack, values);
			// The database is closed after each single write, so the next call to any method opens
			// it again.
			localSQLiteDatabase.close();
			long endTime = System.currentTimeMillis();

			AppUtils.log(Log.VERBOSE, "DB", "Finish insert:" + table + "/time:"+ endTime);
			AppUtils.log(16, "DB",	"Total insert:" + (endTime - ts));

			return id;
		}
	}

	/**
	 * Returns how many rows matched whereClause and were removed. The elapsed milliseconds are
	 * logged at the same level as for inserts.
	 */
	private int delete(String table, String whereClause, String[] whereArgs) {
		long ts = System.currentTimeMillis();
		AppUtils.log(Log.VERBOSE, "DB", "Start delete:" + table + "/time:" + ts);
		synchronized (SyncObject) {
			SQLiteDatabase db = getWritableDatabase();
			int ret = db.delete(table, whereClause, whereArgs);
			db.close();
			long endTime = System.currentTimeMillis();
			AppUtils.log(Log.VERBOSE, "DB", "Finish delete:" + table + "/time:"
					+ endTime);

			AppUtils.log(16, "DB",
					"Total delete:" + (endTime - ts));
			return ret;
		}
	}

	/**
	 * Returns the number of rows changed. The insert-or-update methods rely on 0 meaning "no row
	 * matched, so insert instead".
	 */
	private int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		long ts = System.currentTimeMillis();
		AppUtils.log(Log.VERBOSE, "DB", "Start update:" + table + "/time:" + ts);
		synchronized (SyncObject) {
			SQLiteDatabase db = getWritableDatabase();
			int ret = db.update(table, values, whereClause, whereArgs);
			db.close();
			long endTime = System.currentTimeMillis();
			AppUtils.log(Log.VERBOSE, "DB", "Finish update:" + table + "/time:"
					+ endTime);
			AppUtils.log(16, "DB",
					"Total update:" + (endTime - ts));
			return ret;
		}
	}

	/**
	 * Only opening the database is serialized. The caller owns the returned database and must
	 * close it and any cursor taken from it.
	 */
	private SQLiteDatabase getDbReader() {
		synchronized (SyncObject) {
			return getReadableDatabase();
		}
	}

	/*===========================================================
	 * 
	 *                       Feedback table
	 * 
	 ============================================================*/
	
	public boolean insertFeedback(FeedbackEntity feedbackEntity) {
		// The caller's id is stored as _id, so feedback rows keep the ids they were given rather
		// than generated ones.
		ContentValues localContentValues = new ContentValues();
		localContentValues.put("_id", feedbackEntity.id);
		localContentValues.put("direction", feedbackEntity.direction);
		localContentValues.put("content", feedbackEntity.content);
		localContentValues.put("time", feedbackEntity.time);
		long longResult = this.insert(FEEDBACKTABLENAME, null, localContentValues);
		// Observers on the shared URI are notified whether or not the insert succeeded.
		context.getContentResolver().notifyChange(Constants.ContentResolverUri, null);
		return longResult != -1;
	}
	
	public ArrayList<FeedbackEntity> queryAllFeedback() {
		SQLiteDatabase localSQLiteDatabase = getDbReader();
		// Oldest first. Columns are read by position, so the projection order must match the
		// getInt/getString indexes below.
		Cursor localCursor = localSQLiteDatabase.query(FEEDBACKTABLENAME,
				new String[] { "_id", "direction", "content", "time"},
				null, null, null, null, " time asc ");
		ArrayList<FeedbackEntity> feedbackList = new ArrayList<FeedbackEntity>();
		FeedbackEntity feedbackEntity = null;
		while (localCursor.moveToNext()) {
			feedbackEntity = new FeedbackEntity();
			feedbackEntity.id = localCursor.getInt(0);
			feedbackEntity.direction = localCursor.getInt(1);
			feedbackEntity.content = localCursor.getString(2);
			feedbackEntity.time = localCursor.getLong(3);
			feedbackList.add(feedbackEntity);
		}
		localCursor.close();
		localSQLiteDatabase.close();
		return feedbackList;
	}
	
	/**
	 * Returns the time of the newest feedback row, or 0 when the table is empty. Rows are sorted
	 * by time descending and only the first is read.
	 */
	public long queryLastFeedbackTime(int id) {
		SQLiteDatabase db = getDbReader();
		Cursor localCursor = db.query(FEEDBACKTABLENAME,
				new String[] { "_id", "direction", "content", "time"},
				null, null, null, null, " time desc ");
		
		long time = 0;
		// getColumnIndex gives -1 when the column is missing from the result, so this check leaves
		// time at 0 instead of reading an invalid column.
		if (localCursor.moveToFirst() && -1 != localCursor.getColumnIndex("time")) {
			time = localCursor.getLong(localCursor.getColumnIndex("time"));
		}
		
		AppUtils.log(Log.VERBOSE, "DB", "Get last feedback time:" + time);
		localCursor.close();
		db.close();
		return time;
	}
	
	public int deleteAllFeedback() {
		// The where clause is always true, so every feedback row is removed and the count of
		// removed rows is returned.
		return delete(FEEDBACKTABLENAME, " 0 = 0", null);
	}
	
	/*===========================================================
	 * 
	 *                       Balance table
	 * 
	 ============================================================*/
	public int insertBalanceLog(List<BalanceLogEntity> balanceLogList) {
		// Inserts the logs one by one, each in its own open/close cycle, and sends a single change
		// notification after the loop.
		int insertedCount = 0;
		ContentValues values = null;
		for (BalanceLogEntity balanceLog : balanceLogList) {
			values = new ContentValues();
			values.put("_id", balanceLog.id);
			values.put("action", balanceLog.action);
			values.put("money", balanceLog.money);
			values.put("detail", balanceLog.detail);
			values.put("time", balanceLog.time);
			long longResult = this.insert(BALANCETABLENAME, null, values);
			// A row counts only when its id is above 0. A failed insert (-1) is left out, and so
			// would be a row whose id came back as 0.
			if (longResult > 0) {
				insertedCount++;
			}
		}
		context.getContentResolver().notifyChange(Constants.ContentResolverUri, null);
		return insertedCount;
	}
	
	/**
	 * Single-log variant. Unlike the list version it treats every result except -1 as success and
	 * logs the returned id.
	 */
	public boolean insertBalanceLog(BalanceLogEntity balanceLog) {
		ContentValues localContentValues = new ContentValues();
		localContentValues.put("_id", balanceLog.id);
		localContentValues.put("action", balanceLog.action);
		localContentValues.put("money", balanceLog.money);
		localContentValues.put("detail", balanceLog.detail);
		localContentValues.put("time", balanceLog.time);
		long longResult = this.insert(BALANCETABLENAME, null, localContentValues);
		context.getContentResolver().notifyChange(Constants.ContentResolverUri, null);
		AppUtils.log(Log.VERBOSE, "MemoPlus", "Insert balance log:" + longResult);
		return longResult != -1;
	}
	
	/**
	 * True when at least one row has the given action and _id. Both ints are concatenated into the
	 * SQL, so no quoting is needed.
	 */
	public boolean isBalanceLogExists(int type, int id) {
		SQLiteDatabase localSQLiteDatabase = getDbReader();
		Cursor localCursor = localSQLiteDatabase.query(BALANCETABLENAME,
				new String[] { "_id", "action", "money",
						"detail", "time"},
				"action = " + type + " AND _id = " + id,
				null, null, null, "time desc");
		localCursor.moveToFirst();
		int count = localCursor.getCount();
		localCursor.close();
		localSQLiteDatabase.close();
		return count != 0;
	}

	/**
	 * Returns a cursor over the charge rows, newest first and already moved to the first row. The
	 * caller must close it; this method leaves the database open.
	 */
	public Cursor queryChargeBalanceLog() {
		SQLiteDatabase localSQLiteDatabase = getDbReader();
		Cursor localCursor = localSQLiteDatabase.query(BALANCETABLENAME,
				new String[] { "_id", "action", "money",
						"detail", "time"},
				"action = " + BalanceLogEntity.CHARGE,
				null, null, null, "time desc");
		localCursor.moveToFirst();
		return localCursor;
	}

	/**
	 * Counts the rows for one action value. The ordering only affects the cursor, not the count.
	 */
	public int queryBalanceLogCount(int action) {
		SQLiteDatabase localSQLiteDatabase = getDbReader();
		Cursor localCursor = localSQLiteDatabase.query(BALANCETABLENAME,
				new String[] { "_id", "action", "money",
						"detail", "time" },
				"action = " + action, null, null, null,
				"time desc");
		localCursor.moveToFirst();
		int count = localCursor.getCount();
		localCursor.close();
		localSQLiteDatabase.close();
		return count; 
	}
	
	/**
	 * Same count as queryBalanceLogCount called with BalanceLogEntity.CHARGE.
	 */
	public int queryChargeBalanceLogCount() {
		SQLiteDatabase localSQLiteDatabase = getDbReader();
		Cursor localCursor = localSQLiteDatabase.query(BALANCETABLENAME,
				new String[] { "_id", "action", "money",
						"detail", "time" },
				"action = " + BalanceLogEntity.CHARGE, null, null, null,
				"time desc");
		localCursor.moveToFirst();
		int count = localCursor.getCount();
		localCursor.close();
		localSQLiteDatabase.close();
		return count; 
	}
	
	/**
	 * Consume rows, newest first, returned open and positioned on the first row. The caller closes
	 * the cursor.
	 */
	public Cursor queryConsumeBalanceLog() {
		SQLiteDatabase localSQLiteDatabase = getDbReader();
		Cursor localCursor = localSQLiteDatabase.query(BALANCETABLENAME,
				new String[] { "_id", "action", "money",
						"detail", "time"},
				"action = " + BalanceLogEntity.CONSUME,
				null, null, null, "time desc");
		localCursor.moveToFirst();
		return localCursor;
	}
	
	/**
	 * Same count as queryBalanceLogCount called with BalanceLogEntity.CONSUME.
	 */
	public int queryConsumeBalanceLogCount() {
		SQLiteDatabase localSQLiteDatabase = getDbReader();
		Cursor localCursor = localSQLiteDatabase.query(BALANCETABLENAME,
				new String[] { "_id", "action", "money",
						"detail", "time"},
				"action = " + BalanceLogEntity.CONSUME,
				null, null, null, "time desc");
		localCursor.moveToFirst();
		int count = localCursor.getCount();
		localCursor.close();
		localSQLiteDatabase.close();
		return count; 
	}
	
	/**
	 * An aggregate query with no GROUP BY always yields exactly one row, so moveToFirst succeeds
	 * and the value comes from max(_id) for that action. The -1 default is only used if the cursor
	 * has no row.
	 */
	public int queryMaxBalanceLogId(int type) {
		SQLiteDatabase localSQLiteDatabase = getDbReader();
		Cursor localCursor = localSQLiteDatabase.query(BALANCETABLENAME,
				new String[] { "max(_id)"},
				"action = " + type,
				null, null, null, null);
		int id = -1;
		if (localCursor.moveToFirst()) {
			id = localCursor.getInt(0);
		}
		localCursor.close();
		localSQLiteDatabase.close();
		return id;
	}
	
	/**
	 * Smallest _id over all balance rows, whatever the action, read the same way as the max query
	 * above.
	 */
	public int queryMinBalanceLogId() {
		SQLiteDatabase localSQLiteDatabase = getDbReader();
		Cursor localCursor = localSQLiteDatabase.query(BALANCETABLENAME,
				new String[] { "min(_id)"},
				null,
				null, null, null, null);
		int id = -1;
		if (localCursor.moveToFirst()) {
			id = localCursor.getInt(0);
		}
		localCursor.close();
		localSQLiteDatabase.close();
		return id;
	}
	
	/**
	 * A null where clause removes all rows. Observers are notified and the count is logged.
	 */
	public int deleteAllBalanceLog() {
		int result = this.delete(BALANCETABLENAME, null, null);
		context.getContentResolver().notifyChange(Constants.ContentResolverUri, null);
		AppUtils.log(Log.VERBOSE, "MemoPlus", "Delete balance log:" + result);
		return result;
	}
	
	/**
	 * Deletes old rows of one action: it walks them in ascending _id order and removes them one at
	 * a time through delete(), at most offset of them. It returns -1 when no row has that action.
	 */
	public int deleteLastBalanceLog(int offset, int action) {
		SQLiteDatabase localSQLiteDatabase = getDbReader();
		Cursor localCursor = localSQLiteDatabase.query(BALANCETABLENAME,
				new String[] { "_id", "action", "money",
						"detail", "time"},
				"action = " + action, null, null,
				null, "_id asc");
		if (!localCursor.moveToFirst()) {
			localCursor.close();
			localSQLiteDatabase.close();
			return -1;
		}
		
		// Ends up as the row count from the last delete() call, or stays -1 if none ran. For
		// example, with offset 0 no row is removed and -1 is returned.
		int result = -1;
		while (localCursor.moveToNext()) {
			if (offset > 0) {
				result = delete(BALANCETABLENAME, "_id = " + localCursor.getInt(0),  null);
				AppUtils.log(Log.VERBOSE, "MemoPlus", "Delete balance log:" + result);
				offset--;
			} else {
				break;
			}
		}
		localCursor.close();
		localSQLiteDatabase.close();
		context.getContentResolver().notifyChange(Constants.ContentResolverUri, null);
		return result;
	}
	
	/*===========================================================
	 * 
	 *                       Item table
	 * 
	 ============================================================*/
	public boolean insertItem(ItemEntity item) {
		// The entity's number and available fields are stored as cur_count and available_count,
		// the same columns updateItemCount writes and queryItem reads back.
		ContentValues values = new ContentValues();
		values.put("_id", item.id);
		values.put("name", item.name);
		values.put("price", item.price);
		values.put("cur_count", item.number);
		values.put("available_count", item.available);
		long longResult = this.insert(ITEMTABLENAME, null, values);
		context.getContentResolver().notifyChange(Constants.ContentResolverUri, null);
		AppUtils.log(Log.VERBOSE, "MemoPlus", "Insert item:" + longResult);
		return longResult != -1;
	}
	
	/**
	 * Rewrites only the two count columns of the row whose _id matches. name and price stay
	 * unchanged.
	 */
	public int updateItemCount(ItemEntity item) {
		ContentValues values = new ContentValues();
		values.put("cur_count", item.number);
		values.put("available_count", item.available);
		int result = this.update(ITEMTABLENAME, values, "_id = " + item.id, null);
		context.getContentResolver().notifyChange(Constants.ContentResolverUri, null);
		return result;
	}
	
	/**
	 * Returns null when no row has the id. Otherwise the five columns are copied in projection
	 * order.
	 */
	public ItemEntity queryItem(int id) {
		SQLiteDatabase localSQLiteDatabase = getDbReader();
		Cursor localCursor = localSQLiteDatabase.query(ITEMTABLENAME,
				new String[] { "_id", "name", "price", "cur_count",
						"available_count" },
				"_id = " + id, null, null,
				null, null);
		ItemEntity item = null;
		if (localCursor.moveToFirst()) {
			item = new ItemEntity();
			item.setId(localCursor.getInt(0));
			item.setName(localCursor.getString(1));
			item.setPrice(localCursor.getInt(2));
			item.setNumber(localCursor.getInt(3));
			item.setAvailable(localCursor.getInt(4));
		}
		localCursor.close();
		localSQLiteDatabase.close();
		return item;
	}
	
	/*===========================================================
	 * 
	 *                       Notify table
	 * 
	 ============================================================*/

	public int insertNotification(List<NotificationEntity> notificationList) {
		// Inserts each notification whose server_id is not already stored and returns how many
		// were inserted. Each check runs after the previous insert, so duplicates inside the same
		// list are caught too. For example, server ids 5, 5, 6 on an empty table insert two rows.
		int insertedCount = 0;
		SQLiteDatabase localSQLiteDatabase;
		ContentValues localContentValues;
		Cursor localCursor = null;
		for (NotificationEntity ne : notificationList) {
			// The existence check uses its own reader, which is closed before the insert opens the
			// writable database.
			localSQLiteDatabase = getDbReader();
			localCursor = localSQLiteDatabase.query(NOTIFYTABLENAME, null,
					"server_id = " + ne.serverId, null, null, null, null);
			if (localCursor.getCount() != 0) {
				localCursor.close();
				localSQLiteDatabase.close();
				continue;
			}
			localCursor.close();
			localSQLiteDatabase.close();
			localContentValues = new ContentValues();
			localContentValues.put("server_id", ne.serverId);
			localContentValues.put("subject", ne.title);
			localContentValues.put("content", ne.content);
			localContentValues.put("time", ne.time);
			localContentValues.put("type", ne.type);
			localContentValues.put("status", ne.status);
			localContentValues.put("image", ne.img);
			localContentValues.put("audio", ne.audio);
			localContentValues.put("audioname", ne.audioname);
			localContentValues.put("ring", ne.ring);
			localContentValues.put("ringname", ne.ringname);
			localContentValues.put("url", ne.url);
			localContentValues.put("received_type", ne.received_type);
			localContentValues.put("creater", ne.creater);
			
			AppUtils.log(Log.VERBOSE, "MemoPlus", "Insert notification:" + ne.id);
			// Only inserts that return an id above 0 are counted. The ne.id written to the log is
			// not one of the stored columns.
			if (this.insert(NOTIFYTABLENAME, null, localContentValues) > 0) {
				insertedCount++;
			}
		}
		context.getContentResolver().notifyChange(Constants.ContentResolverUri, null);
		return insertedCount;
	}
	
	/**
	 * Returns the new row id, or -1 when a row with the same server_id already exists. A serverId
	 * of 0 skips the check, so any number of such notifications can be stored.
	 */
	public long insertNotification(NotificationEntity ne) {
		SQLiteDatabase localSQLiteDatabase;
		ContentValues localContentValues;
		Cursor localCursor = null;
		
		if (0 != ne.serverId) {
			localSQLiteDatabase = getDbReader();
			localCursor = localSQLiteDatabase.query(NOTIFYTABLENAME, null,
					"server_id = " + ne.serverId, null, null, null, null);
			if (localCursor.getCount() != 0) {
				localCursor.close();
				localSQLiteDatabase.close();
				return -1;
			}
			localCursor.close();
			localSQLiteDatabase.close();
		}
		
		localContentValues = new ContentValues();
		localContentValues.put("server_id", ne.serverId);
		localContentValues.put("subject", ne.title);
		localContentValues.put("content", ne.content);
		localContentValues.put("time", ne.time);
		localContentValues.put("type", ne.type);
		localContentValues.put("status", ne.status);
		localContentValues.put("image", ne.img);
		localContentValues.put("audio", ne.audio);
		localContentValues.put("audioname", ne.audioname);
		localContentValues.put("ring", ne.ring);
		localContentValues.put("ringname", ne.ringname);
		localContentValues.put("url", ne.url);
		localContentValues.put("received_type", ne.received_type);
		localContentValues.put("creater", ne.creater);

		// The insert result is passed back unchanged, so -1 also covers a failed insert.
		long longResult = this.insert(NOTIFYTABLENAME, null, localContentValues);
		context.getContentResolver().notifyChange(Constants.ContentResolverUri, null);
		return longResult;
	}
	
	/**
	 * Type-0 notifications, newest first, with all fifteen columns. The cursor is returned
	 * positioned on the first row and the caller must close it.
	 */
	public Cursor queryNotification() {
		SQLiteDatabase localSQLiteDatabase = getDbReader();
		Cursor localCursor = localSQLiteDatabase.query(NOTIFYTABLENAME,
				new String[] { "_id", "server_id",
						"subject", "content",
						"time", "type",
						"status", "image",
						"audio", "audioname", 
						"ring", "ringname",
						"url", "received_type",
						"creater"},
				"type = 0", null, null,
				null, "time desc");
		localCursor.moveToFirst();
		return localCursor;
	}
	
	/**
	 * Unread rows of every type (status 0). The caller closes the returned cursor.
	 */
	public Cursor queryUnreadNotification() {
		SQLiteDatabase localSQLiteDatabase = getDbReader();
		Cursor localCursor = localSQLiteDatabase.query(NOTIFYTABLENAME,
				new String[] { "_id", "server_id",
						"subject", "content",
						"time", "type",
						"status" },
				"status = 0", null, null,
				null, "time desc");
		localCursor.moveToFirst();
		return localCursor;
	}
	
	/**
	 * Counts unread rows of every type, the same rows queryUnreadNotification returns.
	 */
	public int queryUnreadNotificationCount() {
		SQLiteDatabase localSQLiteDatabase = getDbReader();
		Cursor localCursor = localSQLiteDatabase.query(NOTIFYTABLENAME,
				new String[] { "_id", "server_id",
						"subject", "content",
						"time", "type",
						"status" }, "status = 0", null, null, null, "time desc");
		localCursor.moveToFirst();
		int count = localCursor.getCount();
		localCursor.close();
		localSQLiteDatabase.close();
		return count;
	}

	/**
	 * type 0 selects the task group (type <= 1); any other value selects the system group (type >
	 * 1). For example, passing 3 counts rows with type 2, 3, 4 and so on.
	 */
	public int queryNotificationCount(int type) {
		SQLiteDatabase localSQLiteDatabase = getDbReader();
		Cursor localCursor = localSQLiteDatabase.query(NOTIFYTABLENAME,
				new String[] { "_id", "server_id",
						"subject", "content",
						"time", "type",
						"status" }, type == 0 ? "type <= 1" : "type > 1", null, null, null, "time desc");
		localCursor.moveToFirst();
		int count = localCursor.getCount();
		localCursor.close();
		localSQLiteDatabase.close();
		return count;
	}

	/**
	 * System-group rows (type > 1), newest first, with all columns. The caller closes the cursor.
	 */
	public Cursor querySysNotification() {
		SQLiteDatabase localSQLiteDatabase = getDbReader();
		Cursor localCursor = localSQLiteDatabase.query(NOTIFYTABLENAME,
				new String[] { "_id", "server_id",
						"subject", "content",
						"time", "type",
						"status", "image",
						"audio", "audioname", 
						"ring", "ringname",
						"url", "received_type",
						"creater" }, "type > 1", null, null, null, "time desc");
		localCursor.moveToFirst();
		return localCursor;
	}
	
	/**
	 * Largest server_id in the system group. The aggregate always yields one row, so the value
	 * comes from that row.
	 */
	public int queryMaxSysNotificationId() {
		SQLiteDatabase db = getDbReader();
		Cursor localCursor = db.query(NOTIFYTABLENAME, new String[] { "max(server_id)" },
				"type > 1", null, null, null, null);
		int lastId = -1;
		if (localCursor.moveToFirst()) {
			lastId = localCursor.getInt(0);
		}
		if (localCursor != null)
			localCursor.close();
		db.close();
		return lastId;
	}
	
	/**
	 * Task-group rows (type <= 1), newest first, with the full column set used by the notification
	 * views.
	 */
	public Cursor queryTaskNotification() {
		SQLiteDatabase localSQLiteDatabase = getDbReader();
		Cursor localCursor = localSQLiteDatabase.query(NOTIFYTABLENAME,
				new String[] { "_id", "server_id",
						"subject", "content",
						"time", "type",
						"status", "image", 
						"audio", "audioname",
						"ring",  "ringname",
						"url", "received_type",
						"creater"}, "type <= 1", null, null, null, "time desc");
		localCursor.moveToFirst();
		return localCursor;
	}



	/**
	 * Builds a comma list from the types, for example {0, 1} gives "0,1", and takes max(server_id)
	 * over rows whose type is in that list.
	 */
	public int queryMaxNotificationId(int[] type) {
		StringBuffer notifyType = new StringBuffer();
		for (int t : type) {
			notifyType.append(t);
			notifyType.append(",");
		}
		// Strips the trailing comma. An empty array leaves nothing to strip and deleteCharAt(-1)
		// throws, so callers must pass at least one type.
		notifyType.deleteCharAt(notifyType.length() - 1);
		SQLiteDatabase localSQLiteDatabase = getDbReader();
		Cursor localCursor = localSQLiteDatabase.query(NOTIFYTABLENAME,
				new String[] { "max(server_id)" },
				"type in (" + notifyType.toString() + ")", null, null,
				null, null);
		int id = -1;
		if (localCursor.moveToFirst()) {
			id = localCursor.getInt(0);
		}
		localCursor.close();
		localSQLiteDatabase.close();
		return id;
	}
	
	/**
	 * Largest server_id among rows with received_type 1. Unlike the other max queries, the
	 * fallback value here is 0.
	 */
	public int queryMaxOtherNotificationId() {
		SQLiteDatabase db = getDbReader();
		Cursor localCursor = db.query(NOTIFYTABLENAME, new String[] { "max(server_id)" },
				"received_type = 1", null, null, null, null);
		int id = 0;
		if (localCursor.moveToFirst()) {
			id = localCursor.getInt(0);
		}
		localCursor.close();
		db.close();
		return id;
	}
	
	/**
	 * Smallest server_id across the whole notification table, of any type.
	 */
	public int queryMinNotificationId() {
		SQLiteDatabase db = getDbReader();
		Cursor localCursor = db.query(NOTIFYTABLENAME, new String[] { "min(server_id)" },
				null, null, null, null, null);
		int id = -1;
		if (localCursor.moveToFirst()) {
			id = localCursor.getInt(0);
		}
		localCursor.close();
		db.close();
		return id;
	}
	
	/**
	 * Newest time for one exact type value, taken with max(time). The 0 default is kept if the
	 * cursor has no row.
	 */
	public long queryLastNotificationTime(int type) {
		SQLiteDatabase db = getDbReader();
		Cursor localCursor = db.query(NOTIFYTABLENAME, new String[] { "max(time)" },
				"type = " + type, null, null, null,
				null);
		long time = 0;
		if (localCursor.moveToFirst()) {
			time = localCursor.getLong(0);
		}
		localCursor.close();
		db.close();
		return time;
	}
	
	/**
	 * Matches rows by exact time and status 0, so only unread rows are changed. Every unread row
	 * that shares that timestamp receives the new status.
	 */
	public int updateNotificationStatus(NotificationEntity ne) {
		ContentValues values = new ContentValues();
		values.put("status", ne.status);
		int result = this.update(NOTIFYTABLENAME, values, "time = " + ne.time
				+ " AND status = 0", null);
		context.getContentResolver().notifyChange(Constants.ContentResolverUri, null);
		AppUtils.log(Log.VERBOSE, "MemoPlus", "Update notification:" + result);
		return result;
	}
	
	/**
	 * Applies caller-supplied column values to every row with that exact time, whatever its
	 * status.
	 */
	public int updateNotificationByTime(long time, ContentValues values) {
		int result = this.update(NOTIFYTABLENAME, values,
				"time = " + time, null);
		context.getContentResolver().notifyChange(Constants.ContentResolverUri, null);
		AppUtils.log(Log.VERBOSE, "MemoPlus", "Update notification:" + result);
		return result;
	}
	
	/**
	 * Applies caller-supplied values to a single row chosen by its local _id.
	 */
	public int updateNotificationById(int id, ContentValues values) {
		int result = this.update(NOTIFYTABLENAME, values,
				"_id = " + id, null);
		context.getContentResolver().notifyChange(Constants.ContentResolverUri, null);
		AppUtils.log(Log.VERBOSE, "MemoPlus", "Update notification:" + result);
		return result;
	}
	
	/**
	 * Changes only unread rows, limited to the task group when type is 0 and to the system group
	 * otherwise.
	 */
	public int updateAllNotificationStatus(int status, int type) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		int result = this.update(NOTIFYTABLENAME, values,
				"status = 0"
						+ (type == 0 ? " AND type <= 1" : " AND type > 1"),
				null);
		context.getContentResolver().notifyChange(Constants.ContentResolverUri, null);
		AppUtils.log(Log.VERBOSE, "MemoPlus", "Update notification:" + result);
		return result;
	}
	
	/**
	 * Deletes notifications whose type is in the given list, walking them in ascending _id order,
	 * at most offset rows, one delete() each. It returns -1 when no row matches, and otherwise the
	 * count from the last delete call.
	 */
	public int deleteLastNotification(int offset, int[] type) {
		
		SQLiteDatabase localSQLiteDatabase = getDbReader();
		// Comma list built the same way as in queryMaxNotificationId, so an empty type array
		// throws here too.
		StringBuffer notifyType = new StringBuffer();
		for (int t : type) {
			notifyType.append(t);
			notifyType.append(",");
		}
		notifyType.deleteCharAt(notifyType.length() - 1);
		
		Cursor localCursor = localSQLiteDatabase.query(NOTIFYTABLENAME,
				new String[] { "_id", "server_id",
						"subject", "content",
						"time", "type",
						"status"},
				"type in (" + notifyType.toString() + ")", null, null,
				null, "_id asc");
		if (!localCursor.moveToFirst()) {
			localCursor.close();
			localSQLiteDatabase.close();
			return -1;
		}
		
		int result = -1;
		while (localCursor.moveToNext()) {
			if (offset > 0) {
				result = delete(NOTIFYTABLENAME, "_id = " + localCursor.getInt(0),  null);
				offset--;
			} else {
				break;
			}
		}
		localCursor.close();
		localSQLiteDatabase.close();
		context.getContentResolver().notifyChange(Constants.ContentResolverUri, null);
		return result;
	}
	
	/**
	 * Deletes the rows whose local ids appear in the list using a single "_id in (...)" statement.
	 * An empty list throws on the comma strip before any SQL runs.
	 */
	public int deleteNotification(List<NotificationEntity> notifications) {
		StringBuffer id = new StringBuffer();
		for (NotificationEntity ne : notifications) {
			id.append(ne.id);
			id.append(",");
		}
		id.deleteCharAt(id.length() - 1);
		int result = this.delete(NOTIFYTABLENAME, "_id in ( "
				+ id.toString() + ")", null);
		context.getContentResolver().notifyChange(Constants.ContentResolverUri, null);
		AppUtils.log(Log.VERBOSE, "MemoPlus", "Delete notification:" + result);
		return result;
	}
	
	/**
	 * Clears one group: type 0 removes the task group (type <= 1), any other value removes the
	 * system group.
	 */
	public int deleteAllNotification(int type) {
		int result = this.delete(NOTIFYTABLENAME,
				type == 0 ? "type <= 1" : " type > 1", null);
		context.getContentResolver().notifyChange(Constants.ContentResolverUri, null);
		AppUtils.log(Log.VERBOSE, "MemoPlus", "Update notification:" + result);
		return result;
	}
	
	/**
	 * Removes every notification row of every type and notifies observers.
	 */
	public int deleteAllNotification() {
		int result = this.delete(NOTIFYTABLENAME, null, null);
		context.getContentResolver().notifyChange(Constants.ContentResolverUri, null);
		AppUtils.log(Log.VERBOSE, "MemoPlus", "Update notification:" + result);
		return result;
	}
	
	/*===========================================================
	 * 
	 *                       Template table
	 * 
	 ============================================================*/
	public boolean insertTemplate(TemplateEntity template) {
		// Single insert that stores the raw tdata and fdata strings and sets no tag or summary. It
		// returns true unless the insert reports -1.
		ContentValues localContentValues = new ContentValues();
		// Any id of 0 or more becomes the explicit _id. An id of -1 leaves _id out, so the table's
		// own default for that column applies.
		if (template.id > -1 ) {
			localContentValues.put("_id", template.id);
		}
		
		localContentValues.put("name", template.name);
		localContentValues.put("tc_id", template.tcId);
		localContentValues.put("trid", template.trid);
		localContentValues.put("frid", template.frid);
		localContentValues.put("fc_id", template.fcId);
		localContentValues.put("status", template.status);
		localContentValues.put("is_loop", template.isLoop);
		localContentValues.put("tdata", template.triggerContent);
		localContentValues.put("fdata", template.fireContent);
		localContentValues.put("type", template.type);
		localContentValues.put("sequence", template.sequence);
		localContentValues.put("year", template.year);
		localContentValues.put("month", template.month);
		localContentValues.put("week", template.week);
		localContentValues.put("hot", template.hot);
		localContentValues.put("new", template.isNew);
		
		long longResult = this.insert(TEMPLATETABELNAME, null,
				localContentValues);
		context.getContentResolver().notifyChange(Constants.ContentResolverUri, null);
		AppUtils.log(Log.VERBOSE, "MemoPlus", "Insert template:" + longResult);
		return longResult != -1;
	}
	
	/**
	 * Bulk insert that returns how many rows got an id above 0, with one notification at the end.
	 */
	public int insertTemplate(List<TemplateEntity> templateEntities) {
		ContentValues values;
		int result = 0;
		for (TemplateEntity mTemplateEntity : templateEntities) {
			values = new ContentValues();
			
			if (mTemplateEntity.id > -1) {
				values.put("_id", mTemplateEntity.id);
			}

			values.put("type", mTemplateEntity.type);
			values.put("tc_id", mTemplateEntity.tcId);
			// When a trigger or fire entity is attached, its buildFormattedContent() output is
			// stored; otherwise the raw content string is stored.
			values.put("tdata",  
					mTemplateEntity.triggerEntity == null ? mTemplateEntity.triggerContent :
					mTemplateEntity.triggerEntity.buildFormattedContent().toString());
			values.put("fc_id", mTemplateEntity.fcId);
			values.put("fdata",
					mTemplateEntity.fireEntity == null ? mTemplateEntity.fireContent :
					mTemplateEntity.fireEntity.buildFormattedContent().toString());
			values.put("status", mTemplateEntity.status);
			values.put("is_loop", mTemplateEntity.isLoop);
			values.put("name", mTemplateEntity.name);
			values.put("tag", mTemplateEntity.tag);
			values.put("summary", mTemplateEntity.summary);
			values.put("trid", mTemplateEntity.trid);
			values.put("frid", mTemplateEntity.frid);
			values.put("is_loop", mTemplateEntity.isLoop);
			values.put("sequence", mTemplateEntity.sequence);
			values.put("year", mTemplateEntity.year);
			values.put("month", mTemplateEntity.month);
			values.put("week", mTemplateEntity.week);
			values.put("hot", mTemplateEntity.hot);
			values.put("new", mTemplateEntity.isNew);
			
			if (this.insert(TEMPLATETABELNAME, null, values) > 0) {
				result++;
			}
		}
		
		context.getContentResolver().notifyChange(Constants.ContentResolverUri, null);
		return result;
	}
	
	/**
	 * Deletes templates with status 2, updates existing ones and inserts the rest.
	 * @param templateEntities
	 * @return templates that were inserted as new rows
	 */
	public ArrayList<TemplateEntity> insertOrUpddateTemplate(List<TemplateEntity> templateEntities) {
		ContentValues values;
		ArrayList<TemplateEntity> insertedTemplates = new ArrayList<TemplateEntity>();
		for (TemplateEntity mTemplateEntity : templateEntities) {
			values = new ContentValues();

			// A non-negative id with status 2 means the row is removed and nothing is written for
			// that entry.
			if (mTemplateEntity.id > -1 && 2 == mTemplateEntity.status) {
				delete(TEMPLATETABELNAME, " _id = " + mTemplateEntity.id, null);
				continue;
			}
			
			// Here _id is always set from the entity, so the insert below reuses the caller's id
			// after an update that touched no row.
			values.put("_id", mTemplateEntity.id);
			values.put("type", mTemplateEntity.type);
			values.put("tc_id", mTemplateEntity.tcId);
			values.put("tdata",  
					mTemplateEntity.triggerEntity == null ? mTemplateEntity.triggerContent :
					mTemplateEntity.triggerEntity.buildFormattedContent().toString());
			values.put("fc_id", mTemplateEntity.fcId);
			values.put("fdata",
					mTemplateEntity.fireEntity == null ? mTemplateEntity.fireContent :
					mTemplateEntity.fireEntity.buildFormattedContent().toString());
			values.put("status", mTemplateEntity.status);
			values.put("is_loop", mTemplateEntity.isLoop);
			values.put("name", mTemplateEntity.name);
			values.put("tag", mTemplateEntity.tag);
			values.put("summary", mTemplateEntity.summary);
			values.put("trid", mTemplateEntity.trid);
			values.put("frid", mTemplateEntity.frid);
			values.put("is_loop", mTemplateEntity.isLoop);
			values.put("sequence", mTemplateEntity.sequence);
			values.put("year", mTemplateEntity.year);
			values.put("month", mTemplateEntity.month);
			values.put("week", mTemplateEntity.week);
			values.put("hot", mTemplateEntity.hot);
			values.put("new", mTemplateEntity.isNew);
			
			// Only non-negative ids are tried as updates. When the update changes a row, the entry
			// is left out of the returned list.
			if (mTemplateEntity.id > -1 && update(TEMPLATETABELNAME, values, " _id = " + mTemplateEntity.id, null) > 0) {
				continue;
			} 
			
			// Reached when there was nothing to update or the update matched nothing. The entry is
			// added to the returned list only when the insert gives an id above 0.
			if (this.insert(TEMPLATETABELNAME, null, values) > 0) {
				insertedTemplates.add(mTemplateEntity);
			}
		}
		
		context.getContentResolver().notifyChange(Constants.ContentResolverUri, null);
		return insertedTemplates;
	}
	
	/**
	 * Active templates (status 1) in sequence order. The cursor is not moved to a row and, like
	 * the database, is left open for the caller to close.
	 */
	public Cursor queryTemplate() {
		SQLiteDatabase localSQLiteDatabase = getDbReader();
		Cursor localCursor = localSQLiteDatabase.query(TEMPLATETABELNAME,
				new String[] { 
						"_id",
						"name", 
						"trigger_id", 
						"fire_id",
						"tc_id", 
						"fc_id",
						"tdata", 
						"fdata",
						"is_loop",
						"type",
						"sequence",
						"trid",
						"frid",
						"year",
						"month",
						"week",
						"hot",
						"new"}, 
						" status = 1 ", null, null, null, " sequence asc ");
		return localCursor;
	}
	
	/**
	 * 	Get all templates with status 1
	 * @return
	 */
	public ArrayList<TemplateEntity> queryAllTemplate() {
		// Columns are read by position. Indexes 2 and 3 (trigger_id, fire_id) are selected but not
		// copied, so the projection order must stay in step with the getters below.
		SQLiteDatabase localSQLiteDatabase = getDbReader();
		Cursor localCursor = localSQLiteDatabase.query(TEMPLATETABELNAME,
				new String[] { 
					"_id",
					"name", 
					"trigger_id",
					"fire_id",					
					"tc_id", 
					"fc_id",
					"tdata", 
					"fdata", 
					"is_loop",
					"type", 
					"sequence",
					"trid",
					"frid",
					"year",
					"month", 
					"week",
					"hot",
					"new" }, " status == 1 ", null, null, null, " sequence asc ");
		ArrayList<TemplateEntity> templates = new ArrayList<TemplateEntity>();
		TemplateEntity tem;
		
		while (localCursor.moveToNext()) {
			tem = new TemplateEntity();
			tem.setId(localCursor.getInt(0));
			tem.setName(localCursor.getString(1));
			tem.setTcId(localCursor.getInt(4));
			tem.setFcId(localCursor.getInt(5));
			tem.setTriggerContent(localCursor.getString(6));
			tem.setFireContent(localCursor.getString(7));
			tem.setLoop(localCursor.getInt(8));
			tem.setType(localCursor.getInt(9));
			tem.setSequence(localCursor.getInt(10));
			tem.setTrid(localCursor.getString(11));
			tem.setFrid(localCursor.getString(12));
			tem.setYear(localCursor.getString(13));
			tem.setMonth(localCursor.getString(14));
			tem.setWeek(localCursor.getString(15));
			tem.setHot(localCursor.getInt(16));
			tem.setIsNew(localCursor.getInt(17));
			
			templates.add(tem);
		}
		localCursor.close();
		localSQLiteDatabase.close();
		return templates;
	}
	
	/**
	 * Largest template _id, read the same way as the other max queries. The -1 default is used
	 * only if the cursor is empty.
	 */
	public int queryMaxTemplateId() {
		SQLiteDatabase mSQLiteDatabase = getDbReader();
		Cursor localCursor = mSQLiteDatabase.query(TEMPLATETABELNAME,
				new String[]{"max(_id)"},
				null, null, null, null, null);
	
		int result = -1;
		if (localCursor.moveToFirst()) {
			result = localCursor.getInt(0);
		}
		
		localCursor.close();
		mSQLiteDatabase.close();
		return result;
	}
	/*===========================================================
	 * 
	 *                       Gmail tag table
	 * 
	 ============================================================*/
	public int insertTag(ArrayList<String> tags) {
		// Each tag becomes its own row. No change notification is sent for tags.
		int result = 0;
		ContentValues values;
		for (String tag : tags) {
			values = new ContentValues();
			values.put("tag", tag);
			if (this.insert(TAGLTABLENAME, null, values) > 0) {
				result++;
			}
		}
		return result;
	}

	/**
	 * The where clause is always true, so every tag row is removed.
	 */
	public void deleteTags() {
		delete(TAGLTABLENAME, " 1 = 1", null);
	}

	/**
	 * All stored tags in the table's natural row order. An empty table gives an empty list.
	 */
	public ArrayList<String> queryTags() {
		SQLiteDatabase localSQLiteDatabase = getDbReader();
		Cursor localCursor = localSQLiteDatabase.query(TAGLTABLENAME,
				new String[] { "tag" }, null, null, null, null,
				null);
		ArrayList<String> result = new ArrayList<String>();
		if (localCursor.moveToFirst()) {
			do {
				result.add(localCursor.getString(0));
			} while (localCursor.moveToNext());
		}
		localCursor.close();
		localSQLiteDatabase.close();
		return result;
	}

	/*===========================================================
	 * 
	 *                       Task table
	 * 
	 ============================================================*/
	public int queryTaskNum(String whereClause) {
		// Counts the tasks matching a raw SQL where clause. A null clause counts every task.
		SQLiteDatabase localSQLiteDatabase = getDbReader();
		Cursor localCursor = localSQLiteDatabase.query(TASKTABLENAME,
				new String[] { "_id", "tc_id",
						"trigger_id", "fc_id",
						"fire_id", "status", "title",
						"tag", "summary" },
				whereClause, null, null, null, "_id desc");
		int taskNum = localCursor.getCount();
		localCursor.close();
		localSQLiteDatabase.close();
		return taskNum;
	}

	/**
	 * Builds a full TaskEntity for each matching row through restoreTaskFromCursor. An empty
	 * result returns an empty list, and both paths close the cursor and the database.
	 */
	public List<TaskEntity> queryTask(String whereClause) {
		SQLiteDatabase localSQLiteDatabase = getDbReader();
		Cursor localCursor = localSQLiteDatabase.query(TASKTABLENAME, null,
				whereClause, null, null, null, null);
		List<TaskEntity> tasks = new ArrayList<TaskEntity>();
		if (localCursor.moveToFirst()) {
			tasks.add(restoreTaskFromCursor(localCursor));
			while (localCursor.moveToNext()) {
				tasks.add(restoreTaskFromCursor(localCursor));
			}
			if (localCursor != null)
				localCursor.close();
			localSQLiteDatabase.close();
			return tasks;
		}
		if (localCursor != null)
			localCursor.close();
		localSQLiteDatabase.close();
		return tasks;
	}

	/**
	 * Columns are looked up by name, so this works with the queryTask projection of every column.
	 * summary is written into element 0 of the entity's summary array.
	 */
	private TaskEntity restoreTaskFromCursor(Cursor localCursor) {
		TaskEntity te;
		te = new TaskEntity();
		te.taskId = localCursor.getInt(localCursor
				.getColumnIndex("_id"));
		te.tcId = localCursor.getInt(localCursor
				.getColumnIndex("tc_id"));
		te.triggerData = localCursor.getString(localCursor
				.getColumnIndex("trigger_content"));
		te.fcId = localCursor.getInt(localCursor.getColumnIndex("fc_id"));
		te.fireData = localCursor.getString(localCursor
				.getColumnIndex("fire_content"));
		te.status = localCursor.getInt(localCursor
				.getColumnIndex("status"));
		te.title = localCursor.getString(localCursor
				.getColumnIndex("title"));
		te.summary[0] = localCursor.getString(localCursor
				.getColumnIndex("summary"));
		te.trId = localCursor.getString(localCursor
				.getColumnIndex("trid"));
		te.frId = localCursor.getString(localCursor
				.getColumnIndex("frid"));
		te.isLoop = localCursor.getInt(localCursor
				.getColumnIndex("is_loop"));
		te.taskType = localCursor.getInt(localCursor
				.getColumnIndex("task_type"));
		te.loopType = localCursor.getInt(localCursor
				.getColumnIndex("loop_type"));
		te.loopContent = localCursor.getString(localCursor
				.getColumnIndex("loop_content"));
		te.triggerCount = localCursor.getInt(localCursor
				.getColumnIndex("tr_count"));
		te.fireCount = localCursor.getInt(localCursor
				.getColumnIndex("fr_count"));
		
		// A stored count of 0 is treated as 1 before decoding. For example, tr_count 0 makes
		// decodeTriggerData run with a count of 1.
		if (0 == te.triggerCount) {
			te.triggerCount = 1;
		}
		
		if (0 == te.fireCount) {
			te.fireCount = 1;
		}
		
		// Decoding happens here, so each returned entity already has its trigger and fire data
		// parsed with the counts fixed above.
		te.decodeTriggerData(context, te.triggerCount, 
				(String) te.triggerData);
		te.decodeFireData(context, te.fireCount,
				(String) te.fireData);
		
		return te;
	}
	
	/**
	 * Applies the given column values to the single task with that _id and notifies observers.
	 */
	public int updateTask(int taskId, ContentValues values) {
		int ret = this.update(TASKTABLENAME, values,
				"_id = " + taskId, null);
		context.getContentResolver().notifyChange(Constants.ContentResolverUri, null);
		return ret;
	}
	
	/**
	 * Deletes the tasks matching a raw where clause. The result is true unless delete reports -1.
	 */
	public boolean deleteTask(String whereClause) {
		int ret = this.delete(TASKTABLENAME, whereClause, null);
		context.getContentResolver().notifyChange(Constants.ContentResolverUri, null);
		return ret != -1;
	}
	
	/**
	 * Inserts one row per task and returns how many got an id above 0. Each task must have a
	 * trigger and fire entity at index 0, because the channel ids, tags and loop flag are read
	 * from them.
	 */
	public int insertTask(List<TaskEntity> tasks) {
		ContentValues values;
		int result = 0;
		for (TaskEntity mTaskEntity : tasks) {
			values = new ContentValues();
			values.put("_id", mTaskEntity.taskId);
			// tc_id, fc_id, trid and frid come from the first trigger and first fire entity only.
			// The full data for all entities goes into trigger_content and fire_content.
			values.put("tc_id",
					mTaskEntity.getTriggerEntity(0).channelId);
			values.put("trigger_content", mTaskEntity.getTriggerData()
					.toString());
			values.put("fc_id",
					mTaskEntity.getFireEntity(0).channelId);
			values.put("fire_content", mTaskEntity.getFireData()
					.toString());
			values.put("status", mTaskEntity.status);
			values.put("title", mTaskEntity.title);
			// tag is always stored empty and cscount always starts at 0 for new tasks.
			values.put("tag", "");
			values.put("summary", mTaskEntity.getSummary(0));
			values.put("trid", mTaskEntity.getTriggerEntity(0).tag);
			values.put("frid", mTaskEntity.getFireEntity(0).tag);
			values.put("is_loop", ((TriggerEntity) mTaskEntity.getTriggerEntity(0)).isLoop);
			values.put("task_type", mTaskEntity.taskType);
			values.put("loop_type", mTaskEntity.loopType);
			values.put("loop_content", mTaskEntity.loopContent);
			values.put("cscount", 0);
			values.put("tr_count", mTaskEntity.triggerCount);
			values.put("fr_count", mTaskEntity.fireCount);
			if (this.insert(TASKTABLENAME, null, values) > 0) {
				result++;
			}
		}
		context.getContentResolver().notifyChange(Constants.ContentResolverUri, null);
		return result;
	}
	
	/*===========================================================
	 * 
	 *						SMS trigger
	 * 
	 ============================================================*/
	
	public HashMap<Integer, String> querySmsTrigger() {
		// Maps each matching task id to the "from" value in its trigger JSON. It returns null, not
		// an empty map, when no task matches.
		HashMap<Integer, String> result = null;
		SQLiteDatabase mSQLiteDatabase = getDbReader();
		// Status and tc_id are bound as string arguments, so only tasks with status 1 and tc_id 5
		// are selected.
		Cursor cursor = mSQLiteDatabase.query(TASKTABLENAME, 
				new String[]{"_id", "trigger_content"},
				"status = ? AND tc_id = ? ",
				new String[]{"1", "5"},
				null,
				null, 
				null);
		if (null != cursor && cursor.getCount() > 0 && cursor.moveToFirst()) {
			result = new HashMap<Integer, String>();
			int taskId;
			String addrs;
			do {
				taskId = cursor.getInt(0);
				try {
					// A row whose trigger_content is not a JSON object with a "from" string is
					// logged and skipped; the other rows still go into the map.
					addrs = new JSONObject(cursor.getString(1)).getString("from");
					result.put(taskId, addrs);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} while(cursor.moveToNext());
		}
		cursor.close();
		mSQLiteDatabase.close();
		return result;
	}
	
	/*===========================================================
	 * 
	 *                       SQL API
	 * 
	 ============================================================*/
	public void execute(String sql) {
		// Runs one raw SQL statement on the writable database while holding the shared lock.
		synchronized (SyncObject) {
			SQLiteDatabase db = getWritableDatabase();
			db.execSQL(sql);
			db.close();
		}
	}

	/**
	 * Runs the statements in array order with no transaction around them. If one throws, the
	 * statements before it stay applied and the rest do not run.
	 */
	public void execute(String[] sqls) {
		synchronized (SyncObject) {
			SQLiteDatabase db = getWritableDatabase();
			int i = 0;
			int length = sqls.length;
			for (; i < length; i++)
				db.execSQL(sqls[i]);
			db.close();
		}
	}

	/*===========================================================
	 * 
	 *                       Content table
	 * 
	 ============================================================*/
	public long insertContent(ContentEntity contentEntity) {
		// Returns the new row id, or -1 on failure. No status value is set here, unlike the list
		// variant.
		ContentValues values = new ContentValues();
		values.put("_id", contentEntity.id);
		values.put("trid", contentEntity.trid);
		values.put("edit_time", contentEntity.edit_time);
		values.put("subject", contentEntity.subject);
		values.put("content", contentEntity.content);
		values.put("lang", contentEntity.lang);
		values.put("display", contentEntity.display);
		return this.insert(CONTENTTABLENAME, null, values);
	}

	/**
	 * Stores status for each entry as well and counts the inserts that return an id above 0. No
	 * change notification is sent.
	 */
	public int insertContent(ArrayList<ContentEntity> contents) {
		int size = contents.size();
		int result = 0;
		ContentEntity contentEntity;
		for (int i = 0; i < size; i++) {
			ContentValues values = new ContentValues();
			contentEntity = contents.get(i);
			values.put("_id", contentEntity.id);
			values.put("trid", contentEntity.trid);
			values.put("edit_time", contentEntity.edit_time);
			values.put("subject", contentEntity.subject);
			values.put("content", contentEntity.content);
			values.put("lang", contentEntity.lang);
			values.put("display", contentEntity.display);
			values.put("status", contentEntity.status);
			
			if (this.insert(CONTENTTABLENAME, null, values) > 0) {
				result++;
			}
			}
		return result;
	}
	
	/**
	 * Counts entries that were either updated or newly inserted. For example, three entries of
	 * which two already exist and one inserts successfully return 3.
	 */
	public int insertOrUpdateContent(ArrayList<ContentEntity> contents) {
		int size = contents.size();
		int result = 0;
		ContentEntity contentEntity;
		for (int i = 0; i < size; i++) {
			ContentValues values = new ContentValues();
			contentEntity = contents.get(i);
			values.put("_id", contentEntity.id);
			values.put("trid", contentEntity.trid);
			values.put("edit_time", contentEntity.edit_time);
			values.put("subject", contentEntity.subject);
			values.put("content", contentEntity.content);
			values.put("lang", contentEntity.lang);
			values.put("display", contentEntity.display);
			values.put("status", contentEntity.status);
			
			// An update that touches no row means the _id is new, so the same values are inserted
			// instead.
			if (this.update(CONTENTTABLENAME, values, " _id = " + contentEntity.id, null) <= 0) {
				if (this.insert(CONTENTTABLENAME, null, values) > 0) {
					result++;
				}
			} else {
				result++;
			}
			AppUtils.log(Log.VERBOSE, "TEST", "Refresh content template:" + contentEntity.subject);
		}
		return result;
	}

	/**
	 * Looks up active content by trid using a bound argument. Rows are sorted newest _id first and
	 * only the first is read; null means no active row.
	 */
	public ContentEntity queryContent(String trid) {
		SQLiteDatabase db = getDbReader();
		Cursor cursor = db.query(CONTENTTABLENAME, null, 
				" trid = ? AND status = 1 ", new String[]{trid}, null, null, 
				" _id desc ");
		ContentEntity contentEntity = null;
		if (null != cursor && cursor.moveToFirst()) {
			contentEntity = new ContentEntity();
			contentEntity.setId(cursor.getInt(cursor.getColumnIndex("_id")));
			contentEntity.setTrid(cursor.getString(cursor.getColumnIndex("trid")));
			contentEntity.setSubject(cursor.getString(cursor.getColumnIndex("subject")));
			contentEntity.setEdit_time(cursor.getString(cursor.getColumnIndex("edit_time")));
			contentEntity.setDisplay(cursor.getString(cursor.getColumnIndex("display")));
			contentEntity.setContent(cursor.getString(cursor.getColumnIndex("content")));
			contentEntity.setLang(cursor.getInt(cursor.getColumnIndex("lang")));
		}
		cursor.close();
		db.close();
		return contentEntity;
	}
	
	/**
	 * Every active content row as entities, in the table's natural order. The list is empty rather
	 * than null when nothing matches.
	 */
	public ArrayList<ContentEntity> queryContent() {
		SQLiteDatabase db = getDbReader();
		Cursor cursor = db.query(CONTENTTABLENAME, null, 
				" status = 1 ", null, null, null, null);
		ArrayList<ContentEntity> list = new ArrayList<ContentEntity>();
		ContentEntity contentEntity;
		if (null != cursor && cursor.moveToFirst()) {
			int id = cursor.getColumnIndex("_id");
			int trid_id = cursor.getColumnIndex("trid");
			int subject_id = cursor.getColumnIndex("subject");
			int content_id = cursor.getColumnIndex("content");
			int display_id = cursor.getColumnIndex("display");
			int lang_id = cursor.getColumnIndex("lang");
			int edit_time_id = cursor.getColumnIndex("edit_time");
			
			do {
				contentEntity = new ContentEntity();
				contentEntity.setId(cursor.getInt(id));
				contentEntity.setTrid(cursor.getString(trid_id));
				contentEntity.setSubject(cursor.getString(subject_id));
				contentEntity.setEdit_time(cursor.getString(edit_time_id));
				contentEntity.setDisplay(cursor.getString(display_id));
				contentEntity.setLang(cursor.getInt(lang_id));
				contentEntity.setContent(cursor.getString(content_id));
				list.add(contentEntity);
			} while(cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return list;
	}
	
	/**
	 * Keys active content by trid. When several rows share a trid, the one read last replaces the
	 * earlier ones in the map.
	 */
	public HashMap<String, ContentEntity> queryContentMap() {
		SQLiteDatabase db = getDbReader();
		Cursor cursor = db.query(CONTENTTABLENAME, null, 
				" status = 1 ", null, null, null, null);
		HashMap<String, ContentEntity> map = new HashMap<String, ContentEntity>();
		ContentEntity contentEntity;
		if (null != cursor && cursor.moveToFirst()) {
			int id = cursor.getColumnIndex("_id");
			int trid_id = cursor.getColumnIndex("trid");
			int subject_id = cursor.getColumnIndex("subject");
			int content_id = cursor.getColumnIndex("content");
			int display_id = cursor.getColumnIndex("display");
			int lang_id = cursor.getColumnIndex("lang");
			int edit_time_id = cursor.getColumnIndex("edit_time");
			
			do {
				contentEntity = new ContentEntity();
				contentEntity.setId(cursor.getInt(id));
				contentEntity.setTrid(cursor.getString(trid_id));
				// Newlines in display and content are turned into "<br>" here, unlike in
				// queryContent. Both columns must be non-null, or replaceAll throws.
				contentEntity.setDisplay(cursor.getString(display_id).replaceAll("\n", "<br>"));
				contentEntity.setSubject(cursor.getString(subject_id));
				contentEntity.setEdit_time(cursor.getString(edit_time_id));
				contentEntity.setContent(cursor.getString(content_id).replaceAll("\n", "<br>"));
				contentEntity.setLang(cursor.getInt(lang_id));
				map.put(contentEntity.trid, contentEntity);
				AppUtils.log(Log.VERBOSE, "MemoPlus", "Content template!" + contentEntity.display);
			} while(cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return map;
	}
	/*===========================================================
	 * 
	 *                       Channel info table
	 * 
	 ============================================================*/
	public ArrayList<Integer> queryChannelIds() {
		// Ids of channels whose released value is not 0. It returns null, not an empty list, when
		// there are none.
		SQLiteDatabase db = getDbReader();
		Cursor cursor = db.query(CHANNELTABLENAME, 
				new String[]{"_id"}, " released != 0 ", null, null, null, null);
		ArrayList<Integer> list = null;
		if (null != cursor && cursor.moveToFirst()) {
			list = new ArrayList<Integer>();
			final int id = cursor.getColumnIndex("_id");
			do
			{
				list.add(cursor.getInt(id));
			} while(cursor.moveToNext());
		}
		if (null != cursor) {
			cursor.close();
		}
		db.close();
		return list;
	}
	
	/**
	 * Returns the new row id, or -1 on failure. sequence is stored along with the flags.
	 */
	public long insertChannel(ChannelDBEntity entity) {
		ContentValues values = new ContentValues();
		values.put("_id", entity.id);
		values.put("name", entity.name);
		values.put("new", entity.isNew);
		values.put("hot", entity.hot);
		values.put("released", entity.released);
		values.put("sequence", entity.sequence);
		return this.insert(CHANNELTABLENAME, null, values);
	}
	
	/**
	 * Counts the inserts that return an id above 0. No change notification is sent for channels.
	 */
	public int insertChannel(ArrayList<ChannelDBEntity> channels) {
		int size = channels.size();
		int result = 0;
		ContentValues values;
		ChannelDBEntity channelEntity;
		for (int i = 0; i < size; i++) {
			values = new ContentValues();
			channelEntity = channels.get(i);
			values.put("_id", channelEntity.id);
			values.put("name", channelEntity.name);
			values.put("new", channelEntity.isNew);
			values.put("hot", channelEntity.hot);
			values.put("released", channelEntity.released);
			values.put("sequence", channelEntity.sequence);
			if (this.insert(CHANNELTABLENAME, null, values) > 0) {
				result++;
			}
		}
		return result;
	}
	
	/**
	 * Updates by _id first and inserts when nothing matched, counting both outcomes as handled.
	 */
	public int insertOrUpdateChannel(ArrayList<ChannelDBEntity> channels) {
		int size = channels.size();
		int result = 0;
		ContentValues values;
		ChannelDBEntity channelEntity;
		for (int i = 0; i < size; i++) {
			values = new ContentValues();
			channelEntity = channels.get(i);
			values.put("_id", channelEntity.id);
			values.put("name", channelEntity.name);
			values.put("new", channelEntity.isNew);
			values.put("hot", channelEntity.hot);
			values.put("released", channelEntity.released);
			values.put("sequence", channelEntity.sequence);
			if (this.update(CHANNELTABLENAME, values, " _id = " + channelEntity.id, null) <= 0) {
				if (this.insert(CHANNELTABLENAME, null, values) > 0) {
					result++;
				}
			} else {
				result++;
			}
		}
		return result;
	}
	
	/**
	 * Rewrites the name and flag columns for one _id. sequence is not part of this update, so the
	 * existing order is kept.
	 */
	public int updateChannel(ChannelDBEntity entity) {
		ContentValues values = new ContentValues();
		values.put("_id", entity.id);
		values.put("name", entity.name);
		values.put("new", entity.isNew);
		values.put("hot", entity.hot);
		values.put("released", entity.released);
		return this.update(CHANNELTABLENAME, values, " _id = " + entity.id, null);
	}
	
	/**
	 * Bulk form of the single update above. Per-row results are not collected.
	 */
	public void updateChannel(ArrayList<ChannelDBEntity> channels) {
		int size = channels.size();
		ContentValues values;
		ChannelDBEntity channelEntity;
		for (int i = 0; i < size; i++) {
			values = new ContentValues();
			channelEntity = channels.get(i);
			values.put("_id", channelEntity.id);
			values.put("name", channelEntity.name);
			values.put("new", channelEntity.isNew);
			values.put("hot", channelEntity.hot);
			values.put("released", channelEntity.released);
			this.update(CHANNELTABLENAME, values, " _id = " + channelEntity.id,	null);
		}
	}
	
	/**
	 * Released channels sorted by sequence, or null when none exist. Columns are read by position
	 * from this five-column projection.
	 */
	public ArrayList<ChannelDBEntity> queryChannelList() {
		SQLiteDatabase db = getDbReader();
		Cursor cursor = db.query(CHANNELTABLENAME, 
				new String[]{
					"_id",
					"name",
					"new",
					"hot",
					"released"}, 
				" released != 0 ", null, null, null, 
				" sequence asc ");
		ArrayList<ChannelDBEntity> list = null;
		if (null != cursor && cursor.moveToFirst()) {
			list = new ArrayList<ChannelDBEntity>();
			ChannelDBEntity channelEntity;
			do {
				channelEntity = new ChannelDBEntity();
				channelEntity.id = cursor.getInt(0);
				channelEntity.name = cursor.getString(1);
				channelEntity.isNew = cursor.getInt(2);
				channelEntity.hot = cursor.getInt(3);
				channelEntity.released = cursor.getInt(4);
				list.add(channelEntity);
			} while(cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return list;
	}
	
	/*===========================================================
	 * 
	 *                       TV table
	 * 
	 ============================================================*/
	public ArrayList<String> insertOrUpdateTv(ArrayList<TvEntity> tvList) {
		// Applies server TV entries keyed by the (_id, type) pair and returns the names of the
		// entries that were not updated, meaning the ones sent to insert.
		ArrayList<String> newsList = new ArrayList<String>();
		ContentValues values;
		TvEntity tvEntity;
		int size = tvList.size();
		for (int i = 0; i < size; i++) {
			values = new ContentValues();
			tvEntity = tvList.get(i);
			
			// Status 10 means the matching (_id, type) row is deleted and nothing is written.
			if (10 == tvEntity.status) {
				delete(TVTABLENAME, "_id = ? AND type = ? ", 
						new String[]{String.valueOf(tvEntity.id), String.valueOf(tvEntity.type)});
				continue;
			}
			
			values.put("_id", tvEntity.id);
			values.put("name", tvEntity.name);
			values.put("desc", tvEntity.desc);
			values.put("type", tvEntity.type);
			values.put("status", tvEntity.status);
			values.put("sequence", tvEntity.sequence);
			
			// The name is added before the insert, so an entry appears in the returned list even
			// if its insert fails.
			if (update(TVTABLENAME, values, "_id = ? AND type = ? ", 
					new String[]{String.valueOf(tvEntity.id), String.valueOf(tvEntity.type)}) <= 0) {
				newsList.add(tvEntity.name);
				insert(TVTABLENAME, null, values);
			}
		}
		
		return newsList;
	}
	
	/**
	 * TV entries of one type in sequence order. It returns null, not an empty list, when none
	 * exist.
	 */
	public ArrayList<TvEntity> queryTvListByType(int type) {
		SQLiteDatabase db = getDbReader();
		Cursor cursor = db.query(TVTABLENAME, null, 
				" type = ? ", new String[]{String.valueOf(type)}, null, null, 
				" sequence asc ");
		ArrayList<TvEntity> tvList = null;
		if (null != cursor && cursor.moveToFirst()) {
			tvList = new ArrayList<TvEntity>();
			
			int _id = cursor.getColumnIndex("_id");
			int _name = cursor.getColumnIndex("name");
			int _desc = cursor.getColumnIndex("desc");
			int _type = cursor.getColumnIndex("type");
			int _status = cursor.getColumnIndex("status");
			int _sequence = cursor.getColumnIndex("sequence");
			TvEntity entity;
			do {
				entity = new TvEntity();
				
				entity.setId(cursor.getInt(_id));
				entity.setName(cursor.getString(_name));
				entity.setDesc(cursor.getString(_desc));
				entity.setType(cursor.getInt(_type));
				entity.setStatus(cursor.getInt(_status));
				entity.setSequence(cursor.getInt(_sequence));
				
				tvList.add(entity);
			} while (cursor.moveToNext());
		}
		
		if (null != cursor) {
			cursor.close();
		}
		db.close();
		return tvList;
	}
	
	public ArrayList<TvEntity> queryTvListByChannel(int channelId) {
		// Any channel id other than the three below keeps type 0, and only rows with type 0 are
		// returned for it.
		int type = 0;
		// Map the TV, radio and movie channels to their list types
		if (18 == channelId) {
			type = 2;
		} else if (19 == channelId) {
			type = 1;
		} else if (20 == channelId) {
			type = 3;
		}
		
		// Same query and mapping as queryTvListByType, plus a log line for each row.
		SQLiteDatabase db = getDbReader();
		Cursor cursor = db.query(TVTABLENAME, null, 
				" type = ? ", new String[]{String.valueOf(type)}, null, null, 
				" sequence asc ");
		ArrayList<TvEntity> tvList = null;
		if (null != cursor && cursor.moveToFirst()) {
			tvList = new ArrayList<TvEntity>();
			
			int _id = cursor.getColumnIndex("_id");
			int _name = cursor.getColumnIndex("name");
			int _desc = cursor.getColumnIndex("desc");
			int _type = cursor.getColumnIndex("type");
			int _status = cursor.getColumnIndex("status");
			int _sequence = cursor.getColumnIndex("sequence");
			TvEntity entity;
			do {
				entity = new TvEntity();
				
				entity.setId(cursor.getInt(_id));
				entity.setName(cursor.getString(_name));
				entity.setDesc(cursor.getString(_desc));
				entity.setType(cursor.getInt(_type));
				entity.setStatus(cursor.getInt(_status));
				entity.setSequence(cursor.getInt(_sequence));
				
				tvList.add(entity);
				AppUtils.log(Log.VERBOSE, "MemoPlus", "_id:" + cursor.getInt(_id) + ", name:" + cursor.getString(_name));
			} while (cursor.moveToNext());
		}
		
		if (null != cursor) {
			cursor.close();
		}
		db.close();
		return tvList;
	}
	/*===========================================================
	 * 
	 *                       SMS temp table
	 * 
	 ============================================================*/
	public long insertSmsTemp(SmsEntity entity) {
		// Acts as a replace: an existing row with the same _id is deleted before the new row is
		// inserted. time and task_name are not set here; updateSmsTemp writes them.
		SQLiteDatabase db = getDbReader();
		Cursor cursor = db.query(SMSTEMPTABLENAME, null, " _id = ? ", 
				new String[]{String.valueOf(entity.getId())}, null, null, null);
		if (null != cursor && cursor.moveToFirst()) {
			delete(SMSTEMPTABLENAME, " _id = ? ", new String[]{String.valueOf(entity.getId())});
		}
		cursor.close();
		
		ContentValues values = new ContentValues();
		values.put("_id", entity.getId());
		values.put("addrs", entity.getAddrs());
		values.put("body", entity.getBody());
		values.put("case_id", entity.getCastId());
		
		long result = insert(SMSTEMPTABLENAME, null, values);
		db.close();
		return result;
	}
	
	/**
	 * Returns the pending SMS stored under a task id, or null. The time and task_name columns are
	 * read as well.
	 */
	public SmsEntity querySmsTemp(int taskId) {
		SQLiteDatabase db = getDbReader();
		Cursor cursor = db.query(SMSTEMPTABLENAME, null, " _id = ?", 
				new String[]{String.valueOf(taskId)}, null, null, null);
		SmsEntity entity = null;
		if (null != cursor && cursor.moveToFirst()) {
			entity = new SmsEntity();
			entity.setId(cursor.getInt(cursor.getColumnIndex("_id")));
			entity.setAddrs(cursor.getString(cursor.getColumnIndex("addrs")));
			entity.setBody(cursor.getString(cursor.getColumnIndex("body")));
			entity.setCastId(cursor.getInt(cursor.getColumnIndex("case_id")));
			entity.setTime(cursor.getLong(cursor.getColumnIndex("time")));
			entity.setTaskName(cursor.getString(cursor.getColumnIndex("task_name")));
		}
		
		cursor.close();
		db.close();
		return entity;
	}
	
	/**
	 * Ids of every pending SMS row. The list is empty when there are none.
	 */
	public ArrayList<Integer> querySmsTemp() {
		SQLiteDatabase db = getDbReader();
		Cursor cursor = db.query(SMSTEMPTABLENAME, null, null, 
				null, null, null, null);
		ArrayList<Integer> ids = new ArrayList<Integer>();
		if (null != cursor && cursor.moveToFirst()) {
			do {
				ids.add(cursor.getInt(cursor.getColumnIndex("_id")));
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		db.close();
		return ids;
	}
	
	/**
	 * Deletes through the locked delete helper and returns the number of rows removed for that
	 * task id.
	 */
	public int deleteSmsTemp(int taskId) {
		SQLiteDatabase db = getDbReader();
		int result = delete(SMSTEMPTABLENAME, " _id = ? ", 
				new String[]{String.valueOf(taskId)});
		db.close();
		return result;
	}
	
	/**
	 * Rewrites all six columns of the row with the entity's id, including time and task_name.
	 */
	public int updateSmsTemp(SmsEntity entity) {
		SQLiteDatabase db = getDbReader();
		
		ContentValues values = new ContentValues();
		values.put("_id", entity.getId());
		values.put("addrs", entity.getAddrs());
		values.put("body", entity.getBody());
		values.put("case_id", entity.getCastId());
		values.put("time", entity.getTime());
		values.put("task_name", entity.getTaskName());
		
		int result = update(SMSTEMPTABLENAME, values, " _id = ? ", 
				new String[]{String.valueOf(entity.getId())});
		db.close();
		return result;
	}
	
	/**
	 * Changes only case_id for the task's row. _id is rewritten with the same value.
	 */
	public int updateSmsTempCaseId(int taskId, int castId) {
		SQLiteDatabase db = getDbReader();
		
		ContentValues values = new ContentValues();
		values.put("_id", taskId);
		values.put("case_id", castId);
		
		int result = update(SMSTEMPTABLENAME, values, " _id = ? ", 
				new String[]{String.valueOf(taskId)});
		db.close();
		return result;
	}
	
	/*===========================================================
	 * 
	 *                       Common location table
	 * 
	 ============================================================*/
	public boolean insertLocation(final PoiEntity poiEntity) {
		// Stores the coordinates as integer E6 values in the latitude and longitude columns, then
		// notifies observers.
		ContentValues localContentValues = new ContentValues();
		localContentValues.put("server_id", poiEntity.serverId);
		localContentValues.put("name", poiEntity.name);
		localContentValues.put("address", poiEntity.address);
		localContentValues.put("latitude", poiEntity.latitudeE6);
		localContentValues.put("longitude", poiEntity.longitudeE6);
		long longResult = this.insert(COMMONLOCATIONTABLENAME,
				null, localContentValues);
		context.getContentResolver().notifyChange(Constants.ContentResolverUri, null);
		return longResult != -1;
	}
	
	/**
	 * Inserts the points without any duplicate check and counts the inserts that return an id
	 * above 0. No notification is sent, unlike the single insert.
	 */
	public int insertLocation(ArrayList<PoiEntity> poiList) {
		int result = 0;
		ContentValues values;
		PoiEntity poiEntity;
		int size = poiList.size();
		for (int i = 0; i < size; i++) {
			values = new ContentValues();
			poiEntity = poiList.get(i);
			values.put("server_id", poiEntity.serverId);
			values.put("name", poiEntity.name);
			values.put("address", poiEntity.address);
			values.put("latitude", poiEntity.latitudeE6);
			values.put("longitude", poiEntity.longitudeE6);
			if (insert(COMMONLOCATIONTABLENAME, null, values) > 0) {
				result++;
			}
		}
		return result;
	}
	
	/**
	 * Number of saved locations, taken from a query over every column of every row.
	 */
	public int queryLocationCount() {
		SQLiteDatabase db = getDbReader();
		Cursor cursor = db.query(COMMONLOCATIONTABLENAME, null, null, null, null, null, null);
		int result = cursor.getCount();
		cursor.close();
		db.close();
		return result;
	}
	
	/**
	 * The first row is added inside the if. The loop then continues from that row, so each row is
	 * added once, and an empty table gives an empty list.
	 */
	public ArrayList<PoiEntity> queryAlllocation() {
		SQLiteDatabase db = getDbReader();
		Cursor cursor = db.query(COMMONLOCATIONTABLENAME, null, null, null, null, null, null);
		ArrayList<PoiEntity> list = new ArrayList<PoiEntity>();
		if (null != cursor && cursor.moveToFirst()) {
			list.add(restorePoi(cursor));
		}
		
		while (cursor.moveToNext()) {
			list.add(restorePoi(cursor));
		}
		cursor.close();
		db.close();
		
		return list;
	}
	
	/**
	 * Maps columns by name, copying the local _id as well as server_id.
	 */
	private PoiEntity restorePoi(Cursor cursor) {
		PoiEntity entity = new PoiEntity();
		
		entity.id = cursor.getInt(cursor.getColumnIndex("_id"));
		entity.serverId = cursor.getInt(cursor.getColumnIndex("server_id"));
		entity.name = cursor.getString(cursor.getColumnIndex("name"));
		entity.address = cursor.getString(cursor.getColumnIndex("address"));
		entity.latitudeE6 = cursor.getInt(cursor.getColumnIndex("latitude"));
		entity.longitudeE6 = cursor.getInt(cursor.getColumnIndex("longitude"));
		
		return entity;
	}
	
	/**
	 * Exact integer match on both E6 coordinates. For example, 39900000/116400000 matches only a
	 * row holding exactly those two values.
	 */
	public boolean isLocationExists(int latitudeE6, int longitudeE6) {
		SQLiteDatabase db = getDbReader();
		Cursor cursor = db.query(COMMONLOCATIONTABLENAME, null, 
				"latitude = " + latitudeE6 + " AND " + 
				"longitude = " + longitudeE6, null, null, null, null);
		boolean result = false;
		
		if (0 != cursor.getCount()) {
			result = true;
		}
		
		cursor.close();
		db.close();
		
		return result;
	}
	
	public boolean deleteLocation(PoiEntity entity) {
		long ret = this.delete(COMMONLOCATIONTABLENAME, "latitude = " + entity.latitudeE6, null);
		context.getContentResolver().notifyChange(Constants.ContentResolverUri, null);
		return ret != -1;
	}
	
	/**
	 * A null where clause removes all locations. Observers are notified afterwards.
	 */
	public boolean deleteAllLocation() {
		long ret = this.delete(COMMONLOCATIONTABLENAME, null, null);
		context.getContentResolver().notifyChange(Constants.ContentResolverUri, null);
		return ret != -1;
	}
}
