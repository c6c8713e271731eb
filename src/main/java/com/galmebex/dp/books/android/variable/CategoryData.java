/*
 * Names a category and holds the CustomerData entries in it. setCustomers keeps the given list
 * itself, so later changes the caller makes to that list show through getCustomers and in the
 * count toString prints.
 */
package com.galmebex.dp.books.android.variable;

import java.util.ArrayList;

public class CategoryData {
	
	private String 						name		= "";
	private ArrayList<CustomerData> 	customers	= new ArrayList<CustomerData>();
	
	public CategoryData(String name) {
		this.name = name;
	}
	
	public void setCustomers(ArrayList<CustomerData> data) {
		this.customers = data;
	}
	
	public String getName() {
		return this.name;
	}
	
	public ArrayList<CustomerData> getCustomers() {
		return this.customers;
	}
	
	@Override
	public String toString() {
		return this.name + ": " + this.customers.size();	
	}
	
	
	
}
