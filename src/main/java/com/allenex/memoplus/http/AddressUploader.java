/*
 * Uploads one point of interest and reports the id the server assigns to it through the handler.
 * setPoi must be called first, because prepareData serializes the stored PoiEntity into a single
 * JSON parameter and processMsg writes the returned id into that same object. A result arrives
 * either as msg.what 0 with the updated entity in msg.obj, or as msg.what 1 on any failure.
 */
package com.allenex.memoplus.http;

import android.os.Handler;
import android.os.Message;

import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.entity.data.PoiEntity;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressUploader extends Uploader {

    /**
     * Both phases use this entity. It is null until setPoi runs, and either method would then
     * throw a NullPointerException.
     */
    private PoiEntity poiEntity;

    public AddressUploader(Handler handler, String url) {
        super(handler, url);
    }

    public void setPoi(PoiEntity poiEntity) {
        this.poiEntity = poiEntity;
    }

    @Override
    public void processMsg(String responseData) {
        Message msg = new Message();
        JSONObject addressObject;
        int id;
        if (null == responseData
                || "TIME_OUT".equals(responseData)) {
            msg.what = 1;
            handler.sendMessage(msg);
        } else {
            try {
                addressObject = new JSONObject(responseData);
                int no = addressObject.getInt("no");
                // A nonzero "no" is the server's rejection code, so success requires exactly 0.
                if (0 != no) {
                    msg.what = 1;
                    handler.sendMessage(msg);
                    return;
                }
                addressObject = addressObject.getJSONObject("data");
                id = addressObject.getInt("id");
            } catch (JSONException e) {
                this.jsonExeptoin(6);
                e.printStackTrace();
                msg.what = 1;
                handler.sendMessage(msg);
                return;
            }
            // The entity given to setPoi is changed in place, so the caller's reference also sees
            // the new serverId.
            poiEntity.serverId = id;
            msg.what = 0;
            msg.obj = poiEntity;
            handler.sendMessage(msg);
        }
    }

    @Override
    void prepareData(Map<String, String> parameters, Form[] files) {
        JSONObject addressObject = new JSONObject();
        try {
            addressObject.put("name", poiEntity.name);
            addressObject.put("addr", poiEntity.address);
            addressObject
                    .put("lat", String.valueOf(poiEntity.latitudeE6));
            addressObject.put("long",
                    String.valueOf(poiEntity.longitudeE6));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String oriSubject;
        String oriContent;
        try {
            // If name or address was null, put removed that key and getString throws here. The
            // method then returns without adding any "addr" parameter.
            oriSubject = addressObject.getString("name");
            oriContent = addressObject.getString("addr");
        } catch (JSONException e) {
            jsonExeptoin(11);
            e.printStackTrace();
            return;
        }
        // The search strings use JSONObject.quote, the same quoting toString applies to values, so
        // they match the serialized text. For example, the name Cafe is found as "name":"Cafe".
        String destJson = addressObject.toString();
        // Swaps the serialized "name" and "addr" values for their AppUtils.toUnicode forms inside
        // the JSON text. The address is replaced first.
        destJson = destJson.replace(
                "\"addr\":" + JSONObject.quote(oriContent),
                "\"addr\":" + AppUtils.toUnicode(JSONObject.quote(oriContent))).replace(
                "\"name\":" + JSONObject.quote(oriSubject),
                "\"name\":" + AppUtils.toUnicode(JSONObject.quote(oriSubject)));
        parameters.put("addr", destJson);

    }
}
