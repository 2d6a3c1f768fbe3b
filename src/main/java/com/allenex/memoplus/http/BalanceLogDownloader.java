/*
 * Fetches a page of balance log entries plus the current balance and passes them to the handler as
 * a list of BalanceLogEntity. The setters choose the page: logId as the since_id anchor, count,
 * type and dir, all sent by prepareMsg and all 0 unless set. The requested type is echoed back as
 * msg.what on every outcome, so one handler can serve several lists. arg1 is 0 on success and -1
 * on failure.
 */
package com.allenex.memoplus.http;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.entity.data.BalanceLogEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BalanceLogDownloader extends Downloader {
    
    /**
     * Values for type, which is sent as the "type" parameter and returned as msg.what.
     */
    public static final int CHARGE = 0;
    public static final int CONSUME = 1;
    public static final int ALL = 2;
    
    
    /**
     * Values for dir, which is sent as "dir" and echoed in the result bundle under "DIR".
     */
    public static final int UP = 0;
    public static final int DOWN = 1;

    private int dir;
    private int logId;
    private int count;
    private int type;

    public BalanceLogDownloader(Handler handler, String url) {
        super(handler, url);
    }

    public void setLogId(int logId) {
        this.logId = logId;
    }

    public void setCount(int count) {
        this.count = count;
    }
    
    public void setType(int type){
        this.type = type;
    }
    
    public void setDir(int dir) {
        this.dir = dir;
    }
    
    @Override
    public void processData(String responseData) {
        Message msg = new Message();
        List<BalanceLogEntity> balanceLogs = new ArrayList<BalanceLogEntity>();

        try {
            // 远程连接中断
            if (responseData != null
                    && !responseData.equals("TIME_OUT")
                    && !responseData.equals("")) {
                JSONObject jsonObject = new JSONObject(responseData);
                int state = jsonObject.getInt("no");
                // A nonzero "no" means the server refused, and nothing further is parsed.
                if (0 != state) {
                    msg.arg1 = -1;
                    msg.what = type;
                    handler.sendMessage(msg);
                    return;
                } else {
                    jsonObject = jsonObject.getJSONObject("data");
                    JSONArray logsJSON = jsonObject.getJSONArray("content");
                    for (int i = 0; i < logsJSON.length(); i++) {
                        BalanceLogEntity balanceLogEntity = new BalanceLogEntity();
                        JSONObject jsonobj = (JSONObject) logsJSON.opt(i);
                        // Each entry maps id, type (stored as action), cost (stored as money),
                        // detail, and a time string converted by AppUtils.getDate.
                        balanceLogEntity.setId(jsonobj.getInt("id"));
                        balanceLogEntity.setAction(jsonobj.getInt("type"));
                        balanceLogEntity.setMoney(jsonobj.getInt("cost"));
                        balanceLogEntity.setDetail(jsonobj.getString("detail"));
                        balanceLogEntity.setTime(AppUtils.getDate(jsonobj
                                .getString("time")));
                        balanceLogs.add(balanceLogEntity);
                    }
                    
                    // The balance is read after the loop, so a missing "balance" field fails the
                    // whole response even when every entry parsed.
                    int balance = jsonObject.getInt("balance");
                    msg.arg1 = 0;
                    msg.obj = balanceLogs;
                    msg.what = type;
                    
                    Bundle bundle = new Bundle();
                    bundle.putInt("BALANCE", balance);
                    bundle.putInt("DIR", dir);
                    msg.setData(bundle);
                    
                    handler.sendMessage(msg);
                }
            } else {
                msg.arg1 = -1;
                msg.what = type;
                handler.sendMessage(msg);
            }
        } catch (JSONException e) {
            // Code 0 identifies this downloader in the shared JSON error log.
            jsonExeptoin(0);
            e.printStackTrace();
            msg.arg1 = -1;
            msg.what = type;
            handler.sendMessage(msg);
        }
    }

    @Override
    void prepareMsg(Map<String, String> postParameters) {
        postParameters.put("since_id", String.valueOf(logId));
        postParameters.put("count", String.valueOf(count));
        postParameters.put("type", String.valueOf(type));
        postParameters.put("dir", String.valueOf(dir));
    }

}
