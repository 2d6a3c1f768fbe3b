/*
 * Reads the balance, task cap and execution count for the current user and posts them to a Handler
 * in a Bundle under balance, task_cap and exe_count. It sends no extra request fields. Each value
 * defaults to 0 when its key or the whole data object is missing, so every success message carries
 * all three keys.
 */
package com.allenex.memoplus.http;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoDownloader extends Downloader
{
    public UserInfoDownloader(Handler handler, String url)
    {
        super(handler, url);
    }

    @Override
    public void processData(String result)
    {
        Message msg = new Message();
        int balance = 0;
        int usertask_cap = 0;
        int execount = 0;

        try
        {
            // An empty string is not checked here; the JSONObject constructor throws on it, and
            // the catch reports arg1 -1.
            if (result == null || result.equals("TIME_OUT"))
            {
                msg.arg1 = -1;
                handler.sendMessage(msg);
                return;
            }

            JSONObject jsonObject = new JSONObject(result);
            int no = jsonObject.getInt("no");
            if (no != 0)
            {
                msg.arg1 = -1;
                handler.sendMessage(msg);
                return;
            }

            // optJSONObject gives null for a missing or non-object data, so that case still
            // succeeds, with all values at zero.
            if (jsonObject.optJSONObject("data") != null)
            {
                JSONObject dataJsonObject = jsonObject.getJSONObject("data");
                if (dataJsonObject.has("balance"))
                {
                    balance = dataJsonObject.getInt("balance");
                }
                if (dataJsonObject.has("user_task_cap"))
                {
                    usertask_cap = dataJsonObject.getInt("user_task_cap");
                }
                if (dataJsonObject.has("exe_count"))
                {
                    execount = dataJsonObject.getInt("exe_count");
                }
            }

            msg.arg1 = 0;

            Bundle bundle = new Bundle();
            bundle.putInt("balance", balance);
            // The server key user_task_cap is passed on under the name task_cap.
            bundle.putInt("task_cap", usertask_cap);
            bundle.putInt("exe_count", execount);

            msg.setData(bundle);
            handler.sendMessage(msg);
        }
        catch (JSONException e)
        {
            jsonExeptoin(33);
            e.printStackTrace();
            msg.arg1 = -1;
            handler.sendMessage(msg);
        }
    }

    @Override
    void prepareMsg(Map<String, String> params)
    {

    }

}
