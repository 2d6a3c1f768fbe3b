/*
 * Plain record of one feedback message: time, id, direction and text content.
 */
package com.allenex.memoplus.entity.data;

public class FeedbackEntity {
	public long time;
	public int id;
	public int direction;
	public String content;
}
