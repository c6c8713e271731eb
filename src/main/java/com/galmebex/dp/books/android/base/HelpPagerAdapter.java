/*
 * Feeds help pages to the ViewPager from the 1-based image map, with one page per map entry.
 */
package com.galmebex.dp.books.android.base;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.HashMap;

public class HelpPagerAdapter extends FragmentPagerAdapter
{
	private HashMap<Integer, String> imageHashMap = null;
	private String packageName = null;
	
	public HelpPagerAdapter(FragmentManager fm, String packageName, HashMap<Integer, String> imageHashMap)
	{
		super(fm);
		this.packageName = packageName;
		this.imageHashMap = imageHashMap;
	}
	
	@Override
	public Fragment getItem(int position)
	{
		PageFragment pf = new PageFragment();
		// Pager positions are 0-based and the map keys 1-based, so position 0 reads key 1. A
		// missing key passes an empty name, and the page number handed on is the key itself.
		String imageName = imageHashMap.containsKey(position + 1) ? imageHashMap.get(position + 1) : "";
		pf = pf.create(position+1, packageName ,imageName);
		return pf;
	}
	
	@Override
	public int getCount() {
	  return imageHashMap.size();
	}
}
