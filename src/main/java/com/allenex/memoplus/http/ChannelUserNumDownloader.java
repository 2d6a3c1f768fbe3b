/*
 * Asks for a user count, optionally limited to one channel. On success it posts the count as an
 * Integer in msg.obj with arg1 0, and on any failure it posts arg1 -1. setChannelID must run
 * before download, because prepareMsg reads the field when the request is built.
 */
package com.allenex.memoplus.http;

import android.os.Handler;
import android.os.Message;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelUserNumDownloader extends Downloader {

    /**
     * 255 is the sentinel for "no channel": while the field holds it, no channel_id parameter is
     * sent.
     */
    private int channelID = 255;

    public ChannelUserNumDownloader(Handler handler, String url) {
        super(handler, url);
    }

    public void setChannelID(int channelID) {
        this.channelID = channelID;
    }

    @Override
    void prepareMsg(Map<String, String> postParameters) {
        if (255 != channelID) {
            postParameters.put("channel_id", String.valueOf(channelID));
        }
    }

    @Override
    public void processData(String responseData) {
        // These initial values are placeholders that the success path overwrites before use.
        int stateNo = 1;
        int userNum = 1;
        Message msg = new Message();
        // 远程连接中断
        if ("TIME_OUT" == responseData) {
            msg.arg1 = -1;
            handler.sendMessage(msg);
        } else {
            try {
                JSONObject jsonObject = new JSONObject(responseData);
                stateNo = jsonObject.getInt("no");
                if (0 != stateNo) {
                    msg.arg1 = -1;
                    handler.sendMessage(msg);
                    return;
                } else {
                    jsonObject = jsonObject.getJSONObject("data");
                    userNum = jsonObject.getInt("count");

                }
            } catch (JSONException e) {
                // Code 1 marks this downloader in the shared JSON error log.
                jsonExeptoin(1);
                e.printStackTrace();
                msg.arg1 = -1;
                handler.sendMessage(msg);
                return;
            }
            msg.arg1 = 0;
            msg.obj = userNum;
            handler.sendMessage(msg);
        }
    }

}
