/*
 * Feeds an ExpandableListView where each section is a header row with exactly one child, and that
 * child is a GridView showing all of the section's books. The grid's column count comes from the
 * device width, and its height comes from the book count, so the whole shelf scrolls in the outer
 * list. Headers expand their own group each time they are drawn, so every section stays open. Each
 * grid's cells come from a new GridAdapter, which gets the shared ShelfHelper for click handling.
 */
package com.galmebex.dp.books.android.shelf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import com.galmebex.dp.books.android.global.GlobalVariable;
import com.galmebex.dp.books.android.variable.BookData;
import com.galmebex.dp.books.android.variable.SectionData;
import com.galmebex.dp.books.fridayreading.android.R;

import java.util.ArrayList;

@SuppressLint({ "ViewHolder", "InflateParams" })
public class ShelfGridAdapter extends BaseExpandableListAdapter {
	private GlobalVariable global;
	private Activity mActivity;
	private LayoutInflater inflater;
	private ArrayList<SectionData> sections = new ArrayList<SectionData>();
	private ShelfHelper mShelfHelper;
	// Starting value only; both constructors overwrite it through setColumn.
	private int column = 3;
	private String bookType = "b";
	private String readType = "udf";

	// Wraps one section in the adapter's own list, so the view shows a single group.
	public ShelfGridAdapter(GlobalVariable global, ShelfHelper shelfhelper, SectionData sectionData, String bookType, String readType) {
		this.global = global;
		this.mActivity = global.getActivity();
		this.mShelfHelper = shelfhelper;
		this.inflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.sections.add(sectionData);
		this.bookType = bookType;
		this.readType = readType;
		setColumn();
	}

	// Keeps the caller's list itself rather than a copy, so changes made to it by the caller show
	// here once the view refreshes.
	public ShelfGridAdapter(GlobalVariable global, ShelfHelper shelfhelper,
			ArrayList<SectionData> sections, String bookType, String readType) {
		this.global = global;
		this.mActivity = (ShelfActivity) global.getActivity();
		this.mShelfHelper = shelfhelper;
		this.sections = sections;
		this.inflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.bookType = bookType;
		this.readType = readType;
		setColumn();
	}

	// Fits as many 120dp book slots as the screen width allows, dropping the remainder: a width of
	// 1080 at density 3 gives 1080 / 360 = 3 columns, and a width of 1000 gives 2.
	private void setColumn() {
		int screenWidth = global.getDeviceWidth();
		int bookWidth = (int) (120 * global.getDeviceDensity());
		column = screenWidth / bookWidth;
	}

	/* 群組數目 */
	public int getGroupCount() {
		return sections.size();
	}

	/* 群組中子項目數目 */
	public int getChildrenCount(int groupPosition) {
		// Each group has a single child, the grid holding every book of that section.
		return 1;
	}

	/* 取得特定群組 */
	public SectionData getGroup(int groupPosition) {
		return sections.get(groupPosition);
	}

	/* 取得特定群組中的子項目 */
	public BookData getChild(int groupPosition, int childPosition) {
		// Indexes the section's book list directly, so child 0 is the section's first book and not
		// the grid row.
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
		// A new header view is built on every call and convertView is not reused.
		TextView textView = getTextRowView();
		textView.setText(getGroup(groupPosition).getName());
		textView.setTextAppearance(mActivity, R.style.TEXT_SHELF_SECTION);
		int paddingTop = 0;
		// Only the first header gets top padding, which spaces it from the top edge of the list.
		if (groupPosition == 0) {
			paddingTop = (int) (10 * global.getDeviceDensity());
		}
		textView.setPadding(
				(int) (10 * global.getDeviceDensity()),
				paddingTop, 0, 0);
		// The parent must be an ExpandableListView. Expanding the group while it is drawn keeps
		// every section open and undoes any collapse.
		ExpandableListView mExpandableListView = (ExpandableListView) parent;
		mExpandableListView.expandGroup(groupPosition);
		return textView;
	}

	/* 設定子項目顯示外觀 */
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// A new row is inflated on each call instead of recycling convertView.
		convertView = inflater.inflate(R.layout.shelf_item_grid, null);
		GridView mGridView = (GridView) convertView.findViewById(R.id.shelf_item_gridview);
		// A fresh GridAdapter is made for the section on every bind.
		mGridView.setAdapter(new GridAdapter(global, getGroup(groupPosition), bookType, readType, mShelfHelper));
		mGridView.setNumColumns(column);
		// The grid gets a fixed height covering every row plus 20dp. For example, 7 books in 3
		// columns give 7/3 = 2 rows, the remainder 1 adds a third, and the height is 3 × 163dp +
		// 20dp.
		int bookHeight = (int) ((163) * global.getDeviceDensity());
		int row = getGroup(groupPosition).getBooks().size() / column;
		if (getGroup(groupPosition).getBooks().size() % column > 0) {
			row++;
		}
		mGridView.getLayoutParams().height = bookHeight
				* row
				+ (int) (20 * global.getDeviceDensity());
		return convertView;
	}

	/* 子項目不可點擊 */
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	// Builds a transparent, full-width, non-focusable text view to use as a section header.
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
}
