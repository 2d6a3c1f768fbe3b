/*
 * Abstract request that sends one email address. It re-declares processData abstract and passes a
 * null handler, so each concrete subclass parses the reply itself.
 */
package com.allenex.memoplus.http;

import java.util.Map;

public abstract class CheckAccountDownloader extends Downloader {

    private String email;

    public CheckAccountDownloader(String url, String email) {
        super(null, url);
        this.email = email;
    }

    @Override
    public abstract void processData(String responseData);

    @Override
    void prepareMsg(Map<String, String> postParameters) {
        postParameters.put("email", email);
    }

}
