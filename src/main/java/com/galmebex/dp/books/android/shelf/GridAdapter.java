/*
 * Builds one shelf_item view per book of a single section, showing its cover image, a ready or
 * download badge depending on whether the book is stored for the current read type, and a date
 * line for one book type. The inflater and host activity come from the global holder in the
 * constructor, and click handling for each view is handed to the shelf helper. Every position
 * reports itself as disabled, so taps reach only the listeners the helper attaches.
 */
package com.galmebex.dp.books.android.shelf;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmebex.dp.books.android.global.GlobalVariable;
import com.galmebex.dp.books.android.variable.BookData;
import com.galmebex.dp.books.android.variable.SectionData;
import com.galmebex.dp.books.fridayreading.android.R;

class GridAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ShelfHelper mShelfHelper;
	private SectionData sectionData;
	private GlobalVariable global;
	private String bookType = "b";
	private String readType = "udf";
	private ShelfActivity mActivity;

	public GridAdapter(GlobalVariable global, SectionData sectionData,
			String bookType, String readType, ShelfHelper mShelfHelper) {
		this.global = global;
		this.mShelfHelper = mShelfHelper;
		this.sectionData = sectionData;
		this.readType = readType;
		// If the global activity is not a ShelfActivity, the inflater stays null and bookType
		// keeps "b"; getView then fails inside its try and returns null.
		try {
			mActivity = (ShelfActivity) global.getActivity();
			inflater = (LayoutInflater) mActivity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.bookType = bookType;
		} catch (Exception e) {
		}
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public int getCount() {
		return sectionData.getBooks().size();
	}

	@Override
	public BookData getItem(int position) {
		return sectionData.getBooks().get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final BookData bookData = getItem(position);
		View view = null;
		try {
			// A fresh view is inflated on every call and convertView is never reused, so nothing
			// from an earlier row carries over.
			view = inflater.inflate(R.layout.shelf_item, null);
			ImageView iv_cover = (ImageView) view
					.findViewById(R.id.shelf_item_iv_cover);
			ImageView iv_ready = (ImageView) view
					.findViewById(R.id.shelf_item_iv_ready);
			ImageView iv_download = (ImageView) view
					.findViewById(R.id.shelf_item_iv_download);
			TextView tv_time = (TextView) view
					.findViewById(R.id.shelf_item_tv_time);
			TextView tv_deadline = (TextView) view
					.findViewById(R.id.shelf_item_tv_line);
			final View cover = view.findViewById(R.id.shelf_item_cover);
			// Setting a null listener still marks the cover clickable, so it takes taps itself
			// instead of passing them to the item beneath.
			cover.setOnClickListener(null);
			tv_deadline.setVisibility(View.GONE);

			// Exactly one badge is visible: ready when the book is stored for this read type,
			// download otherwise.
			if (bookData.isDownloaded(global, readType)) {
				iv_ready.setVisibility(View.VISIBLE);
				iv_download.setVisibility(View.GONE);
			} else {
				iv_ready.setVisibility(View.GONE);
				iv_download.setVisibility(View.VISIBLE);
			}
			global.setBitmap(bookData.getUrlCover(), iv_cover);

			if (bookType == "n") {
				tv_time.setVisibility(View.VISIBLE);
				tv_time.setText(bookData.getDateShow());
			} else {
				tv_time.setVisibility(View.GONE);
			}

			mShelfHelper.setClick(readType, view, bookData, cover);

		} catch (Exception e) {
			// Any failure, including a null inflater, yields a null view for this position.
			view = null;
		}
		return view;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// No row is enabled, so the list's own item click never fires.
		return false;
	}

}
