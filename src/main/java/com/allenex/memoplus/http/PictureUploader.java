/*
 * Uploads a picture file along with name, description and tag parameters. The setters must run
 * before prepareData, which also fills the first multipart form with the file path, a fixed form
 * name and a content type. The server response is ignored.
 */
package com.allenex.memoplus.http;

import android.os.Handler;

import java.util.Map;

/**
 * upload picture to server
 *
 */

public class PictureUploader extends Uploader {
	private String description;
	private String tag;
	private String pictureName;
	private String filePath;
	
	public PictureUploader(Handler handler, String serverURL) {
		super(handler, serverURL);
	}

	public void setDescription(String description){
		this.description = description;
	}
	
	public void setTag(String tag){
		this.tag = tag;
	}
	
	public void setPictureName(String pictureName){
		this.pictureName = pictureName;
	}
	
	public void setFilePath(String filePath){
		this.filePath = filePath;
	}

	@Override
	void prepareData(Map<String, String> param,
			com.allenex.memoplus.http.Uploader.Form[] forms) {
		param.put("name", this.pictureName);
		param.put("desc", this.description);
		param.put("tag", this.tag);
		// forms must hold at least one element, because only forms[0] is filled in.
		forms[0].setContentType("img/jpg");
		forms[0].setFilname(filePath);
		forms[0].setFormname("test");
	}

	@Override
	public void processMsg(String msg) {
		
	}

}
