/*
 * Stand-in for the Baidu location SDK (com.baidu.location.BDLocationListener), written for this app.
 */
package com.baidu.location;

public interface BDLocationListener{

	void onReceiveLocation(BDLocation location);
}
