/*
 * Adapts a list of note records for a ListView, giving each record one catalog_row with its
 * toString() text and a notes icon. It reads straight from the caller's list, so the rows track
 * that list.
 */
package com.galmebex.dp.books.android.reader;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmebex.dp.books.android.variable.SyncNoteData;
import com.galmebex.dp.books.fridayreading.android.R;

import java.util.ArrayList;
import java.util.List;

class NoteAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	/**
	 * The caller's list replaces this empty one in the constructor and is not copied.
	 */
	private List<SyncNoteData> datas = new ArrayList<SyncNoteData>();

	public NoteAdapter(Activity context, List<SyncNoteData> datas) {
		inflater = LayoutInflater.from(context);
		this.datas = datas;
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public SyncNoteData getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// All rows share id 0, so clicks must be resolved by position.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SyncNoteData nd = getItem(position);
		// A fresh row is inflated on every call; convertView is never reused.
		View v = inflater.inflate(R.layout.catalog_row, null);
		TextView tv_item = (TextView) v.findViewById(R.id.catalog_row_tv);
		tv_item.setText(nd.toString());
		ImageView iv = (ImageView) v.findViewById(R.id.catalog_row_iv);
		// Unlike the layout default, the icon is set to the notes drawable.
		iv.setImageResource(R.drawable.icon_notes_1);
		iv.setVisibility(View.VISIBLE);

		return v;

	}

}
