/*
 * Serializable record of one annotation anchor: ids and type, element index, character range,
 * snippet, user content, two timestamps and a disabled flag. Numeric positions start at -1, and
 * strings and dates start at null until set. The display and date formatters read the timestamp
 * field, not the creation timestamp.
 */
package com.galmebex.dp.books.android.reader.epub.model;

import com.galmebex.dp.books.android.util.UtilDate;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AnchorModel implements Serializable
{
	protected String sid = null, type = null, id = null;
	/**
	 * -1 marks an unset index or offset; PositionAnchorModel.getMetaHash treats all three at -1 as
	 * its page-only case.
	 */
	protected int elementIndex = -1, startCharOffset = -1, endCharOffset = -1;
	protected String snippet = null, content = null;
	protected Date timestamp = null;
	protected boolean isDisabled = false;
	protected Date createTimeStamp = null;

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getElementIndex() {
		return elementIndex;
	}

	public void setElementIndex(int elementIndex) {
		this.elementIndex = elementIndex;
	}

	public int getStartCharOffset() {
		return startCharOffset;
	}

	public void setStartCharOffset(int startCharOffset) {
		this.startCharOffset = startCharOffset;
	}

	public int getEndCharOffset() {
		return endCharOffset;
	}

	public void setEndCharOffset(int endCharOffset) {
		this.endCharOffset = endCharOffset;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Date getTimestamp() {
		return timestamp;
	}
	
	public Date getCreateTimestamp() {
		return createTimeStamp;
	}

	public long getUnixStamp() {
		// Milliseconds since the epoch from Date.getTime; timestamp must be set before calling.
		return timestamp.getTime();
	}
	
	public String getDisplayStamp() {
		 // A new formatter is built on each call using the default time zone; the output has no
		 // zone and no milliseconds.
		 return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(timestamp);
	}

	public String getDate() {
		 // Slash-separated form; PositionAnchorModel.getShare uses it.
		 return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(timestamp);
	}
	
	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}
	
	public void setCreateTimestamp(Date timestamp) {
		this.createTimeStamp = timestamp;
	}

	public boolean isDisabled() {
		return isDisabled;
	}

	public void setDisabled(boolean isDisabled) {
		this.isDisabled = isDisabled;
	}
	
	@Override
	public String toString()
	{
		// Unlike getDate, this adds milliseconds and uses an empty date for a null timestamp. type
		// and createTimeStamp are not printed.
		String dateString = this.timestamp == null ? "" : UtilDate.formatDateAs("yyyy/MM/dd HH:mm:ss.SSS", timestamp);
		
		return String.format("\nsid=> %s\nid => %s\nidx => %d\nstart => %d\nend => %d\nsnippet => %s\ncontent => %s\ndate => %s\ndisabled => %b\n", 
				sid, id, elementIndex, startCharOffset, endCharOffset, snippet, content, dateString, isDisabled);
	}

}
