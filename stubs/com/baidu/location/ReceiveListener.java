/*
 * Stand-in for the Baidu location SDK (com.baidu.location.ReceiveListener), which has no Maven
 * artifact. Gets the position as JSON: {"content":{"radius":..,"point":{"x":lon,"y":lat}}}.
 */
package com.baidu.location;

public interface ReceiveListener {
	void onReceive(String strData);
}
