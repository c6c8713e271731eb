/*
 * Keeps the shelf's filter state in three strings: book type, sort order and reader. It restyles
 * the matching buttons whenever one of these changes, and ShelfActivity reads the state back
 * through the getters. A type click reloads server data, and an order click refreshes the list. A
 * reader click picks a type again by calling performClick on a type button, so it also ends in a
 * server reload. The left section list is set up by initTagView and filled by setTagData, which
 * shares the selected row with TagAdapter through the static nowTag.
 */
package com.galmebex.dp.books.android.shelf.helper;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.galmebex.dp.books.android.ga.GA;
import com.galmebex.dp.books.android.global.GlobalVariable;
import com.galmebex.dp.books.android.global.Key;
import com.galmebex.dp.books.android.shelf.ShelfActivity;
import com.galmebex.dp.books.android.variable.SectionData;
import com.galmebex.dp.books.android.variable.ShelfData;
import com.galmebex.dp.books.fridayreading.android.R;

public class TagHelper {
	/**
	 * The field is static, so one selected row index is shared with every TagAdapter. setTagData
	 * resets it to 0 and each item click sets it.
	 */
	public static int nowTag = 0 ;
	private View mTagView ;
	private ImageButton ib_tag_back ;
	private ListView tagList ;
	private TagAdapter tagAdapter ;
	private View tagCover ;
	private ShelfData shelfData ;
	private Button btn_b ;
	private Button btn_m ;
	private Button btn_n ;
	private Button btn_pdf ;
	private Button btn_epub ;
	private Button btn_order_section ;
	private Button btn_order_author ;
	private Button btn_order_time ;
	/**
	 * Starting state is book type "b", order by time and reader "udf". The constructor does not
	 * restyle any buttons, so how they look at first comes from the layout.
	 */
	private String bookType = "b";
	private String shelfOrder = "OrderTime";
	private String shelfReader = "udf" ;
	private ShelfActivity mActivity ;
	private GlobalVariable global ;
	private String projectName = "" ;
	
	/**
	 * The host activity must be a ShelfActivity whose layout holds all eight buttons; three
	 * listeners are shared across them and switch on the view id.
	 */
	public TagHelper(GlobalVariable global, String projectName) {
		this.global = global ;
		mActivity = (ShelfActivity) global.getActivity() ;
		this.projectName = projectName ;
		btn_b = (Button) mActivity.findViewById(R.id.shelf_btn_b);
		btn_m = (Button) mActivity.findViewById(R.id.shelf_btn_m);
		btn_n = (Button) mActivity.findViewById(R.id.shelf_btn_n);
		btn_n.setOnClickListener(onTypeChoose);
		btn_b.setOnClickListener(onTypeChoose);
		btn_m.setOnClickListener(onTypeChoose);
		
		btn_order_section = (Button) mActivity.findViewById(R.id.shelf_btn_section);
		btn_order_author = (Button) mActivity.findViewById(R.id.shelf_btn_author);
		btn_order_time = (Button) mActivity.findViewById(R.id.shelf_btn_time);
		btn_order_time.setOnClickListener(onOrderChoose);
		btn_order_author.setOnClickListener(onOrderChoose);
		btn_order_section.setOnClickListener(onOrderChoose);
		
		btn_pdf = (Button) mActivity.findViewById(R.id.shelf_btn_pdf);
		btn_epub = (Button) mActivity.findViewById(R.id.shelf_btn_epub);
		btn_pdf.setOnClickListener(onReaderChoose);
		btn_epub.setOnClickListener(onReaderChoose);
	}
	
	/**
	 * 初始化左面目錄
	 * @param view
	 */
	public void initTagView(View view) {
		// This must run before setTagData, which uses tagList found here.
		mTagView = view ;
		
		ib_tag_back = (ImageButton) mTagView.findViewById(R.id.shelf_tag_back);
		tagList = (ListView) mTagView.findViewById(R.id.shelf_tag_list);
		tagCover = mTagView.findViewById(R.id.shelf_tag_cover);
		// Tapping the cover area or the back button hides the whole tag view through the same
		// listener.
		tagCover.setOnClickListener(closeTag);
		ib_tag_back.setOnClickListener(closeTag);
	}
	
	/**
	 * 此為關閉目錄的動作
	 */
	private OnClickListener closeTag = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mTagView.setVisibility(View.GONE);			
		}
	};
	
	// ---------------------------------------------------------------------------
	// 按鈕動作
	// ---------------------------------------------------------------------------
	
	/**
	 * 此為選取分類的動作
	 */
	private OnClickListener onTypeChoose = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// An unknown id leaves bookType unchanged, but the buttons are still restyled and the
			// data reloaded.
			switch (v.getId()) {
			case R.id.shelf_btn_b:
				bookType = "b" ;
				break;
			case R.id.shelf_btn_m:
				bookType = "m" ;
				break;
			case R.id.shelf_btn_n:
				bookType = "n" ;
				break;

			default:
				break;
			}
			// Restyling comes first because setButtonType can change shelfOrder (for "m" or "n"),
			// so the reload already sees the adjusted order.
			setButtonType() ;
			mActivity.loadServerData() ;
		}
	};
	
	/**
	 * 此為選取排序的動作
	 */
	private OnClickListener onOrderChoose = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.shelf_btn_section:
				shelfOrder = "OrderSection" ;
				break;
			case R.id.shelf_btn_author:
				shelfOrder = "OrderAuthor" ;
				break;
			case R.id.shelf_btn_time:
				shelfOrder = "OrderTime" ;
				break;

			default:
				break;
			}
			// Passing true makes setButtonOrder call updateListData; the order change refreshes
			// the list without a server reload.
			setButtonOrder(true) ;
		}
	};
	
	/**
	 * 此為選取閱讀器的動作
	 */
	private OnClickListener onReaderChoose = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.shelf_btn_pdf: //在按 pdf 
				shelfReader = "udf";
				// Only the button of the other reader stays visible, so with "udf" selected the
				// epub button is the one left to press.
				btn_pdf.setVisibility(View.GONE);
				btn_epub.setVisibility(View.VISIBLE);		
				break;
			case R.id.shelf_btn_epub: //在按 epub
				shelfReader = "epub";
				btn_pdf.setVisibility(View.VISIBLE);
				btn_epub.setVisibility(View.GONE);	
				break;

			default:
				break;
			}
			// Trace: choosing epub while bookType is "m" hides m and n, clicks b, and onTypeChoose
			// then sets "b", shows the author-order button and calls loadServerData.
			setButtonReader() ;
		}
	};
	
	/**
	 * 重設閱讀器按鈕背景
	 */
	public void setButtonReader() {
		btn_pdf.setBackgroundResource(R.drawable.btn_shelf_bg);
		btn_epub.setBackgroundResource(R.drawable.btn_shelf_bg);
		
		
		// Both backgrounds are reset first, so only the selected reader's button ends up checked.
		switch (shelfReader) {
		case "udf":
			btn_pdf.setBackgroundResource(R.drawable.btn_shelf_bg_check);
			//選擇 udf , 有可能選雜誌或是週報
			//若選到其他的,連帶把本書選起來
			btn_m.setVisibility(View.VISIBLE);
			btn_n.setVisibility(View.VISIBLE);
			// performClick runs onTypeChoose synchronously, so the current type is applied again
			// and the data reloads even when the type did not change.
			switch (bookType) {
			case "m":
				btn_m.performClick();
				break;
			case "n":
				btn_n.performClick();
				break;
			default:
				btn_b.performClick();
				break;
			}
			break;
		case "epub":
			btn_epub.setBackgroundResource(R.drawable.btn_shelf_bg_check);
			//epub 就只有書籍
			//如果選到現在不是本書的,連帶一起選起來
			btn_m.setVisibility(View.GONE);
			btn_n.setVisibility(View.GONE);
			// epub always falls back to type "b", because m and n have just been hidden.
			btn_b.performClick();
			break;
		default:
			break;
		}
	}
	/**
	 * 重設此類型按鈕背景
	 */
	public void setButtonType() {
		btn_b.setBackgroundResource(R.drawable.btn_bottom);
		btn_m.setBackgroundResource(R.drawable.btn_bottom);
		btn_n.setBackgroundResource(R.drawable.btn_bottom);
		// Each known type checks its own button. "b" shows the author-order button, while "m" and
		// "n" hide it.
		switch (bookType) {
		case "b":
			btn_b.setBackgroundResource(R.drawable.btn_bottom_check) ;
			btn_order_author.setVisibility(View.VISIBLE);
			GA.setShelf(mActivity, projectName, Key.getStringBookType(bookType)) ;
			break;
		case "m":
		    // Example: with shelfOrder "OrderAuthor", choosing "m" switches it to "OrderSection",
		    // and setButtonOrder below then checks the section button.
		    if (shelfOrder == "OrderAuthor") {// m 不能用作者排
		    	shelfOrder = "OrderSection";
		    }
			btn_m.setBackgroundResource(R.drawable.btn_bottom_check) ;
			btn_order_author.setVisibility(View.GONE);
			GA.setShelf(mActivity, projectName, Key.getStringBookType(bookType)) ;
			break;
		case "n":
		    if (shelfOrder == "OrderAuthor") {// n 不能用作者排
		    	shelfOrder = "OrderSection";
		    }
		    btn_n.setBackgroundResource(R.drawable.btn_bottom_check) ;
		    btn_order_author.setVisibility(View.GONE);
		    GA.setShelf(mActivity, projectName, Key.getStringBookType(bookType)) ;
		    break;
		default:
		    break;
		 }
		// false keeps updateListData from running here; when a type button is clicked,
		// onTypeChoose calls loadServerData right after this.
		setButtonOrder(false); //恢復之前的排序狀態
	}
	/**
	 * 重設排序按鈕背景
	 */
	public void setButtonOrder(boolean isClick) {
		btn_order_section.setBackgroundResource(R.drawable.btn_shelf_bg);
		btn_order_author.setBackgroundResource(R.drawable.btn_shelf_bg);
		btn_order_time.setBackgroundResource(R.drawable.btn_shelf_bg);
		switch (shelfOrder) {
		case "OrderAuthor":
			btn_order_author.setBackgroundResource(R.drawable.btn_shelf_bg_check) ;
			break;
		case "OrderSection":
			btn_order_section.setBackgroundResource(R.drawable.btn_shelf_bg_check) ;
			break;
		case "OrderTime":
			btn_order_time.setBackgroundResource(R.drawable.btn_shelf_bg_check) ;
			break;
		default:
			break;
		}
		// Only a direct order click passes true; every call from setButtonType passes false.
		if (isClick) {
			mActivity.updateListData() ;
		}
	}
	/**
	 * set ListView shelfData
	 * @param data
	 */
	public void setTagData(ShelfData data) {
		this.shelfData = data ;
		// Every new data set selects row 0 again, before the adapter first draws its markers.
		nowTag = 0 ;
		tagAdapter = new TagAdapter(global ,shelfData) ;
		tagList.setAdapter(tagAdapter);
		tagList.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				nowTag = position ;
				// The clicked section is passed on to the activity, and notifyDataSetChanged then
				// redraws the rows so the marker icon moves to the new nowTag.
				mActivity.updateListData(shelfData.getAllSections().get(position)) ;
				tagAdapter.notifyDataSetChanged() ;
			}
		}) ;
	}
	
	/**
	 * The getters return the current selections; ShelfActivity is expected to read them when it
	 * loads or refreshes its list.
	 */
	public String getBookType() {
		return bookType;
	}
	
	public String getShelfOrder() {
		return shelfOrder ;
	}

	public String getReadType() {
		return shelfReader ;
	}
	
	
}
