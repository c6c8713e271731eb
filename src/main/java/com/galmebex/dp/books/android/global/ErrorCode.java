/*
 * Maps server status codes for device registration to boolean checks on a RequestModel's status
 * string.
 */
package com.galmebex.dp.books.android.global;

import com.galmebex.dp.books.android.net.model.RequestModel;

/**
 * 管理伺服器回傳的ErrorCode
 */
public class ErrorCode {
	public static String DeviceRegistered ="8002";
	public static String DeviceOver ="8003";
	
	public static boolean isDeviceOver(RequestModel res){
		// The check is a substring match, so any status text that includes "8003" counts as a
		// match, not only an exact "8003".
		return res.getStatus().contains(DeviceOver);
	}
	
	public static boolean isDeviceRegistered(RequestModel res){
		return res.getStatus().contains(DeviceRegistered);
	}	
	
}
