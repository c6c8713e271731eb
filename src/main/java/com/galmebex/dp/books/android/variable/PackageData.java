/*
 * Holds a package's name, id, picture URL and right flag, all fixed when the object is built.
 */
package com.galmebex.dp.books.android.variable;

public class PackageData {
	private String name 	= "";
	private String id 		= "";
	private String pic 		= "";
	private String right 	= "";
	
	public PackageData(String name, String id, String pic, String right) {
		this.name = name;
		this.id = id;
		this.pic = pic;
		this.right = right;
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getID() {
		return this.id;
	}
	
	public String getPicURL() {
		return this.pic;
	}
	
	public boolean isRight() {
		// Only an exact "Y" returns true. Unlike the Y/y checks in the other classes, a lowercase
		// "y" returns false, and a null right throws.
		return this.right.equals("Y");
	}
	
	@Override
	public String toString() {
		return this.id + ": " + this.name + ": " + this.right;
	}
}
