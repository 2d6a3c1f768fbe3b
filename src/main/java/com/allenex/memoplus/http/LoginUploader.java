/*
 * Logs a user in and turns the server's JSON reply into a Handler message. prepareData sends the
 * credentials, device details and sync options, and records the start time. processMsg parses the
 * reply into task, account and location lists, optional push settings and quota counters. It
 * stores the limit id in Constants.LIMITID and reports the outcome through msg.arg1: -1 for no
 * reply or a bad reply, the server's nonzero "no" code for a refusal, and 0 for success with a
 * Bundle attached.
 */
package com.allenex.memoplus.http;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.common.Constants;
import com.allenex.memoplus.entity.data.AccountEntity;
import com.allenex.memoplus.entity.data.PoiEntity;
import com.allenex.memoplus.entity.data.PushAccountEntity;
import com.allenex.memoplus.entity.task.TaskEntity;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Upload the information to log in the Memoplus service */
public class LoginUploader extends Uploader {

	/**
	 * Sent as "edit_time"; it is separate from the long editTime that processMsg computes from the
	 * tasks.
	 */
	private String editTime;
	
	private String userName;
	
	private String password;
	
	/**
	 * Sent as "force"; it defaults to 0 unless setForce is called.
	 */
	private int force = 0;
	
	private String versionName;
	
	/**
	 * Sent as "refresh"; it defaults to 1 unless setRefresh is called.
	 */
	private int refresh = 1;
	
	private long loginStartTime;
	
	private long loginEndTime;
	
	/**
	 * Passed to TaskEntity's decode methods when the tasks are parsed.
	 */
	private Context context;
	
	public LoginUploader(Context context, Handler handler, String url, String versionName) {
		super(handler, url);
		this.versionName = versionName;
		this.context = context;
	}
	
	/**
	 * @param editTime the editTime to set
	 */
	public void setEditTime(String editTime) {
		this.editTime = editTime;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public void setForce(int force) {
		this.force = force;
	}
	
	
	/**
	 * @param refresh the refresh to set
	 */
	public void setRefresh(int refresh) {
		this.refresh = refresh;
	}

	@Override
	void prepareData(Map<String, String> params, Form[] files) {
		params.put("email", userName);
		params.put("pw", password);
		params.put("edit_time", editTime);
		params.put("force", String.valueOf(force));
		params.put("refresh", String.valueOf(refresh));
		params.put("sdk", Build.VERSION.SDK);
		params.put("model", Build.MODEL);
		params.put("display", Build.DISPLAY);
		params.put("brand", Build.BRAND);
		params.put("manufacturer", Build.MANUFACTURER);
		params.put("release", Build.VERSION.RELEASE);
		params.put("version", versionName);
		params.put("v", "3");
		// The timer starts once the parameters are built, so the logged total covers the request
		// and the wait until processMsg runs.
		loginStartTime = System.currentTimeMillis();
	}

	@Override
	public void processMsg(String result) {
		loginEndTime = System.currentTimeMillis();
		AppUtils.log(16, "Login", "Total time:" + (loginEndTime - loginStartTime));
		Message msg = new Message();
		// If there is no usable response
		if (result == null || result.equals("") || result.equals("TIME_OUT")) {
			// An empty, null or "TIME_OUT" reply is reported as -1, with no data attached.
			msg.arg1 = -1;
			handler.sendMessage(msg);
			return;
		}
		
		JSONObject json;
		String limitIdLogin = null;
		boolean first = false;
		
		ArrayList<TaskEntity> taskList = new ArrayList<TaskEntity>();
		ArrayList<AccountEntity> accountList = new ArrayList<AccountEntity>();
		ArrayList<PoiEntity> poiList = new ArrayList<PoiEntity>();
		
		int limit = 0;
		int balance = 0;
		int exeCount = 0;
		int taskCap = 0;
		long editTime = 0;
		PushAccountEntity paEntity = null;
		
		try {
			json = new JSONObject(result);
			int noTemp = json.getInt("no");
			// A nonzero "no" is passed to the handler as arg1 as it is, and the rest of the reply
			// is not read.
			if (noTemp != 0) {
				msg.arg1 = noTemp;
				handler.sendMessage(msg);
				return;
			}
			
				JSONObject data = null;
				// When "data" is absent, limitIdLogin stays null and parsing it below fails, so
				// the login is reported as -1.
				if (json.optJSONObject("data") != null) {
					data = json.getJSONObject("data");
					if (data.has("balance")) {
						balance = data.getInt("balance");
					} else {
						// A counter missing from data defaults to Integer.MAX_VALUE; the same
						// applies to task_cap, the task limit and exe_times.
						balance = Integer.MAX_VALUE;
					}
					
					if (data.has("user_task_cap")) {
						taskCap = data.getInt("user_task_cap");
					} else {
						taskCap = Integer.MAX_VALUE;
					}
					
					if (data.has("sys_task_upper_limit")) {
						limit = data.getInt("sys_task_upper_limit");
					} else {
						limit = Integer.MAX_VALUE;
					}
					
					if (data.has("exe_times")) {
						exeCount = data.getInt("exe_times");
					} else {
						exeCount = Integer.MAX_VALUE;
					}
					
					if (data.has("limit_id")) {
						limitIdLogin = data.getString("limit_id");
					}
					
					if (data.has("first")) {
						first = data.getBoolean("first");
					}

					int length;
					// If there are some authed account in this login plus account
					if(data.has("auth_info")) {
						JSONArray accountArray = data.getJSONArray("auth_info");
						JSONObject temp;
						for (int i = 0; i < accountArray.length(); i++) {
							temp = accountArray.optJSONObject(i);
							AccountEntity account = new AccountEntity();
							// Account ids are the positions in auth_info: 0, 1, 2 and so on.
							account.setId(i);
							account.setChannelId(temp.getInt("plat_type"));
							String nick = temp.getString("nick");
							// An empty nick falls back to the uid, so setUid receives a display
							// value either way.
							if (nick == null || nick.equals("")) {
								nick = temp.getString("uid");
							}
							account.setUid(nick);
							accountList.add(account);
						}
					}
					
					// If there is any task or the details of tasks are changed in this login plus account
					if (data.has("task_info")) {
						JSONArray listArray = data.getJSONArray("task_info");
						length = listArray.length();
						JSONObject temp;
						for (int i = 0; i < length; i++) {
							temp = listArray.getJSONObject(i);
							// Keeps the largest edit_time among the tasks; for values 100, 250 and
							// 180 it ends at 250, which is returned as task_edit_time.
							if(temp.has("edit_time") && editTime < temp.getLong("edit_time"))
								editTime = temp.getLong("edit_time");
							
							TaskEntity task = new TaskEntity();
							task.taskId = temp.getInt("id");
							task.title = temp.getString("name");
							task.status = temp.getInt("status");
							task.trId = temp.getString("trid");
							task.frId = temp.getString("frid");
							task.tcId = temp.getInt("tchannel");
							task.fcId = temp.getInt("fchannel");
							task.isLoop = temp.getInt("is_loop");
							task.summary[0] = temp.getString("desc");
							task.taskType = temp.getInt("type");
							
							// Checked in order: a month other than "0" gives type 3, otherwise a
							// year other than "0" gives 4, otherwise a week other than 127 gives
							// 2, otherwise 1. For example, month "0" and year "5" give type 4 with
							// loopContent "5".
							task.loopType = 1;
							String dataString = null;
							if (temp.has("month") && !temp.getString("month").equals("0")) {
								dataString = temp.getString("month");
								task.loopType = 3;
							} else if (temp.has("year") && !temp.getString("year").equals("0")) {
								dataString = temp.getString("year");
								task.loopType = 4;
							} else if (temp.has("week") && !temp.getString("week").equals("127")) {
								dataString = AppUtils.formatIntToString(temp.getInt("week"));
								task.loopType = 2;
							} else {
								task.loopType = 1;
							}
							if (dataString != null) {
								task.loopContent = dataString;
							}
							
							AppUtils.log(Log.VERBOSE, "TEST", "Get Task status:" + task.status);
							// Map server-side task states onto local ones
							if (5 == task.status) {
								// Server status 5 becomes 3, and statuses 3 and 4 both become 1;
								// any other status is kept.
								task.status = 3;
							} else if (4 == task.status || 3 == task.status) {
								task.status = 1;
							}

							if (temp.has("tr_count")) {
								task.triggerCount = temp.getInt("tr_count");
								// A count that is missing or 0 becomes 1; this count is the one
								// passed to decodeTriggerData below.
								if (task.triggerCount == 0) {
									task.triggerCount = 1;
								}
							} else {
								task.triggerCount = 1;
							}

							if (temp.has("fr_count")) {
								task.fireCount = temp.getInt("fr_count");
								if (task.fireCount == 0) {
									task.fireCount = 1;
								}
							} else {
								task.fireCount = 1;
							}
							task.triggerData = temp.getString("tdata");
							task.fireData = temp.getString("fdata");

							// The counts and raw strings set just above must be in place before
							// these calls, since they are passed in directly.
							task.decodeTriggerData(context, task.triggerCount, (String) task.triggerData);
							task.decodeFireData(context, task.fireCount, (String) task.fireData);
							taskList.add(task);
						}
					}

					// If this android device needs to register in the server to receive the push message
					if(data.has("rabbit")) {
						AppUtils.log(Log.VERBOSE, "Push", "Get rabbit info from server!");
						JSONObject rabbit = data.getJSONObject("rabbit");
						paEntity = new PushAccountEntity();
						paEntity.rabbitId = rabbit.getString("rabbit_id");
						paEntity.rabbitToken = rabbit.getString("rabbit_token");
						paEntity.queue = rabbit.getString("queue");
						paEntity.vhost = rabbit.getString("vhost");
						paEntity.exchange = rabbit.getString("exchange");
						JSONArray array = rabbit.getJSONArray("routing_key");
						// Only the first routing key is kept; for an empty array, optString
						// returns an empty string.
						paEntity.routingKey = array.optString(0);
					}
					
					// If there are some POI points in this login plus account
					if(data.has("addr_info")) {
						JSONArray listArray = data.getJSONArray("addr_info");
						JSONObject temp;
						for (int i = 0; i < listArray.length(); i++) {
							temp = (JSONObject)listArray.opt(i);
							PoiEntity poi = new PoiEntity();
							poi.serverId = temp.getInt("id");
							poi.name = temp.getString("name");
							poi.address = temp.getString("addr");
							poi.latitudeE6 = temp.getInt("lat");
							poi.longitudeE6 = temp.getInt("long");
							poiList.add(poi);
						}
					}
				}

				// limit_id is required: when it is absent, parseInt(null) throws
				// NumberFormatException and the login is reported as -1. The shared limit id is
				// stored before the handler is told of success.
				Constants.LIMITID.set(Integer.parseInt(limitIdLogin));
				
			} catch (JSONException | NumberFormatException e) {
				// If there is some wrong in the response
				e.printStackTrace();
				// Malformed JSON, a missing required field or a limit_id that is not a number is
				// reported as -1, the same as no reply.
				msg.arg1 = -1;
				handler.sendMessage(msg);
				return;
			}

			// If this login plus account is successful
			msg.arg1 = 0;
			// On success, obj carries the task list, and the Bundle carries the other lists, the
			// flags and the counters.
			msg.obj = taskList;
			Bundle data = new Bundle();
			data.putBoolean("first", first);
			data.putString("limit_id", limitIdLogin);
			// This is the largest task edit_time computed above, not the editTime field that was
			// sent in the request.
			data.putLong("task_edit_time", editTime);
			data.putSerializable("account_list", accountList);
			data.putSerializable("poi_list", poiList);
			if (paEntity != null) {
				AppUtils.log(Log.VERBOSE, "Push", "Put push account entity!");
				data.putSerializable("rabbit_info", paEntity);
			}
			data.putInt("task_limit", limit);
			data.putInt("exe_times", exeCount);
			data.putInt("balance", balance);
			data.putInt("task_cap", taskCap);
			// exeCount is stored under both "exe_times" and "exe_count".
			data.putInt("exe_count", exeCount);
			msg.setData(data);
			handler.sendMessage(msg);
			
	}

}
