/*
 * Posts a feedback text and returns the server's time value for it. setData must be called first,
 * and its value goes out as "data". On success msg.what is 0 and msg.obj is the Long from
 * data.time. Every failure sends what 1 with no object.
 */
package com.allenex.memoplus.http;

import android.os.Handler;
import android.os.Message;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackUploader extends Uploader {

    private String data;

    public FeedbackUploader(Handler handler, String url) {
        super(handler, url);
    }

    public void setData(String data){
        this.data = data;
    }
    
    @Override
    public void processMsg(String responseData) {
        Message msg = new Message();
        JSONObject feedbackObject;
        long last_time;
        // 服务器连接失败
        if (null == responseData
                || "TIME_OUT".equals(responseData)) {
            msg.what = 1;
            handler.sendMessage(msg);
        } else {
            try {
                JSONObject jsonObject = new JSONObject(responseData);
                int state = jsonObject.getInt("no");
                if (0 != state) {
                    msg.what = 1;
                    handler.sendMessage(msg);
                    return;
                } else {
                    feedbackObject = jsonObject.getJSONObject("data");
                    last_time = feedbackObject.getLong("time");
                }
            } catch (JSONException e) {
                // AddressUploader and HeartbeatUploader also pass code 6.
                jsonExeptoin(6);
                e.printStackTrace();
                msg.what = 1;
                handler.sendMessage(msg);
                return;
            }
            // For example, the reply {"no":0,"data":{"time":1500}} yields what 0 and obj 1500L.
            msg.what = 0;
            msg.obj = last_time;
            handler.sendMessage(msg);
        }
    }

    @Override
    void prepareData(Map<String, String> postParameters, Form[] files) {
        postParameters.put("data",data);
    }

}
