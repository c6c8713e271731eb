/*
 * Holds one book's catalogue fields as strings, plus a flag for extra media, and works out where
 * that book's files sit on disk for the current user. The path methods join the folders
 * FileManager returns for global.getUserData() with the item id, and isDownloaded checks that two
 * of those paths exist. Fields start as empty strings or false, so the getters return "" rather
 * than null until a setter runs.
 */
package com.galmebex.dp.books.android.variable;

import com.galmebex.dp.books.android.global.GlobalVariable;
import com.galmebex.dp.books.android.manager.FileManager;

import java.io.File;
import java.io.Serializable;

public class BookData implements Serializable {
	private static final long serialVersionUID = 1L;
	
	String top_level_id					= "";	//書本Id
	String items_id						= "";	//itemId
	String publisher					= "";	//出版單位
	String booktitle					= "";	//標題
	String author						= "";	//作者
	String maincategory					= "";	//主題
	String coverpic_url					= "";	//封面圖
	String createdate					= "";	//上架日期
	String type							= "";	//書本類型
	String file_url						= "";	//下載URL
	String file_size					= "";	//檔案大小(byte)
	String right_id						= "";	//榷利ID
	String file_format					= "";	//檔案格式
	boolean extra_media					= false;//是否有影音檔
	String product_id					= "";	//購買和授租Id
	String notAfter						= "";	//授權單時間
	
	String catName						= "";	//書本類別
	String openFilePath					= "";	//要開啟的檔案實體路徑
	String key							= "";	//開啟檔案隨機變數
	
	public void setBookId(String bookid) { this.top_level_id = bookid; }
	public String getBookId() { return this.top_level_id; }
	
	public void setCatName(String catName) { this.catName = catName; }
	public String getCatName() { return this.catName; }
	
	public void setItemId(String itemid) { this.items_id = itemid; }
	public String getItemId() { return this.items_id; }
	
	public void setPublisher(String publisher) { this.publisher = publisher; }
	public String getPublisher() { return this.publisher; }
	
	public void setTitle(String title) { this.booktitle = title; }
	public String getTitle() { return this.booktitle; }
	
	public void setAuthor(String author) { this.author = author; }
	public String getAuthor() { return this.author; }
	
	public void setUrlCover(String coverpic_url) { this.coverpic_url = coverpic_url; }
	public String getUrlCover() { return this.coverpic_url; }
	
	public void setDatePub(String createdate) { this.createdate = createdate; }
	public String getDatePub() { return this.createdate; }
	/**
	 * Removes every dash, so a createdate shaped yyyy-MM-dd comes back as yyyyMMdd. As a regex,
	 * "-" matches only a literal dash.
	 */
	public String getDateShow() { return this.createdate.replaceAll("-", ""); }
	
	/**
	 * Only "Y" or "y" turns extra_media on. Any other text, including "", turns it off, and a null
	 * argument throws NullPointerException.
	 */
	public void setExtraMedia(String extra_media) {
		if(extra_media.equals("Y") || extra_media.equals("y"))
			this.extra_media = true;
		else
			this.extra_media = false;
	}
	
	public void setType(String type) { this.type = type; }
	public String getType() { return this.type; }
	
	public void setUrlFile(String file_url) { this.file_url = file_url; }
	public String getUrlFile() { return this.file_url; }
	
	public void setSizeFile(String file_size) { this.file_size = file_size; }
	public String getSizeFile() { return this.file_size; }
	
	public void setFmtFile(String file_format) { this.file_format = file_format; }
	public String getFmtFile() { return this.file_format; }

	public void setRightId(String right_id) { this.right_id = right_id; }
	public String getRightId() { return this.right_id; }
	
	public void setDateValidTo(String notAfter) { this.notAfter = notAfter; }
	public String getDateValidTo() { return this.notAfter; }
	
	/**
	 * Returns true only when both the item file for readType and this item's license file exist.
	 * If either is missing, the result is false.
	 */
	public boolean isDownloaded(GlobalVariable global, String readType) {

		File f = new File(getPathItems(global, readType));
		File l = new File(getPathLicense(global));
		
		return f.exists() && l.exists();
	}
	
	/**
	 * Parses file_size as a double, so setSizeFile must first receive numeric text; with the
	 * default "", Double.valueOf throws NumberFormatException.
	 */
	public double getSize() { return Double.valueOf(this.file_size); }
	
	public boolean hasVideo() { return this.extra_media; }
	
	/**
	 * Only readerType "udf" maps to a .pdf file, and any other value maps to .epub. For example,
	 * item "A1" with "udf" resolves to the user's item folder plus "A1.pdf". readerType must not
	 * be null.
	 */
	public String getPathItems(GlobalVariable global, String readerType) {
		
		String path;
		if(readerType.equals("udf")) {
			path = FileManager.pathItem(global.getUserData()) + getItemId() + ".pdf";
		} else {
			path = FileManager.pathItem(global.getUserData()) + getItemId() + ".epub";
		}
		
		return path;
	}
	
	public String getPathUnpack(GlobalVariable global) {
		// Unpack and license paths use the bare item id with no file extension.
		return FileManager.pathUnpack(global.getUserData()) + getItemId();
	}
	
	public String getPathLicense(GlobalVariable global) {
		return FileManager.pathLicense(global.getUserData()) + getItemId();
	}
	
	public String getPathOpenFile() {
		return this.openFilePath;
	}
	
	public void setPathOpenFile(String s) {
		this.openFilePath = s;
	}
	
	public String getKey() {
		return this.key;
	}
	
	public void setKey(String s) {
		this.key = s;
	}
	
 	@Override
	public String toString() {
		// Shows only the item id, title and license end value, not the book id or the paths.
		return items_id + ": " + booktitle + ": " + notAfter;
	}
}
