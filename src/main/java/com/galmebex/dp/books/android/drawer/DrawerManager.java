/*
 * Drives the navigation drawer. The constructor reads menu labels and two icon-name lists from
 * resources, binds the header views, fills the login header and attaches a MenuAdapter whose group
 * 1 lists the user's packages. Group clicks go to DrawerMethod by position and then close the
 * drawer, while child clicks open a package's shelf. Opening the drawer while logged in fetches
 * packages on a background task, after which updateData rebuilds the header and the adapter.
 */
package com.galmebex.dp.books.android.drawer;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmebex.dp.books.android.global.GlobalVariable;
import com.galmebex.dp.books.android.global.PublicFunc;
import com.galmebex.dp.books.android.main.MainActivity;
import com.galmebex.dp.books.android.manager.ActivityManager;
import com.galmebex.dp.books.android.net.ApiConnect;
import com.galmebex.dp.books.android.variable.FridayUser;
import com.galmebex.dp.books.android.variable.PackageData;
import com.galmebex.dp.books.fridayreading.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>此Class為控制Drawer資料APDATES的Class。</p>
 * */
public class DrawerManager {
	
	private Activity mActivity;
	private DrawerLayout mDrawer;
	private GlobalVariable global;
	
	private List<String> menuStr;
	private List<String> menuIconLogin;
	private List<String> menuIconNoLogin;
	
	//Views
	private ExpandableListView mList;
	private ImageView iv_photo;
	private TextView tv_account;
	private Button btn_login;
	
	//Adapter
	private MenuAdapter mAdapter;
	
	/**
	 * <h1>Constructor of DrawerManager</h1>
	 * @param GlobalVariable globalVariable - GlobalVariable
	 * @param DrawerLayout v - DrawerLayout
	 * */
	public DrawerManager(GlobalVariable globalVariable,DrawerLayout v){
		
		global = globalVariable;
		mDrawer = v;
		mActivity = global.getActivity();
		
		// MenuAdapter reads the three arrays by position, so entry i of each one belongs to the
		// same menu group.
		menuStr = PublicFunc.getArray(mActivity, R.array.array_drawer);
		menuIconLogin = PublicFunc.getArray(mActivity, R.array.array_drawer_icon);
		menuIconNoLogin = PublicFunc.getArray(mActivity, R.array.array_drawer_icon_notLogin);
		
		// Views must be bound before checkIsLogin, which writes into btn_login, iv_photo and
		// tv_account.
		initFindByID(mDrawer);
		checkIsLogin();
		
		mAdapter = new MenuAdapter(global, menuStr, menuIconLogin, menuIconNoLogin);
		mList.setAdapter(mAdapter);
		// Group 1 holds the package children, and expanding it here keeps them visible because the
		// group click handler never collapses it.
		mList.expandGroup(1);
		
		mList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				
				PackageData packageData = mAdapter.getChild(groupPosition, childPosition);
				
				// This is a reference comparison. When the shelf already shows this same
				// PackageData object, only the drawer closes and the click is consumed; any other
				// case opens the shelf for that package and returns false.
				if(global.getWhereAmI().equals("Shelf")
				&& packageData == global.getLastPackage()){
					
					close();
					return true;
					
				}else{
					ActivityManager.goShelf(global, packageData);
				}
				
				return false;
			}
		});
		
		mList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				
				// Position picks the action: position 3, for example, runs selectDevice and then
				// closes the drawer. Position 1 returns true before close, so the package group
				// neither toggles nor closes the drawer. Returning true on every path stops
				// ExpandableListView from expanding or collapsing groups itself.
				switch (groupPosition) {
				case 0:
					DrawerMethod.selectHome(global);
					break;
					
				case 1:
					return true;

				case 2:
					DrawerMethod.selectRecode(global);
					break;
					
				case 3:
					DrawerMethod.selectDevice(global);
					break;
				
				case 4:
					DrawerMethod.selectBuy(global);
					break;
					
				case 5:
					DrawerMethod.selectHelp(global);
					break;
					
				case 6:
					DrawerMethod.selectFAQ(global);
					break;
					
				case 7:
					DrawerMethod.selectAbout(global);
					break;

				default:
					break;
				
				}
				close();
				return true;
			}
		});
		
	}
	
	/**
	 * Sets the header text, photo and button listener from the current login state. Each call
	 * replaces the previous listener, so calling it again after a login change is enough to switch
	 * the button's role.
	 */
	private void checkIsLogin(){
		
		if(global.isLogin()){
			
			final FridayUser fridayUser = global.getUserData();
			
			btn_login.setText("登出");
			iv_photo.setImageResource(R.drawable.ic_launcher);
			tv_account.setText(fridayUser.getAccount());
			
			btn_login.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					global.logout(fridayUser);
					
					// After logout the main page refreshes the drawer in place and reloads, while
					// the shelf leaves for the main page; any other screen gets no further action.
					if(global.getWhereAmI().equals("MainPage")){
						updateData();
						((MainActivity)mActivity).goMainPage();
						close();
						
					}else if(global.getWhereAmI().equals("Shelf")){
						ActivityManager.goMainPage(global);
					}
				}
			});
			
		}else{
			
			btn_login.setText("登入");
			iv_photo.setImageResource(R.drawable.nologin);
			tv_account.setText("");
			
			btn_login.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((MainActivity)mActivity).goLoginPage();
					close();
				}
			});
			
		}
		
	}
	
	private void initFindByID(View v){
		
		mList = (ExpandableListView) v.findViewById(R.id.drawer_list);
		iv_photo = (ImageView) v.findViewById(R.id.drawer_iv_photo);
		tv_account = (TextView) v.findViewById(R.id.drawer_tv_account);
		btn_login = (Button) v.findViewById(R.id.drawer_btn_login);
		
	}
	
	/**
	 * <h1>Close Drawer</h1>
	 * */
	public void close(){
		mDrawer.closeDrawer(Gravity.START);
	}
	
	/**
	 * <h1>Open Drawer</h1>
	 * */
	public void open(){
		mDrawer.openDrawer(Gravity.START);
		
		if(global.isLogin()){
			// A new task is created on each open because an AsyncTask instance can run only once.
			RefreshShelfs refreshShelfs = new RefreshShelfs();
			refreshShelfs.execute();
		}
		
	}
	
	/**
	 * <h1>Check Drawer is open?</h1>
	 * @return boolean - true:Open, false:Close
	 * */
	public boolean isOpen(){
		return mDrawer.isDrawerOpen(Gravity.START);
	}
	
	/**
	 * <h1>Update Data</h1>
	 * */
	public void updateData(){
		checkIsLogin();
		
		// A fresh adapter makes the list re-read group and child counts, but it also drops the
		// expansion state, so group 1 is expanded again.
		mAdapter = new MenuAdapter(global, menuStr, menuIconLogin, menuIconNoLogin);
		mList.setAdapter(mAdapter);
		mList.expandGroup(1);
	}
	
	private class RefreshShelfs extends AsyncTask<Void, Void, ArrayList<PackageData>>{

		@Override
		protected ArrayList<PackageData> doInBackground(Void... params) {
			
			// Without a network, the package list already held by global is returned instead of
			// calling the API.
			if(PublicFunc.checkNetwork(mActivity)){
				return ApiConnect.getPackageList(global, global.getUserData());
			}else{
				return global.getPackageList();
			}
			
		}
		
		@Override
		protected void onPostExecute(ArrayList<PackageData> result) {
			// updateData rebuilds from global rather than from result, and onPostExecute runs on
			// the UI thread, so view updates are allowed here.
			updateData();
		}
		
	}

}
