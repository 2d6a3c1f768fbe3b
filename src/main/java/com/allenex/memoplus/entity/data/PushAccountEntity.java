/*
 * Holds push-account settings (id, token, queue, vhost, exchange, routing key), each starting at
 * its DEFAULT_ value. store writes all six into the "memoplus" shared-preferences file under the
 * PRE_ keys in one Preferences.putSettings call, and restore reads them back from the same file
 * and keys, falling back to the matching default for any key that returns it. The file name and
 * keys must agree between the two methods for a stored value to come back. Both log the id at
 * verbose level.
 */
package com.allenex.memoplus.entity.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.common.Preferences;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PushAccountEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String PRE_ID_TAG = "rabbit_id";

    public static final String PRE_TOKEN_TAG = "rabbit_token";

    public static final String PRE_QUEUE_TAG = "rabbit_queue";

    public static final String PRE_VHOST_TAG = "rabbit_vhost";

    public static final String PRE_EXCHANGE_TAG = "rabbit_exchange";

    public static final String PRE_ROUTING_KEY_TAG = "rabbit_routing_key";

    public static final String DEFAULT_ID = "anonymous";

    public static final String DEFAULT_TOKEN = "limitanonymous";

    public static final String DEFAULT_QUEUE = "anymous_sys_msg";

    public static final String DEFAULT_VHOST = "anonymous";

    public static final String DEFAULT_EXCHANGE = "anymous_broadcast";

    public static final String DEFAULT_ROUTING_KEY = "SYSNT";

    public String rabbitId = DEFAULT_ID;

    public String rabbitToken = DEFAULT_TOKEN;

    public String queue = DEFAULT_QUEUE;

    public String vhost = DEFAULT_VHOST;

    public String exchange = DEFAULT_EXCHANGE;

    public String routingKey = DEFAULT_ROUTING_KEY;

    /**
     * The six values are gathered in a map so they are handed to Preferences.putSettings together;
     * nothing here commits the editor, so saving depends on that helper.
     */
    public void store(Context context) {
        SharedPreferences spref = context.getSharedPreferences("memoplus", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = spref.edit();
        Map<String, Object> accounts = new HashMap<String, Object>();
        accounts.put(PRE_ID_TAG, this.rabbitId);
        accounts.put(PRE_TOKEN_TAG, this.rabbitToken);
        accounts.put(PRE_QUEUE_TAG, this.queue);
        accounts.put(PRE_VHOST_TAG, this.vhost);
        accounts.put(PRE_EXCHANGE_TAG, this.exchange);
        accounts.put(PRE_ROUTING_KEY_TAG, this.routingKey);
        Preferences.putSettings(editor, accounts);
        AppUtils.log(Log.VERBOSE, "Push", "Store rabbit id:" + this.rabbitId);
    }

    public void restore(Context context) {
        SharedPreferences spref = context.getSharedPreferences("memoplus", Context.MODE_PRIVATE);
        // The getSetting arguments are the preferences, then the default, then the key; the String
        // cast holds for values written by store, since every field it writes is a String.
        this.rabbitId = (String) Preferences.getSetting(spref, DEFAULT_ID, PRE_ID_TAG);
        this.rabbitToken = (String) Preferences.getSetting(spref, DEFAULT_TOKEN, PRE_TOKEN_TAG);
        this.queue = (String) Preferences.getSetting(spref, DEFAULT_QUEUE, PRE_QUEUE_TAG);
        this.vhost = (String) Preferences.getSetting(spref, DEFAULT_VHOST, PRE_VHOST_TAG);
        this.exchange = (String) Preferences
                .getSetting(spref, DEFAULT_EXCHANGE, PRE_EXCHANGE_TAG);
        this.routingKey = (String) Preferences.getSetting(spref, DEFAULT_ROUTING_KEY,
                PRE_ROUTING_KEY_TAG);
        AppUtils.log(Log.VERBOSE, "Push", "Restore rabbit id:" + this.rabbitId);
    }
}
