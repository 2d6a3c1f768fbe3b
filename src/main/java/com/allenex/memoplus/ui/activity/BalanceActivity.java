/*
 * Shows the account balance and two paged lists of balance records, charge and consume, each drawn
 * from its own database cursor. onCreate builds both lists with a header spinner and a footer
 * load-more button, then calls downloadLog for newer records of both types. Results come back as
 * Messages to the handler, which stores the rows through dbHelper and updates the paging state in
 * lastLogId, the footer button and the saved balance. When content under
 * Constants.ContentResolverUri changes, BalanceLogObserver requeries both cursors and swaps them
 * into the adapters. lastLogId is read from preferences in onCreate and written back in onDestroy,
 * which also unregisters the observer and closes the cursors and the helper.
 */
package com.allenex.memoplus.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.common.Constants;
import com.allenex.memoplus.db.MemoPlusDBHelper;
import com.allenex.memoplus.entity.data.BalanceLogEntity;
import com.allenex.memoplus.http.BalanceLogDownloader;
import com.mobclick.android.MobclickAgent;

import java.util.List;

public class BalanceActivity extends TopBottomActivity {

	/**
	 * The last batch the handler received; each message replaces it.
	 */
	private List<BalanceLogEntity> list;

	private LogListAdapter chargeLogAdapter;

	private LogListAdapter consumeLogAdapter;

	/**
	 * Owned by this activity: BalanceLogObserver closes and replaces it on each change, and
	 * onDestroy closes it.
	 */
	private Cursor chargeLogCursor;

	private Cursor consumeCursor;

	/**
	 * Number of rows asked for per request. The handler reads a full batch of 11 as meaning that
	 * older records remain and drops the 11th row, so each load keeps at most 10.
	 */
	private final static int LOG_COUNT = 11;

	private TextView balanceTv;

	private TextView accountTv;

	/**
	 * BalanceLogEntity.CHARGE shows the charge list and BalanceLogEntity.CONSUME the consume list.
	 */
	private int curTab = 0;

	private Button chargeLogBtn;

	private Button consumeLogBtn;

	private Button refreshBtn;

	private Button chargeBtn;

	private LinearLayout switchArea;

	private FrameLayout chargeLogArea;

	private FrameLayout consumeLogArea;

	private ImageView chargeLoadingImg;

	private AnimationDrawable chargeLoadingAnim;

	private ImageView consumeLoadingImg;

	private AnimationDrawable consumeLoadingAnim;

	private ListView chargeLogListView;

	private ListView consumeLogListView;

	private View chargeLogFooterView;

	private View consumeLogFooterView;

	private Button chargeLogLoadingBtn;

	private Button consumeLogLoadingBtn;

	private View chargeLoadingArea;

	private View consumeLoadingArea;

	private View chargeHeaderLoadingArea;

	private View consumeHeaderLoadingArea;

	private View chargeLogHeaderView;

	private View consumeLogHeaderView;

	private AnimationDrawable chargeHeaderLoadingAnim;

	private AnimationDrawable consumeHeaderLoadingAnim;

	private AnimationDrawable chargeFooterLoadingAnim;

	private AnimationDrawable consumeFooterLoadingAnim;

	private BalanceLogObserver logObserver;

	/**
	 * Start point for the next load of older records, one slot per log type; it is kept in
	 * preferences between runs.
	 */
	private int[] lastLogId;

	/**
	 * Opened in onCreate and closed last in onDestroy, after the cursors it produced.
	 */
	private MemoPlusDBHelper dbHelper;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.balance);

		// The "memoplus" preferences hold the paging ids, the cached balance under "money" and the
		// shown user name.
		SharedPreferences setting = this.getSharedPreferences("memoplus", MODE_PRIVATE);

		this.initFixedView(0, "我的账户", "", null, null, null);

		// Indexed by BalanceLogEntity.CHARGE and CONSUME, whose values must be 0 and 1 to fit this
		// two-slot array; the same constants are the types used by downloadLog and the handler. It
		// holds the oldest downloaded id per log type.
		lastLogId = new int[2];

		logObserver = new BalanceLogObserver();
		// The observer's Handler is bound to the main thread, so onChange can only run after
		// onCreate returns, when dbHelper and both adapters exist.
		this.getContentResolver().registerContentObserver(Constants.ContentResolverUri, true, logObserver);

		lastLogId[BalanceLogEntity.CHARGE] = setting.getInt("last_charge_log_id", 0);
		lastLogId[BalanceLogEntity.CONSUME] = setting.getInt("last_consume_log_id", 0);

		curTab = BalanceLogEntity.CHARGE;

		AppUtils.log(Log.VERBOSE, "MemoPlus", "last id:"	+ lastLogId[BalanceLogEntity.CHARGE] + "/"
				+ lastLogId[BalanceLogEntity.CONSUME]);

		dbHelper = new MemoPlusDBHelper(this);

		// Cursors are queried before the adapters are built, since each adapter takes its cursor
		// in its constructor.
		this.chargeLogCursor = dbHelper.queryChargeBalanceLog();
		this.consumeCursor = dbHelper.queryConsumeBalanceLog();

		chargeLogAdapter = new LogListAdapter(this, this.chargeLogCursor);
		consumeLogAdapter = new LogListAdapter(this, this.consumeCursor);

		chargeLogArea = (FrameLayout) this.findViewById(R.id.chargeLogArea);
		chargeLogArea.setVisibility(View.VISIBLE);

		consumeLogArea = (FrameLayout) this.findViewById(R.id.consumeLogArea);

		chargeLoadingImg = (ImageView) this.findViewById(R.id.chargeLoadingImg);
		chargeLoadingAnim = (AnimationDrawable) chargeLoadingImg.getDrawable();

		consumeLoadingImg = (ImageView) this.findViewById(R.id.consumeLoadingImg);
		consumeLoadingAnim = (AnimationDrawable) consumeLoadingImg.getDrawable();

		chargeLogListView = (ListView) this.findViewById(R.id.chargeLogListView);

		consumeLogListView = (ListView) this.findViewById(R.id.consumeLogListView);

		// The same layout is inflated four times because a single view cannot be a header or
		// footer in two lists, or both header and footer of one list.
		chargeLogFooterView = this.getLayoutInflater().inflate(R.layout.list_loading_header, null);
		consumeLogFooterView = this.getLayoutInflater().inflate(R.layout.list_loading_header, null);

		chargeLogHeaderView = this.getLayoutInflater().inflate(R.layout.list_loading_header, null);
		consumeLogHeaderView = this.getLayoutInflater().inflate(R.layout.list_loading_header, null);

		chargeLogLoadingBtn = (Button) chargeLogFooterView.findViewById(R.id.loadingBtn);
		chargeLogLoadingBtn.setVisibility(View.VISIBLE);
		// Load-more: swaps the button for the footer spinner and asks for records older than
		// lastLogId[CHARGE]. chargeFooterLoadingAnim is assigned further down but is set before
		// any click can happen.
		chargeLogLoadingBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				chargeFooterLoadingAnim.start();

				chargeLogLoadingBtn.setVisibility(View.GONE);
				chargeLoadingArea.setVisibility(View.VISIBLE);

				downloadLog(BalanceLogEntity.CHARGE, BalanceLogDownloader.DOWN);
			}
		});

		consumeLogLoadingBtn = (Button) consumeLogFooterView.findViewById(R.id.loadingBtn);
		consumeLogLoadingBtn.setVisibility(View.VISIBLE);
		// Same load-more flow for the consume list, starting from lastLogId[CONSUME].
		consumeLogLoadingBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				consumeFooterLoadingAnim.start();

				consumeLogLoadingBtn.setVisibility(View.GONE);
				consumeLoadingArea.setVisibility(View.VISIBLE);

				downloadLog(BalanceLogEntity.CONSUME, BalanceLogDownloader.DOWN);
			}
		});

		// The header spinner starts out visible because onCreate refreshes both lists right away.
		chargeHeaderLoadingArea = chargeLogHeaderView.findViewById(R.id.loadingImg);
		chargeHeaderLoadingArea.setVisibility(View.VISIBLE);
		chargeHeaderLoadingAnim = (AnimationDrawable) ((ImageView) chargeLogHeaderView
				.findViewById(R.id.loadingImg)).getDrawable();

		consumeHeaderLoadingArea = consumeLogHeaderView.findViewById(R.id.loadingImg);
		consumeHeaderLoadingArea.setVisibility(View.VISIBLE);
		consumeHeaderLoadingAnim = (AnimationDrawable) ((ImageView) consumeLogHeaderView
				.findViewById(R.id.loadingImg)).getDrawable();

		chargeLoadingArea = chargeLogFooterView.findViewById(R.id.loadingImg);
		chargeFooterLoadingAnim = (AnimationDrawable) ((ImageView) chargeLogFooterView
				.findViewById(R.id.loadingImg)).getDrawable();

		consumeLoadingArea = consumeLogFooterView.findViewById(R.id.loadingImg);
		consumeFooterLoadingAnim = (AnimationDrawable) ((ImageView) consumeLogFooterView
				.findViewById(R.id.loadingImg)).getDrawable();

		// Headers and footers are added before setAdapter, which older ListView versions require.
		chargeLogListView.addFooterView(chargeLogFooterView);
		consumeLogListView.addFooterView(consumeLogFooterView);

		chargeLogListView.addHeaderView(chargeLogHeaderView);
		consumeLogListView.addHeaderView(consumeLogHeaderView);

		chargeLogListView.setAdapter(chargeLogAdapter);

		consumeLogListView = (ListView) this.findViewById(R.id.consumeLogListView);
		consumeLogListView.setAdapter(consumeLogAdapter);

		// Initial refresh of both lists, starting from the newest stored record of each type.
		downloadLog(BalanceLogEntity.CHARGE, BalanceLogDownloader.UP);
		downloadLog(BalanceLogEntity.CONSUME, BalanceLogDownloader.UP);

		balanceTv = (TextView) this.findViewById(R.id.balanceTv);
		// Shows the cached balance until a download result brings a new one.
		balanceTv.setText(this.getResources().getString(R.string.balance_remain_corn,
				setting.getInt("money", 0)));

		accountTv = (TextView) this.findViewById(R.id.accountTv);
		accountTv.setText(setting.getString("user_name", "user@mail.example"));

		switchArea = (LinearLayout) this.findViewById(R.id.switchArea);

		chargeLogBtn = (Button) this.findViewById(R.id.chargeLogBtn);
		chargeLogBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// STAT
				MobclickAgent.onEvent(BalanceActivity.this, "ACCOUNT", "A_4");

				// The handler reads curTab after every result to choose which list stays visible.
				curTab = BalanceLogEntity.CHARGE;

				chargeLogArea.setVisibility(View.VISIBLE);
				consumeLogArea.setVisibility(View.GONE);

				chargeLogListView.setVisibility(View.VISIBLE);
				consumeLogListView.setVisibility(View.GONE);

				chargeLogBtn.setBackgroundResource(R.drawable.trigger_tab_left_click);
				chargeLogBtn.setTextColor(Color.WHITE);

				consumeLogBtn.setBackgroundResource(R.drawable.trigger_tab_right);
				consumeLogBtn.setTextColor(BalanceActivity.this.getResources().getColor(
						R.color.tab_text_disable));
			}
		});

		consumeLogBtn = (Button) this.findViewById(R.id.consumeLogBtn);
		consumeLogBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// STAT
				MobclickAgent.onEvent(BalanceActivity.this, "ACCOUNT", "A_3");

				curTab = BalanceLogEntity.CONSUME;

				chargeLogArea.setVisibility(View.GONE);
				consumeLogArea.setVisibility(View.VISIBLE);

				chargeLogListView.setVisibility(View.GONE);
				consumeLogListView.setVisibility(View.VISIBLE);

				chargeLogBtn.setBackgroundResource(R.drawable.trigger_tab_left);
				chargeLogBtn.setTextColor(BalanceActivity.this.getResources().getColor(
						R.color.tab_text_disable));

				consumeLogBtn.setBackgroundResource(R.drawable.trigger_tab_right_click);
				consumeLogBtn.setTextColor(Color.WHITE);
			}
		});

		chargeLogBtn.setBackgroundResource(R.drawable.trigger_tab_left_click);
		chargeLogBtn.setTextColor(Color.WHITE);

		consumeLogBtn.setBackgroundResource(R.drawable.trigger_tab_right);
		consumeLogBtn.setTextColor(this.getResources().getColor(R.color.tab_text_disable));

		chargeBtn = (Button) this.findViewById(R.id.chargeBtn);
		chargeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// STAT
				MobclickAgent.onEvent(BalanceActivity.this, "ACCOUNT", "A_2");

				// limit_id is stored as a string; a non-numeric value makes Integer.valueOf throw
				// NumberFormatException. The number, offset by Constants.EXT_ID_TOKEN, becomes the
				// u parameter of the shared link.
				int limitID = Integer.valueOf(getSharedPreferences("memoplus",
						MODE_PRIVATE).getString("limit_id", "0"));

				int extID = limitID + Constants.EXT_ID_TOKEN;

				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_SUBJECT, "分享APP");
				share.putExtra(
						Intent.EXTRA_TEXT,
						"Hi，推荐一款Android软件MEMO+，一款简单高效的自动化智能贴身助手。\r\n智能天气预报，提醒父母带伞，自动通知美剧更新等。还有更多功能等你发现哦！\r\n\r\n手机APP版："
								+ Html.fromHtml("http://app.example/d?u=" + extID));

				// Opens a chooser titled with this activity's title, so the user picks the app
				// that sends the text.
				startActivity(Intent.createChooser(share, getTitle()));
			}
		});

		refreshBtn = (Button) this.findViewById(R.id.refreshBtn);
		refreshBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// STAT
				MobclickAgent.onEvent(BalanceActivity.this, "ACCOUNT", "A_1");

				// Refresh applies to both lists whatever the current tab, so both header spinners
				// run until each type's result arrives.
				chargeHeaderLoadingAnim.start();
				consumeHeaderLoadingAnim.start();

				chargeLogHeaderView.setVisibility(View.VISIBLE);
				consumeLogHeaderView.setVisibility(View.VISIBLE);

				chargeHeaderLoadingArea.setVisibility(View.VISIBLE);
				consumeHeaderLoadingArea.setVisibility(View.VISIBLE);

				downloadLog(BalanceLogEntity.CHARGE, BalanceLogDownloader.UP);
				downloadLog(BalanceLogEntity.CONSUME, BalanceLogDownloader.UP);
			}
		});
	}

	@Override
	protected void onDestroy() {
		// The paging ids are saved here so that the next visit can keep loading older records from
		// where this one stopped.
		super.onDestroy();

		// onDestroy时，写入下载记录点ID
		SharedPreferences setting = this.getSharedPreferences("memoplus", MODE_PRIVATE);
		SharedPreferences.Editor editor = setting.edit();
		editor.putInt("last_charge_log_id", lastLogId[BalanceLogEntity.CHARGE]);
		editor.putInt("last_consume_log_id", lastLogId[BalanceLogEntity.CONSUME]);
		// commit writes synchronously, so the ids are stored before the process may be killed
		// after onDestroy.
		editor.commit();

		this.getContentResolver().unregisterContentObserver(logObserver);

		// The cursors are closed only when their adapter was built; they are not reused after this
		// point.
		if (chargeLogAdapter != null) {
			if (chargeLogCursor != null) {
				AppUtils.log(Log.VERBOSE, "MemoPlus", "Charge cursor closed!");
				chargeLogCursor.close();
			}
		}

		if (consumeLogAdapter != null) {
			if (consumeCursor != null) {
				AppUtils.log(Log.VERBOSE, "MemoPlus", "Consume cursor closed!");
				consumeCursor.close();
			}
		}

		dbHelper.close();

		AppUtils.log(Log.VERBOSE, "MemoPlus", "Write last id:"	+ lastLogId[BalanceLogEntity.CHARGE] + "/"
				+ lastLogId[BalanceLogEntity.CONSUME]);
	}

	/**
	 * 
	 * @param type
	 *            CHARGE=0 CONSUME=1
	 * @param dir
	 *            0 refreshes from the newest stored id, 1 loads older records
	 */
	private void downloadLog(int type, int dir) {

		int logId;
		// UP starts from the highest id stored locally for this type, to fetch newer records. DOWN
		// starts from lastLogId[type], the oldest id downloaded so far, to fetch older ones.
		if (BalanceLogDownloader.UP == dir) {
			logId = dbHelper.queryMaxBalanceLogId(type);
		} else {
			logId = lastLogId[type];

			AppUtils.log(Log.VERBOSE, "MemoPlus", "Get down log id:" + logId);
		}

		// The request URL joins the server address and the record path from two string resources.
		// The handler is passed in so that results return as Messages on the main thread.
		BalanceLogDownloader downloader = new BalanceLogDownloader(this.handler,
				(this.getResources().getString(R.string.ip) + this.getResources().getString(
						R.string.get_transaction_record)));

		// from object id
		downloader.setLogId(logId);
		// record count
		downloader.setCount(LOG_COUNT);
		// charge or consume
		downloader.setType(type);
		// up level or down level
		downloader.setDir(dir);
		downloader.download(this);
	}

	/**
	 * Each message carries the log type in what, a nonzero arg1 on failure, the downloaded list in
	 * obj, and DIR and BALANCE in its data bundle.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);

			// Results that arrive after the activity has ended are only logged, so no finished
			// views or closed database are touched.
			if (BalanceActivity.this.isInterrupt()) {
				AppUtils.log(8, "MemoPlus",
						"Activity already finished, handler process interrupt!");
			} else {
				Button curBtn = null;

				View curArea = null;

				int type = 0;

				Bundle bundle = msg.getData();

				int dir = bundle.getInt("DIR");

				// Each type sets curBtn, curArea and type for the shared steps below. For any
				// other what, type keeps its default of 0.
				switch (msg.what) {
					case BalanceLogEntity.CHARGE:

						// All three spinners of this type stop, whether the request was a refresh
						// or a load-more.
						if (chargeLoadingAnim.isRunning()) {
							chargeLoadingAnim.stop();
						}

						if (chargeHeaderLoadingAnim.isRunning()) {
							chargeHeaderLoadingAnim.stop();
						}

						if (chargeFooterLoadingAnim.isRunning()) {
							chargeFooterLoadingAnim.stop();
						}

						// 出现异常
						if (msg.arg1 != 0) {
							chargeLogLoadingBtn.setVisibility(View.GONE);
							chargeLoadingArea.setVisibility(View.GONE);
							chargeLoadingImg.setVisibility(View.GONE);

							if (BalanceLogEntity.CONSUME == curTab) {
								consumeLogListView.setVisibility(View.VISIBLE);
								chargeLogListView.setVisibility(View.GONE);
							} else {
								consumeLogListView.setVisibility(View.GONE);
								chargeLogListView.setVisibility(View.VISIBLE);
							}

							return;
						} else {
							curBtn = chargeLogLoadingBtn;

							curArea = chargeLoadingArea;

							type = BalanceLogEntity.CHARGE;
						}

						// The first successful result removes the full-area spinner and the header
						// spinner for this type.
						chargeLoadingImg.setVisibility(View.GONE);

						chargeHeaderLoadingArea.setVisibility(View.GONE);

						break;

					case BalanceLogEntity.CONSUME:

						if (consumeLoadingAnim.isRunning()) {
							consumeLoadingAnim.stop();
						}

						if (consumeHeaderLoadingAnim.isRunning()) {
							consumeHeaderLoadingAnim.stop();
						}

						if (consumeFooterLoadingAnim.isRunning()) {
							consumeFooterLoadingAnim.stop();
						}

						// 出现异常
						if (msg.arg1 != 0) {
							// Failure path for the consume list, the same as for charge.
							consumeLogLoadingBtn.setVisibility(View.GONE);
							consumeLoadingArea.setVisibility(View.GONE);
							consumeLoadingImg.setVisibility(View.GONE);

							if (BalanceLogEntity.CONSUME == curTab) {
								consumeLogListView.setVisibility(View.VISIBLE);
								chargeLogListView.setVisibility(View.GONE);
							} else {
								consumeLogListView.setVisibility(View.GONE);
								chargeLogListView.setVisibility(View.VISIBLE);
							}

							return;
						} else {
							curBtn = consumeLogLoadingBtn;

							curArea = consumeLoadingArea;

							type = BalanceLogEntity.CONSUME;
						}

						consumeLoadingImg.setVisibility(View.GONE);

						consumeHeaderLoadingArea.setVisibility(View.GONE);

						break;

					default:
						break;
				}

				// Worked example: with 11 rows returned, hasMore is true and the 11th row is
				// dropped, so 10 are kept; with 7 returned, hasMore is false and all 7 are kept.
				list = (List<BalanceLogEntity>) msg.obj;

				boolean hasMore = list.size() >= LOG_COUNT;
				if (hasMore) {
					list.remove(list.size() - 1);
				}

				if (list.size() != 0) {
					// The oldest kept id becomes the start point for the next load of older
					// records and is written to preferences in onDestroy. An empty result leaves it
					// unchanged.
					lastLogId[type] = list.get(list.size() - 1).id;
				}

				int count = list.size();
				// Stores the kept rows in the local database, from which both cursors read.
				dbHelper.insertBalanceLog(list);

				if (dir == BalanceLogDownloader.DOWN) {
					// When the 11th row came back, older records remain and the load-more button
					// comes back. Otherwise the oldest record was reached, so the button stays
					// hidden. Refresh results (dir 0) leave the footer as it is.
					if (hasMore) {
						curBtn.setVisibility(View.VISIBLE);
						curArea.setVisibility(View.GONE);
					} else {
						curBtn.setVisibility(View.GONE);
						curArea.setVisibility(View.GONE);
					}
				}

				// Failures and successes both finish by showing only the list of the current tab.
				if (BalanceLogEntity.CONSUME == curTab) {
					consumeLogListView.setVisibility(View.VISIBLE);
					chargeLogListView.setVisibility(View.GONE);
				} else {
					consumeLogListView.setVisibility(View.GONE);
					chargeLogListView.setVisibility(View.VISIBLE);
				}

				// BALANCE is read from the bundle as 0 when absent. It is saved as "money", so the
				// observer and later visits show the same figure.
				int balance = bundle.getInt("BALANCE");

				SharedPreferences setting = BalanceActivity.this.getSharedPreferences(
						"memoplus", MODE_PRIVATE);
				SharedPreferences.Editor editor = setting.edit();
				editor.putInt("money", balance);
				// commit writes synchronously on the main thread before the text view is updated.
				editor.commit();

				balanceTv.setText(BalanceActivity.this.getResources().getString(
						R.string.balance_remain_corn, balance));
			}
		}
	};

	/**
	 * Reloads the balance log cursors and the shown balance when the data changes.
	 */
	class BalanceLogObserver extends ContentObserver {

		public BalanceLogObserver() {
			// A Handler created here is bound to the constructing thread, the main thread in
			// onCreate, so onChange runs there.
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);

			// The old cursors are closed before the new queries replace them; changeCursor then
			// hands the fresh cursors to the adapters.
			if (chargeLogCursor != null) {
				chargeLogCursor.close();
			}

			if (consumeCursor != null) {
				consumeCursor.close();
			}

			chargeLogCursor = dbHelper.queryChargeBalanceLog();
			consumeCursor = dbHelper.queryConsumeBalanceLog();

			SharedPreferences setting = BalanceActivity.this.getSharedPreferences(
					"memoplus", MODE_PRIVATE);

			try {
				// The balance view is looked up again and filled from the "money" value that the
				// handler last saved; errors here are only printed.
				balanceTv = (TextView) BalanceActivity.this.findViewById(R.id.balanceTv);

				if (null != balanceTv) {
					balanceTv.setText(BalanceActivity.this.getResources().getString(
							R.string.balance_remain_corn,
							setting.getInt("money", 0)));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			chargeLogAdapter.changeCursor(chargeLogCursor);

			consumeLogAdapter.changeCursor(consumeCursor);
		}
	}

	class LogListAdapter extends ResourceCursorAdapter {

		public LogListAdapter(Context context, Cursor c) {
			// Each row uses balance_log_list_item and is bound in bindView.
			super(context, R.layout.balance_log_list_item, c);

		}

		/**
		 * Bind an existing view to the data pointed to by cursor
		 * 
		 * @param view
		 *            Existing view, returned earlier by newView
		 * @param context
		 *            Interface to application's global information
		 * @param cursor
		 *            The cursor from which to get the data. The cursor is already moved to the correct
		 *            position.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			TextView timeTv = (TextView) view.findViewById(R.id.timeTv);
			// Column positions depend on the column order of the dbHelper queries: 4 is a time as
			// a long, 3 the detail text, 2 the amount as an int.
			timeTv.setText(AppUtils.getTimezoneTime(cursor.getLong(4)));

			TextView detailTv = (TextView) view.findViewById(R.id.detailTv);
			detailTv.setText(cursor.getString(3));

			TextView moneyTv = (TextView) view.findViewById(R.id.moneyTv);
			// The amount is formatted through the balance_corn string resource.
			moneyTv.setText(BalanceActivity.this.getResources().getString(R.string.balance_corn,
					cursor.getInt(2)));
		}
	}

	@Override
	void next() {
	}

	@Override
	void back() {
		BalanceActivity.this.finish();
	}

}
