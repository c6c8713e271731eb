/*
 * Reads one device entry from an XML node. Type, status, create_date and name come from attributes
 * of that node, and the id comes from the node's own value. XmlUtil fetches all of them once, in
 * the constructor.
 */
package com.galmebex.dp.books.android.variable;

import com.galmebex.dp.books.android.net.XmlUtil;

import org.w3c.dom.Node;

public class DeviceData {
	private String TYPE			= "";
	private String STATUS		= "";
	private String CREATE_DATE	= "";
	private String NAME			= "";
	private String ID			= "";
	
	public DeviceData(Node data) {		
		this.TYPE			= XmlUtil.getNodeAttribute( data, "type");
		this.STATUS			= XmlUtil.getNodeAttribute( data, "status");
		this.CREATE_DATE	= XmlUtil.getNodeAttribute( data, "create_date");
		this.NAME			= XmlUtil.getNodeAttribute( data, "name");
		// The id comes from the node value rather than an attribute. RequestDeviceData.hasDevice
		// compares device ids against this value.
		this.ID				= XmlUtil.getNodeValue( data );
	}
	
	public String getType() {
		return this.TYPE;
	}
	
	public String getStatus() {
		return this.STATUS;
	}
	
	public String getCreateDate() {
		return this.CREATE_DATE;
	}
	
	public String getName() {
		return this.NAME;
	}
	
	public String getID() {
		return this.ID;
	}
	
	@Override
	public String toString() {
		return this.NAME + ": " + this.ID;
	}
}
