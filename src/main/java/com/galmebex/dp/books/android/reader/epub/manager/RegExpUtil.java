package com.galmebex.dp.books.android.reader.epub.manager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegExpUtil
{	
	/**
	 * Returns every body element in html_content, tags included and joined together, or an empty
	 * string when none is found.
	 */
	public String MatchStr(String html_content)
	{
		// (?s) lets .*? span line breaks. The lazy match stops at the first closing body tag.
		String patternStr="(?s)<[\n\r]*body[^>]*>.*?<[\n\r]*/body[^>]*>";
		String GroupStr="";
		
		Pattern pattern = Pattern.compile(patternStr);
		Matcher matcher = pattern.matcher(html_content);
		boolean matchFound = matcher.find();
		  
		// if an occurrence of the pattern was found in the given string...
		if (matchFound)
		{
			while(matchFound){  
				// append every matched group
			    for(int i = 0; i<=matcher.groupCount(); i++){
			        GroupStr += matcher.group(i);
			    }
			   
			    // The loop stops once the match ends at the last character of the input.
			    if(matcher.end()+1 > html_content.length())
			        return GroupStr;
			       
			    matchFound = matcher.find(matcher.end()); // Find next match
			}
		}
		else
		{
			return GroupStr;
		}
		
		return GroupStr;
		
	}
}
