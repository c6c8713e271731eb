/*
 * Drives a book detail panel inside the view passed to the constructor. The constructor looks up
 * the panel's widgets once, wires the back button to openIntroduce and hides the inner main block.
 * introduceBook fills the title, author and cover for one book and shows either the download or
 * the read button, depending on whether that book is downloaded for the given reader type. The
 * button listeners hold that book. openIntroduce shows or hides the whole panel.
 */
package com.galmebex.dp.books.android.shelf.helper;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galmebex.dp.books.android.global.GlobalVariable;
import com.galmebex.dp.books.android.shelf.ShelfActivity;
import com.galmebex.dp.books.android.variable.BookData;
import com.galmebex.dp.books.fridayreading.android.R;

public class IntroduceHelper {
	// global
		private GlobalVariable global ;
		private View mainBlock ;
		// view
		private ImageButton ib_back ;
		private TextView tv_bookName ;
		private TextView tv_authorName ;
		private TextView tv_introduce ;
		private TextView tv_author ;

		private ImageView iv_cover ;
		private Button btn_download ;
		private Button btn_read ;
		private Button btn_video ;
		private LinearLayout main_block;	
		
		private View cover ;

		/**
		 * Every widget is looked up once from v, so v must contain all of these ids; a missing id
		 * leaves a null field that fails when it is first used.
		 */
		public IntroduceHelper(GlobalVariable globalVariable, View v) {
			global = globalVariable ;
			mainBlock = v ;
			
			ib_back = (ImageButton) v.findViewById(R.id.introduce_ib_back);
			// Back goes through the same toggle as opening, so pressing it while the panel is
			// showing hides the panel.
			ib_back.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					openIntroduce();
				}
			});
			
			tv_bookName = (TextView) v.findViewById(R.id.introduce_tv_name);
			tv_authorName = (TextView) v.findViewById(R.id.introduce_tv_authorname);
			iv_cover = (ImageView) v.findViewById(R.id.introduce_iv_cover);
			btn_download = (Button) v.findViewById(R.id.introduce_btn_download);
			btn_read = (Button) v.findViewById(R.id.introduce_btn_read);
			btn_video = (Button) v.findViewById(R.id.introduce_btn_video);
			cover = v.findViewById(R.id.shelf_item_cover);
			main_block = (LinearLayout) v.findViewById(R.id.introduce_main);
			tv_introduce = (TextView) v.findViewById(R.id.introduce_tv_detial);
			tv_author = (TextView) v.findViewById(R.id.introduce_tv_author);
			
			main_block.setVisibility(View.GONE);
			
		}
		
		/**
		 * Exactly one of the download and read buttons ends up visible, chosen by
		 * bookData.isDownloaded for this readerType; the video button is always hidden.
		 */
		public void introduceBook(final BookData bookData , final String readerType) {
			tv_bookName.setText(bookData.getTitle());
			tv_authorName.setText(bookData.getAuthor());
			global.setBitmap(bookData.getUrlCover(), iv_cover);
			if (bookData.isDownloaded(global, readerType)) {
				btn_download.setVisibility(View.GONE);
				btn_read.setVisibility(View.VISIBLE);
			} else {
				btn_download.setVisibility(View.VISIBLE);
				btn_read.setVisibility(View.GONE);
			}
			
			// Each call replaces the earlier listeners, so the buttons always act on the book and
			// reader type from the latest call.
			btn_download.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The cover view is made visible before the download starts; mainBlock is
					// passed to downloadBook together with the book and reader type.
					cover.setVisibility(View.VISIBLE);
					global.downloadBook(bookData, mainBlock, null, readerType);
				}
			});
						
			// The host activity must be a ShelfActivity, or the cast in this handler throws
			// ClassCastException.
			btn_read.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((ShelfActivity)global.getActivity()).openBook(bookData) ;
				}
			});
			btn_video.setVisibility(View.GONE);
		}
		
		public void openIntroduce() {
			// isShown is also false when an ancestor view is hidden; in that case this branch sets
			// the panel VISIBLE rather than hiding it.
			if (mainBlock.isShown()) {
				mainBlock.setVisibility(View.GONE) ;
			} else {
				mainBlock.setVisibility(View.VISIBLE) ;
			}
		}

}
