/*
 * Fetches one page of users from a cursor and passes them to a Handler as UserDataEntity objects.
 * setCursor, setCount and setType must be called before the download. prepareMsg sends cursor and
 * count. processData posts arg2 0, arg1 0, the list as obj and a Bundle holding the next cursor
 * and the type, or arg1 -1 on failure. The same list object is cleared and refilled on each reply
 * and handed to the receiver.
 */
package com.allenex.memoplus.http;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.allenex.memoplus.entity.data.UserDataEntity;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDownloader extends Downloader
{
    /**
     * Defaults to 255, so without a call to setCount the count parameter is left out of the
     * request.
     */
    private int count = 255;
    /**
     * Sent as cursor; it is 0 until setCursor is called.
     */
    private int cursor;
    /**
     * Not sent to the server; it is only echoed back as TYPE in the Bundle.
     */
    private int type;

    private ArrayList<Object> userList = new ArrayList<Object>();

    public UserDownloader(Handler handler, String url)
    {
        super(handler, url);
    }

    public void setCursor(int cursor)
    {
        this.cursor = cursor;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    @Override
    public void processData(String result)
    {
        Message msg = new Message();
        // arg2 is 0 here, while UserSearchDownloader sets it to 1.
        msg.arg2 = 0;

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

            // The list sent in an earlier message is this same object, so a receiver still holding
            // it sees it emptied and refilled.
            userList.clear();

            JSONObject dataJsonObject = jsonObject.getJSONObject("data");
            JSONArray listJsonArray = dataJsonObject.getJSONArray("list");
            for(int i = 0; i < listJsonArray.length(); ++ i)
            {
                JSONObject userJsonObject = (JSONObject)listJsonArray.opt(i);
                UserDataEntity userDataEntity = new UserDataEntity();
                userDataEntity.setUserId(userJsonObject.getString("uid"));
                userDataEntity.setUserName(userJsonObject.getString("name"));
                userDataEntity.setIconUrl(userJsonObject.getString("image_url"));

                userList.add(userDataEntity);
            }

            // next_cursor is read after the list, so a missing key fails the whole page even after
            // all its users were parsed.
            int cursor = dataJsonObject.getInt("next_cursor");

            msg.arg1 = 0;
            msg.obj = userList;

            Bundle bundle = new Bundle();
            bundle.putInt("CURSOR", cursor);
            bundle.putInt("TYPE", type);

            msg.setData(bundle);

            handler.sendMessage(msg);
        }
        catch (JSONException e)
        {
            // Any missing key aborts the page with arg1 -1 and records code 32 through
            // jsonExeptoin.
            jsonExeptoin(32);
            e.printStackTrace();

            msg.arg1 = -1;
            handler.sendMessage(msg);
        }
    }

    @Override
    void prepareMsg(Map<String, String> params)
    {
        params.put("cursor", String.valueOf(cursor));
        // 255 means no count was set
        if(255 != count)
        {
            params.put("count", String.valueOf(count));
        }
    }
}
