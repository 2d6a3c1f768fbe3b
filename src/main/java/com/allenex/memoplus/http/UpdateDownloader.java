/*
 * Checks for a new app version and passes the first entry of the server's data array to a Handler
 * as a VersionEntity. Every message it sends has what set to 100. arg1 is 0 with the entity as
 * obj, or -1 when the reply is empty or timed out, reports a nonzero no, or fails to parse.
 */
package com.allenex.memoplus.http;

import android.os.Handler;
import android.os.Message;

import com.allenex.memoplus.entity.VersionEntity;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateDownloader extends Downloader
{


    public UpdateDownloader(Handler handler, String url)
    {
        super(handler, url);
    }

    @Override
    void prepareMsg(Map<String, String> params)
    {

    }


    @Override
    public void processData(String result)
    {
        Message msg = new Message();
        msg.what = 100;

        if (result == null || result.equals("") || result.equals("TIME_OUT"))
        {
            msg.arg1 = -1;
            handler.sendMessage(msg);
            return ;
        }

        try
        {
            JSONObject jsonObject = new JSONObject(result);
            int no = jsonObject.getInt("no");
            if (no == 0)
            {
                    msg.arg1 = 0;
                    // Only index 0 of data is read; an empty array or a missing field throws
                    // JSONException and ends as a failure.
                    JSONObject versionObject = jsonObject.getJSONArray("data").getJSONObject(0);
                    VersionEntity versionEntity = new VersionEntity();

                    versionEntity.setUrl(versionObject.getString("url"));
                    versionEntity.setVersion_no(versionObject.getString("version_no"));
                    versionEntity.setVersion(versionObject.getString("version"));
                    versionEntity.setDesc(versionObject.getString("desc"));

                    msg.obj = versionEntity;
            }
            else
            {
                // A nonzero no sets arg1 -1 and falls through to the single send after the try
                // block, with no obj.
                msg.arg1 = -1;
            }

        }
        catch (JSONException e)
        {
            jsonExeptoin(31);
            e.printStackTrace();
            msg.arg1 = -1;
            handler.sendMessage(msg);
            // Returns right after sending, so the send below the try block does not fire a second
            // time.
            return;
        }
        handler.sendMessage(msg);
    }
}
