/*
 * Holds one product entry: name, creation, start and end dates, price and an active flag, all
 * stored as strings set once by the constructor.
 */
package com.galmebex.dp.books.android.variable;

public class ProjectData {
	private String product_name		= "";
	private String create_date		= "";
	private String start_date		= "";
	private String end_date			= "";
	private String price			= "";
	private String is_active		= "";
	
	/**
	 * The arguments go in the order name, create, start, end, price, active. The dates and price
	 * are stored as given, with no parsing, so the getters return the caller's text unchanged.
	 */
	public ProjectData(String name, String createDate, String startDate, String endDate, String price, String isAct) {
		this.product_name = name;
		this.create_date = createDate;
		this.start_date = startDate;
		this.end_date = endDate;
		this.price = price;
		this.is_active = isAct;
	}
	
	public String getName() {
		return this.product_name;
	}
	
	public String getCreateDate() {
		return this.create_date;
	}
	
	public String getStartDate() {
		return this.start_date;
	}
	
	public String getEndDate() {
		return this.end_date;
	}
	
	public String getPrice() {
		return this.price;
	}
	
	public boolean isActive() {
		// Returns true only for an exact "Y"; "y" or any other value returns false.
		return this.is_active.equals("Y");
	}
	
	@Override
	public String toString() {
		return this.product_name + ": " + this.is_active;
	}
	
}
