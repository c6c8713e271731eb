/*
 * An annotation anchor that adds a reading position: its position getters and setters forward to a
 * PositionModel that both constructors create. getMetaHash builds a string identifying the anchor
 * by page and time, or by chapter and offsets. getShare formats the snippet, date and content as
 * share text.
 */
package com.galmebex.dp.books.android.reader.epub.model;

import com.galmebex.dp.books.android.variable.sync.PositionModel;

public class PositionAnchorModel extends AnchorModel
{
	private static final long serialVersionUID = 1L;
	
	PositionModel positionModel = null;
	
	public PositionAnchorModel()
	{
		super();
		positionModel = new PositionModel();
	}
	
	public PositionAnchorModel(String id, int offsetChar)
	{
		super();
		// Fields are assigned directly; everything else keeps AnchorModel's -1 and null defaults.
		this.id = id;
		this.startCharOffset = offsetChar;
		positionModel = new PositionModel();
	}
	
	public int getX()
	{
		return positionModel.getX();
	}
	
	public int getY()
	{
		return positionModel.getY();
	}
	
	public int getRelativePageIndex()
	{
		return positionModel.getRelativePageIndex();
	}
	
	public int getAbsolutePageIndex()
	{
		return positionModel.getAbsolutePageIndex();
	}
	
	public float getLocationRatio()
	{
		return positionModel.getLocationRatio();
	}
	
	public int getChapterIndex()
	{
		return positionModel.getChapterIndex();
	}
	
	public void setX(int x)
	{
		positionModel.setX(x);
	}
	
	public void setY(int y)
	{
		positionModel.setY(y);
	}
	
	public void setRelativePageIndex(int relativePageIndex)
	{
		positionModel.setRelativePageIndex(relativePageIndex);
	}
	
	public void setAbsolutePageIndex(int absolutePageIndex)
	{
		positionModel.setAbsolutePageIndex(absolutePageIndex);
	}
	
	public void setLocationRatio(float ratio)
	{
		positionModel.setLocationRatio(ratio);
	}
	
	public void setChapterIndex(int chapterIndex)
	{
		positionModel.setChapterIndex(chapterIndex);
	}

	public String getMetaHash() {
		// The page branch applies only when id equals "PDF" and all three offsets are -1. It uses
		// the absolute page and prefers createTimeStamp over timestamp.
		String metaHashString = "";
		// PDF anchor without element or character offsets
		if (id.equals("PDF") && elementIndex == -1 
				&& startCharOffset == -1 && endCharOffset == -1) {	
			if (createTimeStamp != null) {
				// Subtracting the remainder modulo 1000 rounds down to whole seconds: 1700123 ms
				// becomes 1700000.
				metaHashString = String.format("page=%d|timestamp=%s", getAbsolutePageIndex(), Long.toString(createTimeStamp.getTime() - (createTimeStamp.getTime() % 1000)));
				
			} else {
				metaHashString = String.format("page=%d|timestamp=%s", getAbsolutePageIndex(), Long.toString(timestamp.getTime() - (timestamp.getTime() % 1000)));
			}
		} else {
			// For example, chapter 3, id x, no element and offsets 5 to 20 give
			// chapter=3|eid=x|eidx=-1|soff=5|eoff=20.
			metaHashString = String.format("chapter=%s|eid=%s|eidx=%s|soff=%d|eoff=%d", 
					getChapterIndex(), id, elementIndex, startCharOffset, endCharOffset);
		}

		return metaHashString;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		
		builder.append(super.toString());
		builder.append(positionModel.toString());
		builder.append("\n\n");
		
		return builder.toString();
		
	}

	public String getShare() {
		// Relies on getDate, so timestamp must be set. The output is the bracketed snippet and
		// date, then the content, then a blank line.
		return "【"+getSnippet()+" - "+getDate()+"】\n"+getContent()+"\n\n";
	}

}
