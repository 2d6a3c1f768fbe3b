/*
 * Downloads feedback items newer than a given time and posts them as FeedbackEntity objects.
 * setLastTime and setFlag fill the "time" and "flag" parameters, and both are 0 when unset. Each
 * item maps id, re (as direction), time and content.
 */
package com.allenex.memoplus.http;

import android.os.Handler;
import android.os.Message;

import com.allenex.memoplus.entity.data.FeedbackEntity;
import com.allenex.memoplus.service.MessageProcesser;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackDownloader extends Downloader {

    private long time;
    private int flag;

    public FeedbackDownloader(Handler handler, String url) {
        super(handler, url);
    }

    public void setLastTime(long time){
        this.time = time;
    }
    
    public void setFlag(int flag){
        this.flag = flag;
    }
    
    /**
     * msg.what is always FEED_BACK_RECEIVED. arg1 is 1 on failure and 0 on success.
     */
    @Override
    public void processData(String responseData) {
        Message msg = new Message();
        JSONObject feedbackObject;
        JSONArray feedbackArray;
        JSONObject feedbackObj;
        FeedbackEntity fbi;
        // The list is created on the first item. A successful reply with an empty "items" array
        // therefore yields msg.obj null rather than an empty list, so handlers must check for
        // null.
        ArrayList<FeedbackEntity> listFBI = null;
        // An empty string is not screened here. It reaches the JSON parser, which throws, and ends
        // in the exception branch with arg1 1.
        if (null == responseData
                || "TIME_OUT".equals(responseData)) {
            msg.what = MessageProcesser.FEED_BACK_RECEIVED;
            msg.arg1 = 1;
            handler.sendMessage(msg);
        } else {
            try {
                JSONObject jsonObject = new JSONObject(responseData);
                int state = jsonObject.getInt("no");
                // Any nonzero "no" counts as failure, with no partial list.
                if (0 != state) {
                    msg.what = MessageProcesser.FEED_BACK_RECEIVED;
                    msg.arg1 = 1;
                    handler.sendMessage(msg);
                    return;
                } else {
                    feedbackObject = jsonObject.getJSONObject("data");
                    feedbackArray = feedbackObject
                            .getJSONArray("items");
                    for (int i = 0; i < feedbackArray.length(); i++) {
                        feedbackObj = (JSONObject) feedbackArray.opt(i);
                        fbi = new FeedbackEntity();
                        fbi.id = feedbackObj.getInt("id");
                        fbi.direction = feedbackObj.getInt("re");
                        fbi.time = feedbackObj.getLong("time");
                        fbi.content = feedbackObj.getString("content");
                        if (listFBI == null) {
                            listFBI = new ArrayList<FeedbackEntity>();
                        }
                        listFBI.add(fbi);
                    }
                }
            } catch (JSONException e) {
                // Code 5 marks this downloader in the shared JSON error log. A bad item discards
                // every item parsed before it.
                jsonExeptoin(5);
                e.printStackTrace();
                msg.what = MessageProcesser.FEED_BACK_RECEIVED;
                msg.arg1 = 1;
                handler.sendMessage(msg);
                return;
            }
            msg.what = MessageProcesser.FEED_BACK_RECEIVED;
            msg.arg1 = 0;
            msg.obj = listFBI;
            handler.sendMessage(msg);
        }
    }

    @Override
    void prepareMsg(Map<String, String> postParameters) {
        postParameters.put("time", String.valueOf(time));
        postParameters.put("flag", String.valueOf(flag));
    }

}
