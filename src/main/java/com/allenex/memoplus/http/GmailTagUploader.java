/*
 * Abstract uploader with a null handler that adds no parameters of its own.
 */
package com.allenex.memoplus.http;

import java.util.Map;

public abstract class GmailTagUploader extends Uploader {
    

    public GmailTagUploader(String url) {
        super(null, url);
    }

    @Override
    void prepareData(Map<String, String> postParameters, Form[] files) {

    }

}
