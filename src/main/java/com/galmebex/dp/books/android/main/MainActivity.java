/*
 * Hosts the store's web pages in a WebView, with a native action bar, a search bar, a side drawer
 * and two offline overlays. onCreate binds the views, builds OfflineHelper and DrawerManager, then
 * calls goMainPage. goMainPage loads the home page when online; offline, it shows the
 * purchased-package list to a logged-in user and the offline notice otherwise. The WebViewClient
 * routes each navigation: ad links, login and buy pages go to native screens, pages outside the
 * store go to the browser, and store pages load here after a network check. When a page finishes,
 * the action bar switches between logo mode and title mode, and analytics events are sent from the
 * URL's query parameters.
 */
package com.galmebex.dp.books.android.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.galmebex.dp.books.android.base.BaseActivity;
import com.galmebex.dp.books.android.drawer.DrawerManager;
import com.galmebex.dp.books.android.ga.GA;
import com.galmebex.dp.books.android.global.Key;
import com.galmebex.dp.books.android.global.PublicFunc;
import com.galmebex.dp.books.android.global.SuperURL;
import com.galmebex.dp.books.android.global.WebAppInterface;
import com.galmebex.dp.books.android.manager.ActivityManager;
import com.galmebex.dp.books.android.net.ApiConnect;
import com.galmebex.dp.books.android.variable.PackageData;
import com.galmebex.dp.books.fridayreading.android.R;

@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends BaseActivity
{
	/**
	 * Base URL for searches; getPackageString rewrites it to SuperURL.SEARCH + pid + "&keyword="
	 * once a page with a pid finishes, so later searches are scoped to that package.
	 */
	private String		URL_SEARCH			= SuperURL.SEARCH;
	/**
	 * Text of the last submitted query, read from the search view before the bar is cleared.
	 */
	private String		URL_SEARCH_KEY		= "";
	/**
	 * Package id from the last finished page whose URL had a pid parameter; the shelf button uses
	 * it to choose which shelf to open.
	 */
	private String		pid					= "";

	private DrawerLayout	drawerLayout;
	private RelativeLayout	actionbar;
	private ImageView		iv_logo;
	private ImageButton		ib_drawer, ib_back, ib_search;
	private Button			btn_shelf, btn_buy;
	private TextView		tv_title;
	
	private View				mOfflineMain, mOffline, mSearchBar;
	private SearchView 			mSearchView;
	private ImageButton 		ib_searchBack;
	private View 				searchCover;
	private WebView				mWebView;
	
	private OfflineHelper		offlineHelper;
	private DrawerManager		drawerManager;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.friday_main );

		GA.setMainPage( mActivity );
		global.setWhereAmI( "MainPage" );
	    
	    // 首次開啟，出現說明頁
	    if( checkFirstIn( "FridayFirstIn" ) ){
	    	showHelpAlert();
	    }
		
		// Views must be bound first: OfflineHelper needs mOfflineMain, and goMainPage uses
		// mWebView and the offline views.
		initFindViewById();
		
		offlineHelper = new OfflineHelper(global, mOfflineMain);
		drawerManager = new DrawerManager( global , drawerLayout );
		goMainPage();
		
		//未登入商品列表下載
		new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				// Fetched on a background thread so onCreate does not wait for the network.
				ApiConnect.getNoLoginPackageList( global );
			}
		} ).start();
		
	}
	
	private void initFindViewById(){
		actionbar = (RelativeLayout)findViewById( R.id.main_actionbar );
		drawerLayout = (DrawerLayout)findViewById( R.id.FridayMainDrawer );
		ib_drawer = (ImageButton)findViewById( R.id.main_ib_drawer );
		ib_drawer.setOnClickListener( onClickListener );
		ib_back = (ImageButton)findViewById( R.id.main_ib_back );
		ib_back.setOnClickListener( onClickListener );
		ib_search = (ImageButton)findViewById( R.id.main_ib_search );
		ib_search.setOnClickListener( onClickListener );
		iv_logo = (ImageView)findViewById( R.id.main_iv_logo );
		iv_logo.setOnClickListener( onClickListener );
		btn_shelf = (Button)findViewById( R.id.main_btn_shelf );
		btn_shelf.setOnClickListener( onClickListener );
		btn_buy = (Button)findViewById( R.id.main_btn_buy );
		btn_buy.setOnClickListener( onClickListener );
		tv_title = (TextView)findViewById( R.id.main_tv_title );
		
		mWebView = (WebView)findViewById( R.id.main_wv );
		// JavaScript and DOM storage let the store pages run their scripts, and the "Android"
		// interface below exposes WebAppInterface to those scripts.
		mWebView.getSettings().setJavaScriptEnabled( true );
		mWebView.getSettings().setDomStorageEnabled( true );
		mWebView.getSettings().setBuiltInZoomControls( false );
		mWebView.getSettings().setDisplayZoomControls( false );
		mWebView.getSettings().setSupportZoom( false );
		mWebView.addJavascriptInterface( new WebAppInterface( MainActivity.this ) , "Android" );
		mWebView.setWebViewClient( new mainWebViewClient() );
		
		mOffline = findViewById( R.id.main_offline );
		// A null listener still makes the view clickable, so the overlay takes taps instead of
		// passing them to the web view below; the same holds for the offline list and the search
		// bar.
		mOffline.setOnClickListener(null);
		
		mOfflineMain = findViewById( R.id.main_offlinemain );
		mOfflineMain.setOnClickListener(null);
		
		mSearchBar = findViewById( R.id.main_searchbar );
		ib_searchBack = (ImageButton)findViewById( R.id.search_ib_back );
		searchCover = findViewById( R.id.search_cover );
		searchCover.setOnClickListener( onClickListener );
		ib_searchBack.setOnClickListener( onClickListener );
		mSearchBar.setOnClickListener(null);
		
		mSearchView = (SearchView) findViewById(R.id.searchview);
		PublicFunc.removeFocus( mActivity , mSearchView );
		// Expands the search view so its text field shows at once, without a tap on the search
		// icon.
		mSearchView.onActionViewExpanded();
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

	           @Override
	           public boolean onQueryTextSubmit(String query)
	           {
					// Without network the search is not sent, and the offline notice replaces the
					// web view.
					if( checkNetworks() ){
						hasNetwork();
						startSearchQuery();
					}else{
						mWebView.setVisibility( View.GONE );
						mOffline.setVisibility( View.VISIBLE );
					}
	               // Returning false lets the SearchView run its default submit handling as well.
	               return false;
	           }

			@Override
			public boolean onQueryTextChange( String newText )
			{
				return false;
			}
	       });

		setShowLogo();
	}
	
	/**
	 * The query must be read before openSearch, which hides the visible bar and clears its text.
	 * Example: "cat dog" is encoded to "cat%20dog" and appended to URL_SEARCH.
	 */
	private void startSearchQuery(){
		URL_SEARCH_KEY = mSearchView.getQuery().toString();
		openSearch();
		String url = URL_SEARCH + Uri.encode( URL_SEARCH_KEY );
		mWebView.loadUrl( url );
	}
	
	/**
	 * Toggles the search bar. When it is shown, this hides it, empties the query without
	 * submitting and drops focus; otherwise it shows the bar.
	 */
	private void openSearch()
	{
		if( mSearchBar.isShown() )
		{
			mSearchBar.setVisibility( View.GONE );
			mSearchView.setQuery( "", false );
			PublicFunc.removeFocus( mActivity , mSearchView );
		}
		else
			mSearchBar.setVisibility( View.VISIBLE );
	}
	
	/**
	 * Logo mode, for the home and buy pages: only the logo shows, plus the buy button when online;
	 * back, search and shelf are hidden.
	 */
	private void setShowLogo(){
		actionbar.setVisibility( View.VISIBLE );
		ib_back.setVisibility( View.GONE );
		ib_search.setVisibility( View.GONE );
		btn_shelf.setVisibility( View.GONE );
		
		iv_logo.setVisibility( View.VISIBLE );
		tv_title.setVisibility( View.GONE );
		if( checkNetworks() ){
			btn_buy.setVisibility( View.VISIBLE );
		}else{
			btn_buy.setVisibility( View.GONE );
		}
	}
	
	/**
	 * Title mode, for other pages: back, search, shelf and the package title show, and the logo
	 * and buy button are hidden.
	 */
	private void setUnshowLogo(){
		actionbar.setVisibility( View.VISIBLE );
		ib_back.setVisibility( View.VISIBLE );
		ib_search.setVisibility( View.VISIBLE );
		btn_shelf.setVisibility( View.VISIBLE );
		
		iv_logo.setVisibility( View.GONE );
		tv_title.setVisibility( View.VISIBLE );
		btn_buy.setVisibility( View.GONE );
	}
	
	/**
	 * Stores the pid parameter in the pid field as a side effect. When pid is non-empty, it scopes
	 * URL_SEARCH to it and returns the package name; otherwise it returns "" and URL_SEARCH keeps
	 * its previous value.
	 */
	private String getPackageString( String url ){
		Uri uri = Uri.parse( url );
		String pString = "";
		pid = uri.getQueryParameter( "pid" );
		if( pid!=null && pid.length()>0 ){
			URL_SEARCH = SuperURL.SEARCH + pid + "&keyword=";
			pString = getPackageName( pid );
		}
		return pString;
	}
	
	/**
	 * Looks the id up in the no-login package list and returns "" when there is no entry.
	 */
	private String getPackageName( String pid ){
		String pName = "";
		PackageData data = global.getNoLoginPackageListData( pid );
		if( data != null ){
			pName = data.getName();
		}
		return pName;
	}
	
	/**
	 * Sends analytics according to which parameters are present. Example: "?pid=3&iid=12" sends a
	 * book event for package 3; "?pid=3" alone sends a project event; a cid sends a book-type
	 * event. A URL with both iid and cid sends two events.
	 */
	private void getURLtag( String url ){
		String tpid = getURLtag( url , "pid" );
		String tiid = getURLtag( url , "iid" );
		String tcid = getURLtag( url , "cid" );
		String sort = getURLtag( url , "sort" );
		sort = Key.getStringBookType( sort );
		if( tpid.length()>0 && tiid.length()==0 && tcid.length()==0 && sort.length()==0 ){
			GA.setHomeProject( mActivity , getPackageName( tpid ) );
		}
		if( tiid.length()>0 ){
			GA.setHomeBook( mActivity , getPackageName( tpid ) , sort , tiid );
		}
		if( tcid.length()>0 ){
			GA.setHomeBookType( mActivity , getPackageName( tpid ) , tcid , sort );
		}
	}

	/**
	 * Returns "" instead of null for a missing or empty parameter, so callers can test its length
	 * without a null check.
	 */
	private String getURLtag( String url , String tag ){
		Uri uri = Uri.parse( url );
		String res = uri.getQueryParameter( tag );
		if( res==null || res.length()<= 0 )
		{
		    res = "";
		}
		return res;
	}
	
	private void unshowActionbar(){
		actionbar.setVisibility( View.GONE );
	}
	
	/**
	 * Opens the ad page only when online; otherwise it shows the network-error alert.
	 */
	public void goAD( String url ){
		if( checkNetworks() ){
			ActivityManager.openADPage( global , url );
		}else{
			showAlertNetworkError();
		}
	}
	
	/**
	 * Logo mode is kept for both the home URL and the buy URL.
	 */
	private boolean isHomePage( String url ){
		return SuperURL.equalsHome( url ) || SuperURL.equalsBuy( url );
	}
	
	private class mainWebViewClient extends WebViewClient{

		/**
		 * Always returns true, so the WebView never follows a link by itself. Store pages are
		 * loaded here with loadUrl after the network check, and the other branches send the link
		 * elsewhere.
		 */
		@Override
		public boolean shouldOverrideUrlLoading( WebView view , String url )
		{
			boolean should = true;
			if( SuperURL.isAD( url ) ){
				goAD( url );
			}else if( SuperURL.equalsLogin( url ) )
			{
				// The login screen opens natively, and goBack moves the web view off the login
				// URL.
				ActivityManager.openLoginPage( mActivity );
				goBack();
				should = true;
			}else if( !SuperURL.isStore( url ) ){
				// A page outside the store opens in the browser, away from this view's script interface.
				startActivity( new Intent( Intent.ACTION_VIEW , Uri.parse( url ) ) );
			}else{
				//load
				if( checkNetworks() ){
					hasNetwork();
					mWebView.loadUrl( url );
				}else{
					mWebView.setVisibility( View.GONE );
					// Hides the purchased-package list too, so only the offline notice shows.
					offlineHelper.close();
					mOffline.setVisibility( View.VISIBLE );
				}
			}
			return should;
		}

		@Override
		public void onPageStarted( WebView view, String url, Bitmap favicon )
		{
			// Loads started by loadUrl skip shouldOverrideUrlLoading, so login and buy pages are
			// also caught here. Loading is stopped, the native screen opens, and history steps
			// back when it can.
			super.onPageStarted( view , url , favicon );
            if(SuperURL.equalsLogin(url))
            {
        		ActivityManager.openLoginPage( mActivity );
        		view.stopLoading();
            	if(view.canGoBack()){
            		view.goBack();
            	}
            }else if(SuperURL.equalsBuy(url)){
            	ActivityManager.openBuyPage( global );
        		view.stopLoading();
            	if(view.canGoBack()){
            		view.goBack();
            	}
            }
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			// "?pid=" matches only when pid is the first query parameter; a URL with pid later
			// still gets title mode but keeps the previous title text.
			if( isHomePage( url ) ){
				setShowLogo();
			}else if( url.contains( "?pid=" ) ){
				tv_title.setText( getPackageString( url ) );
				setUnshowLogo();
			}else{
				setUnshowLogo();
			}
			// Runs for every finished page, the home page included.
			getURLtag( url );
		}

		@Override
		public void onReceivedError( WebView view, int errorCode, String description,
				String failingUrl )
		{
		}
		
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if( mWebView!=null )
		{
			if( global.isLogin() && (fridayUser == null || !fridayUser.isSuccess()) )
			{
				// 已登入但資料沒讀取成功
				// 重新 讀一次
				fridayUser = global.getUserData();
				// Refetches the purchased-package list on a background thread; the page reload and
				// drawer refresh below run at once, without waiting for that thread.
				new Thread( new Runnable()
				{
					@Override
					public void run()
					{
						ApiConnect.getPackageList( global , fridayUser );
					}
				} ).start();
				
				String url = mWebView.getUrl();
				mWebView.loadUrl( url );
				drawerManager.updateData();
			}
		}
		PublicFunc.removeFocus( mActivity , mSearchView );
	}

	@Override
	public boolean onKeyUp( int keyCode , KeyEvent event )
	{
		// Every key-up is reported as handled, so the back key never runs the default finish;
		// leaving goes through goBack and checkLeaveAPP.
		if( keyCode == KeyEvent.KEYCODE_BACK )
			goBack();
		return true;
	}
	
	/**
	 * Steps back in web history first. At the root, only the home page or a view with no URL
	 * reaches checkLeaveAPP; any other root page stays as it is.
	 */
	private void goBack(){
		if( mWebView.canGoBack() )
		{
			mWebView.goBack();
		}
		else if( mWebView.getUrl() == null || SuperURL.equalsHome( mWebView.getUrl().toString() ))
		{
			checkLeaveAPP();
		}
	}
	
	public void goMainPage(){
		// Refreshes the user data before the network check, so onResume compares against the
		// current user.
		fridayUser = global.getUserData();
		if( checkNetworks() ){
			hasNetwork();
			mWebView.loadUrl( SuperURL.HOME );
		}else{
			// Offline, a logged-in user gets the purchased-package list, and everyone else gets
			// the offline notice.
			if( global.isLogin() ){
				offlineHelper.open();
				mOffline.setVisibility( View.GONE );
				mWebView.setVisibility( View.GONE );
			}else{
				offlineHelper.close();
				mOffline.setVisibility( View.VISIBLE );
				mWebView.setVisibility( View.GONE );
			}
		}
		// Logo mode is set at once; onPageFinished sets it again when the home page loads.
		setShowLogo();
	}
	
	public void goLoginPage(){
		if( checkNetworks() ){
			hasNetwork();
			ActivityManager.openLoginPage( mActivity );
		}else{
			showAlertNetworkError();
		}
	}
	
	public void goBuyPage(){
		if( checkNetworks() ){
			hasNetwork();
			ActivityManager.openBuyPage( global );
		}else{
			showAlertNetworkError();
		}
	}
	
	/**
	 * Returns the screen to online mode: both offline overlays are hidden and the web view is
	 * shown.
	 */
	private void hasNetwork(){
		offlineHelper.close();
		mOffline.setVisibility( View.GONE );
		mWebView.setVisibility( View.VISIBLE );
	}
	
	private View.OnClickListener onClickListener = new View.OnClickListener(){

		@Override
		public void onClick( View v )
		{
			switch( v.getId() )
			{
				case R.id.main_ib_drawer:
					drawerManager.open();
					break;
				case R.id.main_ib_back:
					goBack();
					break;
				case R.id.main_iv_logo:
					if( checkNetworks() ){
						hasNetwork();
						mWebView.loadUrl( SuperURL.HOME );
					}
					break;
				case R.id.main_btn_shelf:
					// A user who is not logged in goes to the login page. For a logged-in user,
					// package "1" or any package in the purchased list opens its shelf; for "1"
					// without purchase data, the no-login entry is used instead. Otherwise a
					// dialog offers a subscription, and only its negative button opens the buy
					// page.
					if( global.isLogin() ){
						PackageData nodata = global.getPackageListData( pid );
						//read
						if( pid.equals( "1" ) || nodata!=null )
						{
							if( pid.equals( "1" ) && nodata==null ){
								nodata = global.getNoLoginPackageListData( pid );
							}
							ActivityManager.goShelf( global , nodata );
						}
						else{
							AlertDialog.Builder builder = new AlertDialog.Builder( mActivity );
					          // Hides the soft keyboard so it does not cover the dialog.
					          getWindow().setSoftInputMode( 
					        		  WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN );
							builder.setMessage( "立即訂閱，即可進入書櫃閱讀" );
							builder.setCancelable( false );
							builder.setPositiveButton( "取消" , null );
							builder.setNegativeButton( "立即訂閱" ,
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick( DialogInterface dialog , int which )
								{
									goBuyPage();
								}
							} );
							builder.show();
						}
					}else{
						goLoginPage();
					}
					break;
				case R.id.main_ib_search:
					openSearch();
					break;
				case R.id.main_btn_buy:
					goBuyPage();
					break;
				case R.id.search_ib_back:
					openSearch();
					break;
				case R.id.search_cover:
					openSearch();
			}
		}
	};
}
