/*
 * Posts the text given to setContent as the fdata field alongside the shared Uploader fields, and
 * ignores the server's reply.
 */
package com.allenex.memoplus.http;

import android.os.Handler;

import java.util.Map;

public class WeiboUploader extends Uploader
{

    private String content;

    public void setContent(String content)
    {
        this.content = content;
    }

    @Override
    public void processMsg(String result)
    {

    }

    @Override
    void prepareData(Map<String, String> params, Form[] files)
    {
        params.put("fdata", content);
    }

    public WeiboUploader(Handler handler, String url)
    {
        super(handler, url);
    }

}
