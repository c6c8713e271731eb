/*
 * Switches a book item view between its downloaded and not-downloaded look, on the UI thread of
 * GlobalVariable's current activity, and broadcasts success for downloaded books.
 */
package com.galmebex.dp.books.android.manager;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmebex.dp.books.android.SendBroadcast;
import com.galmebex.dp.books.android.global.GlobalVariable;
import com.galmebex.dp.books.android.variable.BookData;
import com.galmebex.dp.books.fridayreading.android.R;

public class UiManager {

	/**
	 * 依下載狀態，更新指定view的顯示。
	 * 
	 * @param global
	 * @param view
	 * @param bookData
	 * @param readType
	 */
	public static void setBookUI(GlobalVariable global, final View view,
			BookData bookData,String readType) {
		global.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// cover is used without a null check, so every view passed in must contain
				// shelf_item_cover; the other views may be absent.
				View cover = view.findViewById(R.id.shelf_item_cover);
				cover.setVisibility(View.GONE);

				ImageView icon_download = (ImageView) view
						.findViewById(R.id.shelf_item_iv_download);
				ImageView icon_open = (ImageView) view
						.findViewById(R.id.shelf_item_iv_ready);
				TextView tv_tag = (TextView) view
						.findViewById(R.id.shelf_item_tv_download);
				Button btn_download = (Button) view
						.findViewById(R.id.introduce_btn_download);
				Button btn_read = (Button) view
						.findViewById(R.id.introduce_btn_read);

				// Download state is read when the Runnable runs, not when setBookUI is called.
				if (bookData.isDownloaded(global,readType)) {
					// The broadcast is sent on every refresh of a downloaded item, not only on the
					// first.
					SendBroadcast.sendDownloadSuccess(global,
							bookData.getItemId());
					// Layouts are tried in order: icon pair, then tag text, then button pair. Only
					// the first one present is updated.
					if (icon_download != null && icon_open != null) {
						icon_download.setVisibility(View.GONE);
						icon_open.setVisibility(View.VISIBLE);
					} else if (tv_tag != null) {
						tv_tag.setText("已下載");
					} else {
						if (btn_download != null && btn_read != null) {
							btn_download.setVisibility(View.GONE);
							btn_read.setVisibility(View.VISIBLE);
						}
					}
				} else {
					if (icon_download != null && icon_open != null) {
						icon_download.setVisibility(View.VISIBLE);
						icon_open.setVisibility(View.GONE);
					} else if (tv_tag != null) {
						tv_tag.setText("尚未下載");
					} else {
						if (btn_download != null && btn_read != null) {
							btn_download.setVisibility(View.VISIBLE);
							btn_read.setVisibility(View.GONE);
						}
					}

				}

			}

		});

	}

}
