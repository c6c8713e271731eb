/*
 * Adapts a list of bookmark records for a ListView, giving each record one catalog_row with its
 * toString() text and a visible icon. It reads straight from the list it was given, so row count
 * and content track that list.
 */
package com.galmebex.dp.books.android.reader;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmebex.dp.books.android.variable.SyncMarkData;
import com.galmebex.dp.books.fridayreading.android.R;

import java.util.ArrayList;
import java.util.List;

class MarkAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	/**
	 * The empty initial list is replaced by the caller's list in the constructor; no copy is made.
	 */
	private List<SyncMarkData> datas = new ArrayList<SyncMarkData>();

	public MarkAdapter(Activity context, List<SyncMarkData> datas) {
		inflater = LayoutInflater.from(context);
		this.datas = datas;
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public SyncMarkData getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so callers must identify rows by position.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		SyncMarkData md = getItem(position);
		
		// A new row is inflated on every call and convertView is ignored.
		View v = inflater.inflate(R.layout.catalog_row, null);
		TextView tv_item = (TextView) v.findViewById(R.id.catalog_row_tv);
		tv_item.setText(md.toString());
		
		ImageView iv = (ImageView) v.findViewById(R.id.catalog_row_iv);
		// The icon keeps whatever drawable the row layout defines; only its visibility is set
		// here.
		iv.setVisibility(View.VISIBLE);

		return v;

	}

}
