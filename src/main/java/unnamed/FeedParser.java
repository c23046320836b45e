/*
 * Turns the element, text and end events of an RSS, RDF or Atom document into updates on a Channel
 * and its Headline items. It also edits saved feed text to embed or remove a read-state element.
 * FeedHandler fixes the feed type from the root element and maps each later element to a tag code
 * from its depth and its open ancestors' codes. It stacks those codes, so text is routed by the
 * innermost element's code. Item elements call channel.addItem, so setChannel must come before
 * parsing. The outer methods build the read-state element, strip it from saved feed text, and
 * splice text in before the closing root tag.
 */
package unnamed;

import java.util.Stack;
import java.util.Vector;

public final class FeedParser
{
    /**
     * Holder whose value field receives an attribute value from OpmlLoader.findAttribute.
     */
    static final class TextValue
        extends StringHolder
    {
        public
        TextValue() {}
    }

    static final class FeedHandler
        extends ProcessingTask
    {
        /**
         * Set only by the depth-1 element. It stays FEED_NONE for an unknown root, and then every
         * deeper element except nc_data maps to TAGCODE_NONE.
         */
        private int             feedType = FEED_NONE;
        /**
         * Holds one Integer code per open element, including TAGCODE_NONE for unrecognized ones.
         * Each start pushes once and each end pops once, so the top always belongs to the
         * innermost open element.
         */
        private Stack           tagStack = new Stack();
        /**
         * Nesting level of the element being handled: the root is 1 and its children are 2.
         */
        private int             depth    = 0;
        /**
         * Text for channel fields is dropped while this is null. Item elements call addItem on it,
         * though, so it must be set before a feed with items is parsed.
         */
        public  Channel         channel  = null;
        /**
         * When false, channel title text is ignored and the existing title is kept.
         */
        public  boolean         updateTitles = true;

        /**
         * Points at channel.image while an image element is being read, or after an Atom icon; it
         * is cleared when an element coded TAGCODE_IMAGE ends.
         */
        private ChannelDraft    imageInfo = null;
        /**
         * The Headline that item-level text is written into. It is cleared when an element coded
         * TAGCODE_ITEM ends, so text after the item is not applied to it.
         */
        private Headline        currentItem    = null;

        public
        FeedHandler() {}

        public final void
        startElement(
            String    name,
            PairList  attributes)
                throws WrappedException
        {
            int tagCode = TAGCODE_NONE;

            // Depth is raised before mapping, so the map methods see this element's own depth
            // while the stack still holds only its ancestors' codes.
            depth++;
            if (depth == 1)
            {
                // All three root elements get the same code, TAGCODE_RSS; only feedType records
                // which kind was found.
                if (name.equalsIgnoreCase(TAG_RSS))
                {
                    tagCode  = TAGCODE_RSS;
                    feedType = FEED_RSS;
                }
                else if (name.equalsIgnoreCase(TAG_RDF_RDF))
                {
                    tagCode  = TAGCODE_RSS;
                    feedType = FEED_RDF;
                }
                else if (name.equalsIgnoreCase(TAG_ATOM_FEED))
                {
                    tagCode  = TAGCODE_RSS;
                    feedType = FEED_ATOM;
                }
            }
            else
            {
                switch (feedType)
                {
                case FEED_RSS: tagCode = mapRssTag(name, attributes); break;
                case FEED_RDF: tagCode = mapRdfTag(name, attributes); break;
                case FEED_ATOM: tagCode = mapAtomTag(name, attributes); break;
                }
                
                // The nc_data check runs after mapping, so it overrides any code the feed-type
                // mapping gave a depth-2 element of that name.
                if (depth == 2)
                {
                    if (name.equalsIgnoreCase(TAG_NC_DATA))
                    {
                        tagCode = TAGCODE_DATA;
                        markReadItems(attributes);
                    }
                }
            }

            tagStack.push(new Integer(tagCode));
        }

        public final void
        endElement()
            throws WrappedException
        {
            depth--;
            // The closing element's code is read before it is popped, so only ending an image or
            // item element clears the matching reference.
            switch (currentTagCode())
            {
            case TAGCODE_IMAGE: imageInfo = null; break;
            case TAGCODE_ITEM: currentItem    = null; break;
            }

            // Guards against an end event with nothing open, where pop would throw
            // EmptyStackException.
            if (!tagStack.isEmpty())
                tagStack.pop();
        }

        public final void
        characters(
            char[]  ch,
            int     start,
            int     length)
                throws WrappedException
        {
            // Text for one element may arrive in several calls. Each chunk is handled on its own,
            // and only description text is joined across chunks.
            String s = new String(ch, start, length);
            handleTagText(currentTagCode(), s);
        }

        private int
        currentTagCode()
        {
            // Text outside any element, or after the root has closed, maps to TAGCODE_NONE and is
            // ignored.
            if (tagStack.isEmpty())
                return TAGCODE_NONE;
            else
                return ((Integer)tagStack.peek()).intValue();
        }

        /**
         * Tries channel fields, then image fields, then item fields, and returns the first code
         * found. In RSS the channel sits at depth 2, its fields, image and items at 3, and their
         * fields at 4. Example: in rss, channel, item, title, the title is at depth 4 with
         * TAGCODE_ITEM on the stack, giving TAGCODE_ITEM_TITLE. A title directly under channel is
         * at depth 3 and gives TAGCODE_TITLE.
         */
        private int
        mapRssTag(
            String    name,
            PairList  attributes)
        {
            int tagCode = TAGCODE_NONE;

            if (name.equalsIgnoreCase(TAG_RSS_CHANNEL))
            {
                tagCode = TAGCODE_CHANNEL;
                if (channel != null)
                    channel.feedType = feedType;
            }
            else if (depth == 3)
            {
                // search returns -1 only when no open ancestor carries the code; it checks every
                // ancestor, not just the parent.
                if (tagStack.search(new Integer(TAGCODE_CHANNEL)) != -1)
                {
                    if (name.equalsIgnoreCase(TAG_RSS_TITLE))
                        tagCode = TAGCODE_TITLE;
                    else if (name.equalsIgnoreCase(TAG_RSS_DESCRIPTION))
                        tagCode = TAGCODE_DESCRIPTION;
                    else if (name.equalsIgnoreCase(TAG_RSS_LANGUAGE))
                        tagCode = TAGCODE_LANGUAGE;
                    else if (name.equalsIgnoreCase(TAG_RSS_LASTBUILDDATE))
                        tagCode = TAGCODE_LASTBUILDDATE;
                    else if (name.equalsIgnoreCase(TAG_RSS_TTL))
                        tagCode = TAGCODE_TTL;
                }
            }
            if (tagCode != TAGCODE_NONE)
                return tagCode;

            // The image element is matched at any depth; from here on, text is written into the
            // channel's existing image object.
            if (name.equalsIgnoreCase(TAG_RSS_IMAGE))
            {
                tagCode = TAGCODE_IMAGE;
                if (channel != null)
                    imageInfo = channel.image;
            }
            else if (depth == 4)
            {
                if (tagStack.search(new Integer(TAGCODE_IMAGE)) != -1)
                {
                    if (name.equalsIgnoreCase(TAG_RSS_TITLE))
                        tagCode = TAGCODE_IMAGE_TITLE;
                    else if (name.equalsIgnoreCase(TAG_RSS_WIDTH))
                        tagCode = TAGCODE_IMAGE_WIDTH;
                    else if (name.equalsIgnoreCase(TAG_RSS_HEIGHT))
                        tagCode = TAGCODE_IMAGE_HEIGHT;
                    else if (name.equalsIgnoreCase(TAG_RSS_URL))
                        tagCode = TAGCODE_IMAGE_URL;
                }
            }
            if (tagCode != TAGCODE_NONE)
                return tagCode;

            // The Headline is added to the channel before any of its text is seen, and later text
            // fills in the object already added.
            if (name.equalsIgnoreCase(TAG_RSS_ITEM))
            {
                tagCode = TAGCODE_ITEM;
                currentItem = new Headline();
                channel.addItem(currentItem);
            }
            else if (depth == 4)
            {
                if (tagStack.search(new Integer(TAGCODE_ITEM)) != -1)
                {
                    if (name.equalsIgnoreCase(TAG_RSS_TITLE))
                        tagCode = TAGCODE_ITEM_TITLE;
                    else if (name.equalsIgnoreCase(TAG_RSS_LINK))
                        tagCode = TAGCODE_ITEM_LINK;
                    else if (name.equalsIgnoreCase(TAG_RSS_GUID))
                        tagCode = TAGCODE_ITEM_GUID;
                    else if (name.equalsIgnoreCase(TAG_RSS_PUBDATE))
                        tagCode = TAGCODE_ITEM_PUBDATE;
                    else if (name.equalsIgnoreCase(TAG_RSS_DESCRIPTION))
                        tagCode = TAGCODE_ITEM_DESCRIPTION;
                    else if (name.equalsIgnoreCase(TAG_RSS_ENCLOSURE))
                    {
                        tagCode = TAGCODE_ITEM_ENCLOSURE;
                        // An enclosure with a supported content type stores the type in the item's
                        // enclosureType and its URL in its enclosureUrl; an unsupported type leaves
                        // both alone.
                        TextValue type = new TextValue();
                        if (OpmlLoader.findAttribute(attributes, ATTR_TYPE, type) &&
                            PodcastPlayer.isContentTypeSupported(type.value))
                        {
                            if (currentItem != null)
                                currentItem.enclosureType = type.value;

                            // The type is kept even when no url attribute is found; the same
                            // holder is reused for the url lookup.
                            if (OpmlLoader.findAttribute(attributes, ATTR_URL, type) &&
                                (currentItem != null))
                            {
                                currentItem.enclosureUrl = type.value;
                            }
                        }
                    }
                }
            }
            return tagCode;
        }

        /**
         * Uses the same three stages as RSS, but image and item fields are matched at depth 3,
         * because in RDF the image and item elements sit beside the channel under the root.
         * Example: an item's title at depth 3 has no TAGCODE_CHANNEL or TAGCODE_IMAGE ancestor.
         * The first two stages find nothing, and the item stage yields TAGCODE_ITEM_TITLE.
         */
        private int
        mapRdfTag(
            String    name,
            PairList  attributes)
        {
            int tagCode = TAGCODE_NONE;

            if (name.equalsIgnoreCase(TAG_RDF_CHANNEL))
            {
                tagCode = TAGCODE_CHANNEL;
                if (channel != null)
                    channel.feedType = feedType;
            }
            else if (depth == 3)
            {
                if (tagStack.search(new Integer(TAGCODE_CHANNEL)) != -1)
                {
                    if (name.equalsIgnoreCase(TAG_RDF_TITLE))
                        tagCode = TAGCODE_TITLE;
                    else if (name.equalsIgnoreCase(TAG_RDF_DESCRIPTION))
                        tagCode = TAGCODE_DESCRIPTION;
                    else if (name.equalsIgnoreCase(TAG_RDF_LANGUAGE))
                        tagCode = TAGCODE_LANGUAGE;
                    else if (name.equalsIgnoreCase(TAG_RDF_LASTBUILDDATE))
                        tagCode = TAGCODE_LASTBUILDDATE;
                    else if (name.equalsIgnoreCase(TAG_RDF_TTL))
                        tagCode = TAGCODE_TTL;
                }
            }
            if (tagCode != TAGCODE_NONE)
                return tagCode;

            if (name.equalsIgnoreCase(TAG_RDF_IMAGE))
            {
                tagCode = TAGCODE_IMAGE;
                if (channel != null)
                    imageInfo = channel.image;
            }
            else if (depth == 3)
            {
                if (tagStack.search(new Integer(TAGCODE_IMAGE)) != -1)
                {
                    if (name.equalsIgnoreCase(TAG_RDF_TITLE))
                        tagCode = TAGCODE_IMAGE_TITLE;
                    else if (name.equalsIgnoreCase(TAG_RDF_WIDTH))
                        tagCode = TAGCODE_IMAGE_WIDTH;
                    else if (name.equalsIgnoreCase(TAG_RDF_HEIGHT))
                        tagCode = TAGCODE_IMAGE_HEIGHT;
                    else if (name.equalsIgnoreCase(TAG_RDF_URL))
                        tagCode = TAGCODE_IMAGE_URL;
                }
            }
            if (tagCode != TAGCODE_NONE)
                return tagCode;

            if (name.equalsIgnoreCase(TAG_RDF_ITEM))
            {
                tagCode = TAGCODE_ITEM;
                currentItem = new Headline();
                channel.addItem(currentItem);
            }
            else if (depth == 3)
            {
                if (tagStack.search(new Integer(TAGCODE_ITEM)) != -1)
                {
                    if (name.equalsIgnoreCase(TAG_RDF_TITLE))
                        tagCode = TAGCODE_ITEM_TITLE;
                    else if (name.equalsIgnoreCase(TAG_RDF_LINK))
                        tagCode = TAGCODE_ITEM_LINK;
                    else if (name.equalsIgnoreCase(TAG_RDF_GUID))
                        tagCode = TAGCODE_ITEM_GUID;
                    else if (name.equalsIgnoreCase(TAG_RDF_PUBDATE))
                        tagCode = TAGCODE_ITEM_PUBDATE;
                    else if (name.equalsIgnoreCase(TAG_RDF_DESCRIPTION))
                        tagCode = TAGCODE_ITEM_DESCRIPTION;
                    else if (name.equalsIgnoreCase(TAG_RDF_ENCLOSURE))
                    {
                        tagCode = TAGCODE_ITEM_ENCLOSURE;
                        TextValue type = new TextValue();
                        if (OpmlLoader.findAttribute(attributes, ATTR_TYPE, type) &&
                            PodcastPlayer.isContentTypeSupported(type.value))
                        {
                            if (currentItem != null)
                                currentItem.enclosureType = type.value;

                            if (OpmlLoader.findAttribute(attributes, ATTR_URL, type) &&
                                (currentItem != null))
                            {
                                currentItem.enclosureUrl = type.value;
                            }
                        }
                    }
                }
            }
            return tagCode;
        }

        /**
         * Maps Atom elements. Any depth-2 element sets the channel's feedType, and only title and
         * updated at that level become channel fields.
         */
        private int
        mapAtomTag(
            String    name,
            PairList  attributes)
        {
            // Atom has no channel element, so the feed's own children at depth 2 play that role;
            // an entry at depth 2 falls through to the item stage below.
            int tagCode = TAGCODE_NONE;

            if (depth == 2)
            {
                if (channel != null)
                    channel.feedType = feedType;

                if (name.equalsIgnoreCase(TAG_ATOM_TITLE))
                    tagCode = TAGCODE_TITLE;
                else if (name.equalsIgnoreCase(TAG_ATOM_UPDATED))
                    tagCode = TAGCODE_LASTBUILDDATE;
            }
            if (tagCode != TAGCODE_NONE)
                return tagCode;

            // An icon's text is taken as the channel image URL and routed through imageInfo, like
            // the RSS image url field.
            if (name.equalsIgnoreCase(TAG_ATOM_ICON))
            {
                if (channel != null)
                    imageInfo = channel.image;
                tagCode = TAGCODE_IMAGE_URL;
            }
            if (tagCode != TAGCODE_NONE)
                return TAGCODE_IMAGE_URL;

            if (name.equalsIgnoreCase(TAG_ATOM_ENTRY))
            {
                tagCode = TAGCODE_ITEM;
                currentItem = new Headline();
                channel.addItem(currentItem);
            }
            else if ((depth == 3) &&
                     (tagStack.search(new Integer(TAGCODE_ITEM)) != -1))
            {
                if (name.equalsIgnoreCase(TAG_ATOM_TITLE))
                    tagCode = TAGCODE_ITEM_TITLE;
                else if (name.equalsIgnoreCase(TAG_ATOM_LINK))
                {
                    // Atom links carry the URL in the href attribute. Only a link whose type
                    // attribute equals text/html, ignoring case, sets the item link; a link with
                    // no type sets nothing.
                    tagCode = TAGCODE_ITEM_LINK;
                    TextValue type = new TextValue();
                    if (OpmlLoader.findAttribute(attributes, ATTR_TYPE, type) &&
                        type.value.equalsIgnoreCase(ATTRVALUE_HTML_TYPE))
                    {
                        if (OpmlLoader.findAttribute(attributes, ATTR_HREF, type) &&
                            (currentItem != null))
                        {
                            currentItem.link = type.value;
                        }
                    }
                }
                else if (name.equalsIgnoreCase(TAG_ATOM_ID))
                    tagCode = TAGCODE_ITEM_GUID;
                else if (name.equalsIgnoreCase(TAG_ATOM_UPDATED))
                    tagCode = TAGCODE_ITEM_PUBDATE;
                else if (name.equalsIgnoreCase(TAG_ATOM_CONTENT))
                    tagCode = TAGCODE_ITEM_DESCRIPTION;
                else if (name.equalsIgnoreCase(TAG_ATOM_ENCLOSURE))
                {
                    tagCode = TAGCODE_ITEM_ENCLOSURE;
                    TextValue type = new TextValue();
                    if (OpmlLoader.findAttribute(attributes, ATTR_TYPE, type) &&
                        PodcastPlayer.isContentTypeSupported(type.value))
                    {
                        if (currentItem != null)
                            currentItem.enclosureType = type.value;

                        if (OpmlLoader.findAttribute(attributes, ATTR_URL, type) &&
                            (currentItem != null))
                        {
                            currentItem.enclosureUrl = type.value;
                        }
                    }
                }
            }
            else if (tagStack.search(new Integer(TAGCODE_ITEM_DESCRIPTION)) != -1)
            {
                // Elements nested inside an entry's content inherit TAGCODE_ITEM_DESCRIPTION, so
                // their text is appended to the summary. Example: in content, div, text, the div
                // at depth 4 has that code on the stack, so its text joins the summary.
                tagCode = TAGCODE_ITEM_DESCRIPTION;
            }
            return tagCode;
        }

        private void
        handleTagText(
            int     tagCode,
            String  text)
        {
            // Codes with an empty case are recognized but store nothing. Unlisted codes such as
            // TAGCODE_RSS and TAGCODE_DATA match no case and are ignored.
            switch (tagCode)
            {
            case TAGCODE_TITLE:        if ((channel != null) && updateTitles)
                                            channel.setTitle(text); break;
            case TAGCODE_DESCRIPTION:  break;
            case TAGCODE_LANGUAGE:     break;
            case TAGCODE_LASTBUILDDATE:if (channel != null)
                                            channel.setLastBuildDate(text); break;
            case TAGCODE_TTL:          break;
            case TAGCODE_IMAGE:        break;
            case TAGCODE_IMAGE_TITLE:  break;
            // imageInfo is non-null only after an image or icon element, and only if the channel's
            // image field was non-null at that point.
            case TAGCODE_IMAGE_URL:    if (imageInfo != null)
                                        {
                                            imageInfo.url = text;

                                            // The image file name is derived from the
                                            // channel id and the image URL; with no channel it
                                            // is the empty string.
                                            String imageFileName = "";
                                            if (channel != null)
                                            {
                                                imageFileName =
                                                    ChannelManager.imageFileName(
                                                        channel.id,
                                                        imageInfo.url);
                                            }

                                            imageInfo.fileName = imageFileName;
                                        }
                                        break;
            case TAGCODE_IMAGE_WIDTH:  if (imageInfo != null)
                                        {
                                            Integer.parseInt(text);
                                        }
                                        break;
            case TAGCODE_IMAGE_HEIGHT: if (imageInfo != null)
                                        {
                                            Integer.parseInt(text);
                                        }
                                        break;
            case TAGCODE_ITEM:         break;
            case TAGCODE_ITEM_TITLE:   if (currentItem != null)
                                            currentItem.setTitle(text); break;
            case TAGCODE_ITEM_LINK:    if (currentItem != null)
                                            currentItem.link = text;  break;
            case TAGCODE_ITEM_GUID:    break;
            case TAGCODE_ITEM_PUBDATE: if (currentItem != null)
                                            currentItem.setDateText(text); break;
            // Joins successive text chunks into the summary, adding one space at the seam when
            // neither the stored text ends nor the chunk starts with one. Example: summary "Hello"
            // with chunk "world" gives "Hello world"; chunk " world" gives "Hello world" with no
            // second space.
            case TAGCODE_ITEM_DESCRIPTION: if (currentItem != null)
                                               {
                                                   String prevText =
                                                       currentItem.summary;
                                                   StringBuffer updatedText =
                                                       new StringBuffer();
                                                   updatedText.append(prevText);
                                                   if ((prevText != "") &&
                                                       (!prevText.endsWith(" ")) &&
                                                       (!text.startsWith(" ")))
                                                   {
                                                       updatedText.append(" ");
                                                   }
                                                   updatedText.append(text);
                                                   currentItem.setSummary(updatedText.toString());
                                               }
                                               break;
            case TAGCODE_ITEM_ENCLOSURE:  break;
            }
        }

        /**
         * Marks read the channel items named by the nc_wasRead attribute. Example: "1,3" becomes 0
         * and 2, and read is set on items 0 and 2; an index with no item is skipped. An empty or
         * non-numeric entry makes parseInt throw NumberFormatException before any item is marked,
         * because all entries are parsed first. Items must already exist, which holds because
         * insertIntoFeed places the element just before the closing root tag, after every item.
         */
        private void
        markReadItems(PairList attributes)
        {
            TextValue readStateIndexes = new TextValue();
            int commaPos;
            int startPos;
            boolean lastIndex;
            String  indexStr;
            Vector  indexes;
            Headline item;

            if (channel == null)
                return;

            if (!OpmlLoader.findAttribute(
                    attributes,
                    ATTR_NC_WASREAD,
                    readStateIndexes))
            {
                return;
            }

            // Comma-separated list of 1-based item indexes
            indexes = new Vector();
            // startPos moves past each comma. The last piece, taken when no comma remains, ends
            // the loop, so a value without commas yields exactly one index.
            for (startPos = 0, lastIndex = false; !lastIndex; ) 
            {
                if ((commaPos = readStateIndexes.value.indexOf(
                        ",",
                        startPos)) != -1)
                {
                    indexStr  = readStateIndexes.value.substring(startPos, commaPos);
                    startPos  = commaPos + 1;
                }
                else
                {
                    indexStr  = readStateIndexes.value.substring(startPos);
                    lastIndex = true;
                }

                indexes.addElement(new Integer(Integer.parseInt(indexStr) - 1));
            }

            for (int i = 0; i < indexes.size(); i++)
            {
                Integer index = (Integer)( indexes.elementAt(i) );
                if ((item = channel.getItem(index.intValue())) != null)
                    item.read = true;
            }
        }
    }

    /**
     * Holds all parse state; setChannel and setUpdateTitles write straight into it, so they take
     * effect on events handled after the call.
     */
    public FeedHandler handler;

    public
    FeedParser()
    {
        handler = new FeedHandler();
    }

    public final void
    setChannel(Channel chan)
    {
        handler.channel = chan;
    }

    public final void
    setUpdateTitles(boolean updateTitles)
    {
        handler.updateTitles = updateTitles;
    }

    /**
     * Returns an empty string when no item is read, so no nc_data element is written
     * for a channel with nothing read.
     */
    private static String
    buildReadStateXml(Channel chan)
    {
        // Example: if chan.readIndexes() returns "1,3", the result is <nc_data nc_wasRead="1,3"/>,
        // the form that markReadItems parses when the feed is read back.
        StringBuffer xml = new StringBuffer();
        String wasRead;

        if ((wasRead = chan.readIndexes()).length() > 0)
        {
            xml.append("<");
            xml.append(TAG_NC_DATA);
            xml.append(" ");
            xml.append(ATTR_NC_WASREAD);
            xml.append("=\"");
            xml.append(wasRead);
            xml.append("\"");
            xml.append("/>");
        }

        return xml.toString();
    }

    public final String
    toReadStateXml(Channel chan)
    {
        return buildReadStateXml(chan);
    }

    /**
     * Removes the first nc_data element, from its "<nc_data" to the first "/>" after it,
     * inclusive. Example: "a<nc_data x/>b" becomes "ab". Returns false and leaves the buffer
     * untouched if either marker is missing.
     */
    private static boolean
    stripReadStateXml(StringBuffer xml)
    {
        int dataStart;
        int dataEnd;
        String old = xml.toString();
        boolean deleted = false;

        if (( (dataStart = old.indexOf(
               "<" +
                   TAG_NC_DATA)) != -1) &&
            ( (dataEnd   = old.indexOf(
                   "/>",
                   dataStart)) != -1))
        {
            // Moves the end past "/>" so the closing marker is removed too.
            dataEnd += "/>".length();
            // The buffer is rebuilt in place, so the caller's own StringBuffer holds the result.
            xml.delete(0, xml.length());
            xml.append(old.substring(0, dataStart));
            xml.append(old.substring(dataEnd));
            deleted = true;
        }
        
        return deleted;
    }

    public final boolean
    removeReadStateXml(StringBuffer xml)
    {
        return stripReadStateXml(xml);
    }

    /**
     * Inserts the chunk just before the feed's closing root tag, chosen from channel.feedType;
     * returns false and leaves the buffer unchanged when that tag is absent. A feedType of
     * FEED_NONE searches for "</>".
     */
    private static boolean
    insertBeforeClosingTag(
        StringBuffer    feedXml,
        String          xmlChunkToInsert,
        Channel         channel)
    {
        // Example: for an RSS channel the pattern is "</rss>", and the chunk lands just before it.
        // The search is case-sensitive and uses the first occurrence.
        StringBuffer    pattern = new StringBuffer();
        String          feedXmlStr = feedXml.toString();
        int             insertionPoint = -1;

        pattern.append("</");
        switch (channel.feedType)
        {
        case FEED_RDF:  pattern.append(FeedParser.TAG_RDF_RDF);    break;
        case FEED_RSS:  pattern.append(FeedParser.TAG_RSS);        break;
        case FEED_ATOM: pattern.append(FeedParser.TAG_ATOM_FEED);  break;
        }
        pattern.append(">");

        if ((insertionPoint = feedXmlStr.indexOf(pattern.toString())) == -1)
            return false;

        // Rebuilt in place, as in stripReadStateXml, so the caller sees the change.
        feedXml.delete(0, feedXml.length());
        feedXml.append(feedXmlStr.substring(0, insertionPoint));
        feedXml.append(xmlChunkToInsert);
        feedXml.append(feedXmlStr.substring(insertionPoint));

        return true;
    }

    public final boolean
    insertIntoFeed(
        StringBuffer    feedXml,
        String          xmlChunkToInsert,
        Channel         channel)
    {
        return insertBeforeClosingTag(feedXml, xmlChunkToInsert, channel);
    }

    /**
     * The same name is matched when parsing and is written and stripped when saving; changing it
     * stops previously saved read state from being found.
     */
    private static final String TAG_NC_DATA         = "nc_data";
    private static final String ATTR_NC_WASREAD     = "nc_wasRead";
    private static final String ATTR_URL            = "url";
    private static final String ATTR_TYPE           = "type";
    private static final String ATTRVALUE_HTML_TYPE = "text/html";
    private static final String ATTR_HREF           = "href";

    /**
     * Feed types; also stored in Channel.feedType and used to pick the closing tag when writing.
     */
    public static final int     FEED_NONE = 0;
    public static final int     FEED_RDF  = 1;
    public static final int     FEED_RSS  = 2;
    public static final int     FEED_ATOM = 3;

    public  static final String TAG_RSS           = "rss";
    private static final String TAG_ATOM_ENTRY    = "entry";
    private static final String TAG_ATOM_TITLE    = "title";
    private static final String TAG_ATOM_ID       = "id";
    private static final String TAG_ATOM_UPDATED  = "updated";
    private static final String TAG_ATOM_LINK     = "link";
    private static final String TAG_ATOM_CONTENT  = "content";
    private static final String TAG_ATOM_ENCLOSURE = "enclosure";
    private static final String TAG_ATOM_ICON     = "icon";
    private static final String TAG_ATOM_FEED     = "feed";
    private static final String TAG_RSS_ITEM      = "item";
    private static final String TAG_RSS_LASTBUILDDATE   = "lastBuildDate";
    private static final String TAG_RSS_IMAGE     = "image";
    private static final String TAG_RSS_DESCRIPTION = "description";
    private static final String TAG_RSS_LANGUAGE     = "language";
    private static final String TAG_RSS_PUBDATE      = "pubDate";
    private static final String TAG_RSS_TTL          = "ttl";
    private static final String TAG_RSS_URL          = "url";
    private static final String TAG_RSS_WIDTH        = "width";
    private static final String TAG_RSS_HEIGHT       = "height";
    private static final String TAG_RSS_LINK         = "link";
    private static final String TAG_RSS_CHANNEL      = "channel";
    private static final String TAG_RSS_GUID         = "guid";
    private static final String TAG_RSS_TITLE        = "title";
    private static final String TAG_RSS_ENCLOSURE    = "enclosure";
    /**
     * The prefix is part of the name, so an RDF root written with another prefix is not
     * recognized.
     */
    private static final String TAG_RDF_RDF          = "rdf:RDF";

    private static final String TAG_RDF_CHANNEL       = "channel";
    private static final String TAG_RDF_LANGUAGE      = "language";
    private static final String TAG_RDF_DESCRIPTION   = "description";
    private static final String TAG_RDF_LASTBUILDDATE = "lastBuildDate";
    private static final String TAG_RDF_IMAGE         = "image";
    private static final String TAG_RDF_URL           = "url";
    private static final String TAG_RDF_TTL           = "ttl";
    private static final String TAG_RDF_ITEM          = "item";
    private static final String TAG_RDF_LINK          = "link";
    private static final String TAG_RDF_GUID          = "guid";
    private static final String TAG_RDF_PUBDATE       = "pubDate";
    private static final String TAG_RDF_TITLE         = "title";
    private static final String TAG_RDF_WIDTH         = "width";
    private static final String TAG_RDF_HEIGHT        = "height";
    private static final String TAG_RDF_ENCLOSURE     = "enclosure";

    // Symbolic names for the tag handler's tag codes
    public static final int TAGCODE_NONE              = 0;
    /**
     * Codes are grouped: 10s for channel fields, 20s for image fields, 30s for item fields. They
     * are pushed as Integer objects and compared by value through Stack.search, so each must stay
     * distinct.
     */
    public static final int TAGCODE_RSS               = 2;
    public static final int TAGCODE_CHANNEL           = 10;
    public static final int TAGCODE_TITLE             = 11;
    public static final int TAGCODE_DESCRIPTION       = 12;
    public static final int TAGCODE_LANGUAGE          = 13;
    public static final int TAGCODE_LASTBUILDDATE     = 14;
    public static final int TAGCODE_TTL               = 15;
    public static final int TAGCODE_IMAGE             = 20;
    public static final int TAGCODE_IMAGE_TITLE       = 21;
    public static final int TAGCODE_IMAGE_URL         = 25;
    public static final int TAGCODE_IMAGE_WIDTH       = 22;
    public static final int TAGCODE_IMAGE_HEIGHT      = 23;
    public static final int TAGCODE_ITEM              = 30;
    public static final int TAGCODE_ITEM_TITLE        = 31;
    public static final int TAGCODE_ITEM_LINK         = 32;
    public static final int TAGCODE_ITEM_GUID         = 33;
    public static final int TAGCODE_ITEM_PUBDATE      = 35;
    public static final int TAGCODE_ITEM_DESCRIPTION  = 36;
    public static final int TAGCODE_ITEM_ENCLOSURE    = 37;
    public static final int TAGCODE_DATA              = 3;
}
