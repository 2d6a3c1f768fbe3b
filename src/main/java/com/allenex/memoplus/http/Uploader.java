/*
 * Base for POST requests that each run on their own thread. upload adds the shared identity,
 * token, client and signature fields, lets the subclass add its own through prepareData, then
 * starts the thread. run posts the fields and any Form parts with HttpService.post, logs the
 * elapsed time, and passes the raw reply to processMsg. Since the class extends Thread, one
 * instance sends one request.
 */
package com.allenex.memoplus.http;

import android.content.Context;
import android.os.Handler;

import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.common.Constants;
import com.allenex.memoplus.entity.data.LogDataEntity;

import java.util.HashMap;
import java.util.Map;

public abstract class Uploader extends Thread implements Runnable
{
    public static final String TIMEOUT = "TIME_OUT";

    private Map<String, String> params;
    private Form[] files;
    public String url;
    public Handler handler;
    private String limitID;

    public void setLimitID(String limitID)
    {
        this.limitID = limitID;
    }

    public Uploader(Handler handler, String url)
    {
        this.handler = handler;
        params = new HashMap<String, String>();
        // A one-slot array passed to prepareData, so a subclass can place a single Form in it; the
        // slot starts as null.
        files = new Form[1];
        this.url = url;
    }

    public final void upload(Context context)
    {
        // limit_id is read from AppUtils.getLimitId(context) on every upload.
        params.put("limit_id", new StringBuilder(String.valueOf(AppUtils.getLimitId(context).get())).toString());
        params.put("imei", AppUtils.getImei(context));
        params.put("token", AppUtils.getToken(context));
        params.put("client", String.valueOf(1));
        params.put("lang", String.valueOf(0));
        params.put("ie", "json");
        params.put("v", "3");
        String timestamp = new StringBuilder(String.valueOf(System.currentTimeMillis())).toString();
        params.put("timestamp", timestamp);

        // The signature joins Constants.IMEI, Constants.TOKEN, Constants.LIMITID, the timestamp, 1
        // and the key, is hashed with AppUtils.md5, and is sent as son; the timestamp must be the
        // same string that went into the params.
        String signature = new StringBuilder(String.valueOf(Constants.IMEI)).append(Constants.TOKEN).append(Constants.LIMITID)
                .append(timestamp).append("1").append("YOUR_SIGN_KEY").toString();
        String son = AppUtils.md5(signature.getBytes());
        params.put("son", son);

        // 转化数据
        prepareData(params, files);
        // Subclass fields are added before the thread starts, and a subclass may overwrite any
        // shared key, since put replaces an existing value.
        start();
    }

    @Override
    public void run()
    {
        long startTime = System.currentTimeMillis();
        // Stays TIMEOUT when post throws, so processMsg receives TIME_OUT for every request that
        // failed with an exception.
        String result = TIMEOUT;

        try
        {
            result = HttpService.post(url, params, files);
        }
        catch (Exception e)
        {

        }
        long endTime = System.currentTimeMillis();
        // Logs the last path segment of the url with the total milliseconds; a url ending in
        // /finish that took 120 ms logs finish/Total time:120.
        AppUtils.log(16, "Network_Perf", new StringBuilder(
                url.substring(url.lastIndexOf("/") + 1, url.length())).append("/").append("Total time:")
                .append(endTime - startTime).toString());

        processMsg(result);
    }

    /**
     * Records the given code through the shared LogDataEntity instance, for callers that hit a
     * JSON error.
     */
    public void jsonExeptoin(int code)
    {
        LogDataEntity.getInstance().setJsonException(code);
    }

    /**
     * 须在子类中执行赋值逻辑
     */
    abstract void prepareData(Map<String, String> params, Form[] files);

    /**
     * Called on the upload thread, not the Handler's thread, so any UI work has to be posted
     * through handler.
     */
    public abstract void processMsg(String result);

    /**
     * One file part of a multipart post: form field name, file path and content type.
     */
    public static class Form
    {
        private String formname;
        private String filename;
        private String contentType;

        public String getFormname()
        {
            return formname;
        }

        public void setFormname(String formname)
        {
            this.formname = formname;
        }

        public String getFilename()
        {
            return filename;
        }

        public void setFilname(String filename)
        {
            this.filename = filename;
        }

        public String getContentType()
        {
            return contentType;
        }

        public void setContentType(String contentType)
        {
            this.contentType = contentType;
        }

        /**
         * The path of the file to send, as given to setFilname.
         */
        public String getData()
        {
            return filename;
        }
    }
}
