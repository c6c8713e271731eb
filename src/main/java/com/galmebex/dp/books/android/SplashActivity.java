/*
 * Shows a splash image with a single fade and, when the fade ends, sends the user on: to the shelf
 * if the global state says the user was last there, otherwise to the bookstore main page. Before
 * that it records a GA counter and configures comScore, which is then told of foreground entry in
 * onResume and exit in onStop.
 */
package com.galmebex.dp.books.android;

import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.comscore.analytics.comScore;
import com.galmebex.dp.books.android.base.BaseActivity;
import com.galmebex.dp.books.android.ga.GA;
import com.galmebex.dp.books.android.manager.ActivityManager;
import com.galmebex.dp.books.fridayreading.android.R;

public class SplashActivity extends BaseActivity {
	private ImageView iv_splash;
	private Animation animation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.splash);
		GA.setCounter(mActivity);
		initComScore();
		initFindViewById();
		// Navigation happens only in this animation's end callback, so iv_splash must already be
		// found when the animation is started on it.
		animation = setupSceneTransition();
		iv_splash.startAnimation(animation);
	}
	
	private void initComScore(){
		comScore.setAppContext(this.getApplicationContext());
		comScore.setAppName("Life");
		comScore.setCustomerC2("YOUR_COMSCORE_C2");
		comScore.setPublisherSecret("YOUR_COMSCORE_PUBLISHER_SECRET");
	}

	private void initFindViewById() {
		iv_splash = (ImageView) findViewById(R.id.splash_iv);
	}

	/**
	 * 自訂淡出效果
	 */
	private Animation setupSceneTransition() {
		Animation mAnimation = AnimationUtils.loadAnimation(this, R.anim.fade);
		mAnimation.setRepeatCount(0);
		mAnimation.startNow();
		// Fill before and after keep the fade's first frame until it starts and hold its last
		// frame once it ends, so the image does not snap back while the next screen opens.
		mAnimation.setFillBefore(true);
		mAnimation.setFillAfter(true);
		mAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The shelf branch passes the last package kept in global to goShelf; any other
				// place value, including one never set to "Shelf", goes to the main page.
				if (global.getWhereAmI().equals("Shelf")) {
					// 回到書架
					ActivityManager.goShelf(global, global.getLastPackage());
				} else {
					// 回到書店首頁
					ActivityManager.goMainPage(global);
				}
			}
		});
		return mAnimation;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		comScore.onEnterForeground();
	}

	@Override
	protected void onStop() {
		super.onStop();
		comScore.onExitForeground();
	}
}
