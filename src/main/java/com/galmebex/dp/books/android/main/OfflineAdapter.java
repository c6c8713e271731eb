/*
 * Supplies the rows of the offline purchased-package list that OfflineHelper shows. The package
 * list is read from GlobalVariable once, in the constructor. Each row shows the package name and a
 * cover decoded from a stored base64 string, plus a button that opens that package's shelf.
 */
package com.galmebex.dp.books.android.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmebex.dp.books.android.global.GlobalVariable;
import com.galmebex.dp.books.android.global.PublicFunc;
import com.galmebex.dp.books.android.manager.ActivityManager;
import com.galmebex.dp.books.android.variable.PackageData;
import com.galmebex.dp.books.fridayreading.android.R;

import java.util.ArrayList;

class OfflineAdapter extends BaseAdapter
{
	private GlobalVariable global;
	private Activity mActivity;
	private ArrayList< PackageData > data = new ArrayList< PackageData >();
	private LayoutInflater inflater;
	
	public OfflineAdapter( GlobalVariable globalVariable ){
		global = globalVariable;
		mActivity = globalVariable.getActivity();
		inflater = (LayoutInflater)mActivity
				.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		// Read once here; OfflineHelper.open builds a new adapter each time it makes the list
		// visible.
		data = global.getPackageList();
	}

	@Override
	public int getCount()
	{
		return data.size();
	}

	@Override
	public PackageData getItem( int position )
	{
		return data.get( position );
	}

	@Override
	public long getItemId( int position )
	{
		// Ids are not used; every row reports 0.
		return 0;
	}

	@Override
	public View getView( int position , View convertView , ViewGroup parent )
	{
		// A fresh row is inflated on every call, so no state carries over between positions.
		View view = inflater.inflate( R.layout.view_offlinemain_item , null );
		final PackageData packageData = getItem( position );
		TextView tv_title = (TextView)view.findViewById( R.id.offlinemain_package_tv_title );
		tv_title.setText( packageData.getName() );
		Button btn_shelf = (Button)view.findViewById( R.id.offlinemain_package_btn );
		ImageView iv = (ImageView)view.findViewById( R.id.offlinemain_package_iv );
		// The cover comes from base64 kept in GlobalVariable under the picture URL; when none is
		// stored, the image view keeps its layout default.
		String base64 = global.getBase64( packageData.getPicURL() );
		if( base64 != null ){
			Bitmap bitmap = PublicFunc.convertBase64toBitmap( base64 );
			iv.setImageBitmap( bitmap );
		} 
		
		btn_shelf.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick( View v )
			{
				// packageData is final, so each listener keeps its own row's package.
				ActivityManager.goShelf( global , packageData );
			}
		});
		return view;
	}

}
