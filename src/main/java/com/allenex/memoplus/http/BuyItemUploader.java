/*
 * Sends a purchase request made of an item id and a quantity.
 */
package com.allenex.memoplus.http;

import android.os.Handler;

import java.util.Map;

public class BuyItemUploader extends Uploader {
	
	/**
	 * Both values default to 0 when their setter is not called. They are sent as decimal strings
	 * under "good_id" and "num".
	 */
	private int itemId;
	private int number;

	public BuyItemUploader(Handler handler,String url){
		super(handler,url);
	}
	
	public void setItemId(int itemId){
		this.itemId = itemId;
	}
	
	public void setNumber(int number){
		this.number = number;
	}
	
	@Override
	public void processMsg(String responseData) {
		
	}

	@Override
	void prepareData(Map<String, String> parameters, Form[] files) {
		parameters.put("good_id", String.valueOf(itemId));
		parameters.put("num", String.valueOf(number));
	}

}
