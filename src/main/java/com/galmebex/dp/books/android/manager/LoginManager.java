/*
 * Builds a FridayUser from the token, fetum2 and printID cookies of a URL, stamped with the
 * current Unix time.
 */
package com.galmebex.dp.books.android.manager;

import com.galmebex.dp.books.android.global.GlobalVariable;
import com.galmebex.dp.books.android.util.UtilDate;
import com.galmebex.dp.books.android.variable.FridayUser;

import java.util.Date;

/**
 * 處理會員登入、登入狀態等相關功能
 * 
 */
public class LoginManager {

	/**
	 * 登入、登出狀態的監聽介面
	 * */
	public interface LoginListener {

		/**
		 * 已登入
		 * */
		public void isLogin();

		/**
		 * 已登出
		 * */
		public void isLogout();

	}

	/**
	 * 依傳入url的cookies內容建立使用者資料，取不到資料時回傳空的FridayUser
	 * 
	 * @return
	 */
	public static FridayUser getUser(GlobalVariable global, String currentUrl) {
		String token = CookiesManager.getToken(currentUrl);
		String fum2 = CookiesManager.getFetum2(currentUrl);
		String mail = CookiesManager.getMail(currentUrl);
		FridayUser currentUser;
		try {
			String loginTime = String.valueOf(UtilDate
					.getUnixTime(new Date()));
			String uid = CookiesManager.getAccount(fum2);
			// The first argument is the mail value with double quotes removed; the fourth keeps it
			// raw.
			currentUser = new FridayUser(mail.replaceAll("\"", ""), uid, fum2,
					mail, token, loginTime, global.getFolder());
		} catch (Exception e) {
			e.printStackTrace();
			currentUser = new FridayUser();
		}
		return currentUser;
	}

}
