/*
 * Static handlers for the drawer's menu groups. Each one reads global.getWhereAmI() and either
 * calls MainActivity directly on the main page or goes through ActivityManager. Entries that need
 * an account send a logged-out user on the main page to the login page instead.
 */
package com.galmebex.dp.books.android.drawer;

import android.app.Activity;

import com.galmebex.dp.books.android.global.GlobalVariable;
import com.galmebex.dp.books.android.main.MainActivity;
import com.galmebex.dp.books.android.manager.ActivityManager;

/**
 * <p>此Class為Drawer點擊事件分別的處理。</p>
 * */
public class DrawerMethod {
	
	/**
	 * <h1>Drawer按下繼續閱讀內容事件</h1>
	 * @param globalVariable - Global Variable
	 * */
	public static void selectHome(GlobalVariable globalVariable){
		
		// Only "MainPage" and "Shelf" are handled, so any other location makes this a no-op,
		// though the caller still closes the drawer.
		if(globalVariable.getWhereAmI().equals("MainPage")){
			((MainActivity)globalVariable.getActivity()).goMainPage();
		}else if(globalVariable.getWhereAmI().equals("Shelf")){
			ActivityManager.goMainPage(globalVariable);
		}
		
	}
	
	/**
	 * <h1>Drawer按下我的書櫃內容事件</h1>
	 * @param globalVariable - Global Variable
	 * @return boolean - 是否接取事件或關閉Drawer
	 * */
	public static boolean selectShelf(GlobalVariable globalVariable){
		
		// Returns true only when on the main page and logged in. A logged-out user on the main
		// page is sent to login and gets false, as does every other location.
		if(globalVariable.getWhereAmI().equals("MainPage")){
			if(globalVariable.isLogin()){
				return true;
			}else{
				((MainActivity)globalVariable.getActivity()).goLoginPage();
				return false;
			}
		}
		
		return false;
	}
	
	/**
	 * <h1>Drawer按下閱讀紀錄內容事件</h1>
	 * @param globalVariable - Global Variable
	 * */
	public static void selectRecode(GlobalVariable globalVariable){
		
		Activity mActivity = globalVariable.getActivity();
		
		// On the main page the login is checked first, while on the shelf the record page opens
		// without that check.
		if(globalVariable.getWhereAmI().equals("MainPage")){
			if(globalVariable.isLogin()){
				ActivityManager.openRecodePage(mActivity);
			}else{
				((MainActivity)globalVariable.getActivity()).goLoginPage();
			}
		}else if(globalVariable.getWhereAmI().equals("Shelf")){
			ActivityManager.openRecodePage(mActivity);
		}
		
	}
	
	/**
	 * <h1>Drawer按下載入書籍內容事件</h1>
	 * @param globalVariable - Global Variable
	 * */
	public static void selectDevice(GlobalVariable globalVariable){
		
		if(globalVariable.getWhereAmI().equals("MainPage")){
			if(globalVariable.isLogin()){
				// The current user's data is passed to the device page on both the main page and
				// the shelf.
				ActivityManager.openDevicePage(globalVariable.getActivity(),globalVariable.getUserData());
			}else{
				((MainActivity)globalVariable.getActivity()).goLoginPage();
			}
		}else if(globalVariable.getWhereAmI().equals("Shelf")){
			ActivityManager.openDevicePage(globalVariable.getActivity(),globalVariable.getUserData());
		}
		
	}
	
	/**
	 * <h1>Drawer按下我要購買事件</h1>
	 * @param globalVariable - Global Variable
	 * */
	public static void selectBuy(GlobalVariable globalVariable){
		// The buy and FAQ pages receive the whole GlobalVariable, while the help and about pages
		// get only the activity.
		ActivityManager.openBuyPage(globalVariable);
	}
	
	/**
	 * <h1>Drawer按下服務說明事件</h1>
	 * @param globalVariable - Global Variable
	 * */
	public static void selectHelp(GlobalVariable globalVariable){
		ActivityManager.openHelpPage(globalVariable.getActivity());
	}
	
	/**
	 * <h1>Drawer按下常見問題事件</h1>
	 * @param globalVariable - Global Variable
	 * */
	public static void selectFAQ(GlobalVariable globalVariable){
		ActivityManager.openFAQPage(globalVariable);
	}
	
	/**
	 * <h1>Drawer按下關於雙週閱讀事件</h1>
	 * @param globalVariable - Global Variable
	 * */
	public static void selectAbout(GlobalVariable globalVariable){
		ActivityManager.openAboutPage(globalVariable.getActivity());
	}

}
