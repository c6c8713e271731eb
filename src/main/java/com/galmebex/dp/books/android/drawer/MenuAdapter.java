/*
 * Supplies the drawer's expandable list: one group per menu label, with children only under group
 * 1 when logged in, read live from global.getPackageList(). Icons and greyed labels follow the
 * login state at the moment each row is built. A state change therefore shows only after the list
 * redraws or a new adapter is set.
 */
package com.galmebex.dp.books.android.drawer;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmebex.dp.books.android.global.GlobalVariable;
import com.galmebex.dp.books.android.global.PublicFunc;
import com.galmebex.dp.books.android.variable.PackageData;
import com.galmebex.dp.books.fridayreading.android.R;

import java.util.List;

/**
 * <p>此Class為Drawer呈現內容順序的Adapter。</p>
 * */
class MenuAdapter extends BaseExpandableListAdapter {
	
	private Activity mActivity;
	private GlobalVariable global;
	private List<String> arrayMenuStr;
	private List<String> arrayMenuIconLogin;
	private List<String> arrayMenuIconNoLogin;
	
	private LayoutInflater inflater;
	
	/**
	 * <h1>Constructor of MenuAdapter</h1>
	 * @param global - Global Variable
	 * @param arrayMenuStr - Menu String List
	 * @param arrayMenuIconLogin - Menu Icon String List while Login
	 * @param arrayMenuIconNologin - Menu Icon String List while not Login
	 * */
	public MenuAdapter(GlobalVariable global,List<String> arrayMenuStr,List<String> arrayMenuIconLogin,List<String> arrayMenuIconNologin) {
		super();
		this.global = global;
		this.mActivity = global.getActivity();
		// The lists are kept by reference and indexed by group position, so both icon lists need
		// at least as many entries as arrayMenuStr.
		this.arrayMenuStr = arrayMenuStr;
		this.arrayMenuIconLogin = arrayMenuIconLogin;
		this.arrayMenuIconNoLogin = arrayMenuIconNologin;
		inflater = (LayoutInflater)mActivity.getSystemService(mActivity.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getGroupCount() {
		return arrayMenuStr.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Children exist only for group 1 while logged in. With three packages, for example, group
		// 1 has three children and every other group has none.
		if(global.isLogin() && groupPosition == 1){
			return global.getPackageList().size();
		}else{
			return 0;
		}
	}

	@Override
	public String getGroup(int groupPosition) {
		return arrayMenuStr.get(groupPosition);
	}

	@Override
	public PackageData getChild(int groupPosition, int childPosition) {
		
		// A position past the end is clamped to the last package: with 3 packages, childPosition 5
		// gives max 2 and returns index 2.
		int max = global.getPackageList().size() - 1;
		
		if(childPosition > max){
			return global.getPackageList().get(max);
		}else{
			return global.getPackageList().get(childPosition);
		}
		
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Every group and child id is 0 and hasStableIds is false, so the list cannot track rows
		// by id.
		return 0;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		// Each call inflates a new row instead of reusing convertView.
		View v = inflater.inflate(R.layout.drawer_item, null);
		
		View lineS = v.findViewById(R.id.drawer_line_s);
		View lineL = v.findViewById(R.id.drawer_line_l);
		ImageView iv_icon = (ImageView) v.findViewById(R.id.drawer_item_icon);
		TextView tv_title = (TextView)v.findViewById(R.id.drawer_item_tv);
		
		if(global.isLogin()){
			iv_icon.setImageResource(PublicFunc.getImageID(mActivity, arrayMenuIconLogin.get(groupPosition)));
		}else{
			iv_icon.setImageResource(PublicFunc.getImageID(mActivity, arrayMenuIconNoLogin.get(groupPosition)));
		}
		
		tv_title.setText(arrayMenuStr.get(groupPosition));
		
		// Groups 1 to 3 are greyed while logged out, matching the entries that need an account.
		if(!global.isLogin()){
			if(groupPosition == 1 || groupPosition == 2 ||groupPosition == 3){
				tv_title.setTextColor(PublicFunc.getColor(mActivity, R.color.text_lightgray));
			}
		}
		
		// Groups 0 and 1 show the long divider and the others show the short one. When group 1 is
		// expanded while logged in, its long divider is hidden because its last child draws one.
		if(groupPosition == 0 || groupPosition == 1){
			lineS.setVisibility(View.GONE);
			lineL.setVisibility(View.VISIBLE);
			
			if(groupPosition == 1){
				if(global.isLogin()){
					
					if(isExpanded){
						lineL.setVisibility(View.GONE);
					}else{
						lineL.setVisibility(View.VISIBLE);
					}
					
				}
			}
			
		}else{
			lineS.setVisibility(View.VISIBLE);
			lineL.setVisibility(View.GONE);
		}
		
		return v;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
		View v = inflater.inflate(R.layout.drawer_child, null);
		
		View line = v.findViewById(R.id.drawer_line);
		TextView tv_title = (TextView)v.findViewById(R.id.drawer_child_tv);
		
		tv_title.setText(getChild(groupPosition, childPosition).getName());
		
		// Only the last child, at getChildrenCount minus one, shows its divider, which closes off
		// the package block.
		if(childPosition == getChildrenCount(groupPosition) - 1){
			line.setVisibility(View.VISIBLE);
		}else{
			line.setVisibility(View.GONE);
		}
		
		return v;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
