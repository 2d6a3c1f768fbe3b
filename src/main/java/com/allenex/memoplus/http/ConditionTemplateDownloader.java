/*
 * Abstract request that sends last_time as given with a fixed type 1. It has a null handler, so
 * subclasses deal with the reply.
 */
package com.allenex.memoplus.http;

import java.util.Map;

public abstract class ConditionTemplateDownloader extends Downloader {

    private String lastTime;

    public ConditionTemplateDownloader(String url, String lastTime) {
        super(null, url);
        this.lastTime = lastTime;
    }


    @Override
    void prepareMsg(Map<String, String> postParameters) {
        // Unlike the channel variant, the time is already a string and is sent unchanged.
        postParameters.put("last_time", lastTime);
        postParameters.put("type", String.valueOf(1));
    }

}
