/*
 * Keeps the reader's channel list as ItemRegistry groups in the groups vector, along with the
 * settings stored beside it, and manages the record stores that hold each channel's feed, images,
 * story pages and podcasts. load reads the stored OPML index into groups. save writes the index
 * back, and can first rewrite the read state into each changed channel's stored feed. A refresh
 * runs downloadChannel: it fetches the feed, parses it through parseChannel, then may pre-fetch
 * the channel image, embedded images, story pages and podcasts, updating the channel form row and
 * the ticker as it goes. Stored names come from the static name builders, keyed by channel id and
 * item position, so the delete and exists checks must build names the same way as the download
 * methods.
 */
package unnamed;

import java.util.Date;
import java.util.Vector;

import nc.NewsCopier;

/**
 * All state is per instance except the name prefixes, which are static and shared by the static
 * file-name builders.
 */
public final class ChannelManager
{
    /**
     * Record store name of the OPML index read by loadIndex and written by writeIndex, handed out
     * by getIndexName.
     */
    private static String indexName = "NCChannels";
    /**
     * Name that findDefaultGroup looks for and that addDefaultGroup gives a new group.
     */
    private static String defaultGroupName = "Default";
    /**
     * These prefixes start every record store name built for a channel. For example,
     * channelFileName(7) appends "Channel", "7", "." and "xml" to give "Channel7.xml".
     */
    private static String channelPrefix = "Channel";
    private static String imagePrefix = "Image";
    private static String embedImagePrefix = "EmbedImage";
    private static String storyPrefix = "Story";
    private static String storyImagePrefix = "StoryImage";
    private static String podcastPrefix = "Podcast";
    private static String xmlExtension = "xml";

    public boolean refreshing;
    /**
     * Each pre-download loop checks this before each item, so setting it stops image, story or
     * podcast fetching between items. initDefaults clears it.
     */
    public boolean cancelled;
    /**
     * Index into groups of the group that createChannel uses when it is given no group. -1 means
     * nothing is selected, and that case takes the first group.
     */
    public int selectedIndex;
    /**
     * Next channel id to hand out. createChannel reads it and then advances it through
     * incrementId.
     */
    public int nextItemId;
    public boolean unreadChannelsOnly;
    public int sortBy;
    public int sortOrder;
    public boolean unreadHeadlinesOnly;
    public boolean autoRefresh;
    /**
     * Default refresh interval that createChannel copies into each new channel, together with
     * updateUnit. initDefaults sets both to 1.
     */
    public int updateValue;
    public int updateUnit;
    /**
     * Holds the last-updated date. setUpdateDateText parses text into it, and getUpdateDateText
     * returns its getRfc1123 form.
     */
    private DateFormatter updateDate;
    /**
     * Error text from the last failed open or parse in parseChannel. downloadChannel appends it to
     * the channel's errorText.
     */
    private String lastError;
    /**
     * Vector of ItemRegistry groups, each holding Channel entries. OpmlDocument fills it on load
     * and serialises it on save, and initDefaults replaces it with a new empty vector.
     */
    public Vector groups;
    public int transport;
    public String wapGatewayIp;
    public String wapGatewayPort;
    public String wapGatewayApn;

    public ChannelManager()
    {
        // Starts with default settings and no groups. Nothing is read from storage until load is
        // called.
        initDefaults();
    }

    /**
     * Order matters: resetChannels resets the groups in the current vector before initDefaults
     * swaps in a new empty vector and the default settings.
     */
    private void resetState()
    {
        resetChannels();
        initDefaults();
    }

    /**
     * Reads the stored index into groups. Each call first clears the current list, so entries
     * are replaced rather than added to.
     */
    public final boolean load()
    {
        boolean ok = false;
        ok = loadIndex(getIndexName());
        return ok;
    }

    /**
     * Writes the index, together with the read state of pending channels, and then clears all
     * groups and settings back to defaults. Nothing is reloaded here, so groups stays empty
     * until load is called.
     */
    public final boolean saveAndReset()
    {
        save(true);
        resetState();

        return true;
    }

    /**
     * With updateChannels true, each changed channel first gets its read state written into its
     * stored feed. After that, the groups are written as the OPML index.
     */
    public final boolean save(boolean updateChannels)
    {
        if (updateChannels)
        {
            writePendingChannels();
        }
        writeIndex(getIndexName());
        return true;
    }

    /**
     * Builds the prefix, the id and ".xml". For example, id 12 gives "Channel12.xml". It is used
     * wherever a channel has no fileName yet.
     */
    private static String channelFileName(int channelId)
    {
        String fileName = null;
        StringBuffer buffer = null;

        buffer = new StringBuffer();
        buffer.append(channelPrefix);
        buffer.append(new Integer(channelId).toString());
        buffer.append(".");
        buffer.append(xmlExtension);
        fileName = buffer.toString();

        return fileName;
    }

    /**
     * The name is "Image" plus the channel id, plus a dot and the extension that
     * RecordStoreHelper.fileExtension takes from the URL when that extension is non-empty. For
     * example, an extension "png" on channel 3 gives "Image3.png", and an empty extension gives
     * "Image3".
     */
    public static String imageFileName(int channelId, String url)
    {
        String fileName = null;
        StringBuffer buffer = null;

        String ext = "";

        buffer = new StringBuffer();
        buffer.append(imagePrefix);

        buffer.append(new Integer(channelId).toString());

        ext = RecordStoreHelper.fileExtension(url);

        if (ext.length() > 0)
        {
            buffer.append(".");
            buffer.append(ext);
        }

        fileName = buffer.toString();

        return fileName;
    }

    /**
     * Name of an image embedded in an item summary, where itemId is the item's position in the
     * channel. For example, channel 4, item 2, frame 0 gives "EmbedImage4_2_0". Any exception
     * yields an empty name.
     */
    public static String embedImageFileName(int channelId, int itemId, int frame)
    {
        String fileName = null;

        try
        {
	        StringBuffer buffer = new StringBuffer();
	        buffer.append(embedImagePrefix);

	        buffer.append(new Integer(channelId).toString());
	        buffer.append("_");
	        buffer.append(new Integer(itemId).toString());
	        buffer.append("_");
	        buffer.append(new Integer(frame).toString());

	        fileName = buffer.toString();
        }
        catch (Exception ex)
        {
            fileName = "";
        }

        return fileName;
    }

    /**
     * Name of a downloaded story page, keyed by the story's position. For example, channel 4,
     * story 1 gives "Story4_1".
     */
    public static String storyFileName(int channelId, int storyId)
    {
        String fileName = null;

        try
        {
	        StringBuffer buffer = new StringBuffer();
	        buffer.append(storyPrefix);

	        buffer.append(new Integer(channelId).toString());
	        buffer.append("_");
	        buffer.append(new Integer(storyId).toString());

	        fileName = buffer.toString();
        }
        catch (Exception ex)
        {
            fileName = "";
        }

        return fileName;
    }

    /**
     * Name of the image fetched from a story page. For example, channel 4, story 1, frame 0 gives
     * "StoryImage4_1_0".
     */
    public static String storyImageFileName(int channelId, int storyId, int frame)
    {
        String fileName = null;

        try
        {
	        StringBuffer buffer = new StringBuffer();
	        buffer.append(storyImagePrefix);

	        buffer.append(new Integer(channelId).toString());
	        buffer.append("_");
	        buffer.append(new Integer(storyId).toString());
	        buffer.append("_");
	        buffer.append(new Integer(frame).toString());

	        fileName = buffer.toString();
        }
        catch (Exception ex)
        {
            fileName = "";
        }

        return fileName;
    }

    /**
     * Name of a downloaded podcast, e.g. channel 5, story 2 gives "Podcast5_2". The same name is
     * used by podcastFileExists, downloadPodcast, downloadPodcasts and deleteChannelFiles, so they
     * must stay in step.
     */
    public static String podcastFileName(int channelId, int storyId)
    {
        String fileName = null;

        try
        {
	        StringBuffer buffer = new StringBuffer();
	        buffer.append(podcastPrefix);

	        buffer.append(new Integer(channelId).toString());
	        buffer.append("_");
	        buffer.append(new Integer(storyId).toString());

	        fileName = buffer.toString();
        }
        catch (Exception ex)
        {
            fileName = "";
        }

        return fileName;
    }

    /**
     * A story without an enclosure never counts as downloaded. The check is made against the
     * podcast file, not the story page.
     */
    public final boolean podcastFileExists(Channel channel, Headline story)
    {
        boolean ok = false;
        String fileName = null;

        boolean exists = false;

        // A null channel or story gives false.
        if (channel != null && story != null)
        {
        	if (!story.hasEnclosure())
        	{
        		return false;
        	}

            // the story's downloaded podcast file
            fileName = podcastFileName(channel.id, channel.indexOf(story));
            exists = RecordStoreHelper.hasStore(fileName);

            ok = exists;
        }

        return ok;
    }

    /**
     * True when a record store named by getIndexName exists, which is the store that load reads.
     */
    public final boolean indexFileExists()
    {
        boolean exists = false;
        String fileName = null;

        fileName = getIndexName();
        exists = RecordStoreHelper.hasStore(fileName);

        return exists;
    }

    /**
     * Returns the first group whose name matches "Default", or null if there is none. A null
     * groups vector is not handled here.
     */
    public static ItemRegistry findDefaultGroup(Vector groups)
    {
        ItemRegistry group = null;

        for (int i = 0; i < groups.size(); i++)
        {
            group = (ItemRegistry)groups.elementAt(i);

            if (group != null && group.matchesName(defaultGroupName))
            {
                return group;
            }
        }

        return null;
    }

    /**
     * Appends a new empty "Default" group without looking for an existing one, so calling it twice
     * gives two groups with that name. createChannel calls it only when groups is empty.
     */
    public static ItemRegistry addDefaultGroup(Vector groups)
    {
        ItemRegistry group = null;

        group = new ItemRegistry();
        group.name = defaultGroupName;

        groups.addElement(group);

        return group;
    }

    /**
     * A null vector counts as zero groups, so loops bounded by this run zero times instead of
     * failing.
     */
    public static int countGroups(Vector allGroups)
    {
        if (allGroups == null)
        {
            return 0;
        }

        return allGroups.size();
    }

    /**
     * A null vector gives null. A pos outside 0..size-1 makes Vector.elementAt throw
     * ArrayIndexOutOfBoundsException.
     */
    public static ItemRegistry groupAt(int pos, Vector allGroups)
    {
        ItemRegistry group = null;

        if (allGroups == null)
        {
            return null;
        }

        group = (ItemRegistry)allGroups.elementAt(pos);

        return group;
    }

    /**
     * Public entry point for a refresh. row is the channel's row on the channel form, which is
     * redrawn as the status changes.
     */
    public final boolean refreshChannel(int row, Channel channel, boolean updateTitles)
    {
        boolean ok = false;

        ok = downloadChannel(row, channel, updateTitles);

        return ok;
    }

    /**
     * Loads the saved feed from fileName and parses it into channel. A copy is taken before the
     * refresh so that the read states can be merged back into the fresh items.
     */
    public final boolean parseChannel(Channel channel, String fileName, boolean updateTitles)
    {
        boolean ok = true;

        // The loader reads the stored text. The parser is bound to channel, so loader.parse writes
        // items straight into it.
        OpmlLoader loader = new OpmlLoader();
        FeedParser feedHandler = new FeedParser();

        feedHandler.setChannel(channel);
        feedHandler.setUpdateTitles(updateTitles);

        ok = loader.openStoredText(fileName);

        if (!ok)
        {
            lastError = loader.error;

            return false;
        }

        Channel oldChannel = new Channel();

        channel.copyTo(oldChannel, true);
        // Items are cleared before parsing, so the feed's items replace the old list rather than
        // add to it.
        channel.clearItems(false);

        ok = loader.parse(feedHandler.handler);

        // A parse error is tolerated when items were still read. For example, a failed parse that
        // leaves getCount(true) at 5 keeps those 5 items and carries on, while one that leaves 0
        // sets lastError and returns false.
        if (!ok && channel.getCount(true) == 0)
        {
            lastError = loader.error;

            return false;
        }

        // This runs only after parsing, so the fresh items exist to receive the old read flags.
        oldChannel.mergeReadStates(channel);

        // The cached size and unread count are both taken from the newly parsed items, not from
        // the copy.
        channel.setCachedSize(channel.getItemCount());
        // The unread count is the count of unread items, e.g. 10 items with 3 read gives 7.
        channel.setUnreadCount(channel.getItemCount() - channel.countRead());

        return true;
    }

    /**
     * Side effect: when the channel has no file name stored in fileName, one is derived from its id
     * and saved back into the channel.
     */
    public final boolean hasChannelFile(Channel channel)
    {
        String channelFile = null;
        boolean ok = false;

        boolean exists = false;

        channelFile = channel.fileName;

        if (channelFile == null || channelFile == "")
        {
            channelFile = channelFileName(channel.id);
            channel.fileName = channelFile;
        }

        if (channelFile != null && channelFile != "")
        {
            exists = RecordStoreHelper.hasStore(channelFile);
        }

        ok = exists;

        return ok;
    }

    /**
     * Removes the channel's feed store and, when it is named, its image store. Then, for each item
     * position, it removes the embedded image, story page and podcast stores that exist. Names use
     * the item position i, as the download methods do. It returns true whatever the removals do.
     */
    public final boolean deleteChannelFiles(Channel channel)
    {
        String channelFile = null;

        Headline story = null;

        channelFile = channel.fileName;

        // As in hasChannelFile, a missing name is derived from the id and stored back into the
        // channel.
        if (channelFile == null || channelFile == "")
        {
            channelFile = channelFileName(channel.id);
            channel.fileName = channelFile;
        }

        RecordStoreHelper.removeStore(channelFile);

        if (channel.image != null && channel.image.fileName != null && channel.image.fileName != "")
        {
            RecordStoreHelper.removeStore(channel.image.fileName);
        }

        String fileName = null;
        boolean exists = false;

        for (int i = 0; i < channel.getItemCount(); i+=1)
        {
            story = channel.getItem(i);

            if (story != null)
            {
                // Only frame 0 is checked, and that is the frame downloadImages writes.
                fileName = embedImageFileName(channel.id, i, 0);
                exists = RecordStoreHelper.hasStore(fileName);

                if (exists)
                {
                    RecordStoreHelper.removeStore(fileName);
                }

                fileName = storyFileName(channel.id, i);
                exists = RecordStoreHelper.hasStore(fileName);

                if (exists)
                {
                    RecordStoreHelper.removeStore(fileName);
                }

                fileName = podcastFileName(channel.id, i);
                exists = RecordStoreHelper.hasStore(fileName);

                if (exists)
                {
                    RecordStoreHelper.removeStore(fileName);
                }
            }
        }

        return true;
    }

    /**
     * Group names are matched by matchesName. An unmatched name appends a new group at the end of
     * groups.
     */
    public final ItemRegistry findOrAddGroup(String group)
    {
        ItemRegistry groupItem = null;

        groupItem = findGroupNamed(group, groups);

        if (groupItem == null)
        {
            groupItem = new ItemRegistry();
            groupItem.name = group;

            groups.addElement(groupItem);
        }

        return groupItem;
    }

    /**
     * Passes a null group, so createChannel picks the selected group, or the first group, or
     * creates the default one.
     */
    public final Channel addChannel(String newUrl, String title)
    {
        Channel item = null;
        item = createChannel(null, newUrl, title);

        return item;
    }

    /**
     * Returns null when the URL is already in the chosen group or when any exception occurs.
     * Duplicates are checked only within that group, while hasChannelUrl checks every group.
     */
    public final Channel createChannel(ItemRegistry group, String url, String title)
    {
        Channel newChannel = null;

        try
        {
            if (group == null)
            {
                if (groups.size() > 0)
                {
                    int itemId = selectedIndex;

                    if (selectedIndex == -1)
                    {
                        group = (ItemRegistry)groups.elementAt(0);
                    }
                    else
                    {
                        // A selection outside 0..size-1 falls back to the first group. For
                        // example, selectedIndex 5 with 3 groups uses group 0.
                        if (itemId >= 0 && itemId <= groups.size() - 1)
                        {
                            group = (ItemRegistry)groups.elementAt(selectedIndex);
                        }
                        else
                        {
                            group = (ItemRegistry)groups.elementAt(0);
                        }
                    }
                }
                else
                {
                    // With no groups yet, a "Default" group is created and used.
                    group = addDefaultGroup(groups);
                }

                if (group == null)
                {
                    return null;
                }
            }

            if (group.findByUrl(url) != null)
            {
                return null;
            }

            newChannel = new Channel();

            newChannel.url = url;
            newChannel.setTitle(title);
            // New channels start from the manager-wide update value and unit.
            newChannel.updateValue = updateValue;
            newChannel.updateUnit = updateUnit;

            // no id assigned yet
            if (newChannel.id == 0)
            {
                // The id is taken before the counter is advanced, so ids start at 1 (0 means no
                // id yet) and every created channel gets a distinct one. The id also keys all of
                // the channel's file names.
                int itemId = nextItemId;
                incrementId();
                newChannel.id = itemId;
            }

            // The channel joins the group only after its id is set, so its stored names are fixed
            // from this point on.
            group.add(newChannel);
        }
        catch (Exception ex)
        {
            newChannel = null;
        }

        return newChannel;
    }

    /**
     * Matches by reference, not by URL, and removes only the first match it finds. Stored files
     * are left in place, since deleteChannelFiles is what removes them.
     */
    public final boolean removeChannel(Channel channelItem)
    {
        ItemRegistry groupItem = null;

        Channel item = null;

        if (groups == null)
        {
            return false;
        }

        groupItem = null;

        for (int i = 0; i < countGroups(groups); i+=1)
        {
            groupItem = groupAt(i, groups);

            if (groupItem != null)
            {
                for (int j = 0; j < groupItem.count(); j+=1)
                {
                    item = groupItem.get(j);

                    if (item != null)
                    {
                        if (item == channelItem)
                        {
                            groupItem.remove(j);

                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Case-insensitive URL match across every group. newUrl must not be null, because
     * equalsIgnoreCase is called on it.
     */
    public final boolean hasChannelUrl(String newUrl)
    {
        boolean ok = false;

        ItemRegistry group = null;
        Channel channel = null;

        for (int i = 0; i < countGroups(groups); i+=1)
        {
            group = groupAt(i, groups);

            if (group != null)
            {
                for (int j = 0; j < group.count(); j+=1)
                {
                    channel = group.get(j);

                    if (channel != null)
                    {
                        if (newUrl.equalsIgnoreCase(channel.url))
                        {
                            ok = true;

                            return ok;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * In this class, only initDefaults puts the counter back, and it sets it to 1.
     */
    public final void incrementId()
    {
        nextItemId += 1;
    }

    /**
     * Replaces the stored date with the one DateFormatter.parse reads from source.
     */
    public final void setUpdateDateText(String source)
    {
        updateDate.parse(source);
    }

    public final void setLastUpdated(Date value)
    {
        updateDate.setDate(value);
    }

    public final String getUpdateDateText()
    {
        return updateDate.getRfc1123();
    }

    /**
     * status is set to 1 while the download runs, 2 on failure and 0 on success, and the row is
     * redrawn after each change. On failure, hasErrors is set and the error text is left in
     * errorText.
     */
    private boolean downloadChannel(int row, Channel channel, boolean updateTitles)
    {
        String url = "";

        String fileName = null;

        boolean ok = false;
        Downloader downloader = null;

        url = channel.url;

        // A channel without a URL returns false before any status change, redraw or ticker text.
        if (url == null || url == "")
        {
            return false;
        }

        channel.status = 1;
        // The two trailing flags passed to updateChannel are true, false here and on failure, and
        // true, true only on the final success redraw.
        NewsCopier.midlet.channelForm.updateChannel(row, channel, true, false);

        fileName = channel.fileName;

        if (fileName == null || fileName == "")
        {
            fileName = channelFileName(channel.id);
            channel.fileName = fileName;
        }

        ok = false;
        downloader = null;

        String tickerText = "Refreshing channel...";

        NewsCopier.midlet.setTickerText(tickerText);

        downloader = new Downloader();
        // The feed is stored under the channel's file name, and parseChannel then reads it back
        // from storage.
        ok = downloader.download(url, fileName, channel.getUserName(), channel.getPassword());

        if (!ok)
        {
            // mark the channel as failed
            channel.status = 2;
            NewsCopier.midlet.channelForm.updateChannel(row, channel, true, false);

            channel.hasErrors = true; // fail
            channel.errorText = "Failed to download the channel; Error code: " + downloader.errorCode + "; Details: " + downloader.details;

            // hide ticker message
            NewsCopier.midlet.setTickerText("");

            return false;
        }

        // hasErrors is cleared as soon as the raw feed arrives, before parsing. A parse failure
        // sets it again.
        channel.hasErrors = false; // success

        ok = parseChannel(channel, fileName, updateTitles);

        if (!ok)
        {
            // mark the channel as failed
            channel.status = 2;
            NewsCopier.midlet.channelForm.updateChannel(row, channel, true, false);

            channel.hasErrors = true;
            channel.errorText = "Failed to parse the channel; Error: " + lastError;

            // hide ticker message
            NewsCopier.midlet.setTickerText("");

            return false;
        }

        // update date on success
        channel.setDate(DateFormatter.now());

        // Neither the image fetch nor the pre-download results change the return value, which is
        // true once parsing succeeds. The same downloader is reused for the image.
        if (channel.image != null && channel.image.fileName != null && channel.image.fileName != "")
        {
            ok = downloader.download(channel.image.url, channel.image.fileName, channel.getUserName(), channel.getPassword());
        }

        // download images, stories and podcasts
        if (NewsCopier.getEdition() != 0)
        {
        	if (channel.isShowImages() && channel.isPreDownloadImages())
        	{
        		ok = downloadImages(channel);
        	}
        	if (channel.isPreDownloadStories())
        	{
	            ok = downloadStories(channel);
        	}
        	if (channel.isPreDownloadPodcasts())
        	{
	            ok = downloadPodcasts(channel);
        	}
        }

        // Status 0 and the final redraw come after every pre-download, so the row shows as busy
        // until they finish.
        channel.status = 0;
        NewsCopier.midlet.channelForm.updateChannel(row, channel, true, true);

        // hide ticker message
        NewsCopier.midlet.setTickerText("");

        return true;
    }

    /**
     * Fetches one story's podcast by following its enclosure URL. The file is named from the
     * story's current position in the channel.
     */
    public final boolean downloadPodcast(Channel channel, Headline story)
    {
        String fileName = null;
        String tickerText = null;

        boolean ok = false;
        Downloader downloader = null;

        fileName = podcastFileName(channel.id, channel.indexOf(story));

        tickerText = "Downloading podcast...";

        NewsCopier.midlet.setTickerText(tickerText);

        ok = false;
        downloader = null;

        downloader = new Downloader();
        // story must be in channel, so that indexOf gives the same position that downloadPodcasts
        // and deleteChannelFiles use for this name.
        ok = downloader.download(story.enclosureUrl, fileName, channel.getUserName(), channel.getPassword());

        // hide ticker message
        NewsCopier.midlet.setTickerText("");

        return ok;
    }

    /**
     * Sets every setting to its default and gives groups a fresh empty vector. The old vector is
     * not touched here, and resetState clears it first through resetChannels.
     */
    private void initDefaults()
    {
        refreshing = false;
        cancelled = false;

        selectedIndex = -1;
        // 0 means "no id yet" to createChannel and the OPML reader, so ids start at 1
        nextItemId = 1;
        unreadChannelsOnly = false;

        sortBy = 0;
        sortOrder = 0;

        unreadHeadlinesOnly = false;
        autoRefresh = true;
        updateValue = 1;
        updateUnit = 1;

        updateDate = new DateFormatter();
        lastError = "";

        groups = new Vector();

        transport = 2;

        wapGatewayIp = "";
        wapGatewayPort = "";
        wapGatewayApn = "";
    }

    private void resetChannels()
    {
        removeAllChannels();
    }

    /**
     * Each group's reset runs before the vector is emptied, so groups still referenced elsewhere
     * are reset as well.
     */
    private void removeAllChannels()
    {
        ItemRegistry item = null;

        for (int i = 0; i < groups.size(); i+=1)
        {
            item = (ItemRegistry)groups.elementAt(i);

            if (item != null)
            {
                item.reset();
            }
        }

        groups.removeAllElements();
    }

    private static String getIndexName()
    {
        return indexName;
    }

    /**
     * The document writes its outlines straight into groups, which is why the list is cleared
     * first. Any exception gives false.
     */
    private boolean loadIndex(String fileName)
    {
        boolean ok = false;
        OpmlLoader loader = null;
        OpmlDocument doc = null;

        try
        {
            resetChannels();

            ok = false;
            loader = new OpmlLoader();
            doc = new OpmlDocument();

            doc.setOutlines(groups);

            // Because the groups were already reset, a missing or unreadable index returns false
            // and leaves groups empty.
            ok = loader.openStoredText(fileName);

            if (!ok)
            {
                return false;
            }

            ok = loader.parse(doc.handler);

            if (!ok)
            {
                return false;
            }

            ok = true;
        }
        catch (Exception ex)
        {
            ok = false;
        }

        return ok;
    }

    /**
     * Only channels with the changed flag set are rewritten, and each uses the file name held in
     * fileName.
     */
    private boolean writePendingChannels()
    {
        boolean ok = false;

        ItemRegistry group = null;
        Channel channel = null;

        try
        {
            for (int i = 0; i < countGroups(groups); i+=1)
            {
                group = groupAt(i, groups);

                if (group != null)
                {
                    for (int j = 0; j < group.count(); j+=1)
                    {
                        channel = group.get(j);

                        if (channel != null && channel.changed)
                        {
                            // The result is not checked, so one channel that fails to write does
                            // not stop the others.
                            writeChannelXml(channel.fileName, channel);
                        }
                    }
                }
            }

            ok = true;
        }
        catch (Exception ex)
        {
            ok = false;
        }

        return ok;
    }

    /**
     * Rewrites a stored feed in place. It loads the text, strips the earlier read-state markup,
     * inserts a block built from the channel, and saves it under the same name. It returns false
     * if the store is missing, if loading or saving fails, or on any exception.
     */
    private static boolean writeChannelXml(String fileName, Channel channel)
    {
        boolean ok = false;
        StringHolder stringHelper = null;

        FeedParser feedHelper = null;

        try
        {
	        ok = RecordStoreHelper.hasStore(fileName);
	
	        if (!ok)
	        {
	            return false;
	        }
	
	        stringHelper = new StringHolder();
	        ok = RecordStoreHelper.loadText(fileName, stringHelper);
	
	        if (!ok)
	        {
	            return false;
	        }
	
	        StringBuffer newXml = new StringBuffer();
	        feedHelper = new FeedParser();
	
	        newXml.append(stringHelper.value);
	
	        // The old read-state markup is removed before the new block is inserted, so repeated
	        // saves replace the block rather than stack it.
	        feedHelper.removeReadStateXml(newXml);
	
	        feedHelper.insertIntoFeed(newXml, feedHelper.toReadStateXml(channel), channel);
	
	        ok = RecordStoreHelper.saveText(fileName, newXml.toString());
	
	        if (!ok)
	        {
	            return false;
	        }
	
	        ok = true;
        }
        catch (Exception ex)
        {
        	ok = false;
        }

        return ok;
    }

    /**
     * Serialises groups to OPML text through OpmlDocument.writeTo and stores it under indexName.
     * It returns false on any failing step or exception.
     */
    private boolean writeIndex(String indexName)
    {
        boolean ok = false;

        StringHolder store = null;

        try
        {
            OpmlDocument doc = new OpmlDocument();

            ok = false;
            store = new StringHolder();

            ok = doc.writeTo(groups, store);

            if (!ok)
            {
                return false;
            }

            ok = RecordStoreHelper.saveText(indexName, store.value);

            if (!ok)
            {
                return false;
            }

            ok = true;
        }
        catch (Exception ex)
        {
            ok = false;
        }

        return ok;
    }

    /**
     * Returns the first non-null group whose matchesName accepts name, or null when there is none
     * or scope is empty.
     */
    private static ItemRegistry findGroupNamed(String name, Vector scope)
    {
        ItemRegistry group = null;

        for (int i = 0; i < scope.size(); i+=1)
        {
            group = (ItemRegistry)scope.elementAt(i);

            if (group != null)
            {
                if (group.matchesName(name))
                {
                    return group;
                }
            }
        }

        return null;
    }

    /**
     * For each item, decodes entities in its summary, takes the first image source found, and
     * stores it as frame 0 of that item's embedded image. Items without an image are skipped, and
     * a failed download does not stop the loop. The result is true unless an exception ends it.
     */
    private boolean downloadImages(Channel channel)
    {

        boolean ok = false;

        Headline story = null;

        String description = "";
        String imageUrl = "";
        String decodedDesc = "";

        String fileName = null;

        Downloader downloader = null;
        String tickerText = null;

        Vector imageUrls = null;

        try
        {
	        tickerText = "Downloading images...";

	        NewsCopier.midlet.setTickerText(tickerText);

	        downloader = new Downloader();

	        for (int i = 0; i < channel.getItemCount() && !cancelled; i+=1)
	        {
	            story = channel.getItem(i);

	            if (story == null)
	            {
	                continue;
	            }

	            description = story.summary;

	            decodedDesc = TextUtil.decodeEntities(description, true, false);
	            imageUrls = HtmlExtractor.extractImageSources(decodedDesc);

	            if (imageUrls != null && imageUrls.size() > 0)
	            {
	                // Only the first source is used. For example, a summary with three img tags
	                // stores just the first.
	                imageUrl = (String)imageUrls.elementAt(0);
	            }
	            else
	            {
	                continue;
	            }

	            fileName = null;

	            fileName = embedImageFileName(channel.id, i, 0);

	            downloader.download(imageUrl, fileName, channel.getUserName(), channel.getPassword());
	        }

	        ok = true;
        }
        catch (Exception ex)
        {
        	ok = false;
        }

        return ok;
    }

    /**
     * The story page is downloaded from story.link. A section located by the story title is then
     * fetched into the story's image file.
     */
    private boolean downloadStories(Channel channel)
    {
        Headline story = null;

        boolean ok = false;

        StringHolder storyHelper = null;

        String url = "";
        String tickerText = "";

        String storyFile = null;
        Downloader downloader = null;

        try
        {
	        tickerText = "Downloading stories...";

	        NewsCopier.midlet.setTickerText(tickerText);

	        downloader = new Downloader();

	        storyHelper = new StringHolder();

	        // Each item with a link is fetched into its story store and read back. A failed fetch
	        // or read skips that item.
	        for (int i = 0; i < channel.getItemCount() && !cancelled; i+=1)
	        {
	            story = channel.getItem(i);

	            if (story == null)
	            {
	                continue;
	            }

	            url = story.link;

	            if (url == null || url == "")
	            {
	                continue;
	            }

	            storyFile = null;

	            storyFile = storyFileName(channel.id, i);

	            ok = false;

	            ok = downloader.download(url, storyFile, channel.getUserName(), channel.getPassword());

	            if (!ok)
	            {
	                continue;
	            }

	            storyHelper = null;

	            storyHelper = new StringHolder();

	            ok = RecordStoreHelper.loadText(storyFile, storyHelper);

	            if (!ok)
	            {
	                continue;
	            }

	            String html = "";
	            boolean hasFile = false;

	            html = HtmlExtractor.extractBannerImage(storyHelper.value, story.title);

	            String imgFile = "";

	            imgFile = storyImageFileName(channel.id, i, 0);

	            // A non-empty result is downloaded as frame 0 of the story image for this
	            // position.
	            if (html != "")
	            {
	                // A cancel at this point returns true at once, leaving this item's story image
	                // unfetched.
	                if (cancelled)
	                {
	                    return true;
	                }

	                hasFile = downloader.download(html, imgFile, channel.getUserName(), channel.getPassword());
	            }

	            // When no image was fetched, any older story image for this position is removed,
	            // so a picture from an earlier refresh does not stay beside the new page.
	            if (!hasFile)
	            {
	                if (RecordStoreHelper.hasStore(imgFile))
	                {
	                    RecordStoreHelper.removeStore(imgFile);
	                }
	            }
	        }

	        ok = true;
        }
        catch (Exception ex)
        {
        	ok = false;
        }

        return ok;
    }

    /**
     * Stories are skipped when they have no enclosure. The value returned is only the outcome of
     * the last download attempted, or true if none was attempted.
     */
    private boolean downloadPodcasts(Channel channel)
    {

        boolean ok = true;

        Headline story = null;

        String url = "";
        String tickerText = "";

        String podcastFile = null;
        Downloader downloader = null;

        try
        {
	        tickerText = "Downloading podcasts...";

	        NewsCopier.midlet.setTickerText(tickerText);

	        downloader = new Downloader();

	        for (int i = 0; i < channel.getItemCount() && !cancelled; i+=1)
	        {
	            story = channel.getItem(i);

	            if (story == null)
	            {
	                continue;
	            }

	            url = story.enclosureUrl;

	            if (url == null || url == "")
	            {
	                continue;
	            }

	            podcastFile = null;

	            // Named by position i, matching podcastFileName(channel.id,
	            // channel.indexOf(story)) in podcastFileExists and downloadPodcast.
	            podcastFile = podcastFileName(channel.id, i);

	            // the result of the last download is returned
	            ok = downloader.download(url, podcastFile, channel.getUserName(), channel.getPassword());
	        }
        }
        catch (Exception ex)
        {
        	ok = false;
        }

        return ok;
    }

}
