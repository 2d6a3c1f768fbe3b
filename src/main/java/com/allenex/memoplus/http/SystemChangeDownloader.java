/*
 * Adds the last_time and c_id query values to a Downloader built with no handler; the class is
 * abstract, so a subclass completes it.
 */
package com.allenex.memoplus.http;

import java.util.Map;

public abstract class SystemChangeDownloader extends Downloader
{
    private String lastTime;
    private String channelIds;

    public SystemChangeDownloader(String url, String lastTime, String channelIds)
    {
        super(null, url);
        this.lastTime = lastTime;
        this.channelIds = channelIds;
    }

    @Override
    void prepareMsg(Map<String, String> params)
    {
        params.put("last_time", lastTime);
        params.put("c_id", channelIds);
    }
}
