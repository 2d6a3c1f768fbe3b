/*
 * Requests a token with an HTTP GET on its own thread and passes the token to a Handler. download
 * fills the device and signature fields, calls prepareMsg, then starts the thread. run fetches the
 * reply and hands it to processData, which posts arg1 0 with the token string as obj, or arg1 -1
 * on any failure. Because the class extends Thread directly, each instance can run download only
 * once.
 */
package com.allenex.memoplus.http;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.common.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenDownloader extends Thread implements Runnable
{
    public Handler handler;
    public String url;
    /**
     * Filled by download on the calling thread and read by run on the new thread; start() makes
     * those writes visible to the thread.
     */
    private Map<String, String> params = new HashMap<String, String>();

    public TokenDownloader(Handler handler, String url)
    {
        this.handler = handler;
        this.url = url;
    }

    public final void download(Context context)
    {
        params.put("imei", AppUtils.getImei(context));
        params.put("lang", String.valueOf(0));
        params.put("ie", "json");
        params.put("client", String.valueOf(1));

        // The same timestamp string goes into both the params and the signature, so both must come
        // from this single read.
        String timestamp = new StringBuilder(String.valueOf(System.currentTimeMillis())).toString();
        params.put("timestamp", timestamp);

        // The signature joins Constants.IMEI, the timestamp, the client value 1 and the key, in
        // that order, and is sent as son after AppUtils.md5.
        String signature = new StringBuilder(String.valueOf(Constants.IMEI)).append(timestamp)
                .append("1").append("YOUR_SIGN_KEY").toString();
        String son = AppUtils.md5(signature.getBytes());
        params.put("son", son);

        // 转化数据
        prepareMsg(params);

        // 获得返回值
        start();
    }

    @Override
    public void run()
    {
        // Stays TIME_OUT when HttpService.get throws, and processData treats that as a failure.
        String result = "TIME_OUT";

        try
        {
            result = HttpService.get(url, params);
        }
        catch (Exception e)
        {
        }

        processData(result);
    }

    /**
     * Empty hook that download calls after the shared fields are set; an override can add fields
     * or replace them.
     */
    void prepareMsg(Map<String, String> params)
    {

    }

    public void processData(String result)
    {
        Message msg = new Message();

        // A reference comparison; it matches the literal that run assigns when the request throws,
        // since identical string literals are the same object.
        if ("TIME_OUT" == result)
        {
            msg.arg1 = -1;
            handler.sendMessage(msg);
            return;
        }

        try
        {
            if (result == null || result.equals(""))
            {
                msg.arg1 = -1;
                handler.sendMessage(msg);
                return;
            }

            JSONObject jsonObject = new JSONObject(result);

            //判断如果返回结果的标识不为0，则出现错误
            int no = jsonObject.getInt("no");
            if (no != 0)
            {
                msg.arg1 = -1;
                handler.sendMessage(msg);
                return;
            }

            //获取返回结果，拿到Token值
            JSONObject dataJsonObject = jsonObject.getJSONObject("data");
            // A missing data object or token key throws JSONException, which leads to arg1 -1.
            String token = dataJsonObject.getString("token");
            msg.arg1 = 0;
            msg.obj = token;
            handler.sendMessage(msg);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            msg.arg1 = -1;
            handler.sendMessage(msg);
        }
    }
}
