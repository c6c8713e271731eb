/*
 * Feeds the left-hand section list from a ShelfData. Each row is inflated from shelf_tag_item and
 * shows the section's book count and title. Its marker icon shows only on the row whose position
 * equals TagHelper.nowTag. Row 0 always gets a fixed label instead of its section name.
 */
package com.galmebex.dp.books.android.shelf.helper;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmebex.dp.books.android.global.GlobalVariable;
import com.galmebex.dp.books.android.variable.SectionData;
import com.galmebex.dp.books.android.variable.ShelfData;
import com.galmebex.dp.books.fridayreading.android.R;

public class TagAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ShelfData shelfData ;
	public TagAdapter(GlobalVariable global ,ShelfData shelfData) {
		this.shelfData = shelfData ;
		Activity activity = global.getActivity();
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	@Override
	public int getCount() {
		// Count and items are read from shelfData on each call, so a redraw reflects the section
		// list as it stands at that moment.
		return shelfData.getAllSections().size() ;
	}

	@Override
	public SectionData getItem(int position) {
		return shelfData.getAllSections().get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SectionData sectionData = getItem(position);
		View view = inflater.inflate(R.layout.shelf_tag_item, null);
		ImageView iv_icon = ((ImageView) view.findViewById(R.id.tag_item_icon)) ;
		TextView tv_title = ((TextView) view.findViewById(R.id.tag_item_title)) ;
		TextView tv_count = ((TextView) view.findViewById(R.id.tag_item_count)) ;
		tv_count.setText(String.valueOf(sectionData.getBooks().size()));
		// nowTag is the static field that TagHelper changes on item clicks. INVISIBLE rather than
		// GONE keeps the icon's space, so the rows stay aligned.
		if (position == TagHelper.nowTag) {
			iv_icon.setVisibility(View.VISIBLE) ;
		} else {
			iv_icon.setVisibility(View.INVISIBLE) ;
		}
		// Only row 0 takes the fixed label; every other row shows its SectionData name.
		if (position == 0) {
			tv_title.setText("全部");
		} else {
			tv_title.setText(sectionData.getName());
		}
		return view ;
	}

}
