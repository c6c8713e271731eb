/*
 * Full-screen help pager. Each time the activity starts, it reads the help image names from a
 * string array and adds one dot indicator per image. It then hands a 1-based position-to-name map
 * to HelpPagerAdapter, whose PageFragments each show one drawable. Selecting a page recolours the
 * dots and relabels the pass button, which finishes the activity just as the back key does.
 */
package com.galmebex.dp.books.android.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galmebex.dp.books.android.ga.GA;
import com.galmebex.dp.books.android.global.GlobalVariable;
import com.galmebex.dp.books.android.global.PublicFunc;
import com.galmebex.dp.books.fridayreading.android.R;

import java.util.HashMap;

public class HelpActivity extends FragmentActivity
{
	private Activity              mActivity;
	private GlobalVariable        global;
	
	private ViewPager             mViewPager;
    private HelpPagerAdapter      mAdapter;
    private LinearLayout          dotBlock;          // 頁面指示點
    
	private TextView              tv_pass;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); // 不顯示標題列
		this.setContentView(R.layout.help_mian);
		GA.setHelp(this);
		
		global = (GlobalVariable) getApplication();
		// HelpActivity is not a BaseActivity and never stores itself in global, so mActivity is
		// the screen that was current before it; the dots and colours use that activity as their
		// context.
		mActivity = global.getActivity();
		initFindViewById();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// Running this in onStart rather than onCreate rebuilds the dots and the adapter every
		// time the screen becomes visible again.
		setHintImages(getResources().getStringArray(R.array.help_main_images));
	}

	private void initFindViewById()
	{
		tv_pass = (TextView) findViewById(R.id.help_tv_pass);
		tv_pass.setOnClickListener(onClickListener);
		
		mViewPager = (ViewPager) findViewById(R.id.help_viewPager);
		dotBlock = (LinearLayout) findViewById(R.id.help_dot_block);
	}
	
	private View.OnClickListener onClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.help_tv_pass:
					finish();
					break;
			}
		}
	};
	
	@Override
  	public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
        	case KeyEvent.KEYCODE_BACK: // 按返回鍵
        		finish();
        		return false;
		}
        return true;
    }

	public void setHintImages(String[] hintImages)
	{
		// Old dots are removed first so repeated calls don't stack indicators; dot i corresponds
		// to pager position i.
		dotBlock.removeAllViewsInLayout();
		for (int i = 0; i < hintImages.length; i++)
		{
			dotBlock.addView(this.newDot(i));
		}
		HashMap<Integer, String> imageHashMap = this.constructImageHashMap(hintImages);
		mAdapter = new HelpPagerAdapter(getSupportFragmentManager(), getPackageName(), imageHashMap);
		mViewPager.setAdapter(mAdapter);

		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}

			@Override
			public void onPageSelected(int position)
			{
				for (int i = 0; i < dotBlock.getChildCount(); i++)
				{
					final TextView dot = (TextView) dotBlock.getChildAt(i);
					// Light grey marks the current page and white marks the others, the same
					// scheme newDot uses for page 0 when the pager first appears.
					if (i == position){
						dot.setTextColor(PublicFunc.getColor(mActivity, R.color.text_lightgray));
					}
					else
					{
						dot.setTextColor(PublicFunc.getColor(mActivity, R.color.text_white));
					}
				}
				// With three images the dots are 0 to 2, so position 2 is the last page and the
				// button reads finish; any earlier page reads skip.
				if(position == dotBlock.getChildCount() -1 ){
					//最後一頁改為完成
					tv_pass.setText("完成 》");
				}
				else {
					tv_pass.setText("略過 》");
				}
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{
			}
		});
	}

	private HashMap<Integer, String> constructImageHashMap(String[] images)
	{
		HashMap<Integer, String> imageHashMap = new HashMap<Integer, String>();
		int i = 0;
		// Keys start at 1 because i is pre-incremented, so ["a","b"] becomes {1:a, 2:b}. An empty
		// array yields an empty map, and the adapter then reports no pages.
		if (images.length > 0)
		{
			for (String image : images)
			{
				imageHashMap.put(++i, image);
			}
			return imageHashMap;
		}
		return imageHashMap;
	}

	private TextView newDot(int i)
	{
		// Padding and text size scale with the device density from GlobalVariable; for example, a
		// density of 2.0 gives 16px side padding and a text size of 10sp.
		final int padding = (int) (8 * global.getDeviceDensity());
		TextView newdot = new TextView(mActivity);
		newdot.setPadding(padding, 0, padding, 0);
		newdot.setText("●");
		newdot.setTextSize(5 * global.getDeviceDensity());
		if (i == 0)
		{
			newdot.setTextColor(PublicFunc.getColor(mActivity, R.color.text_lightgray));
		}
		else
		{
			newdot.setTextColor(PublicFunc.getColor(mActivity, R.color.text_white));
		}
		return newdot;
	}
}
