/*
 * Stand-in for the Umeng ad wall SDK (com.exchange.Public.ExchangeConstants), which has no Maven
 * artifact.
 */
package com.exchange.Public;

public class ExchangeConstants {
	public static boolean ONLY_CHINESE;
}
