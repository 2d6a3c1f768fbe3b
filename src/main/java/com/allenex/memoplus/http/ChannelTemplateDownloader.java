/*
 * Abstract request carrying last_time and a fixed type 2. It is built with a null handler, so a
 * subclass must process the response without one.
 */
package com.allenex.memoplus.http;

import java.util.Map;

public abstract class ChannelTemplateDownloader extends Downloader {

    private long lastTime;

    public ChannelTemplateDownloader(String url, long lastTime) {
        super(null, url);
        this.lastTime = lastTime;
    }


    @Override
    void prepareMsg(Map<String, String> postParameters) {
        // Same request shape as ConditionTemplateDownloader except for type 2 and a numeric
        // last_time.
        postParameters.put("last_time", String.valueOf(lastTime));
        postParameters.put("type", String.valueOf(2));
    }

}
