/*
 * Base for GET requests that run on their own thread. download fills the shared parameter map with
 * identity, client and signature fields. It then lets the subclass add its own fields through
 * prepareMsg and starts the thread. run performs the request, logs how long it took, and passes
 * the body to processData, which therefore runs on the worker thread too.
 */
package com.allenex.memoplus.http;

import android.content.Context;
import android.os.Handler;

import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.common.Constants;
import com.allenex.memoplus.entity.data.LogDataEntity;

import java.util.HashMap;
import java.util.Map;

public abstract class Downloader extends Thread implements Runnable {

    /**
     * download fills this map and run reads it. Since Thread.start may be called only once, each
     * instance serves one request.
     */
    private Map<String, String> params = new HashMap<String, String>();
    public String url;
    public Handler handler;
    
    public Downloader(Handler handler,String url){
    	this.handler = handler;
        this.url = url;
    }
    
    /**
     * Call at most once per instance, because the final start() throws IllegalThreadStateException
     * on a second call.
     */
    public void download(Context context) {
        params.put("limit_id", AppUtils.getLimitId(context).get() + "");
        params.put("imei", AppUtils.getImei(context));
        params.put("token", AppUtils.getToken(context));
        params.put("client", String.valueOf(1));
        params.put("lang", String.valueOf(0));
        params.put("ie", "json");
        params.put("v", "3");
        // The timestamp parameter and the signature input are both built from this same value.
        String timestamp = System.currentTimeMillis() + "";

        params.put("timestamp", timestamp);

        // request signature: md5 over identity fields, timestamp, client type and salt
        String value = Constants.IMEI + Constants.TOKEN + Constants.LIMITID
                + timestamp + "1" + "SIGN_SALT_PLACEHOLDER";
        // value.getBytes() uses the platform default charset. The resulting digest travels as the
        // "son" parameter.
        String paramSon = AppUtils.md5(value.getBytes());
        params.put("son", paramSon);
        // This runs after the common fields, so a subclass key with the same name would replace
        // them.
        prepareMsg(params);
        // The thread starts only after every parameter is in place, so run never sees a
        // half-filled map.
        this.start();
    }


    @Override
    public void run() {
        String responseData = null;
        long startTime = System.currentTimeMillis();
        try {
            responseData = HttpService.get(url,params);
        } catch (Exception e) {
        	e.printStackTrace();
            // Any exception, not only a timeout, becomes the "TIME_OUT" marker that subclasses
            // test for.
            responseData = "TIME_OUT";
        }
        long endTime = System.currentTimeMillis();
        // Logs the last path segment and the elapsed milliseconds. For example, .../api/balance
        // taking 120 ms gives "balance/Total time:120".
        AppUtils.log(
                16,
                "Network_Perf",
                url.substring(url.lastIndexOf("/") + 1, url.length()) + "/" + "Total time:"
                        + (endTime - startTime));
        processData(responseData);
    }

    /**
     * Records the caller's numeric code in the LogDataEntity singleton. Each subclass passes its
     * own fixed code.
     */
    public void jsonExeptoin(int what) {
        LogDataEntity.getInstance().setJsonException(what);
    }

    public abstract void processData(String responseData);
    
    abstract void prepareMsg(Map<String, String> postParameters);
    
}
