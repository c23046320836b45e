/*
 * Shows channels as rows of an implicit MIDP List and maps between row positions and Channel
 * objects. initList builds the list and its commands, and reloadItems fills the rows by walking
 * NewsCopier.settings.groups, taking every group when selectedIndex is -1 or only the group at
 * selectedIndex otherwise. getSelectedChannel, findPreviousChannel and findNextChannel repeat that
 * same walk with a caller-given unread flag to turn a position back into a channel. No
 * row-to-channel table is stored, so positions agree only while the groups, selectedIndex and the
 * unread flag match the last reload. updateCommandState adds or removes commands after each change
 * to the row count.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import nc.NewsCopier;

/**
 * List rows are a flat sequence built from each group in order, skipping null entries and, when
 * filtered, rows where unreadCount is 0.
 */
public final class ChannelListView 
{
    // class member vars
    public List channelList = null;

    /**
     * Created once by createCommands but attached or detached later by updateCommandState,
     * depending on whether the list has rows; showCommand stays null on platform 0, where a fixed
     * select command is used instead.
     */
    private Command showCommand         = null;
    private Command deleteCommand       = null;
    private Command propertiesCommand   = null;
    private Command refreshAllCommand   = null;
    private Command stopRefreshCommand  = null;
    
    /**
     * Must run before any other instance method, since the rest return early or fail while
     * channelList is null; it always returns true.
     */
    public final boolean initList(CommandListener cmdlsnr) 
    {
        channelList = new List(NewsCopier.getTitle(), Choice.IMPLICIT);

        // Platform 1 keeps each row on one line; every other platform lets long titles wrap.
        if (NewsCopier.getPlatform() == 1)
        {
            channelList.setFitPolicy(Choice.TEXT_WRAP_OFF);
        }
        else 
        {
            channelList.setFitPolicy(Choice.TEXT_WRAP_ON);
        }

        // Runs after the List exists because createCommands adds commands to channelList directly.
        createCommands(cmdlsnr);
        return true;
    }
    
    /**
     * Only switches the current screen; the rows must already have been loaded with reloadItems.
     */
    public final boolean display()
    {
        // present the list.
        NewsCopier.display.setCurrent(channelList);
        return true;
    }
    
    /**
     * Empties the list and appends one row per shown channel, so row i is the i-th channel of the
     * walk; returns false when the list or settings.groups is null or any step throws, in which
     * case the list may be left empty or partly filled.
     */
    public final boolean reloadItems(boolean fUnreadOnly) 
    {
        boolean fSucceeded = true;
        ItemRegistry group = null;
        Vector groups = null;
        Channel channel = null;

        int itemsAll = 0;
        
        if (channelList == null)
        {
            fSucceeded = false;
        }
        else
        {
            try 
            {
                // Clearing first makes the appended rows start at position 0, so itemsAll matches
                // each row's position.
                clearList();

                // appends the channels to the list view.
                groups = NewsCopier.settings.groups;
                
                if (groups == null)
                {
                    fSucceeded = false;
                }
                else
                {
                    // The group count is read again on each pass, so the loop follows
                    // ChannelManager.countGroups rather than a cached size.
                    for (int groupIndex = 0; groupIndex < ChannelManager.countGroups(groups); groupIndex++) 
                    {
                        // get the group
                        group = ChannelManager.groupAt(groupIndex, groups);

                        if (group != null)
                        {
                            // Only the selected group should be displayed.
                            if ((NewsCopier.settings.selectedIndex == -1) || (NewsCopier.settings.selectedIndex == groupIndex))
                            {
                                // Channels keep their order inside each group, and groups keep
                                // their order, giving the flat row sequence.
                                for (int item = 0; item < group.count(); item++) 
                                {
                                    channel = group.get(item);

                                    // With fUnreadOnly set, only rows whose unreadCount is non-zero
                                    // are shown.
                                    if ((channel != null) && (!fUnreadOnly || (channel.unreadCount != 0))) {
                                        // With fAppend true the index argument is replaced inside
                                        // applyChannelItem by List.append's return value; itemsAll
                                        // is passed only for consistency and counts rows, e.g.
                                        // after three appended rows it is 3.
                                        this.applyChannelItem(itemsAll, channel, true, false, false);
                                        itemsAll++;
                                    }
                                }
                            }
                        }
                    }

                    // get commands...
                    this.updateCommandState();
                }
            }
            catch (Exception e) {
                // Any exception from the group data or the List ends the reload with false and
                // skips updateCommandState.
                fSucceeded = false;
            }
        }

        return fSucceeded;
    }

    
    /**
     * Replays the reloadItems walk and returns the channel whose position equals the highlighted
     * row; reloadUnreadOnly must equal the flag used for the last reload, or a different channel
     * is returned.
     */
    public final Channel getSelectedChannel(boolean reloadUnreadOnly) 
    {
        Channel channel = null;

        ItemRegistry group = null;
        Vector groups = null;
        int itemsAll = 0;
        int selIndex = -1;
                
        //Get the currently highlighted channel from the list.
        if (channelList == null) {
            channel = null;
        }
        else 
        {
            selIndex = channelList.getSelectedIndex();
            
            // An empty list reports -1 from getSelectedIndex, so no walk is needed.
            if (selIndex == -1) 
            {
                channel = null;
            } 
            else 
            {
                groups = NewsCopier.settings.groups;

                if (groups == null)
                {
                    channel = null;
                }
                else
                {
                    for (int groupIndex = 0; groupIndex < ChannelManager.countGroups(groups); groupIndex++) 
                    {
                        // get the group
                        group = ChannelManager.groupAt(groupIndex, groups);
                        if (group != null)
                        {
                            // Only the selected group should be displayed.
                            if ((NewsCopier.settings.selectedIndex == -1) || (NewsCopier.settings.selectedIndex == groupIndex))
                            {
                                for (int item = 0; item < group.count(); item++) 
                                {
                                    channel = group.get(item);

                                    if ((channel != null) && (!reloadUnreadOnly || (channel.unreadCount != 0))) 
                                    {
                                        // Example: selected row 2 with rows A, B, C, D is reached
                                        // when itemsAll has counted A and B, so C is returned.
                                        if (itemsAll == selIndex) 
                                        {
                                            return channel;
                                        }
                                        itemsAll++;
                                    }
                                }
                            }
                        }
                    }

                    // reached here means that the channel was not found...
                    channel = null;
                }
            }
        }

        return channel;
    }
    
    /**
     * On an implicit list setSelectedIndex moves the highlight; MIDP throws
     * IndexOutOfBoundsException for an index outside the current rows.
     */
    public final void selectIndex(int index)
    {
        if (channelList != null)
        {
            channelList.setSelectedIndex(index, true);
        }
    }

    /**
     * Returns -1 both when the list was never built and when it has no rows.
     */
    public final int getSelectedIndex() 
    {
        if (channelList == null) {
            return -1;
        }

        return channelList.getSelectedIndex();
    }

    /**
     * The channel argument is not read; the new row appears wherever the full reload places it,
     * filtered by settings.unreadChannelsOnly.
     */
    public final boolean addChannel(Channel channel) 
    {
        // rebuilds the rows by the group walk, so that the new row stands where its group puts it.
        boolean fSucceeded = this.reloadItems(NewsCopier.settings.unreadChannelsOnly);

        // get commands...
        this.updateCommandState();            

        return fSucceeded;
    }
    
    /**
     * index is a row position; when a flag is false the row's current image or title is reused, so
     * passing both false only refreshes the bold or plain font.
     */
    public final boolean updateChannel(int index, Channel channel, boolean fUpdateImage, boolean fUpdateTitle)
    {
        // assume failure
        boolean fSucceeded = false;

        // set a new icon and title...
        fSucceeded = this.applyChannelItem(index, channel, false, fUpdateImage, fUpdateTitle);

        return fSucceeded;
    }
    
    /**
     * currIndex must be a valid row, since List.delete throws otherwise and the exception is not
     * caught here.
     */
    public final boolean removeChannel(int currIndex) 
    {
        // assume failure
        boolean fSucceeded = false;
        int itemCount = 0;

        // removes the current channel from the list view.
        if (channelList == null) {
            fSucceeded = false;
        } else 
        {
            // removes
            channelList.delete(currIndex);

            // count
            itemCount = channelList.size();

            // change selection...
            if (itemCount > 0)
            {
                // keep the same position, or select the last channel
                if (currIndex <= itemCount - 1)
                {
                    // The row that followed the deleted one now sits at currIndex; e.g. deleting
                    // row 2 of 5 leaves 4 rows and highlights the new row 2.
                    channelList.setSelectedIndex(currIndex, true);
                }
                else
                {
                    // Only reached when the last row was deleted; e.g. deleting row 4 of 5 leaves
                    // rows 0 to 3 and highlights row 3.
                    channelList.setSelectedIndex(currIndex - 1, true);
                }
            }

            // we're ok...
            fSucceeded = true;

            // get commands...
            this.updateCommandState();            
        }

        return fSucceeded;
    }
    
    /**
     * Walks the shown channels until currChannel is found, returning the channel just before it
     * and storing that channel's position in index; if currChannel is first, it returns null with
     * index set to -1, and if it is never found, it returns null and leaves index untouched.
     */
    public static Channel findPreviousChannel(Channel currChannel, boolean reloadUnreadOnly, IntHolder index) {
        Channel channel = null;
        Channel previous = null;

        ItemRegistry group = null;
        Vector groups = null;
        int itemsAll = 0;
        int currIndex = -1;

        // find the previous channel of the currChannel
        groups = NewsCopier.settings.groups;
        
        if (groups == null)
        {
            channel = null;
        }
        else
        {
            for (int groupIndex = 0; groupIndex < ChannelManager.countGroups(groups); groupIndex++) 
            {
                // get the group
                group = ChannelManager.groupAt(groupIndex, groups);
                if (group != null)
                {
                    // Only the selected group should be displayed.
                    if ((NewsCopier.settings.selectedIndex == -1) || (NewsCopier.settings.selectedIndex == groupIndex))
                    {
                        for (int item = 0; item < group.count(); item++) 
                        {
                            channel = group.get(item);

                            if ((channel != null) && (!reloadUnreadOnly || (channel.unreadCount != 0))) 
                            {
                                if (channel == currChannel)
                                {
                                    // Example: rows A, B, C with currChannel C gives itemsAll 2
                                    // here, so B is returned with index 1.
                                    currIndex = itemsAll - 1;
                                    index.value = currIndex;
                                    return previous;
                                }

                                itemsAll++;
                                previous = channel;
                            }
                        }
                    }
                }
            }

            // reached here means that the channel was not found...
            previous = null;
        }

        // we didn't find the item...
        return previous;
    }
    
    /**
     * Returns the shown channel right after currChannel and stores its position in index; when
     * currChannel is last or absent, it returns null and leaves index unchanged, and a null
     * currChannel matches the initial null previous, so the first shown channel comes back with
     * index 0.
     */
    public static Channel findNextChannel(Channel currChannel, boolean reloadUnreadOnly, IntHolder index) {
        Channel channel = null;
        Channel previous = null;

        ItemRegistry group = null;
        Vector groups = null;
        int itemsAll = 0;
        int currIndex = -1;

        // find the next channel of the currChannel
        groups = NewsCopier.settings.groups;
        
        if (groups == null)
        {
            channel = null;
        }
        else
        {
            for (int groupIndex = 0; groupIndex < ChannelManager.countGroups(groups); groupIndex++) 
            {
                // get the group
                group = ChannelManager.groupAt(groupIndex, groups);
                if (group != null)
                {
                    // Only the selected group should be displayed.
                    if ((NewsCopier.settings.selectedIndex == -1) || (NewsCopier.settings.selectedIndex == groupIndex))
                    {
                        for (int item = 0; item < group.count(); item++) 
                        {
                            channel = group.get(item);

                            if ((channel != null) && (!reloadUnreadOnly || (channel.unreadCount != 0))) {
                                // the channel after currChannel is the one we're looking for
                                if (previous == currChannel)
                                {
                                    // itemsAll has not yet counted this channel, so it is exactly
                                    // its row position; e.g. rows A, B, C with currChannel A give
                                    // B at index 1.
                                    currIndex = itemsAll;
                                    index.value = itemsAll;
                                    return channel;
                                }

                                itemsAll++;
                                previous = channel;
                            }
                        }
                    }
                }
            }

            // reached here means that the channel was not found...
            channel = null;
        }

        // we didn't find the item...
        return channel;
    }
    
    /**
     * Changes only the Channel objects of the shown groups, not the list rows, so callers reload
     * or update rows afterwards for icons and fonts to match; the unread filter is not applied
     * here.
     */
    public static void setAllChannelsRead(boolean read)
    {
        Channel channel = null;

        ItemRegistry group = null;
        Vector groups = null;

        groups = NewsCopier.settings.groups;
        
        if (groups != null)
        {
            // update every listed channel...
            for (int groupIndex = 0; groupIndex < ChannelManager.countGroups(groups); groupIndex++) 
            {
                // get the group
                group = ChannelManager.groupAt(groupIndex, groups);
                if (group != null)
                {
                    // Only the selected group should be displayed.
                    if ((NewsCopier.settings.selectedIndex == -1) || (NewsCopier.settings.selectedIndex == groupIndex))
                    {
                        for (int item = 0; item < group.count(); item++) 
                        {
                            channel = group.get(item);

                            if (channel == null) continue;

                            // Both counts come from the same channel with the two flag values;
                            // when the second is zero, only the cached size is stored and
                            // setAllRead is skipped.
                            int oldSize = channel.getCount(false);
                            int newSize = channel.getCount(true);

                            if (newSize == 0)
                            {
                                channel.setCachedSize(oldSize);
                            }
                            else
                            {
                                // set all changes
                                channel.setAllRead(read);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Public entry so other screens can resync commands, for example after the refreshing flag
     * changes.
     */
    public final void refreshCommands() 
    {
        updateCommandState();
    }
    
    /**
     * Safe to call before initList, since a null list is simply skipped.
     */
    private void clearList()
    {
        // removes all channels from the list view.
        if (channelList == null)
        {
            return;
        }

        channelList.deleteAll();        
    }
    
    /**
     * Defines every command; the per-channel ones are stored in fields and attached later by
     * updateCommandState.
     */
    private void createCommands(CommandListener cmdlsnr) 
    {
        // Platform 0 uses an ITEM select command fixed once, so its selection works even while the
        // list has no rows.
        if (NewsCopier.getPlatform() == 0)
        {
            Command selectCommand = new Command("Show", "Show Channel", Command.ITEM, 0);
            channelList.setSelectCommand(selectCommand); 
            channelList.addCommand(new Command("Add", "Add Channel", Command.SCREEN, 1));
            deleteCommand = new Command("Delete", "Delete Channel", Command.SCREEN, 2);
            propertiesCommand = new Command("Properties", "Channel Properties", Command.SCREEN, 3);
            refreshAllCommand = new Command("Refresh All", "Refresh All Channels", Command.SCREEN, 4);
            stopRefreshCommand = new Command("Stop Refresh", "Stop Refresh", Command.SCREEN, 5);
            channelList.addCommand(new Command("Options", "Options", Command.SCREEN, 6));
            channelList.addCommand(new Command("About", "About", Command.SCREEN, 7));
            channelList.addCommand(new Command("Exit", "Exit", Command.EXIT, 0));
        }
        else 
        {
            // Platform 1 gets no Exit command from this list.
            if (NewsCopier.getPlatform() != 1) 
            {
                channelList.addCommand(new Command("Exit", "Exit", Command.EXIT, 0));
            }

            // Add all of the command options here...
            showCommand         = new Command("Show", "Show Channel", Command.SCREEN, 0);
            channelList.addCommand(new Command("Add", "Add Channel", Command.SCREEN, 1));
            deleteCommand       = new Command("Delete", "Delete Channel", Command.SCREEN, 2);
            propertiesCommand   = new Command("Properties", "Channel Properties", Command.SCREEN, 3);
            refreshAllCommand   = new Command("Refresh All", "Refresh All Channels", Command.SCREEN, 4);
            stopRefreshCommand  = new Command("Stop Refresh", "Stop Refresh", Command.SCREEN, 5);
            channelList.addCommand(new Command("About", "About", Command.SCREEN, 6));
        }

        // Mark All as Read / Unread act on every listed channel.
        channelList.addCommand(new Command("Mark as Read", "Mark All as Read", Command.SCREEN, 8));
        // Both mark commands share priority 8, so their order in the menu is left to the device.
        channelList.addCommand(new Command("Mark as Unread", "Mark All as Unread", Command.SCREEN, 8));

        // Set last, after every command exists, so one listener receives all of them.
        channelList.setCommandListener(cmdlsnr);
    }
    
    /**
     * Commands that act on one channel are shown only when the list has rows; the refreshing flag
     * chooses Refresh All or Stop Refresh.
     */
    private void updateCommandState() 
    {
        if (channelList == null) {
            return;
        }

        // Display select command if at least one channel exists
        if (channelList.size() > 0) 
        {
            // Platform 0 already has its select command from createCommands, so only the other
            // platforms attach showCommand here.
            if (NewsCopier.getPlatform() != 0)
            {
                channelList.setSelectCommand(showCommand);
            }
            // MIDP ignores adding a command already present and removing one that is absent, so
            // this method can run after every change without duplicating menu entries.
            channelList.addCommand(deleteCommand);
            channelList.addCommand(propertiesCommand);

            // if we're not refreshing...
            if (!NewsCopier.settings.refreshing) 
            {
                // Add the refresh command
                channelList.addCommand(refreshAllCommand);
                // Remove the stop refresh command
                channelList.removeCommand(stopRefreshCommand);
            } 
            else 
            {
                // Add the stop refresh command
                channelList.addCommand(stopRefreshCommand);
                // Remove the refresh command
                channelList.removeCommand(refreshAllCommand);
            }
        } 
        else 
        {
            // On platform 0 showCommand is null, so skipping this removal avoids passing it to
            // removeCommand.
            if (NewsCopier.getPlatform() != 0)
            {
                channelList.removeCommand(showCommand);
            }
            channelList.removeCommand(deleteCommand);
            channelList.removeCommand(propertiesCommand);
            channelList.removeCommand(refreshAllCommand);
            channelList.removeCommand(stopRefreshCommand);
        }
    }
    
    /**
     * Writes one row: with fAppend it adds a new row and takes its position from List.append,
     * otherwise it rewrites the row at index; returns false instead of throwing when the index is
     * out of range or any other call fails.
     */
    private boolean applyChannelItem(int index, Channel channel, boolean fAppend, boolean fUpdateImage, boolean fUpdateTitle)
    {
        // assume failure
        boolean fSucceeded = false;
        Image image = null;
        String sTitle = null;

        if (channelList == null) 
        {
            fSucceeded = false;
        }
        else
        {
            try
            {
                // Appended rows always get a freshly built title and icon; the two update flags
                // apply only to the rewrite path.
                if (fAppend)
                {
                    // get title
                    sTitle = channelTitleFormat(channel);

                    // setup icons...
                    String sImage = channelIconName(channel);

                    // The icon path comes from channel.status; an unknown status yields an empty
                    // path.
                    image = NewsCopier.loadImage(sImage);

                    // append title and image
                    index = channelList.append(sTitle, image);
                }
                else 
                {
                    // default
                    image = null;
                    sTitle = null;

                    if (fUpdateImage)
                    {
                        // setup icons...
                        String sImage = channelIconName(channel);

                        image = NewsCopier.loadImage(sImage);
                    }
                    else
                    {
                        // get old image...
                        image = channelList.getImage(index);
                    }

                    // A row rewrite needs both a string and an image, so whichever part is not
                    // renewed is read back from the row first.
                    if (fUpdateTitle)
                    {
                        // get title
                        sTitle = channelTitleFormat(channel);
                    }
                    else
                    {
                        // get old title...
                        sTitle = channelList.getString(index);
                    }

                    // List.set replaces text and image together, which is why both were resolved
                    // above.
                    channelList.set(index, sTitle, image);
                }
                
                // setup font style depending on unread status of channel
                applyChannelFont(index, channel);

                // success
                fSucceeded = true;
            }
            catch ( Exception e) 
            {
                // failure
                fSucceeded = false;
            }
        }

        return fSucceeded;
    }
    
    /**
     * Turns the channel title into row text by decoding entities through TextUtil.
     */
    private static String channelTitleFormat(Channel channel) 
    {
        StringBuffer channelName = null;
        String sBuffer = null;
        
        //channel title
        channelName = new StringBuffer();
        // StringBuffer.append of a null title adds the text "null", so a channel without a title
        // still gets a row.
        channelName.append(channel.title);

        sBuffer = TextUtil.decodeEntities(channelName.toString(), true, false);

        return sBuffer;
    }    

    /**
     * Maps status 0, 1 and 2 to normal, updated and expired icons; any other status gives "".
     */
    private static String channelIconName(Channel channel) 
    {
        // properties for each channel status
        String sImage = "";

        //channel icons depending upon channel status.
        switch (channel.status) 
        {
            case 0:
                // normal channel
                sImage = "/nc/img/channel_n.png";
                break;

            case 1:
                // updated channel
                sImage = "/nc/img/channel_u.png";
                break;

            case 2:
                // expired channels
                sImage = "/nc/img/channel_e.png";
                break;
        }

        return sImage;
    }

    /**
     * Bolds the row when unreadCount is non-zero and uses plain style otherwise, keeping the row's
     * current face and size.
     */
    private void applyChannelFont(int index, Channel channel)
    {
        // only if we have it...
        if ((index == -1) || (channel == null)) return;

        // Only rows that report a font are restyled; otherwise the row keeps its device default.
        Font font = channelList.getFont(index);
        if (font != null) 
        {
            // bold for channels with a non-zero count
            int iStyle = channel.unreadCount == 0 ? Font.STYLE_PLAIN : Font.STYLE_BOLD;

            // Font.getFont returns a system font for the given face, style and size, so only the
            // style changes, e.g. a plain small font becomes bold small.
            font = Font.getFont(font.getFace(), iStyle, font.getSize());

            if (font != null) 
            {
                channelList.setFont(index, font);
            }
        }
    }
}
