/*
 * Shows the bookshelf of the last opened package, loading its shelf data in the background and
 * listing books by author, title or time in grid or list form. Shelf data comes from the API when
 * a network is available or from a cached file otherwise, is parsed into ShelfData, handed to the
 * tag helper, and rendered by rebuilding both adapters in updateListData. A search bar filters
 * books into a single result section, and the back key closes the drawer, introduction, search bar
 * and tag panel one at a time before leaving. Receivers registered per book for download success
 * live until onDestroy unregisters them.
 */
package com.galmebex.dp.books.android.shelf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.galmebex.dp.books.android.SendBroadcast;
import com.galmebex.dp.books.android.base.BaseActivity;
import com.galmebex.dp.books.android.drawer.DrawerManager;
import com.galmebex.dp.books.android.global.PublicFunc;
import com.galmebex.dp.books.android.manager.ActivityManager;
import com.galmebex.dp.books.android.manager.FileManager;
import com.galmebex.dp.books.android.net.ApiConnect;
import com.galmebex.dp.books.android.net.ApiResponseParser;
import com.galmebex.dp.books.android.shelf.helper.IntroduceHelper;
import com.galmebex.dp.books.android.shelf.helper.TagHelper;
import com.galmebex.dp.books.android.variable.BookData;
import com.galmebex.dp.books.android.variable.PackageData;
import com.galmebex.dp.books.android.variable.SectionData;
import com.galmebex.dp.books.android.variable.ShelfData;
import com.galmebex.dp.books.fridayreading.android.R;

import java.io.IOException;
import java.util.ArrayList;

public class ShelfActivity extends BaseActivity {

	private DrawerLayout drawerLayout;
	private ShelfGridAdapter gAdapter;
	private ShelfListAdapter lAdapter;
	private ShelfHelper shelfHelper;
	private ShelfData shelfData = new ShelfData();
	private PackageData packageData;
	private DrawerManager drawerManager;
	private ImageButton ib_drawer, ib_back, ib_mode, ib_tag, ib_reload,
			ib_search, search_ib_back;
	private RelativeLayout searchbar, searchCover;
	private SearchView mSearchView;
	private TextView tv_title;
	private ExpandableListView mListView;
	private boolean isModeList = false;
	private View mTagView, mIntroduceView;
	private TagHelper tagHelper;
	private IntroduceHelper introduceHelper;
	private ArrayList<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shelf_main);
		global.setWhereAmI("Shelf");

		packageData = global.getLastPackage();

		// Without a package there is nothing to show, so the screen goes to the main page before
		// any helper or view is set up.
		if (packageData == null) {
			ActivityManager.goMainPage(global);
			return;
		}
		shelfHelper = new ShelfHelper(global, this, packageData);
		// Views must be found before the tag, drawer and introduction helpers are built, since
		// each is given a view from this step.
		initFindViewById();
		tagHelper = new TagHelper(global, packageData.getName());
		tagHelper.initTagView(mTagView);
		drawerManager = new DrawerManager(global, drawerLayout);

		tagHelper.setButtonType();
		tagHelper.setButtonOrder(false);
		tagHelper.setButtonReader();

		introduceHelper = new IntroduceHelper(global, mIntroduceView);

		loadServerData();
	}

	@Override
	protected void onStart() {
		super.onStart();
		global.setActivity(mActivity);
	}

	@Override
	protected void onPause() {
		super.onPause();
		drawerManager.close();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters every receiver that putReceiver added during the activity's life.
		for (int i = 0; i < receivers.size(); i++) {
			unregisterReceiver(receivers.get(i));
		}
	}

	public void updateListData() {
		// For an order value other than these three, the adapters built on the previous call stay
		// in place.
		switch (tagHelper.getShelfOrder()) {
		case "OrderAuthor":
			gAdapter = new ShelfGridAdapter(global, shelfHelper,
					shelfData.getAuthorSection(), tagHelper.getBookType(),
					tagHelper.getReadType());
			lAdapter = new ShelfListAdapter(global, shelfHelper,
					shelfData.getAuthorSection(), tagHelper.getReadType());
			break;
		case "OrderSection":
			gAdapter = new ShelfGridAdapter(global, shelfHelper,
					shelfData.getTitleSection(), tagHelper.getBookType(),
					tagHelper.getReadType());
			lAdapter = new ShelfListAdapter(global, shelfHelper,
					shelfData.getTitleSection(), tagHelper.getReadType());
			break;
		case "OrderTime":
			gAdapter = new ShelfGridAdapter(global, shelfHelper,
					shelfData.getTimeSection(), tagHelper.getBookType(),
					tagHelper.getReadType());
			lAdapter = new ShelfListAdapter(global, shelfHelper,
					shelfData.getTimeSection(), tagHelper.getReadType());
			break;
		}
		if (isModeList) {
			mListView.setAdapter(lAdapter);
		} else {
			mListView.setAdapter(gAdapter);
		}
		// Every group is expanded using the list adapter's group count, whichever adapter is
		// shown; groups can't be collapsed because group clicks are consumed.
		for (int i = 0; i < lAdapter.getGroupCount(); i++) {
			mListView.expandGroup(i);
		}
		mSearchView.clearFocus();
	}

	/**
	 * Search results form one section, so only group 0 is expanded and the tag panel is hidden.
	 */
	public void updateListData(SectionData data) {
		gAdapter = new ShelfGridAdapter(global, shelfHelper, data,
				tagHelper.getBookType(), tagHelper.getReadType());
		lAdapter = new ShelfListAdapter(global, shelfHelper, data,
				tagHelper.getReadType());
		if (isModeList) {
			mListView.setAdapter(lAdapter);
		} else {
			mListView.setAdapter(gAdapter);
		}
		mTagView.setVisibility(View.GONE);
		mListView.expandGroup(0);
	}

	private void initFindViewById() {
		thisPlace = "Shelf";
		global.saveNowPlace(thisPlace);

		drawerLayout = (DrawerLayout) findViewById(R.id.Main_drawer);

		ib_back = (ImageButton) findViewById(R.id.shelf_ib_back);
		ib_back.setOnClickListener(onClickListener);
		ib_drawer = (ImageButton) findViewById(R.id.shelf_ib_drawer);
		ib_drawer.setOnClickListener(onClickListener);
		ib_reload = (ImageButton) findViewById(R.id.shelf_ib_reload);
		ib_reload.setOnClickListener(onClickListener);
		ib_mode = (ImageButton) findViewById(R.id.shelf_ib_mode);
		ib_mode.setOnClickListener(onClickListener);
		ib_tag = (ImageButton) findViewById(R.id.shelf_ib_tag);
		ib_tag.setOnClickListener(onClickListener);
		ib_search = (ImageButton) findViewById(R.id.shelf_ib_search);
		ib_search.setOnClickListener(onClickListener);
		tv_title = (TextView) findViewById(R.id.shelf_title);
		tv_title.setText(packageData.getName());
		mListView = (ExpandableListView) findViewById(R.id.shelf_elist);
		mListView.setGroupIndicator(null);
		mListView.setFocusable(false);
		mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Returning true consumes the click, which keeps each group expanded.
				return true;
			}
		});
		mTagView = findViewById(R.id.shelf_tag_block);
		// A null listener still makes the panel clickable, so taps on it don't fall through to the
		// list below.
		mTagView.setOnClickListener(null);
		mIntroduceView = findViewById(R.id.shelf_introduce);
		mIntroduceView.setOnClickListener(null);

		searchbar = (RelativeLayout) findViewById(R.id.shelf_searchbar);
		searchCover = (RelativeLayout) findViewById(R.id.search_cover);
		searchCover.setOnClickListener(onClickListener);
		mSearchView = (SearchView) findViewById(R.id.searchview);
		mSearchView.setQueryHint("搜尋書名、作者");
		PublicFunc.removeFocus(mActivity, mSearchView);
		// Keeps the search field expanded instead of showing only its icon.
		mSearchView.onActionViewExpanded();
		search_ib_back = (ImageButton) findViewById(R.id.search_ib_back);
		search_ib_back.setOnClickListener(onClickListener);
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				startSearchQuery();
				// Returning false leaves the default submit handling to SearchView.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});
	}

	private void startSearchQuery() {
		// The query is read before openSearch, because closing the shown bar clears the query
		// text.
		String searchKey = mSearchView.getQuery().toString();
		openSearch();
		SectionData searchData = new SectionData("搜尋結果");
		// Only the time section is scanned; a book matches when its author or title contains the
		// key as a case-sensitive substring, and an empty key matches every book.
		for (int i = 0; i < shelfData.getTimeSection().getBooks().size(); i++) {
			BookData bookData = shelfData.getTimeSection().getBooks().get(i);
			if (bookData.getAuthor().contains(searchKey)
					|| bookData.getTitle().contains(searchKey)) {
				searchData.addBook(bookData);
			}
		}
		updateListData(searchData);
	}

	private void openSearch() {
		// Toggles the bar: closing it clears the query without submitting and removes focus.
		if (searchbar.isShown()) {
			searchbar.setVisibility(View.GONE);
			mSearchView.setQuery("", false);
			PublicFunc.removeFocus(mActivity, mSearchView);
		} else {
			searchbar.setVisibility(View.VISIBLE);
		}
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.shelf_ib_drawer:
				drawerManager.open();
				break;
			case R.id.shelf_ib_back:
				ActivityManager.goMainPage(global);
				break;
			case R.id.shelf_ib_tag:
				mTagView.setVisibility(View.VISIBLE);
				break;
			case R.id.shelf_ib_search:
				openSearch();
				break;
			case R.id.shelf_ib_mode:
				// The button icon shows the mode a tap would switch to, so list mode shows the
				// grid icon.
				if (isModeList) {
					isModeList = false;
					ib_mode.setImageResource(R.drawable.btn_shelf_list);
				} else {
					isModeList = true;
					ib_mode.setImageResource(R.drawable.btn_shelf_grid);
				}
				updateListData();
				break;
			case R.id.shelf_ib_reload:
				// Reloading needs a network; offline the cached shelf stays on screen with an
				// alert.
				if (checkNetworks()) {
					loadServerData();
				} else {
					showAlert(null, "離線狀態無法更新，請重新確認連線");
				}
				break;
			case R.id.search_ib_back:
				openSearch();
				break;
			case R.id.search_cover:
				openSearch();
				break;
			}
		}
	};

	public void loadServerData() {
		// A new task is built on each call because an AsyncTask can run only once.
		getShelfDataFromAPI = new GetShelfDataFromAPI();
		getShelfDataFromAPI.execute();
	}

	public void openIntroduceView(BookData bookData) {
		introduceHelper.introduceBook(bookData, tagHelper.getReadType());
		introduceHelper.openIntroduce();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateListData();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean isDo = true;
		// Back closes the topmost layer in the order drawer, introduction, search bar, tag panel,
		// and leaves for the main page only when none is open; it returns false, while any other
		// key returns true.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			isDo = false;
			if (drawerManager.isOpen()) {
				drawerManager.close();
			} else if (mIntroduceView.isShown()) {
				introduceHelper.openIntroduce();
			} else if (searchbar.isShown()) {
				openSearch();
			} else if (mTagView.isShown()) {
				mTagView.setVisibility(View.GONE);
			} else {
				ActivityManager.goMainPage(global);
			}
		}
		return isDo;
	}

	@Override
	protected void onResume() {
		super.onResume();
		PublicFunc.removeFocus(mActivity, mSearchView);
		shelfHelper.resetOpenFile();
	}

	public void reloadData() {
		// Going through the reload button applies the same network check as a user tap.
		ib_reload.performClick();
	}

	public String getBookType() {
		return tagHelper.getBookType();
	}

	public void openBook(BookData bookData) {
		shelfHelper.openBook(bookData);
	}

	private GetShelfDataFromAPI getShelfDataFromAPI;

	private class GetShelfDataFromAPI extends AsyncTask<Void, Void, String> {

		/**
		 * The book type is captured when the task is built and used to parse the response.
		 */
		String bookType = tagHelper.getBookType();

		@Override
		protected String doInBackground(Void... params) {
			showWaitAlertDialog(getString(R.string.getShelp));
			String response = "";
			// Online, the shelf comes from the API; offline, from the file named by getFileName,
			// and an IOException leaves the response empty.
			if (checkNetworks()) {
				response = ApiConnect.getShelfData(fridayUser,
						packageData.getID(), tagHelper.getReadType(),
						tagHelper.getBookType());
			} else {
				try {
					response = FileManager.getStringFromFile(FileManager
							.pathShelf(fridayUser, getFileName()));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return response;
		}

		@Override
		protected void onPostExecute(String res) {
			hideWaitAlertDialog();
			shelfData = ApiResponseParser.getApiParser()
					.parseShelfResponseShelf(res, bookType);
			tagHelper.setTagData(shelfData);
			updateListData();
			// The cache is written only for a non-empty response that parsed into data while still
			// online, so the file keeps the last good shelf.
			if (res.length() > 0 && shelfData.hasData()) {
				if (checkNetworks())
					FileManager.saveShelfData(fridayUser, getFileName(), res);
			}
			if (!checkNetworks())
				showToast("請確認網路連線以更新書櫃");
		}

	};

	private String getFileName() {
		// Each book type, package and read type gets its own cache file; for example type "b", ID
		// "7" and read type "udf" give "b7_udf".
		return tagHelper.getBookType() + packageData.getID() + "_"
				+ tagHelper.getReadType();
	}

	/**
	 * Hides the given cover once a download-success broadcast names this book and the book is
	 * stored for the current read type; each call registers a new receiver held until onDestroy.
	 */
	public void putReceiver(final BookData bookData, final View cover) {
		BroadcastReceiver receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent data) {
				String id = data.getStringExtra("bookID");
				if (bookData.getItemId().equals(id)
						&& bookData.isDownloaded(global,
								tagHelper.getReadType())) {
					cover.setVisibility(View.INVISIBLE);
				}
			}
		};
		registerReceiver(receiver, new IntentFilter(
				SendBroadcast.TAG_DOWNLOAD_SUCCESS));
		receivers.add(receiver);
	}

}
