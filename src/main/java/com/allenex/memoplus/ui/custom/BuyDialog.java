package com.allenex.memoplus.ui.custom;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allenex.memoplus.R;
import com.allenex.memoplus.common.Constants;
import com.allenex.memoplus.common.FrameUtil;
import com.allenex.memoplus.db.MemoPlusDBHelper;
import com.allenex.memoplus.entity.data.ItemEntity;
import com.allenex.memoplus.http.BuyItemUploader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Buys a quantity of the item itemId. The balance comes from the "memoplus" preferences key
 * "money", and the purchase is sent to the server.
 */
public class BuyDialog extends BaseDialog {
	private Button minusBtn;
	private Button addBtn;
	private Button buyBtn;
	private Button cancelBtn;
	private Button shareBtn;
	private TextView moneyTv;
	private TextView summaryTv;
	private TextView priceTv;
	private EditText numEdt;
	private MemoPlusDBHelper dbHelper;
	private ItemEntity item;
	
	private int itemId;
	private int availableCount;
	private int curCount;
	private int userMoney;
	private int price;
	private SharedPreferences setting;
	private Context context;
	private LinearLayout tipsArea;
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			FrameUtil.CloseProgressNotification();
			String notify = (String) msg.obj;
			FrameUtil.ShowNotification(context, notify);
		}
	};

	public BuyDialog(Context context, int itemId) {
		super(context);
		this.getWindow().setWindowAnimations(R.style.dialogWindowAnim);
		this.context = context;
		this.itemId = itemId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 设置对话框无标题
		this.setContentView(R.layout.buy_dialog);// 导入布局

		// This uses the same width and offset as BaseDialog.onAttachedToWindow.
		WindowManager.LayoutParams params = this.getWindow().getAttributes();
		params.x = 0;
		params.y = this.getWindow().getWindowManager().getDefaultDisplay()
				.getHeight() / 2;
		params.width = WindowManager.LayoutParams.FILL_PARENT;

		this.onWindowAttributesChanged(params);

		tipsArea = (LinearLayout) findViewById(R.id.tipsArea);
		
		dbHelper = new MemoPlusDBHelper(context);
		// The item row must exist, because its fields are read directly below.
		item = dbHelper.queryItem(itemId);

		setting = context.getSharedPreferences("memoplus",
				Context.MODE_PRIVATE);
		userMoney = setting.getInt("money", 0);
		price = item.price;
		curCount = 1;
		// availableCount is the upper bound for the purchase count. The + button and the text
		// watcher keep the count within 1..availableCount.
		availableCount = item.available;
		numEdt = (EditText) findViewById(R.id.numEdt);
		numEdt.setText(String.valueOf(curCount));
		numEdt.setFilters(new InputFilter[] { new InputFilter.LengthFilter(140)});
		numEdt.addTextChangedListener(new TextWatcher() {

			/**
			 * This method is called to notify you that, within
			 * <code>s</code>, the <code>count</code> characters beginning at
			 * <code>start</code> have just replaced old text that had length
			 * <code>before</code>. It is an error to attempt to make changes to
			 * <code>s</code> from this callback.
			 */
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			/**
			 * This method is called to notify you that, within
			 * <code>s</code>, the <code>count</code> characters beginning at
			 * <code>start</code> are about to be replaced by new text with
			 * length <code>after</code>. It is an error to attempt to make
			 * changes to <code>s</code> from this callback.
			 */
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			/**
			 * This method is called to notify you that, somewhere within
			 * <code>s</code>, the text has been changed. It is legitimate to
			 * make further changes to <code>s</code> from this callback, but be
			 * careful not to get yourself into an infinite loop, because any
			 * changes you make will cause this method to be called again
			 * recursively. (You are not told where the change took place
			 * because other afterTextChanged() methods may already have made
			 * other changes and invalidated the offsets. But if you need to
			 * know here, you can use {@link Spannable#setSpan} in
			 * {@link #onTextChanged} to mark your place and then look up from
			 * here where the span ended up.
			 */
			public void afterTextChanged(Editable s) {
				// An empty field is left alone so the user can clear it and retype. Each setText
				// runs this watcher again, and the second pass sees an in-range value and stops.
				// curCount, which the buy uses, changes only through the +/- buttons.
				if (numEdt.getText().length() != 0) {
					if (Integer.valueOf(numEdt.getText().toString()) > availableCount) {
						numEdt.setText(String.valueOf(availableCount));
					}
					// This runs after the upper clamp, so when availableCount is 0 the field ends
					// at 1.
					if (Integer.valueOf(numEdt.getText().toString()) < 1) {
						numEdt.setText(String.valueOf(1));
					}
				}
			}
		});

		moneyTv = (TextView) findViewById(R.id.moneyTv);
		setMoney();

		summaryTv = (TextView) findViewById(R.id.summaryTv);
		summaryTv.setText("现有" + item.name + item.number + "个，继续购买");

		priceTv = (TextView) findViewById(R.id.priceTv);
		priceTv.setText(item.name + item.price + "/个");

		shareBtn = (Button) findViewById(R.id.shareBtn);
		shareBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				int uid = Integer.valueOf(context.getSharedPreferences(
						"memoplus", Context.MODE_PRIVATE)
						.getString("limit_id", "0"));
				// limit_id is stored as a string, defaulting to "0", and is offset by EXT_ID_TOKEN
				// before going into the share link.
				int extID = uid + Constants.EXT_ID_TOKEN;

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, "分享APP");
				intent.putExtra(
						Intent.EXTRA_TEXT,
						"Hi，推荐一款Android软件MEMO+，一款简单高效的自动化智能贴身助手。" +
						"\r\n"+
						"智能天气预报，提醒父母带伞，自动通知美剧更新等。还有更多功能等你发现哦！\r\n\r\n手机APP版："
								+ Html.fromHtml("http://share.example/d?u="
										+ extID));

				context.startActivity(Intent.createChooser(intent, "分享"));
			}

		});

		minusBtn = (Button) findViewById(R.id.minusBtn);
		minusBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The count never drops below 1.
				if (1 < curCount) {
					curCount--;
				} 
				numEdt.setText(String.valueOf(curCount));
				setMoney();
			}

		});

		addBtn = (Button) findViewById(R.id.addBtn);
		addBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (curCount < availableCount) {
					curCount++;
				} 
				numEdt.setText(String.valueOf(curCount));
				setMoney();
			}

		});

		buyBtn = (Button) findViewById(R.id.buyBtn);
		buyBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The balance is checked before any request. For example, price 30 × 3 = 90
				// against a balance of 80 is refused here.
				if (userMoney < price * curCount) {
					FrameUtil.ShowNotification(context, "余额不足！");
				} else {
					FrameUtil.ShowProgressNotification(context, "购买"
							+ item.name, "请稍后...");

					BuyItemUploader uploader = new BuyItemUploader(
							null,
							context.getResources()
									.getString(R.string.ip)
									+ context
											.getResources()
											.getString(
													R.string.buy_good)) {

						@Override
						public void processMsg(String msg) {
							// Looper.prepare throws if the calling thread already has a Looper, so
							// this callback must run on a thread without one.
							Looper.prepare();
							FrameUtil.CloseProgressNotification();
							// A null reply or "TIME_OUT" takes the else branch.
							if ("TIME_OUT" != msg && null != msg) {
								try {
									JSONObject o = new JSONObject(msg);
									// "no" is the result code: 0 is success, 14 and 12 have their
									// own messages, and any other value gets the generic failure
									// message.
									int retCode = o.getInt("no");
									// 14: task slot limit reached
									if (14 == retCode) {
										FrameUtil.ShowNotification(context,
												"任务槽已经达到上限!");
										BuyDialog.this.dismiss();
										return;
									}
									// 12: balance not enough
									if (12 == retCode) {
										FrameUtil.ShowNotification(context,
												"余额不足!");
										BuyDialog.this.dismiss();
										return;
									}
									if (0 != retCode) {
										FrameUtil.ShowNotification(context,
												"购买" + item.name + "失败，请稍后重试!");
										BuyDialog.this.dismiss();
										return;
									}
									
									// The server's balance replaces the local one instead of
									// subtracting locally.
									JSONObject c = o.getJSONObject("data")
											.getJSONObject("content");
									userMoney = c.getInt("balance");
									SharedPreferences.Editor editor = setting
											.edit();
									editor.remove("money");
									editor.putInt("money", userMoney);
									
									// unlock_slot defaults to 2 and drops by the amount bought.
									// For example, 2 minus 1 leaves 1.
									int curSlot = setting.getInt("unlock_slot", 2);
									editor.remove("unlock_slot");
									editor.putInt("unlock_slot", curSlot - curCount);
									
									editor.commit();
									
									// The local copy gains curCount owned and loses curCount
									// available, then is written back to the database.
									item.setNumber(item.number + curCount);
									item.setAvailable(item.available - curCount);
									dbHelper.updateItemCount(item);
									
									FrameUtil.CloseProgressNotification();
									FrameUtil.ShowNotification(context, "购买"
											+ item.name + "成功!");
									BuyDialog.this.dismiss();
								} catch (JSONException e) {
									e.printStackTrace();
									FrameUtil.CloseProgressNotification();
									FrameUtil.ShowNotification(context, "购买"
											+ item.name + "失败，请稍后重试!");
									BuyDialog.this.dismiss();
								}
								// Looper.loop processes this thread's queue and does not return
								// until the queue quits. Only the success and JSON-error paths
								// reach it.
								Looper.loop();
							} else {
								FrameUtil.CloseProgressNotification();
								FrameUtil.ShowNotification(context, "购买"
										+ item.name + "，请稍后重试!");
								BuyDialog.this.dismiss();
							}
						}

					};
					uploader.setItemId(itemId);
					uploader.setNumber(curCount);
					uploader.upload(context);
				}
			}

		});

		cancelBtn = (Button) findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				BuyDialog.this.dismiss();
			}
		});
	}

	/**
	 * Shows balance minus cost, for example 100 - 60 = 40. The text turns to the alert colour and
	 * the tips area appears when the cost exceeds the balance.
	 */
	private void setMoney() {
		if (userMoney < price * curCount) {
			moneyTv.setText(userMoney + " - " + price * curCount + " = "
					+ (userMoney - price * curCount));
			moneyTv.setTextColor(context.getResources().getColor(
					R.color.alert_text));
			tipsArea.setVisibility(View.VISIBLE);
		} else {
			moneyTv.setText(userMoney + " - " + price * curCount + " = "
					+ (userMoney - price * curCount));
			moneyTv.setTextColor(context.getResources().getColor(
					R.color.edit_text));
			tipsArea.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onStop() {

	}
}
