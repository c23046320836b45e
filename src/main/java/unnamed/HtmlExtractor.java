package unnamed;

import java.util.Vector;

//==============================================
//
// HtmlExtractor Class
//
//==============================================
public final class HtmlExtractor
	{

	//--------------------------------------------------
	// Strip tags from an HTML buffer
	//
	// >> text = String of html text to strip tags from
	//
	// << return: Text String with tags stripped out
	//--------------------------------------------------
	public static String stripTags(String text)
		{
		return removeTags(text);
		}

	//--------------------------------------------------
	// Extract image sources from an HTML buffer
	//
	// >> text = HTML text to extract image sources from
	//
	// << return: Vector array of String source images
	//--------------------------------------------------
	public static Vector extractImageSources(String text)
		{
		return collectImageSources(text);
		}

	//--------------------------------------------------
	// Parse a page into elements
	//
	// >> markup = HTML to parse
	// >> start = Start location for elements
	// >> title = Reference to title string
	// >> body = Reference to matched element string
	// >> banner = Reference to banner string
	//
	// << return: Text only data in buffer
	//--------------------------------------------------
	public static String parsePage(String markup, String start, StringHolder title, StringHolder body, StringHolder banner)
		{
		// Runs text extraction only; the banner holder is cleared but left empty.
		return parseDocument(markup, start, title, body, banner, true, false);
		}

	//--------------------------------------------------
	// Extract the large banner image from an HTML buffer
	//
	// >> markup = HTML to extract from
	// >> start = Start location for elements
	//
	// << return: Source of large banner image
	//--------------------------------------------------
	public static String extractBannerImage(String markup, String start)
		{
		// Stays "" when parsing finds no banner or throws.
		String section = "";

		try
			{
			StringHolder title	= new StringHolder();
			StringHolder body	= new StringHolder();
			StringHolder banner	= new StringHolder();

			// Parse document
			parseDocument(markup, start, title, body, banner, false, true);

			// Return section
			section = banner.value;
			}
		catch(Exception ex) {}

		// Return result
		return section;
		}
	
	//--------------------------------------------------
	// Remove tags from an HTML buffer
	//
	// >> text = String of html text to strip tags from
	//
	// << return: Text String with tags stripped out
	//--------------------------------------------------
	private static String removeTags(String text)
		{
		StringBuffer buffer;
		int pos1 = 0, pos2 = 0;

		try
			{
			// Create initial copy of html
			buffer = new StringBuffer();

			// Strip tags out of text
			while(true)
				{
				// Look for next character of interest
				pos1 = findTagOpen(text, pos2);
				if(pos1 == -1)
					{
					// Copy all up to end of string
					buffer.append(text.substring(pos2));
					// An unclosed tag at the end makes findTagClose return -1 and substring throw,
					// so the caller gets the raw input.
					break;
					}

				// Check distance between last skip and current spot
				if(pos1 > pos2)
					buffer.append(text.substring(pos2, pos1));

				// Skip tag items
				pos2 = findTagClose(text, pos1 + 1);
				}

			// Return buffer
			return buffer.toString();
			}
		catch(Exception ex)
			{
			// In case of emergency
			return text;
			}
		}

	//--------------------------------------------------
	// Attempt to find an opening HTML tag
	//
	// >> text = HTML text to search through
	// >> pos = Location within string to start
	//
	// << return: >= 0 if successful, -1 if not
	//--------------------------------------------------
	private static int findTagOpen(String text, int pos)
		{
		int result = -1;
		// "<" always matches wherever "</" could, so the second pattern is never reached.
		String[] patterns = new String[] {"<", "</"};

		// Locate first matching tag after position
		for(int i = 0 ; i < patterns.length; i++)
			{
			if((result = text.indexOf(patterns[i], pos)) != -1)
				break;
			}

		// Return result
		return result;
		}

	//--------------------------------------------------
	// Attempt to find the closing HTML tag
	//
	// >> text = HTML text to search through
	// >> pos = Location within string to start
	//
	// << return: >= 0 if successful, -1 if not
	//--------------------------------------------------
	private static int findTagClose(String text, int pos)
		{
		int result = -1;
		String[] patterns = new String[] {">"};

		// Locate first matching tag after position
		for(int i = 0 ; i < patterns.length; i++)
			{
			if((result = text.indexOf(patterns[i], pos)) != -1)
				{
				// Returns the index just past '>', where copying resumes.
				result += patterns[i].length();
				break;
				}
			}

		// Return result
		return result;
		}

	//------------------------------------------------------------------------------
	// Given HTML text buffer, traverse through it looking for and extracting all
	// instances of <IMG ... src="...">. Return array of image sources.
	//------------------------------------------------------------------------------
	private static Vector collectImageSources(String text)
		{
		Vector sources = null;
		String url;
		int pos1 = 0, pos2 = 0, pos3 = 0;
		
		try
			{
			sources = new Vector();
	
			// Find all instances of <IMG ... src="...">
			while((pos1 = findImgTag(text, pos2)) != -1 && (pos3 = findTagEnd(text, pos1 + 1)) != -1)
				{
				// Extract value for attribute src
				url = getAttribute(text, "src", pos1, pos3);
	
				// Add to list
				sources.addElement(url);
	
				// Continue search after current tag
				pos2 = pos3 + 1;
				}
	
			// Return sources
			return sources;
			}
		catch(Exception ex) {}
	
		// Return default sources
		return sources;
		}
	
	//--------------------------------------------------
	// Attempt to find an HTML IMG tag
	//
	// >> text = HTML text to search through
	// >> pos = Location within string to start
	//
	// << return: >= 0 if successful, -1 if not
	//--------------------------------------------------
	private static int findImgTag(String text, int pos)
		{
		int result = -1;
		int tpos = 0;
		String[] patterns = new String[] {"<img"};
		String ltext;
	
		// Locate first matching tag after position
		ltext = text.toLowerCase();
		for(int i = 0 ; i < patterns.length; i++)
			{
			if((tpos = ltext.indexOf(patterns[i], pos)) != -1)
				{
				if(result == -1 || tpos < result)
					result = tpos;
				}
			}
	
		// Return result
		return result;
		}
	
	//--------------------------------------------------
	// Attempt to find the closing HTML tag
	//
	// >> text = HTML text to search through
	// >> pos = Location within string to start
	//
	// << return: >= 0 if successful, -1 if not
	//--------------------------------------------------
	private static int findTagEnd(String text, int pos)
		{
		int result = -1;
		int tpos = 0;
		// The earliest of '>' and "/>" wins; for "/>" the end points at the slash.
		String[] patterns = new String[] {">", "/>"};

		// Locate first matching tag after position
		for(int i = 0 ; i < patterns.length; i++)
			{
			if((tpos = text.indexOf(patterns[i], pos)) != -1)
				{
				if(result == -1 || tpos < result)
					result = tpos;
				}
			}

		// Return result
		return result;
		}

	//--------------------------------------------------
	// Given an attribute name, return corresponding
	// value in HTML text
	//
	// >> text = HTML text buffer to search through
	// >> name = name of attribute to look for
	// >> start,end = Range within text to search
	//
	// << return: Attribute value, or "" if not found
	//--------------------------------------------------
	private static String getAttribute(String text, String name, int start, int end)
		{
		int i = 0, offset = 0, posTag = 0, posVal1 = 0, posVal2 = -1;
		String pattern, ltext;
		String value = "";
		char c;
		boolean quoted = false;

		try
			{
			// Verify parameters and new string to search
			if(start >= end)
				return "";
	
			// Construct pattern to search for
			pattern = new StringBuffer(name).append("=").toString();
	
			// Search for pattern in text
			ltext = text.toLowerCase();
			// The body breaks after one pass, so only the first "name=" in the range is used.
			for(i = end ; i >= start; i--)
				{
				// Look for pattern on left
				if((posTag = ltext.indexOf(pattern, start)) == -1 || posTag >= end)
					return "";
	
				// Value left after equal sign
				offset = (posTag + pattern.length());
	
				// Verify that value start is properly formatted
				offset = skipWhitespace(text, offset, end);
				// If whitespace runs up to end, offset equals end and charAt may throw, giving "".
				if(text.charAt(offset) == '\"' || text.charAt(offset) == '\'')
					{
					offset++;
					quoted = true;
					}
				posVal1 = offset;
	
				// Locate the end of the value
				for(; offset < end; offset++)
					{
					c = text.charAt(offset);
					// An unquoted value ends at a space; one that runs to the end of the range
					// gives "".
					if(((c == '\"' || c == '\'') && quoted) || c == ' ')
						{
						posVal2 = offset;
						break;
						}
					}
	
				break;
				}
	
			// Extract value
			if(posVal1 != -1 && posVal2 != -1 && posVal1 < posVal2)
				value = text.substring(posVal1, posVal2);
	
			// Return result
			return value;
			}
		catch(Exception ex)
			{
			return "";
			}
		}

	//--------------------------------------------------
	// Return first valid, non-whitespace character from
	// the given buffer.
	//
	// >> text = HTML text buffer to search through
	// >> start,end = Location within string to start
	//
	// << return: Position of non-whitespace
	//--------------------------------------------------
	private static int skipWhitespace(String text, int start, int end)
		{
		int i = start;
		char c;
	
		// Move along until non-whitespace
		for(; i < end; i++)
			{
			c = text.charAt(i);
			if(c != ' ' && c != '\n' && c != '\r')
				break;
			}
	
		// Return result
		return i;
		}

	//--------------------------------------------------
	// Given raw HTML text, search for document title,
	// element reference, and large banner. 
	//
	// >> markup = HTML text to parse
	// >> start = Reference string for element to find
	// >> title = Reference to title string
	// >> body = Reference to matched element string
	// >> banner = Reference to banner string
	// >> text_on = Flag to toggle text extraction
	// >> img_on = Flag to toggle image extraction
	//
	// << return: String of extracted text
	//--------------------------------------------------
	private static String parseDocument(String markup, String start, StringHolder title, StringHolder body, StringHolder banner, boolean text_on, boolean img_on)
		{
		String result = "";
		String lowercase;
		String temp;
		StringBuffer buf;
		boolean done, copy;
		IntHolder posStart	= new IntHolder();
		IntHolder posEnd	= new IntHolder();
		int pos, i, j;

		try
			{
			// Clear out existing strings
			title.value = body.value = banner.value = "";

			// Remove line breaks
			markup = removeLineBreaks(markup);

			// Convert to lower case
			lowercase = markup.toLowerCase();
			pos = 0;
			// j bounds text extraction; it is moved to the position of "</body>" when that tag is
			// found.
			j = markup.length();

			//
			// Locate document title
			//
	
			if(findBetween(lowercase, 0, "<title", "</title>", posStart, posEnd))
				{
				// Copy out title
				title.value = markup.substring(posStart.value, posEnd.value);
	
				// Next search will begin after title
				pos = posEnd.value;
				}
	
			//
			// Find document element
			//
	
			if(findBetween(lowercase, 0, "<body", "</body>", posStart, posEnd))
				{		
				// Start first search after <BODY> tag
				if(posStart.value > pos)
					pos = posStart.value;
	
				// End search with </BODY>
				j = posEnd.value;
				}
		
			//
			// Locate waypoint
			//
	
			if(findLongestMatch(lowercase, pos, start.toLowerCase(), posStart, posEnd))
				{
				// Copy out element
				body.value = markup.substring(posStart.value, posEnd.value);
				
				// Set position to end of waypoint
				pos = posEnd.value;
				}
	
			//
			// Find large image?
			//
	
			if(img_on)
				findLargeImage(markup, pos, banner);
	
			//
			// Extract text?
			//
	
			if(text_on)
				{
				String str;
				StringHolder comment = new StringHolder();
				boolean within_comment;
	
				done = false;
				copy = true;
				within_comment = false;
				str = "";
				buf = new StringBuffer();
				i = pos;
	
				// Walk through document tags, copying the text between them
				while(true)
					{
					// Locate first tag
					if((pos = findTagOpen(markup, i)) == -1 || pos >= j)
						{
						// If at end and in section, copy to end of
						// buffer
						if(copy)
							buf.append(markup.substring(i, j));
						break;
						}
	
					// Copy the string up to the tag if needed
					if(pos > i && copy)
						{
						temp = markup.substring(i, pos);
						buf.append(temp);
						}
	
					// Extract the tag
					i = findTagClose(markup, pos + 1);
					// An unclosed tag gives i = -1, substring throws, and the catch returns the
					// whole markup.
					temp = markup.substring(pos, i).trim();
	
					// Check for tags which we don't want to copy
					if(copy)
						{
						// Text inside script or form tags is skipped until the matching closing
						// tag turns copying back on.
						if(temp.toLowerCase().indexOf("<script") == 0 || temp.toLowerCase().indexOf("<form") == 0)
							{
							// Stop copying
							copy = false;
							}
						else
							{
							if(temp.toLowerCase().compareTo("<p>") == 0)
								{
								// Make sure that we are at the left
								if(copy)
									{
									// A <p> makes sure the text is followed by a blank line: one
									// newline if the buffer already ends in one, else two.
									if(!(buf.length() == 0) && buf.charAt(buf.length() - 1) == '\n')
										buf.append("\n");
									else
										buf.append("\n\n");
									}
								}
							else if((temp.toLowerCase().compareTo("</p>") == 0) ||
									(temp.toLowerCase().compareTo("<br>") == 0) ||
									(temp.toLowerCase().indexOf("<li") == 0) ||
									(temp.toLowerCase().compareTo("</li>") == 0) ||
									(temp.toLowerCase().indexOf("<tr") == 0) ||
									(temp.toLowerCase().compareTo("</tr>") == 0) ||
									(temp.toLowerCase().indexOf("<div") == 0) ||
									(temp.toLowerCase().compareTo("</div>") == 0))
								{
								if(copy) buf.append("\n");
								}
							}
						}
					else
						{
						// Nested script or form blocks are not counted; the first closing tag
						// resumes copying.
						if(temp.toLowerCase().indexOf("</script>") == 0 || temp.toLowerCase().indexOf("</form>") == 0)
							{
							copy = true;
							}
						}
	
					// Handle comments in html
					temp = temp.toLowerCase();
					// A "begin X" or "start X" comment sets a marker; a later comment containing X
					// ends extraction.
					if(temp.indexOf("<!--") == 0)
						{
						if(!within_comment)
							{
							// Look for begin/start comment
							if(parseCommentValue(temp, comment))
								{
								within_comment = true;
								}
							}
						else
							{
							// Look for end of commented section
							if(comment.value != "" && temp.indexOf(comment.value) != -1)
								done = true;
							}
						}
	
					// Break out of loop
					if(done || i >= j)
						break;
					}
	
				// Trim the buffer
				str = buf.toString();
				str = str.trim();
	
				// Decode extracted text
				result = TextUtil.decodeEntities(str, false, false);
	
				// Scrap leading blank lines
				while(result.startsWith("\n"))
					{
					result = result.substring("\n".length());
					}
				}

			// Return result
			return result;
			}
		catch(Exception ex)
			{
			// A failure returns the whole input markup, not the empty result.
			return markup;
			}
		}

	//--------------------------------------------------
	// Attempt to extract a substring by looking for a
	// known starting string, and a known ending string
	//
	// >> text = HTML text buffer to search through
	// >> pos = Location within string to start
	// >> start = Starting string to look for
	// >> end = Ending string to look for
	// >> pos1 = Receives position after starting string
	// >> pos2 = Receives position of ending string
	//
	// << return: True if both strings found, false if not
	//--------------------------------------------------
	private static boolean findBetween(String text, int pos, String start, String end, IntHolder pos1, IntHolder pos2)
		{
		int i;
		boolean found;
		boolean result = false;

		try
			{
			i = pos2.value = pos1.value = 0;
			while(true)
				{
				found = false;
	
				// Search for start tag
				if((i = text.indexOf(start, pos)) == -1)
					break;
	
				// Verify start is valid tag
				pos = i + start.length();
				// A start string ending in '>' is a complete tag; otherwise the next character
				// must end the tag name, so "<bodyx" is skipped.
				if(start.charAt(start.length() - 1) == '>')
					found = true;
				else
					{
					// At the end of the text charAt throws and the result is false.
					i = text.charAt(pos);
					if(i == '>' || i == ' ' || i == '\n')
						{
						found = true;
						// Skips the separator; for "<img" the captured range starts past it.
						pos++;
						}
					}
	
				// Continue search for end?
				if(found)
					{
					// Search for end tag
					if((i = text.indexOf(end, pos)) == -1) break;
		
					// Save out beginning and end positions
					pos1.value = pos;
					pos2.value = i;
					result = true;
		
					break;
					}
				}
			}
		catch(Exception ex)
			{
			result = false;
			}

		// Return result
		return result;
		}

	//--------------------------------------------------
	// Attempts to locate a substring within the markup
	// by attempting to match the longest string possible
	//
	// >> markup = HTML text buffer to search through
	// >> pos = Location within string to start
	// >> find = Reference string for element to find
	// >> pos1 = Receives start of match
	// >> pos2 = Receives end of match
	//
	// << return: True if substring found, false if not
	//--------------------------------------------------
	private static boolean findLongestMatch(String markup, int pos, String find, IntHolder pos1, IntHolder pos2)
		{
		String string;
		int i;
		boolean result = false;

		try
			{
			// Clear out positions
			pos2.value = pos1.value = 0;

			// Look for going longest first
			string = find.trim();
			// Compares by reference, but the loop still ends because a string without a space
			// breaks out.
			while(string != "")
				{
				// Does string match?
				if((i = markup.indexOf(string, pos)) != -1)
					{
					pos1.value = i;
					pos2.value = i + string.length();
					return true;
					}

				// Snip off last word
				if((i = string.lastIndexOf(' ')) != -1)
					string = string.substring(0, i).trim();
				else
					break;
				}

			// Return result
			return result;
			}
		catch(Exception ex)
			{
			return false;
			}
		}
	
	//------------------------------------------------------------------------------
	// Given buffer, turn all line breaks and tabs in it into spaces.
	//------------------------------------------------------------------------------
	private static String removeLineBreaks(String text)
		{
		StringBuffer buf;
	
		try
			{
			// Allocate memory
			buf = new StringBuffer(text);
	
			// Replace all carriage returns, line feeds and tabs, so the words they separate stay apart
			char c;
			for(int i = 0; i < buf.length(); i++)
				{
				c = buf.charAt(i);
				if(c == '\n' || c == '\r' || c == '\t')
					{
					buf.setCharAt(i, ' ');
					}
				}
	
			// Return buffer
			return buf.toString();
			}
		catch(Exception ex) {}
	
		// Return default
		return "";
		}
	
	//------------------------------------------------------------------------------
	// Given a raw HTML comment of the form <!-- begin xxx --> or <!-- start xxx -->,
	// extract the value xxx. A later comment containing this value marks the end
	// of the text to extract.
	//------------------------------------------------------------------------------
	private static boolean parseCommentValue(String text, StringHolder value)
		{
		int i, pos;
		String str;
		String prefix;
		boolean result = false;
	
		try
			{
			// Find start of comment
			if((i = text.indexOf("<!--")) == -1)
				return false;
	
			pos = i + "<!--".length();
	
			// Find end of comment
			if((i = text.indexOf("-->", pos)) == -1)
				return false;
	
			// Verify string length
			if(i <= pos)
				return result;
	
			// Extract comment
			str = text.substring(pos, i).trim();
	
			// Set value
			if((i = str.indexOf(' ')) != -1)
				{
				// Verify "begin" or "start"
				prefix = str.substring(0, i);
				// The first word must begin with "begin" or "start".
				if(prefix.indexOf("begin") != 0 && prefix.indexOf("start") != 0)
					return result;
	
				// Set end value
				value.value = str.substring(i + 1).trim();
	
				// Verify value
				if(value.value.length() > 0)
					result = true;
				}
			}
		catch(Exception ex)
			{
			return false;
			}

		// Return result
		return result;
		}
	
	//------------------------------------------------------------------------------
	// Find the first large banner in the text. We consider a large banner to be
	// one that is >= 100x100 image and not served from an ads. host.
	//------------------------------------------------------------------------------
	private static boolean findLargeImage(String markup, int pos, StringHolder src)
		{
		String ltext;
		IntHolder posStart	= new IntHolder();
		IntHolder posEnd	= new IntHolder();
		int i;
		String img;
		String attr_width, attr_height, attr_src;
		char d1;
		boolean result = false;
	
		try
			{
			// Good time to convert string to lower case
			ltext = markup.toLowerCase();
	
			// Find all images
			for(; findBetween(ltext, pos, "<img", ">", posStart, posEnd); pos = posStart.value)
				{
				// Extract image tag
				img = markup.substring(posStart.value, posEnd.value);
	
				// Extract width and height
				attr_width = getAttribute(img, "width", 0, img.length());
				// Compares by reference; a non-numeric width such as "50%" skips this image.
				try
					{
					if(attr_width == "" || Integer.parseInt(attr_width) < 100) continue;
					attr_height = getAttribute(img, "height", 0, img.length());
					if(attr_height == "" || Integer.parseInt(attr_height) < 100) continue;
					}
				catch(NumberFormatException ex)
					{
					continue;
					}
	
				// Find source
				if((attr_src = getAttribute(img, "src", 0, img.length())) == "") continue;

				// Is this an ad?
				if((i = attr_src.indexOf("ads.")) != -1)
					{
					// Only "ads." right after '/', '\\', '.' or ':' is treated as an ad host; at
					// index 0 it is always rejected.
					if(i <= 0)
						continue;
					d1 = attr_src.charAt(i - 1);
					if(d1 == '/' || d1 == '\\' || d1 == '.' || d1 == ':')
						continue;
					}
	
				// Good source
				src.value = attr_src;
				result = true;
				break;
				}
			}
		catch(Exception ex)
			{
			return false;
			}

		// Return result
		return result;
		}

	}
