/*
 * Stand-in for the Baidu location SDK (com.baidu.location.LocationClientOption), written for this app.
 * Keeps the options the app sets; the stand-in LocationClient only reads isNeedAddress.
 */
package com.baidu.location;

public class LocationClientOption{

	public enum LocationMode{
		Hight_Accuracy
	}

	private LocationMode locationMode;
	private boolean openGps;
	private String coorType;
	private int scanSpan;
	private boolean isNeedAddress;

	public void setLocationMode(LocationMode locationMode){
		this.locationMode = locationMode;
	}

	public void setOpenGps(boolean openGps){
		this.openGps = openGps;
	}

	public void setCoorType(String coorType){
		this.coorType = coorType;
	}

	public void setScanSpan(int scanSpan){
		this.scanSpan = scanSpan;
	}

	public void setIsNeedAddress(boolean isNeedAddress){
		this.isNeedAddress = isNeedAddress;
	}

	boolean isNeedAddress(){
		return isNeedAddress;
	}
}
