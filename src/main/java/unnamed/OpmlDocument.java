/*
 * Converts between the in-memory channel list and an OPML 1.0 text form, in both directions. The
 * writing side walks the groups Vector through ChannelManager. It emits a head of application
 * settings taken from NewsCopier.settings, then a body with one outline per group wrapping one
 * self-closing outline per feed. The nested OpmlHandler is the reading side: an XML scanner calls
 * its startElement, endElement and characters methods. It rebuilds groups into the Vector given to
 * setOutlines and writes the head values back into NewsCopier.settings. Both sides share that
 * global settings object, including the next free feed ID, so the head must be read before the
 * feeds in the body.
 */
package unnamed;

import java.util.Stack;
import java.util.Vector;

import nc.NewsCopier;

/**
 * This class generates the OPML export file and holds the handler that reads it back.
 */
public final class OpmlDocument {
    /**
     * One handler per document object; setOutlines points its outlines field at the Vector that
     * parsed groups are collected into.
     */
    public OpmlHandler handler = new OpmlHandler();

    /**
     * Call this before parsing: group outlines are appended only while outlines is non-null, and
     * the default-group lookups for feeds directly under body pass this same Vector to
     * ChannelManager.
     */
    public final void setOutlines(Vector v) {
        this.handler.outlines = v;
    }

    /**
     * Delegates to build; the return value and document.value follow the rules described there.
     */
    public final boolean writeTo(Vector groups, StringHolder document) {
        return this.build(groups, document);
    }

    /**
     * Builds the whole document into a buffer and hands it back through document.value, so the
     * holder carries the OPML text on success. Null groups or null holder
     * return false before anything is written.
     */
    private boolean build(Vector groups, StringHolder document) {
        boolean ok = true;
        try {
            if (groups == null) {
                return false;
            }
            if (document == null) {
                return false;
            }

            StringBuffer sb = new StringBuffer();
            // Sections are appended in document order: declaration and opml start tag, head, body,
            // closing tag. The head must stay ahead of the body because on import readChannels
            // restores nextID from the head before readFeed raises it for each feed ID.
            writeHeader(sb);
            {
                writeHead(sb);
                writeBody(sb, groups);
            }
            writeFooter(sb);

            // The holder is assigned only after every section appended without throwing. Any
            // exception leaves document.value untouched and the method returns false.
            document.value = sb.toString();
        } catch (Exception e) {
            ok = false;
        }
        return ok;
    }

    // XML Header
    // <?xml version="1.0"?>
    //
    // Opening Tag
    // <opml version="1.0">
    //
    private static boolean writeHeader(StringBuffer sb) {
        // ok only turns false if an append throws; build does not read this result.
        boolean ok = true;
        try {
            // XML Header
            sb.append("<?xml version=\"1.0\"?>");
            sb.append("\n");

            // Opening Tag
            sb.append("<");
            sb.append("opml");

            // Tag Attributes
            sb.append(" ");
            sb.append("version");
            sb.append("=\"");
            // OpmlHandler interprets head and body only when the root's version equals 1.0
            // ignoring case, so a different value here produces a file that imports nothing.
            sb.append("1.0");
            sb.append("\"");

            // End Tag
            sb.append(">");
            sb.append("\n");
        } catch (Exception e) {
            ok = false;
        }
        return ok;
    }

    // Closing Tag
    // </opml>
    //
    private static boolean writeFooter(StringBuffer sb) {
        boolean ok = true;
        try {
            // Closes the root element opened in writeHeader; nothing is written after it.
            sb.append("</");
            sb.append("opml");
            sb.append(">");
            sb.append("\n");
        } catch (Exception e) {
            ok = false;
        }
        return ok;
    }

    // Opening Tag
    // <head>
    // <options>
    // <channels categoryID="" nextID="" newHeadlines="" />
    // <channel sortBy="" sortOrder="" newHeadlines="" autoUpdate="" updateValue="" updateUnit="" updateDate="" httpGateway="" wapGatewayIP="" wapGatewayPort="" wapGatewayAPN="" />
    // </options>
    // </head>
    //
    private static boolean writeHead(StringBuffer sb) {
        boolean ok = true;
        try {
            // Opening Tag
            sb.append("<");
            sb.append("head");
            sb.append(">");
            sb.append("\n");
            {
                // Opening Tag
                sb.append("<");
                sb.append("options");
                sb.append(">");
                sb.append("\n");
                {
                    // Opening/Closing Tag
                    sb.append("<");
                    sb.append("channels");

                    // Tag Attributes
                    sb.append(" ");
                    sb.append("categoryID");
                    sb.append("=\"");
                    // categoryID carries settings.selectedIndex, and readChannels parses it back
                    // with Integer.parseInt into the same field.
                    sb.append(NewsCopier.settings.selectedIndex);
                    sb.append("\"");
                    sb.append(" ");
                    sb.append("nextID");
                    sb.append("=\"");
                    // nextID is exported so that IDs handed out after an import keep counting from
                    // here; readChannels assigns it outright, and feeds read later can only raise
                    // it.
                    sb.append(NewsCopier.settings.nextItemId);
                    sb.append("\"");
                    sb.append(" ");
                    sb.append("newHeadlines");
                    sb.append("=\"");
                    // Booleans are written as yes or no; the reader treats only yes, ignoring
                    // case, as true, so any other text imports as false.
                    sb.append(NewsCopier.settings.unreadChannelsOnly ? "yes" : "no");
                    sb.append("\"");

                    // Closing Tag
                    sb.append(" />");
                    sb.append("\n");
                }{
                    // Opening/Closing Tag
                    sb.append("<");
                    sb.append("channel");

                    // Tag Attributes
                    sb.append(" ");
                    sb.append("sortBy");
                    sb.append("=\"");
                    sb.append(NewsCopier.settings.sortBy);
                    sb.append("\"");
                    sb.append(" ");
                    sb.append("sortOrder");
                    sb.append("=\"");
                    sb.append(NewsCopier.settings.sortOrder);
                    sb.append("\"");
                    sb.append(" ");
                    sb.append("newHeadlines");
                    sb.append("=\"");
                    sb.append(NewsCopier.settings.unreadHeadlinesOnly ? "yes" : "no");
                    sb.append("\"");
                    sb.append(" ");
                    sb.append("autoUpdate");
                    sb.append("=\"");
                    sb.append(NewsCopier.settings.autoRefresh ? "yes" : "no");
                    sb.append("\"");
                    sb.append(" ");
                    sb.append("updateValue");
                    sb.append("=\"");
                    sb.append(NewsCopier.settings.updateValue);
                    sb.append("\"");
                    sb.append(" ");
                    sb.append("updateUnit");
                    sb.append("=\"");
                    sb.append(NewsCopier.settings.updateUnit);
                    sb.append("\"");
                    sb.append(" ");
                    sb.append("updateDate");
                    sb.append("=\"");
                    // The date goes out as text from getUpdateDateText and comes back through
                    // setUpdateDateText; it is escaped because it is free text.
                    sb.append(escapeAttribute(NewsCopier.settings.getUpdateDateText()));
                    sb.append("\"");
                    sb.append(" ");
                    sb.append("httpGateway");
                    sb.append("=\"");
                    // The transport code is remapped on export: 0 writes 0, 2 writes 1, 1 writes
                    // 2, and any other code writes 0. readChannel applies the inverse, so
                    // transport 2 is exported as "1" and imported again as 2.
                    if (NewsCopier.settings.transport == 0) {
                        sb.append("0");
                    } else if (NewsCopier.settings.transport == 2) {
                        sb.append("1");
                    } else if (NewsCopier.settings.transport == 1) {
                        sb.append("2");
                    } else {
                        sb.append("0");
                    }
                    sb.append("\"");
                    sb.append(" ");
                    sb.append("wapGatewayIP");
                    sb.append("=\"");
                    // The three gateway values are free text and go through escapeAttribute; the
                    // numeric settings above are appended as they are.
                    sb.append(escapeAttribute(NewsCopier.settings.wapGatewayIp));
                    sb.append("\"");
                    sb.append(" ");
                    sb.append("wapGatewayPort");
                    sb.append("=\"");
                    sb.append(escapeAttribute(NewsCopier.settings.wapGatewayPort));
                    sb.append("\"");
                    sb.append(" ");
                    sb.append("wapGatewayAPN");
                    sb.append("=\"");
                    sb.append(escapeAttribute(NewsCopier.settings.wapGatewayApn));
                    sb.append("\"");

                    // Closing Tag
                    sb.append(" />");
                    sb.append("\n");
                }
                // Closing Tag
                sb.append("</");
                sb.append("options");
                sb.append(">");
                sb.append("\n");
            }
            // Closing Tag
            sb.append("</");
            sb.append("head");
            sb.append(">");
            sb.append("\n");
        } catch (Exception e) {
            ok = false;
        }
        return ok;
    }

    // Opening Tag
    // <body>
    // <outline text="">
    // <outline encoding="" ID="" text="" xmlUrl="" userName="" password="" updateValue="" updateUnit="" itemCount="" newItemCount="" matchCount="" updateTime="" showEmbedImages="" dwnldEmbedImages="" dwnldStories="" dwnldPodcasts="" nc_hasErrors="" nc_errorText="" />
    // <outline ... />
    // </outline>
    // <outline> <outline /> </outline>
    // </body>
    //
    private static boolean writeBody(StringBuffer sb, Vector groups) {
        boolean ok = true;
        try {
            // Opening Tag
            sb.append("<");
            sb.append("body");
            sb.append(">");
            sb.append("\n");
            {
                ItemRegistry entries = null;
                // countGroups and groupAt come from ChannelManager; a null group is skipped and
                // leaves no outline in the file.
                for (int i = 0; i < ChannelManager.countGroups(groups); i++) {
                    entries = ChannelManager.groupAt(i, groups);
                    if (entries == null) {
                        continue;
                    }

                    {
                        // Opening Tag
                        sb.append("<");
                        sb.append("outline");

                        // Tag Attributes
                        sb.append(" ");
                        // A group outline carries only text and never xmlUrl; on import the
                        // missing xmlUrl is what makes resolveState treat a depth-3 outline as a
                        // group.
                        sb.append("text");
                        sb.append("=\"");
                        sb.append(escapeAttribute(entries.name));
                        sb.append("\"");

                        // End Tag
                        sb.append(">");
                        sb.append("\n");

                        Channel e = null;
                        // Feeds are written one level inside their group, which places them at
                        // depth 4 on import, where they are added to the group just opened.
                        for (int p = 0; p < entries.count(); p++) {
                            e = entries.get(p);
                            if (e == null) {
                                continue;
                            }

                            {
                                // Opening/Closing Tag
                                sb.append("<");
                                sb.append("outline");

                                // Tag Attributes
                                sb.append(" ");
                                sb.append("encoding");
                                sb.append("=\"");
                                sb.append(e.encoding);
                                sb.append("\"");
                                sb.append(" ");
                                sb.append("ID");
                                sb.append("=\"");
                                // readFeed parses ID with Integer.parseInt; an ID of 0 makes it
                                // assign a fresh number from settings.nextItemId.
                                sb.append(e.id);
                                sb.append("\"");
                                sb.append(" ");
                                sb.append("text");
                                sb.append("=\"");
                                sb.append(escapeAttribute(e.title));
                                sb.append("\"");
                                sb.append(" ");
                                sb.append("xmlUrl");
                                sb.append("=\"");
                                // Every feed outline carries xmlUrl; on import this marks it as a
                                // feed rather than a group.
                                sb.append(escapeAttribute(e.url));
                                sb.append("\"");
                                sb.append(" ");
                                sb.append("userName");
                                sb.append("=\"");
                                sb.append(escapeAttribute(e.getUserName()));
                                sb.append("\"");
                                sb.append(" ");
                                sb.append("password");
                                sb.append("=\"");
                                sb.append(escapeAttribute(e.getPassword()));
                                sb.append("\"");
                                sb.append(" ");
                                sb.append("updateValue");
                                sb.append("=\"");
                                sb.append(e.updateValue);
                                sb.append("\"");
                                sb.append(" ");
                                sb.append("updateUnit");
                                sb.append("=\"");
                                sb.append(e.updateUnit);
                                sb.append("\"");
                                sb.append(" ");
                                sb.append("itemCount");
                                sb.append("=\"");
                                // The item count comes from getCount(false) and is restored
                                // through setCachedSize; newItemCount below comes from unreadCount
                                // and goes back through setUnreadCount.
                                sb.append(e.getCount(false));
                                sb.append("\"");
                                sb.append(" ");
                                sb.append("newItemCount");
                                sb.append("=\"");
                                sb.append(e.unreadCount);
                                sb.append("\"");
                                sb.append(" ");
                                sb.append("matchCount");
                                sb.append("=\"");
                                sb.append(e.matchCount);
                                sb.append("\"");
                                sb.append(" ");
                                sb.append("updateTime");
                                sb.append("=\"");
                                // The date text from getDate is handed back to setDateText on
                                // import.
                                sb.append(e.getDate());
                                sb.append("\"");
                                sb.append(" ");
                                sb.append("showEmbedImages");
                                sb.append("=\"");
                                sb.append(e.isShowImages() ? "yes" : "no");
                                sb.append("\"");
                                sb.append(" ");
                                sb.append("dwnldEmbedImages");
                                sb.append("=\"");
                                sb.append(e.isPreDownloadImages() ? "yes" : "no");
                                sb.append("\"");
                                sb.append(" ");
                                sb.append("dwnldStories");
                                sb.append("=\"");
                                sb.append(e.isPreDownloadStories() ? "yes" : "no");
                                sb.append("\"");
                                sb.append(" ");
                                sb.append("dwnldPodcasts");
                                sb.append("=\"");
                                sb.append(e.isPreDownloadPodcasts() ? "yes" : "no");
                                sb.append("\"");
                                sb.append(" ");
                                sb.append("nc_hasErrors");
                                sb.append("=\"");
                                // Only the flag is exported; readFeed derives the feed's status
                                // from it when reading.
                                sb.append(e.hasErrors ? "yes" : "no");
                                sb.append("\"");
                                sb.append(" ");
                                sb.append("nc_errorText");
                                sb.append("=\"");
                                sb.append(escapeAttribute(e.errorText));
                                sb.append("\"");

                                // Closing Tag
                                sb.append(" />");
                                sb.append("\n");
                            }
                        }
                        // Closing Tag
                        sb.append("</");
                        sb.append("outline");
                        sb.append(">");
                        sb.append("\n");
                    }
                }
                // Closing Tag
                sb.append("</");
                sb.append("body");
                sb.append(">");
                sb.append("\n");
            }
        } catch (Exception e) {
            ok = false;
        }
        return ok;
    }

    /**
     * Null passes through as null, and StringBuffer.append(String) then writes the text "null".
     * Five characters are replaced by entities: ampersand, less-than, greater-than, double quote
     * and apostrophe. For example a&"b becomes a&amp;&quot;b.
     */
    private static String escapeAttribute(String s) {
        if (s == null) {
            return null;
        }
        // Capacity starts at the input length; each entity only makes the buffer grow from there.
        StringBuffer out = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&':
                out.append("&amp;");
                break;
            case '<':
                out.append("&lt;");
                break;
            case '>':
                out.append("&gt;");
                break;
            case '"':
                out.append("&quot;");
                break;
            case '\'':
                out.append("&apos;");
                break;
            default:
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * SAX-like handler driven by XmlReader. startElement is called on each start tag, endElement
     * on each end tag or self-closing tag, and characters on text. One state is pushed per
     * startElement call and popped per endElement call, so the stack depth follows element
     * nesting.
     */
    static final class OpmlHandler extends ProcessingTask {
        /**
         * Empty until a root opml element supplies a version attribute; every element below the
         * root is resolved only while this equals 1.0 ignoring case, otherwise each gets the null
         * state.
         */
        private String version = "";
        /**
         * Holds one Integer state per open element; resolveState searches the whole stack, not
         * only its top, to learn which ancestors are open.
         */
        private Stack stateStack = new Stack();

        /**
         * Nesting level of the element being handled: 1 for opml, 2 for head and body, 3 for their
         * children, 4 for grandchildren.
         */
        private int depth = 0;
        public Vector outlines = null;

        /**
         * Group that feed outlines are added to. A group outline or a feed directly under body
         * sets it, and only the closing of a group outline clears it.
         */
        private ItemRegistry currentGroup = null;

        /**
         * Codes pushed on stateStack: 10 to 14 are head states, 20 to 22 body states, and 0 marks
         * an element that is ignored.
         */
        private static final int STATE_null = 0;
        private static final int STATE_HEAD = 10;
        private static final int STATE_TITLE = 11;
        private static final int STATE_OPTIONS = 12;
        private static final int STATE_channels = 13;
        private static final int STATE_channel = 14;
        private static final int STATE_BODY = 20;
        private static final int STATE_ChannelElement = 21;
        private static final int STATE_SourceElement = 22;

        public final void startElement(String localName, PairList attributes) throws WrappedException {
            int state = STATE_null;
            // depth is raised before any check, so the root element is handled with depth 1.
            depth++;

            if (depth == 1) {
                // Only a root named opml can set version; any other root leaves version as it was.
                if (localName.equalsIgnoreCase("opml")) {
                    StringHolder holder = new StringHolder();
                    if (OpmlLoader.findAttribute(attributes, "version", holder) == true) {
                        version = holder.value;
                    }
                }
            } else if (version.equalsIgnoreCase("1.0")) {
                state = resolveState(localName, attributes);
            }

            // Aggiunge la tranzizione efettiva
            stateStack.push(new Integer(state));
        }

        /**
         * The state is checked before popping, so closing a group outline clears currentGroup.
         * Feeds that come later at depth 3 are then attached to the default group.
         */
        public final void endElement() throws WrappedException {
            depth--;

            switch (currentState()) {
            case STATE_ChannelElement:
                currentGroup = null;
                break;
            default:
            }

            // The guard makes an end tag with no matching start leave the stack empty instead of
            // letting Stack.pop throw EmptyStackException.
            if (stateStack.isEmpty() == false) {
                stateStack.pop();
            }
        }

        /**
         * Text is unused. The TITLE case does nothing, so the head title is dropped.
         */
        public final void characters(char[] ch, int start, int length) throws WrappedException {
            int currentState = currentState();
            switch (currentState) {
            case STATE_TITLE:
                break;
            default:
            }
        }

        /**
         * An empty stack counts as the null state, so an endElement call with no matching start
         * does not fail.
         */
        private int currentState() {
            if (stateStack.isEmpty()) {
                return STATE_null;
            }

            int currentState = ((Integer) stateStack.peek()).intValue();
            return currentState;
        }

        private int resolveState(String name, PairList attributes) {
            int state = STATE_null;

            // head is matched by name at any depth, while title and options must be at depth 3
            // with HEAD open somewhere above them.
            if ((state == 0) && (name.equalsIgnoreCase("head"))) {
                state = STATE_HEAD;
            } else if ((state == 0) && (depth == 3) && stateStack.search(new Integer(STATE_HEAD)) != -1) {
                if (name.equalsIgnoreCase("title")) {
                    state = STATE_TITLE;
                } else if (name.equalsIgnoreCase("options")) {
                    state = STATE_OPTIONS;
                }
            }

            // channels and channel are applied to the settings as soon as their start tag is seen,
            // since their data lives only in attributes.
            if ((state == 0) && (depth == 4) && stateStack.search(new Integer(STATE_OPTIONS)) != -1) {
                if (name.equalsIgnoreCase("channels")) {
                    state = STATE_channels;
                    this.readChannels(attributes);
                } else if (name.equalsIgnoreCase("channel")) {
                    state = STATE_channel;
                    this.readChannel(attributes);
                }
            }

            // body is also matched at any depth; the depth-3 outline rule below only needs BODY
            // somewhere on the stack.
            if ((state == 0) && (name.equalsIgnoreCase("body"))) {
                state = STATE_BODY;
            } else if (((state == 0) && (depth == 3)) && stateStack.search(new Integer(STATE_BODY)) != -1 && name.equalsIgnoreCase("outline")) {
                StringHolder holder = new StringHolder();

                // At depth 3 an outline without xmlUrl is a group. An outline with xmlUrl is a
                // feed that sits directly in body, and it goes into the default group, which is
                // created if none exists yet.
                if (OpmlLoader.findAttribute(attributes, "xmlUrl", holder) == false) {
                    state = STATE_ChannelElement;
                    this.currentGroup = new ItemRegistry();
                    readOutline(this.currentGroup, attributes);
                    if (this.outlines != null) {
                        this.outlines.addElement(this.currentGroup);
                    }
                } else {
                    // Both lookups receive outlines; if both return null, the feed is not read and
                    // the element keeps state 0.
                    currentGroup = ChannelManager.findDefaultGroup(outlines);
                    if (currentGroup == null) {
                        currentGroup = ChannelManager.addDefaultGroup(outlines);
                    }
                    if (currentGroup != null) {
                        state = STATE_SourceElement;

                        Channel feed = new Channel();
                        readFeed(feed, attributes);
                        currentGroup.add(feed);
                    }
                }
            }

            // Feeds nested in a group attach to the group most recently opened. The null check
            // covers a ChannelElement whose currentGroup was already cleared.
            if ((state == 0) && (depth == 4) && stateStack.search(new Integer(STATE_ChannelElement)) != -1 && name.equalsIgnoreCase("outline")) {
                if (this.currentGroup != null) {
                    state = STATE_SourceElement;

                    Channel feed = new Channel();
                    readFeed(feed, attributes);
                    this.currentGroup.add(feed);
                }
            }

            // An element that matches no rule returns 0 and is still pushed. An outline at depth 4
            // below a feed outline, or at depth 5 and deeper, is therefore never read.
            return state;
        }

        /**
         * text takes priority over title; with neither, the group keeps the name a new
         * ItemRegistry starts with.
         */
        private static void readOutline(ItemRegistry group, PairList attributes) {
            StringHolder holder = new StringHolder();
            // > text="..." >
            if (OpmlLoader.findAttribute(attributes, "text", holder) == true) {
                group.name = holder.value;
                return;
            }

            // > title="..." >
            if (OpmlLoader.findAttribute(attributes, "title", holder) == true) {
                group.name = holder.value;
                return;
            }
        }

        private static void readFeed(Channel feed, PairList attributes) {
            StringHolder holder = new StringHolder();

            // With nextItemId 5, ID="9" keeps 9 and raises nextItemId to 10, ID="3" keeps 3 and
            // leaves 5, and ID="0" takes 5 and then calls incrementId. A non-numeric ID throws
            // NumberFormatException out of startElement after depth was raised but before any
            // state is pushed.
            if (OpmlLoader.findAttribute(attributes, "ID", holder)) {
                int id = Integer.parseInt(holder.value);
                if (id == 0) {
                    id = NewsCopier.settings.nextItemId;
                    NewsCopier.settings.incrementId();
                } else {
                    NewsCopier.settings.nextItemId = Math.max(NewsCopier.settings.nextItemId, id + 1);
                }
                feed.id = id;
            }

            // > encoding="..." >
            if (OpmlLoader.findAttribute(attributes, "encoding", holder)) {
                feed.encoding = holder.value;
            }

            // > text="..." >
            if (OpmlLoader.findAttribute(attributes, "text", holder)) {
                feed.setTitle(holder.value);
            }
            // > title="..." >
            else if (OpmlLoader.findAttribute(attributes, "title", holder)) {
                feed.setTitle(holder.value);
            }

            // > xmlUrl="..." >
            if (OpmlLoader.findAttribute(attributes, "xmlUrl", holder)) {
                feed.url = holder.value;
            }

            // > userName="..." >
            if (OpmlLoader.findAttribute(attributes, "userName", holder)) {
                feed.setUserName(holder.value);
            }

            // > password="mypass" >
            if (OpmlLoader.findAttribute(attributes, "password", holder)) {
                feed.setPassword(holder.value);
            }

            // > updateValue="-1" />
            if (OpmlLoader.findAttribute(attributes, "updateValue", holder)) {
                // A non-numeric value here or in the other integer fields throws and ends
                // readFeed; the callers add the feed only after readFeed returns, so that feed is
                // not added.
                feed.updateValue = Integer.parseInt(holder.value);
            }

            // > updateUnit="120" />
            if (OpmlLoader.findAttribute(attributes, "updateUnit", holder)) {
                feed.updateUnit = Integer.parseInt(holder.value);
            }

            // > itemCount="456" />
            if (OpmlLoader.findAttribute(attributes, "itemCount", holder)) {
                feed.setCachedSize(Integer.parseInt(holder.value));
            }

            // > newItemCount="0" />
            if (OpmlLoader.findAttribute(attributes, "newItemCount", holder)) {
                feed.setUnreadCount(Integer.parseInt(holder.value));
            }

            // > matchCount="789" />
            if (OpmlLoader.findAttribute(attributes, "matchCount", holder)) {
                feed.matchCount = Integer.parseInt(holder.value);
            }

            // > updateTime="..." />
            if (OpmlLoader.findAttribute(attributes, "updateTime", holder)) {
                feed.setDateText(holder.value);
            }

            // > showEmbedImages="yes|no" />
            if (OpmlLoader.findAttribute(attributes, "showEmbedImages", holder)) {
                // Any value other than yes, ignoring case, turns the option off, the same rule as
                // in the other yes/no fields.
                feed.setShowImages(holder.value.equalsIgnoreCase("yes"));
            }

            // > dwnldEmbedImages="yes|no" />
            if (OpmlLoader.findAttribute(attributes, "dwnldEmbedImages", holder)) {
                feed.setPreDownloadImages(holder.value.equalsIgnoreCase("yes"));
            }

            // > dwnldStories="yes|no" />
            if (OpmlLoader.findAttribute(attributes, "dwnldStories", holder)) {
                feed.setPreDownloadStories(holder.value.equalsIgnoreCase("yes"));
            }

            // > dwnldPodcasts="yes|no" />
            if (OpmlLoader.findAttribute(attributes, "dwnldPodcasts", holder)) {
                feed.setPreDownloadPodcasts(holder.value.equalsIgnoreCase("yes"));
            }

            // > nc_hasErrors="yes|no" />
            if (OpmlLoader.findAttribute(attributes, "nc_hasErrors", holder)) {
                // Any value other than "yes", ignoring case, clears the flag and sets status 0.
                // "yes" sets status 2.
                if (holder.value.equalsIgnoreCase("yes")) {
                    feed.hasErrors = true;
                    feed.status = 2;
                } else {
                    feed.hasErrors = false;
                    feed.status = 0;
                }
            }

            // > nc_errorText="" />
            if (OpmlLoader.findAttribute(attributes, "nc_errorText", holder)) {
                feed.errorText = holder.value;
            }

        }

        /**
         * Writes straight into the shared settings; an attribute missing from the element leaves
         * that setting unchanged.
         */
        private static void readChannels(PairList attributes) {
            StringHolder holder = new StringHolder();

            // categoryID
            if (OpmlLoader.findAttribute(attributes, "categoryID", holder)) {
                NewsCopier.settings.selectedIndex = Integer.parseInt(holder.value);
            }

            // nextID
            if (OpmlLoader.findAttribute(attributes, "nextID", holder)) {
                // Assigned outright, with no max against the current value; feeds read afterwards
                // can still raise it through readFeed.
                NewsCopier.settings.nextItemId = Integer.parseInt(holder.value);
            }

            // newHeadlines
            if (OpmlLoader.findAttribute(attributes, "newHeadlines", holder)) {
                NewsCopier.settings.unreadChannelsOnly = holder.value.equalsIgnoreCase("yes");
            }
        }

        /**
         * Applies the channel element's attributes to the shared settings; attributes that are
         * absent leave their settings untouched.
         */
        private static void readChannel(PairList attributes) {
            StringHolder holder = new StringHolder();

            // sortBy
            if (OpmlLoader.findAttribute(attributes, "sortBy", holder)) {
                NewsCopier.settings.sortBy = Integer.parseInt(holder.value);
            }

            // sortOrder
            if (OpmlLoader.findAttribute(attributes, "sortOrder", holder)) {
                NewsCopier.settings.sortOrder = Integer.parseInt(holder.value);
            }

            // newHeadlines
            if (OpmlLoader.findAttribute(attributes, "newHeadlines", holder)) {
                NewsCopier.settings.unreadHeadlinesOnly = holder.value.equalsIgnoreCase("yes");
            }

            // autoUpdate
            if (OpmlLoader.findAttribute(attributes, "autoUpdate", holder)) {
                NewsCopier.settings.autoRefresh = holder.value.equalsIgnoreCase("yes");
            }

            // updateValue
            if (OpmlLoader.findAttribute(attributes, "updateValue", holder)) {
                NewsCopier.settings.updateValue = Integer.parseInt(holder.value);
            }

            // updateUnit
            if (OpmlLoader.findAttribute(attributes, "updateUnit", holder)) {
                NewsCopier.settings.updateUnit = Integer.parseInt(holder.value);
            }

            // updateDate
            if (OpmlLoader.findAttribute(attributes, "updateDate", holder)) {
                NewsCopier.settings.setUpdateDateText(holder.value);
            }

            // httpGateway
            if (OpmlLoader.findAttribute(attributes, "httpGateway", holder)) {
                // Inverse of the mapping in writeHead: "0" gives transport 0, "1" gives 2, and any
                // other text, including "2", gives 1.
                if (holder.value.equalsIgnoreCase("0")) {
                    NewsCopier.settings.transport = 0;
                } else if (holder.value.equalsIgnoreCase("1")) {
                    NewsCopier.settings.transport = 2;
                } else {
                    NewsCopier.settings.transport = 1;
                }
            }

            // wapGatewayIP
            if (OpmlLoader.findAttribute(attributes, "wapGatewayIP", holder)) {
                NewsCopier.settings.wapGatewayIp = holder.value;
            }

            // wapGatewayPort
            if (OpmlLoader.findAttribute(attributes, "wapGatewayPort", holder)) {
                NewsCopier.settings.wapGatewayPort = holder.value;
            }

            // wapGatewayAPN
            if (OpmlLoader.findAttribute(attributes, "wapGatewayAPN", holder)) {
                NewsCopier.settings.wapGatewayApn = holder.value;
            }

        }

    }
}
