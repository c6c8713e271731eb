/*
 * Holds one customer's uid, name and open flag exactly as passed to the constructor, with no
 * setters.
 */
package com.galmebex.dp.books.android.variable;

public class CustomerData {
	private String name			= "";
	private String uid			= "";
	private String isopen		= "";	
	
	public CustomerData(String uid, String name, String isopen) {
		this.name	= name;
		this.uid	= uid;
		this.isopen	= isopen;
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getUID() {
		return this.uid;
	}
	
	public boolean isOpen() {
		// Returns true only for "Y" or "y"; any other text returns false, and a null isopen throws
		// here.
		return this.isopen.equals("Y") || this.isopen.equals("y");
	}
		
	@Override
	public String toString() {
		return this.uid + ": " +this.name + ": " + this.isopen;
	}
}
