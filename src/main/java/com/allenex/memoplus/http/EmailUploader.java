/*
 * Abstract upload of a single text payload, sent under "fdata" with a null handler, so subclasses
 * handle the reply.
 */
package com.allenex.memoplus.http;

import java.util.Map;

public abstract class EmailUploader extends Uploader {
    
    private String content;

    public EmailUploader(String url, String content) {
        super(null, url);
        this.content = content;
    }

    @Override
    void prepareData(Map<String, String> postParameters, Form[] files) {
        postParameters.put("fdata", content);
    }

}
