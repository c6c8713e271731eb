/*
 * A single no-argument method that code can call back later.
 */
package com.galmebex.dp.books.android.manager;

/**
 * 方便在非同步的狀態下能夠執行 
 * */
public interface UdnCallBack {

	public void callback();
	
}
