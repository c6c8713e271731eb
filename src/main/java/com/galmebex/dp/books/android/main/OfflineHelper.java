/*
 * Shows and hides the offline purchased-package list inside the given view, giving it a freshly
 * built OfflineAdapter each time it becomes visible.
 */
package com.galmebex.dp.books.android.main;

import android.view.View;
import android.widget.ListView;

import com.galmebex.dp.books.android.global.GlobalVariable;
import com.galmebex.dp.books.fridayreading.android.R;

public class OfflineHelper
{
	private GlobalVariable global;
	private OfflineAdapter mAdapter;
	private ListView mListView;
	private View offlineView;
	
	public OfflineHelper( GlobalVariable global , View offline ){
		this.global = global;
		offlineView = offline;
		mListView = (ListView)offlineView.findViewById( R.id.offlinemain_list );
	}
	
	public void open(){
		// isShown also counts hidden ancestors, so the adapter is rebuilt only when the list is
		// not already on screen; repeated open calls leave it as it is.
		if( ! offlineView.isShown() ){
			mAdapter = new OfflineAdapter( global );
			mListView.setAdapter( mAdapter );
			offlineView.setVisibility( View.VISIBLE );
		}
	}
	
	public void close(){
		if( offlineView.isShown() ){
			offlineView.setVisibility( View.GONE );
		}
	}
}
