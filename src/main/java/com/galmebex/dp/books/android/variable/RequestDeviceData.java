/*
 * Holds a user's device registration summary: three counts kept as strings and a list of
 * DeviceData entries, all set together through setData. hasDevice searches that list by id.
 */
package com.galmebex.dp.books.android.variable;

import java.util.ArrayList;

public class RequestDeviceData {
	private String 						UID				= "";
	/**
	 * The counts default to "0", so an object built with the no-argument constructor reports zero
	 * until setData runs.
	 */
	private String 						deviceNum		= "0";
	private String 						deviceNow		= "0";
	private String 						deviceCanDel	= "0";
	private ArrayList<DeviceData> 		devices			= new ArrayList<DeviceData>();
	
	public RequestDeviceData() {
		
	}
	
	public RequestDeviceData(String uid, String num, String now, String candel, ArrayList<DeviceData> devices) {
		this.setData(uid, num, now, candel, devices);
	}
	
	/**
	 * Stores the given list itself, not a copy. Passing null makes toString and hasDevice throw.
	 */
	public void setData(String uid, String num, String now, String candel, ArrayList<DeviceData> devices) {
		this.UID = uid;
		this.deviceNum = num;
		this.deviceNow = now;
		this.deviceCanDel = candel;
		this.devices = devices;
	}
	
	public String getNum() {
		return this.deviceNum;
	}
	
	public String getNow() {
		return this.deviceNow;
	}
	
	public String getCanDel() {
		return this.deviceCanDel;
	}
	
	public ArrayList<DeviceData> getDeviceList() {
		return this.devices;
	}
	
	@Override
	public String toString() {
		return "Num: " + this.deviceNum + "\n" +
				"Now: " + this.deviceNow + "\n" +
				"CanDel: " + this.deviceCanDel + "\n" +
				"List: " + this.devices.size();
	}
	
	/**
	 * Scans the list in order and stops at the first device whose id equals deviceID. An empty
	 * list gives false.
	 */
	public boolean hasDevice(String deviceID) {
		boolean result = false;
		for(DeviceData device : devices) {
			if(device.getID().equals(deviceID)) {
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	public String getUID() {
		return UID;
	}
}
