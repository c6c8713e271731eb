/*
 * Holds one license's rights for an account and item, and keeps the raw input text beside the
 * parsed fields. The setters turn the copy and print flags and the open limit into typed values
 * and store everything else as text. isSuccess judges the result only from the status code given
 * to setStatus.
 */
package com.galmebex.dp.books.android.variable;

public class LicenseData {
	String 		account 			= "";
	String 		items_id			= "";
	Boolean 	ableCopy			= false;
	Boolean 	ablePrint			= false;
	String 		readTimeOnline		= "";
	String 		readTimeOffline		= "";
	String 		notBefore			= "";
	String 		notAfter			= "";
	int			onlineOpenLimit		= 0;
	String 		showMsg				= "";
	String 		key					= "";
	String		data				= "";
	String		status				= "";
	
	/**
	 * Only the raw input is stored here. Every other field keeps its default until its setter
	 * runs.
	 */
	public LicenseData(String input) {
		this.data = input;
	}
	
	public void setAccount(String account) { 			this.account = account;			}
	public String getAccount() { 						return this.account;			}
	
	public void setItemID(String itemID) { 				this.items_id = itemID;			}
	public String getItemID() { 						return this.items_id;			}
	
	public void setCopy(String canCopy) { 				
		// Only "Y" or "y" allows copying. Any other value denies it, and null throws.
		if(canCopy.equals("Y") || canCopy.equals("y"))
			this.ableCopy = true;
		else
			this.ableCopy = false;
	}
	public boolean canCopy() { 							return this.ableCopy;			}
	
	public void setPrint(String canPrint) { 			
		// Applies the same Y/y rule as setCopy, but to printing.
		if(canPrint.equals("Y") || canPrint.equals("y"))
			this.ablePrint = true;
		else
			this.ablePrint = false;
	}
	public boolean canPrint() { 						return this.ablePrint;			}
	
	public void setReadTimeOnline(String readTimeOnline) { 		this.readTimeOnline = readTimeOnline;	}
	public String getReadTimeOnline() { 				return this.readTimeOnline;		}
	
	public void setReadTimeOffline(String readTimeOffline) {	this.readTimeOffline = readTimeOffline;	}
	public String getReadTimeOffline() { 				return this.readTimeOffline;	}
	
	public void setNotBefore(String notBefore) { 		this.notBefore = notBefore;		}
	public String getNotBefore() { 						return this.notBefore;			}
	
	public void setNotAfter(String notAfter) { 			this.notAfter = notAfter;		}
	public String getNotAfter() { 						return this.notAfter;			}
	
	/**
	 * Integer.valueOf accepts "3" and sets 3. Non-numeric text, including "", throws
	 * NumberFormatException and leaves the limit unchanged.
	 */
	public void setOpenLimit(String onlineOpenLimit) {	this.onlineOpenLimit = Integer.valueOf(onlineOpenLimit);	}
	public int getOpenLimit() { 						return this.onlineOpenLimit;	}
	
	public void setShowMsg(String showMsg) { 			this.showMsg = showMsg;			}
	public String getShowMsg() { 						return this.showMsg;			}
	
	public void setKey(String key) { 					this.key = key;					}
	public String getKey() { 							return this.key;				}
	
	public void setStatus(String code) {				this.status = code;				}
	public String getStatus() {							return this.status;				}
	
	@Override
	public String toString() {
		return this.getAccount() + ": " + this.getItemID() + ": " + this.getKey();
	}
	
	public boolean isSuccess() {
		// Success means the status is set and empty, so the default "" counts as success. Any
		// non-empty code, such as "1", and null both count as failure.
		return this.status != null && this.status.length() == 0;
	}
	
	public String getData() { return this.data; }
}
