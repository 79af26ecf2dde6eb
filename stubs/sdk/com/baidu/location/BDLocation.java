/*
 * Stand-in for the Baidu location SDK (com.baidu.location.BDLocation), written for this app.
 * Carries only the address string the app reads; null when there was no fix.
 */
package com.baidu.location;

public class BDLocation{

	private String addrStr;

	public String getAddrStr(){
		return addrStr;
	}

	public void setAddrStr(String addrStr){
		this.addrStr = addrStr;
	}
}
