/*
 * Stand-in for the Baidu location SDK (com.baidu.location.LocationClient), written for this app.
 * start() asks the device itself: the newest last known fix of Android's LocationManager over its
 * enabled providers, turned into an address line by Android's Geocoder. The result is handed to the
 * registered listeners once, on the main thread; without a fix (or address) the BDLocation carries
 * a null address string.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationClient{

	private Context mContext;
	private LocationClientOption mOption = new LocationClientOption();
	private List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean started = false;

	public LocationClient(Context context){
		mContext = context.getApplicationContext();
	}

	public void registerLocationListener(BDLocationListener listener){
		mListeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener){
		mListeners.remove(listener);
	}

	/**
	 * Only isNeedAddress is read from the option in this stub, while the Baidu client also applies
	 * settings such as scan span and coordinate type.
	 */
	public void setLocOption(LocationClientOption option){
		mOption = option;
	}

	public void start(){
		started = true;
		mHandler.post(new Runnable(){

			@Override
			public void run(){
				if (!started){
					return;
				}
				BDLocation bdLocation = new BDLocation();
				if (mOption.isNeedAddress()){
					bdLocation.setAddrStr(findAddress());
				}
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)){
					listener.onReceiveLocation(bdLocation);
				}
			}
		});
	}

	/**
	 * This only cancels a delivery that start() posted but that has not yet run, whereas the Baidu
	 * client stops its location service.
	 */
	public void stop(){
		started = false;
	}

	private String findAddress(){
		Location location = lastKnownLocation();
		if (location == null || !Geocoder.isPresent()){
			return null;
		}
		try{
			List<Address> addresses = new Geocoder(mContext).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (addresses != null && addresses.size() > 0){
				return addresses.get(0).getAddressLine(0);
			}
		}catch (IOException e){
			e.printStackTrace();
		}
		return null;
	}

	private Location lastKnownLocation(){
		LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null){
			return null;
		}
		Location best = null;
		for (String provider : manager.getProviders(true)){
			try{
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())){
					best = location;
				}
			}catch (SecurityException e){
				// 没有定位权限
			}
		}
		return best;
	}
}
