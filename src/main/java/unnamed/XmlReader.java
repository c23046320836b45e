/*
 * Reads a whole InputStream into memory and scans it as XML without validation, calling a
 * ProcessingTask's startElement, endElement and characters as tags and text are met. parseDocument
 * walks the characters and hands each tag to parseTag or parseEndTag, or skips comments,
 * declarations, CDATA and processing instructions with the skip helpers. Each helper returns the
 * index where the tag ended, and the main loop resumes after it. Text between two tags is tracked
 * by index and delivered through emitText, and quoted attribute values pass through
 * decodeEntities.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class is used for reading the XML Data.
 */
public final class XmlReader {
    public final void parse(InputStream in, ProcessingTask defaultHandler) throws WrappedException, IOException {
        this.parseStream(in, defaultHandler);
    }

    private void parseStream(InputStream stream, ProcessingTask defaultHandler) throws WrappedException, IOException {
        // Check the important thing, the stream
        if (stream == null) {
            // Both arguments are checked before any byte is read, so a bad call fails without
            // touching the stream.
            throw new WrappedException("InputStream can't be null");
        }
        if (defaultHandler == null) {
            throw new WrappedException("DefaultHandler can't be null");
        }

        try {
            // Reads to the end of the stream, whatever available() reports. An empty stream is
            // not parsed and not closed.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte data[] = new byte[1024];
            for (int count; (count = stream.read(data)) != -1; ) {
                buffer.write(data, 0, count);
            }
            data = buffer.toByteArray();

            // The stream is empty? what feed?
            if (data.length == 0) {
                return;
            }

            {
                // Read the xml text
                // If we catch a XML with a wrong encoding in the header I don't care

                String docXmlText = new String(data);
                parseDocument(docXmlText, 0, docXmlText.length(), defaultHandler);
            }

            // Closed only after a parse that did not throw; an exception leaves the stream open.
            stream.close();

        } catch (IOException ioex) {
            throw ioex;
        } catch (WrappedException snex) {
            throw snex;
        } catch (Exception ex) {
            // IOException and WrappedException pass through unchanged above, so callers only ever
            // see the two declared types.
            throw new WrappedException(ex);
        }
    }

    /**
     * Returns 0 for positions outside [0, max) so look-ahead near the end never throws; 0 matches
     * none of the delimiters the scanner tests for.
     */
    private static char safeCharAt(String document, int position, int max) {
        char value;
        try {
            if (position < 0 || position >= max) {
                value = 0;
            } else {
                value = document.charAt(position);
            }
        } catch (Exception ex) {
            value = 0;
        }
        return value;
    }

    /**
     * Returns the index of the first '>' at or after position, or max when none is found.
     */
    private int skipToTagEnd(String document, int position, int max) {
        char c = 0;
        for (; position < max; position++) {
            c = XmlReader.safeCharAt(document, position, max);
            if (c == '>') {
                break;
            }
        }

        return position;
    }

    /**
     * Returns the index of the terminator's closing greater-than sign; the caller's loop increment
     * then steps past it.
     */
    private int skipComment(String document, int position, int max) {
        char c1 = 0, c2 = 0, c3 = 0;
        for (; position < max; position++) {
            // Looks three characters ahead through safeCharAt, so a terminator cut off by max is
            // not found and max is returned.
            c1 = XmlReader.safeCharAt(document, position + 0, max);
            c2 = XmlReader.safeCharAt(document, position + 1, max);
            c3 = XmlReader.safeCharAt(document, position + 2, max);
            if (c1 == "-->".charAt(0) && c2 == "-->".charAt(1) && c3 == "-->".charAt(2)) {
                position += "-->".length() - 1;
                break;
            }
        }
        return position;
    }

    /**
     * Unlike skipComment, returns the index just past the terminator, or max if none is found;
     * parseDocument steps back one to make up for this.
     */
    private int skipCdata(String document, int position, int max) {
        char c1 = 0, c2 = 0, c3 = 0;
        for (; position < max; position++) {
            c1 = XmlReader.safeCharAt(document, position + 0, max);
            c2 = XmlReader.safeCharAt(document, position + 1, max);
            c3 = XmlReader.safeCharAt(document, position + 2, max);
            if (c1 == "]]>".charAt(0) && c2 == "]]>".charAt(1) && c3 == "]]>".charAt(2)) {
                position += "]]>".length();
                break;
            }
        }
        return position;
    }

    private void parseDocument(String document, int position, int max, ProcessingTask defaultHandler) throws WrappedException {
        try {
            char c = 0;
            // Start of pending text, -1 until the first tag ends, so text before the first tag is
            // never emitted; text after the last tag is not emitted either, because emission
            // happens only when a '<' is reached.
            int textPos = -1;

            for (; position < max; position++) {
                c = XmlReader.safeCharAt(document, position, max);
                switch (c) {
                case '<':
                    // Read the next char
                    c = XmlReader.safeCharAt(document, position + 1, max);
                    // Text before a CDATA block is emitted later, together with the block
                    if (textPos != -1 && textPos < position && !document.startsWith("<![CDATA[", position)) {
                        XmlReader.emitText(document, textPos, (position - textPos), defaultHandler);
                    }
                    switch (c) {
                    case '!':
                        // Comments are tested before CDATA; any other construct starting with <!
                        // is skipped up to its first '>'.
                        if (document.indexOf("<!--", position) == position) {
                            position = skipComment(document, position + 1, max);
                        } else if (document.indexOf("<![CDATA[", position) == position) {
                            // the text position is kept, so the CDATA block is emitted as text
                            position = skipCdata(document, position + 1, max);
                            // Steps back so the loop increment lands just after ]]>. Example: in
                            // <t>a<![CDATA[b<c]]>d</t> the run from a to d stays pending, and at
                            // </t> emitText turns it into ab<cd.
                            position--;
                            continue;
                        } else {
                            position = skipToTagEnd(document, position + 1, max);
                        }
                        break;
                    case '?':
                        // Processing instructions, including the leading <?xml ...?> declaration,
                        // are skipped without reaching the handler.
                        position = skipToTagEnd(document, position + 1, max);
                        break;
                    case '/':
                        position = parseEndTag(document, position + 1, max, defaultHandler);
                        break;
                    default:
                        position = parseTag(document, position + 1, max, defaultHandler);
                        break;
                    }
                    // We setup the next text position, if any is present
                    textPos = (position + 1);
                // The '<' case falls through to this break; every other character is passed over
                // and stays part of the pending text.
                default:
                    break;
                }
            }
        } catch (Exception ex) {
            throw new WrappedException(ex);
        }
    }

    /**
     * position is the index just after '<'. Returns the index of the tag's '>', or max if the tag
     * never closes, in which case no startElement is called.
     */
    private int parseTag(String document, int position, int max, ProcessingTask defaultHandler) {
        String attName = "";
        String attValue = "";
        String tmpName = "";
        char c = 0;
        // Kept so the catch below can rewind to the start of the tag.
        int start = position;
        // first2 marks where the current name or value begins and last1 where it ends; name_close
        // means the element name is read, att_named that an attribute name waits for its value,
        // att_open that a quoted value was read.
        int last1 = position;
        int first2 = position;
        boolean att_open = false;
        boolean att_named = false;
        boolean name_close = false;

        try {
            PairList attributes = new PairList();

            for (position = first2; position < max; position++) {
                c = XmlReader.safeCharAt(document, position, max);

                if (c == '>') {
                    if (name_close == false) {
                        // a self-closing slash right after the name is not part of it
                        last1 = (XmlReader.safeCharAt(document, position - 1, max) == '/') ? position - 1 : position;
                        tmpName = document.substring(first2, last1).trim();
                        name_close = true;
                    }

                    if (name_close == true) {
                        String localName = tmpName;
                        String qName = tmpName;
                        int index;
                        if ((index = qName.indexOf(':')) != -1) {
                            int length = qName.length();
                            qName.substring(index + 1, length);
                        }
                        // Fires only at '>', after every attribute of the tag has been gathered
                        // into the PairList.
                        defaultHandler.startElement(localName, attributes);
                    }

                    // Se trovato un / prima del > vuol dire che è un tag
                    // autochiudente
                    char leftvalue = XmlReader.safeCharAt(document, position - 1, max);
                    boolean closetag = (leftvalue == '/');
                    if ((name_close == true) && (closetag == true)) {
                        defaultHandler.endElement();
                    }
                    // Example: <br/> yields name br, a startElement and an endElement, while
                    // <body> yields only startElement.
                    return position;
                }

                // A space, tab or line break separates the name and attributes.
                if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
                    // Ha trovato uno spazio
                    if (name_close == false) {
                        // Si tratta del nome del tag
                        int first1 = first2;

                        // Crea il nome del tag adesso
                        last1 = position;
                        // Example: for <outline text="x"> the first space ends the name outline,
                        // and first2 moves to the character after that space.
                        tmpName = document.substring(first1, last1).trim();

                        name_close = true;
                        first2 = last1 + 1;
                    } else if (name_close == true && att_named == false) {
                        // Si tratta dell'inizio di un attributo
                        attName = "";
                        first2 = last1 + 1;
                        attValue = "";
                        att_open = false;
                    }
                } else if (c == '=') {
                    int first1 = first2;
                    boolean quoted = false;

                    if (att_named == false) {
                        // Si tratta del nome dell'attributo
                        last1 = position;
                        attName = document.substring(first1, last1).trim();
                        att_named = true;
                        first2 = last1 + 1;
                    }

                    // The first double quote opens the value and the next one closes it. Only
                    // double quotes count, so an unquoted or single-quoted value never sets
                    // att_open and that attribute is dropped. A '>' ends the scan even inside
                    // quotes.
                    for (position = position + 1; position < max; position++) {
                        c = XmlReader.safeCharAt(document, position, max);
                        if (c == '"') {
                            if (quoted == true) {
                                last1 = position;
                                attValue = XmlReader.decodeEntities(document.substring(first2, last1).trim());
                                att_open = true;
                                break;
                            }
                            first2 = position + 1;
                            quoted = true;
                            continue;
                        }
                        // An unquoted '/' or any '>' ends the value
                        if ((quoted == false && c == '/') || c == '>') {
                            // Stepping back one lets the outer loop see the '/' or '>' again and
                            // finish the tag there.
                            position = position - 1;
                            break;
                        }
                    }

                    if (att_named == true && att_open == true) {
                        // Si tratta di un attributo completo
                        attributes.add(attName, attValue);
                        att_open = false;
                        att_named = false;
                    }

                }
            }
        } catch (Exception ex) {
            // Any exception, including one thrown by the handler's startElement, rewinds to the
            // index after '<'; parseDocument then resumes scanning inside the tag as plain text.
            position = start;
        }
        return position;
    }

    /**
     * Reverses escapeAttribute. The skip counts are the entity length minus one because the loop
     * also increments; for example, "&amp;" has length 5 and i advances by 4 plus 1. Unknown
     * entities are copied unchanged.
     */
    private static String decodeEntities(String s) {
        if (s.indexOf('&') == -1) {
            return s;
        }
        StringBuffer out = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '&') {
                if (s.startsWith("&amp;", i)) {
                    out.append('&');
                    i += 4;
                    continue;
                } else if (s.startsWith("&lt;", i)) {
                    out.append('<');
                    i += 3;
                    continue;
                } else if (s.startsWith("&gt;", i)) {
                    out.append('>');
                    i += 3;
                    continue;
                } else if (s.startsWith("&quot;", i)) {
                    out.append('"');
                    i += 5;
                    continue;
                } else if (s.startsWith("&apos;", i)) {
                    out.append('\'');
                    i += 5;
                    continue;
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    /**
     * endElement is called before the name is read, so the closing name is never compared with the
     * open element.
     */
    private int parseEndTag(String document, int position, int max, ProcessingTask defaultHandler) {
        try {
            defaultHandler.endElement();
            // position was at '/', so one step moves onto the name before searching for '>'.
            position++;
            position = skipToTagEnd(document, position, max);
        } catch (Exception ex) {

        }
        return position;
    }

    /**
     * Exceptions, including ones thrown by the handler's characters, are swallowed so the scan
     * continues. Whitespace-only runs such as newlines between tags are delivered too.
     */
    private static void emitText(String document, int start, int length, ProcessingTask defaultHandler) {
        try {
            String text1 = null;
            if (length <= 0) {
                return;
            }

            text1 = document.substring(start, start + length);
            {
                // Take out a cdata block
                int posCdataStart = text1.indexOf("<![CDATA[");

                if (posCdataStart != -1) {
                    StringBuffer result = new StringBuffer(text1);

                    result.delete(posCdataStart, posCdataStart + "<![CDATA[".length());

                    String xmlText = result.toString();
                    // Searched from posCdataStart in the shortened text, so the match is the first
                    // ]]> after the removed opening marker; only that one CDATA block is
                    // unwrapped.
                    int posCdataEnd = xmlText.indexOf("]]>", posCdataStart);
                    if (posCdataEnd != -1) {
                        result.delete(posCdataEnd, posCdataEnd + "]]>".length());
                    }
                    text1 = result.toString();

                }
            }

            if (text1.length() > 0) {
                defaultHandler.characters(text1.toCharArray(), 0, text1.length());
            }

        } catch (Exception ex) {

        }
    }

}
