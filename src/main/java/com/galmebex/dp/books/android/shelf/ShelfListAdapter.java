/*
 * Feeds an ExpandableListView where each section is a header and each of its books is a child row
 * showing the cover, title, author and download status. Every row is inflated fresh and handed to
 * ShelfHelper.setClick, which owns the tap, long-press and open/download behaviour. Headers expand
 * their group when drawn, so all sections stay open. getCount adds up the books across all
 * sections.
 */
package com.galmebex.dp.books.android.shelf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmebex.dp.books.android.global.GlobalVariable;
import com.galmebex.dp.books.android.global.PublicFunc;
import com.galmebex.dp.books.android.variable.BookData;
import com.galmebex.dp.books.android.variable.SectionData;
import com.galmebex.dp.books.fridayreading.android.R;

import java.util.ArrayList;
import java.util.List;

public class ShelfListAdapter extends BaseExpandableListAdapter {
	private GlobalVariable global;
	private Activity mActivity;
	private LayoutInflater inflater;
	private ArrayList<SectionData> sections = new ArrayList<SectionData>();
	private ShelfHelper mShelfHelper;
	private String readType = "udf";
	private ArrayAdapter<String> clickListAdapter;

	public ShelfListAdapter(GlobalVariable global, ShelfHelper shelfhelper, SectionData sectionData, String readType) {
		this.global = global;
		this.mActivity = global.getActivity();
		this.mShelfHelper = shelfhelper;
		this.inflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.sections.add(sectionData);
		this.readType = readType;
		setListItem();
	}

	public ShelfListAdapter(GlobalVariable global, ShelfHelper shelfhelper,
			ArrayList<SectionData> sections,String readType) {
		this.global = global;
		this.mActivity = (ShelfActivity) global.getActivity();
		this.mShelfHelper = shelfhelper;
		// The caller's list is kept by reference, not copied.
		this.sections = sections;
		this.readType = readType;
		this.inflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setListItem();
	}
	
	private void setListItem() {
		List<String> listItem = new ArrayList<String>(PublicFunc.getArray(mActivity, R.array.array_shelf_longclick));
		clickListAdapter = new ArrayAdapter<String>(mActivity, android.R.layout.select_dialog_item, listItem);
	}

	/* 群組數目 */
	public int getGroupCount() {
		return sections.size();
	}

	/* 群組中子項目數目 */
	public int getChildrenCount(int groupPosition) {
		// One row per book, so a section with no books shows only its header.
		return sections.get(groupPosition).getBooks().size();
	}

	/* 取得特定群組 */
	public SectionData getGroup(int groupPosition) {
		return sections.get(groupPosition);
	}

	/* 取得特定群組中的子項目 */
	public BookData getChild(int groupPosition, int childPosition) {
		return getGroup(groupPosition).getBooks().get(childPosition);
	}

	/* 群組的ID */
	public long getGroupId(int groupPosition) {
		// Every id is 0, which is consistent with hasStableIds returning false.
		return 0;
	}

	/* 子項目的ID */
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	/* 資料來源是否穩定 */
	public boolean hasStableIds() {
		return false;
	}

	/* 設定群組顯示外觀 */
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		TextView textView = getTextRowView();
		textView.setText(getGroup(groupPosition).getName());
		textView.setTextAppearance(mActivity, R.style.TEXT_SHELF_SECTION);
		int paddingTop = 0;
		// Only the first header gets top padding.
		if (groupPosition == 0) {
			paddingTop = (int) (10 * global.getDeviceDensity());
		}
		textView.setPadding((int) (10 * global.getDeviceDensity()), paddingTop,
				0, 0);
		// The parent must be an ExpandableListView; expanding the group while it is drawn keeps
		// every section open.
		ExpandableListView mExpandableListView = (ExpandableListView) parent;
		mExpandableListView.expandGroup(groupPosition);
		return textView;
	}

	/* 設定子項目顯示外觀 */
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View c, ViewGroup parent) {
		BookData bookData = getChild(groupPosition, childPosition);
		// The recycled view c is ignored, and a new row is inflated each time.
		View convertView = inflater.inflate(R.layout.shelf_item_list, null);
		ImageView iv_cover = (ImageView) convertView
				.findViewById(R.id.shelf_item_iv_cover);
		TextView tv_title = (TextView) convertView
				.findViewById(R.id.shelf_item_tv_title);
		TextView tv_author = (TextView) convertView
				.findViewById(R.id.shelf_item_tv_author);
		TextView tv_note = (TextView) convertView
				.findViewById(R.id.shelf_item_tv_download);
		final View cover = convertView.findViewById(R.id.shelf_item_cover);
		global.setBitmap(bookData.getUrlCover(), iv_cover);
		tv_title.setText(bookData.getTitle());
		tv_author.setText(bookData.getAuthor());
		// The status text depends on whether the book is downloaded for this adapter's readType.
		if(bookData.isDownloaded(global, readType)){
			tv_note.setText("已下載");
		} else {
			tv_note.setText("尚未下載");
		}
		// Besides installing the listeners, this also sets the helper's shared readType to this
		// adapter's value.
		mShelfHelper.setClick(readType, convertView, bookData, cover);
		return convertView;
	}

	/* 群組和子項目都可點擊 */
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Unlike the grid adapter, rows here are selectable.
		return true;
	}

	/**
	 * Builds a transparent, full-width, non-focusable text view to use as a section header.
	 */
	public TextView getTextRowView() {
		// Layout parameters for the ExpandableListView
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);

		TextView textView = new TextView(mActivity);
		textView.setBackgroundColor(Color.TRANSPARENT);
		textView.setLayoutParams(layoutParams);

		textView.setFocusable(false);
		return textView;
	}
	
	/**
	 * Sums the book counts of all sections; for example, sections holding 2, 0 and 5 books give 7.
	 */
	public int getCount(){
		int cnt = 0;
		for(int i=0;i<getGroupCount();i++){
			cnt += getChildrenCount(i);
		}
		return cnt;
	}
}
