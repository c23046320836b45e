package unnamed;

//==============================================
//
// TextUtil Class
//
//==============================================
public final class TextUtil
	{

	//--------------------------------------------------
	// Decode the common HTML entities
	//
	// >> text = String to apply decoding to
	// >> strip = If true, replace line breaks with spaces
	// >> keepmarkup = If true, keep markup entities
	//
	// << return: Decoded string
	//--------------------------------------------------
	static public String decodeEntities(String text, boolean strip, boolean keepmarkup)
		{
		int l1, l2;
		int i;
		StringBuffer buf;
		String amp = "&";
		String semi = ";";
		String entity;
		char c;
		int e;

		try
			{
			// Initials
			l1 = l2 = 0;
			i = 0;

			// Process text
			buf = new StringBuffer(text);
			// Scans from the last '&' position, so text inserted by a replacement is examined
			// again; "&amp;lt;" first becomes "&lt;" and then "<".
			while((i = buf.toString().indexOf(amp, i)) != -1)
				{
				l1 = i + amp.length();

				// Search for semi-colon
				if((l2 = buf.toString().indexOf(semi, l1)) != -1)
					{
					// Get entity
					entity = buf.toString().substring(l1, l2);
		
					// Handle based on entity type
					e = 0;
					c = ' ';
					// Only decimal codes are read; a hex form such as "#x41" makes parseInt throw,
					// and the whole call then returns the original text.
					if(entity.startsWith("#"))
						{
						// Character code (dec)
						if((e = Integer.parseInt(entity.substring(1))) != 0)
							{
							// Printable character?
							if(e > 32)
								{
								// Codes above 65535 wrap when cast to char, so the inserted
								// character may not be the one encoded.
								c = (char)e;
								// With keepmarkup set, "&#60;", "&#62;" and "&#38;" stay encoded
								// so the result cannot open or close a tag.
								if(!keepmarkup || (c != '<' && c != '>' && c != '&'))
									{
									buf.delete(i, l2 + 1);
									buf.insert(i, c);
									}
								}
							else
								{
								// Control character or space: drop it
								buf.delete(i, l2 + 1);
								}
							}
						}
					else
						{
						// Look for named entities
						if(entity.compareTo("apos") == 0)
							e = '\'';
						else if(entity.compareTo("quot") == 0)
							e = '\"';
						else if(entity.compareTo("nbsp") == 0)
							e = ' ';
						else
							{
							// The markup entities amp, lt and gt are decoded only when keepmarkup
							// is false; with it set they are left as written.
							if(!keepmarkup)
								{
								if(entity.compareTo("amp") == 0)
									e = '&';
								else if(entity.compareTo("lt") == 0)
									e = '<';
								else if(entity.compareTo("gt") == 0)
									e = '>';
								}
							}

						// Character found?
						if(e != 0)
							{
							buf.delete(i, l2 + 1);
							buf.insert(i, (char)e);
							}
						}
					}

				// Continue after current position
				i++;
				}

			// Replace line breaks with spaces?
			if(strip)
				{
				// Each line break becomes a space unless it is first or follows a space, so "a
				// \r\nb" becomes "a b".
				for(int j = 0; j < buf.length(); j++)
					{
					c = buf.charAt(j);
					if(c == '\r' || c == '\n')
						{
						if(j != 0 && buf.charAt(j - 1) != ' ')
							buf.setCharAt(j, ' ');
						else
							{
							buf.delete(j, j + 1);
							// Steps back after a delete so the character that shifted into j is
							// checked too.
							j--;
							}
						}
					}
				}
			}
		catch(Exception ex)
			{
			// Any parse failure discards all partial work and gives back the input unchanged.
			return text;
			}

		// Return result
		return buf.toString();
		}

	//--------------------------------------------------
	// Decode character codes written as *nnn*
	//
	// >> text = String to apply decoding to
	//
	// << return: decoded string
	//--------------------------------------------------
	static public String decodeCharCodes(String text)
		{
		int l1, l2;
		int i;
		StringBuffer buf;
		String b1, b2;
		int e;

		try
			{
			// Initials
			l1 = l2 = 0;
			i = 0;

			// Process text
			b1 = "*";
			b2 = "*";
			buf = new StringBuffer(text);
			while((i = buf.toString().indexOf(b1, i)) != -1)
				{
				l1 = i + b1.length();

				// Search for closing delimiter
				if((l2 = buf.toString().indexOf(b2, l1)) != -1)
					{
					// Text between two '*' must be a number; "a*b*c" throws, and the method
					// returns the input untouched.
					e = Integer.parseInt(buf.toString().substring(l1, l2));
					// Only codes 1 to 255 are replaced; other numbers leave the delimiters in
					// place.
					if(e > 0 && e <= 255)
						{
						buf.delete(i, l2 + 1);
						buf.insert(i, (char)e);
						}
					}

				// Continue after current position
				i++;
				}
			}
		catch(Exception ex)
			{
			return text;
			}

		// Return result
		return buf.toString();
		}

	//--------------------------------------------------
	// Strip extra whitespace from a string
	//
	// >> text = String to strip
	//
	// << return: Stripped string
	//--------------------------------------------------
	static public String collapseWhitespace(String text)
		{
		StringBuffer buf;
		int i;
	
		try
			{
			buf = new StringBuffer(text);
	
			// Strip extra spaces
			for(i = 0; i < buf.length(); i++)
				{
				if(buf.charAt(i) == ' ')
					{
					// The check starts at index 2, so a double space at the very start of the text
					// is kept.
					if((i - 1) > 0 && buf.charAt(i - 1) == ' ')
						{
						buf.deleteCharAt(i);
						i--;
						}
					}
	
				// Handle carriage returns
				else if(buf.charAt(i) == '\n' || buf.charAt(i) == '\r')
					{
					// A leading line break is dropped rather than turned into a space.
					if(i == 0)
						{
						buf.deleteCharAt(i);
						i--;
						}
 					else if(buf.charAt(i - 1) == ' ')
						{
						buf.deleteCharAt(i);
						i--;
						}
					else
						{
						buf.setCharAt(i, ' ');
						}
					}
				}
	
			// Returns "" rather than the input if anything fails, unlike the decode methods.
			return buf.toString();
			}
		catch(Exception ex) {}
	
		// Return default
		return "";
		}

	}
