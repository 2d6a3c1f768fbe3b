/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi.MKWalkingRouteResult), which has no Maven artifact. No
 * routes are searched here.
 */
package com.baidu.mapapi;

public class MKWalkingRouteResult {
}
