/*
 * Looks up one user by uid and posts the result to a Handler as a one-item list of UserDataEntity.
 * setUid must be called before the download so prepareMsg can send it. processData reads uid, name
 * and image_url directly from data, not from a list. Messages carry arg2 1; arg1 is 0 with the
 * list as obj, or -1 on timeout, empty reply, nonzero no or a missing key.
 */
package com.allenex.memoplus.http;

import android.os.Handler;
import android.os.Message;

import com.allenex.memoplus.entity.data.UserDataEntity;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSearchDownloader extends Downloader
{
    private String uid;

    /**
     * Reused across replies; it is cleared before each parse, so it holds only the latest user.
     */
    private ArrayList<Object> userList = new ArrayList<Object>();

    public UserSearchDownloader(Handler handler, String url)
    {
        super(handler, url);
    }

    public void setUid(String uid)
    {
        this.uid = uid;
    }

    @Override
    public void processData(String result)
    {
        Message msg = new Message();
        msg.arg2 = 1;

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
            int no = jsonObject.getInt("no");
            if (no != 0)
            {
                msg.arg1 = -1;
                handler.sendMessage(msg);
                return;
            }

            userList.clear();

            JSONObject dataJsonObject = jsonObject.getJSONObject("data");

            UserDataEntity userDataEntity = new UserDataEntity();
            // If any of the three keys is missing, a JSONException is thrown, so no partial user
            // is sent.
            userDataEntity.setUserId(dataJsonObject.getString("uid"));
            userDataEntity.setUserName(dataJsonObject.getString("name"));
            userDataEntity.setIconUrl(dataJsonObject.getString("image_url"));

            userList.add(userDataEntity);

            msg.arg1 = 0;
            msg.obj = userList;

            handler.sendMessage(msg);
        }
        catch (JSONException e)
        {
            jsonExeptoin(34);
            e.printStackTrace();

            msg.arg1 = -1;
            handler.sendMessage(msg);
        }
    }

    @Override
    void prepareMsg(Map<String, String> params)
    {
        params.put("uid", uid);
    }
}
