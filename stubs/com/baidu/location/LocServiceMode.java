/*
 * Stand-in for the Baidu location SDK (com.baidu.location.LocServiceMode), which has no Maven
 * artifact. Only the constant the app uses.
 */
package com.baidu.location;

public enum LocServiceMode {
	Immediat
}
