/*
 * Asks the server to delete a saved location. prepareData sends the location's coordinates as a
 * JSON array under "point", and the reply is ignored.
 */
package com.allenex.memoplus.http;

import android.os.Handler;

import com.allenex.memoplus.entity.data.PoiEntity;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationDeleteUploader extends Uploader{
	
	private PoiEntity poiEntity;
	
	/**
	 * Must be called before the data is prepared, because prepareData reads poiEntity's
	 * coordinates.
	 */
	public void setPoi(PoiEntity poiEntity) {
		this.poiEntity = poiEntity;
	}

	public LocationDeleteUploader(Handler handler, String url) {
		super(handler, url);
	}

	@Override
	void prepareData(Map<String, String> params, Form[] files) {
		// Produces a one-element array, for example [{"lat":123,"long":456}].
		JSONArray jsonArray = new JSONArray();
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("lat", poiEntity.latitudeE6);
			jsonObj.put("long", poiEntity.longitudeE6);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		jsonArray.put(jsonObj);
		params.put("point", jsonArray.toString());
	}

	@Override
	public void processMsg(String result) {
	}
}
