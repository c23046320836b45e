package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import nc.NewsCopier;

/**
 * Shows one channel's headlines in a List whose row i follows the i-th non-null item of the
 * channel.
 */
public final class ChannelListScreen
{
  // controls
  public List list;
  // channel
  public Channel channel;
  public int channelIndex;
  // commands
  private Command nextCommand;
  private Command previousCommand;
  private Command refreshCommand;
  private Command stopRefreshCommand;
  
  /**
   * Creates a new instance of ChannelListScreen.
   */
  public ChannelListScreen()
  {
    // create controls
    list = null;
    
    // create channel
    channel = null;
    // -1 means no channel has been set.
    channelIndex = -1;
    
    // commands
    nextCommand = null;
    previousCommand = null;
    refreshCommand = null;
    stopRefreshCommand = null;
  }
  
  /**
   * Must run before show or reload; before it, list is null and most methods return early.
   */
  public final boolean create(CommandListener commands)
  {
    // create item list (multi-line headline list)
    String title = NewsCopier.getTitle();
    list = new List(title, List.IMPLICIT);
    
    // (set fit policy based on platform)
    if (NewsCopier.getPlatform() == 1)
    {
      // (no wrapping)
      list.setFitPolicy(List.TEXT_WRAP_OFF);
    }
    else
    {
      // (wrap text)
      list.setFitPolicy(List.TEXT_WRAP_ON);
    }
    
    // create item list commands
    createCommands(commands);
    
    return true;
  }
  
  public final boolean show()
  {
    // display item list
    NewsCopier.display.setCurrent(list);
    
    return true;
  }
  
  public final void setChannel(int index, Channel source)
  {
    // set channel source
    channelIndex = index;
    channel = source;
    
    updateTitle();
  }
  
  /**
   * A failed channel shows its errorText as a single message row instead of headlines; the
   * earlier rows are cleared in both cases.
   */
  public final boolean reload()
  {
    boolean result = true;
    
    // (validate)
    if (channel == null)
    {
      return false;
    }
    
    try
    {
      // clear headline list
      clearItems();
      
      // check for message or headline channel
      if (!channel.hasErrors)
      {
        // a message row turned wrapping on; platform 1 lists headlines unwrapped
        if (NewsCopier.getPlatform() == 1)
        {
          list.setFitPolicy(List.TEXT_WRAP_OFF);
        }
        
        // add headline list items
        int row = 0;
        for (int i = 0; i < channel.getItemCount(); i++)
        {
          // get headline
          Headline item = channel.getItem(i);
          
          if (item != null)
          {
            // Null items are skipped, so list rows are counted apart from channel indexes, as
            // getSelected does.
            setItem(row++, item, true, false, false);
          }
        }
      }
      else
      {
        // add message item (blank channel)
        appendMessage(channel.errorText);
      }
      
      // set item navigation command visibility
      updateCommandVisibility();
    }
    catch (Exception e)
    {
      result = false;
    }
    
    return result;
  }
  
  public final Headline getSelected()
  {
    Headline selectedItem = null;
    
    // (validate)
    if ((channel == null) || (list == null))
    {
      return null;
    }
    
    // get selected index
    int selectedIndex = list.getSelectedIndex();
    
    if (selectedIndex == -1)
    {
      // (nothing selected)
      return null;
    }
    
    // find selected item
    int i, p;
    
    // Maps the list row back to the channel item by counting only the non-null items, matching how
    // reload appended them.
    for (i = 0, p = 0; i < channel.getItemCount(); i++)
    {
      selectedItem = channel.getItem(i);
      
      if (selectedItem != null)
      {
        if (p == selectedIndex)
        {
          // found selected item
          return selectedItem;
        }
        else
        {
          // update last valid index
          p++;
        }
      }
    }
    
    return null;
  }
  
  public final void setSelected(int index)
  {
    // (validate)
    if (list == null)
    {
      return;
    }
    
    // set new selected headline
    list.setSelectedIndex(index, true);
  }
  
  public final int getSelectedIndex()
  {
    // (validate)
    if (list == null)
    {
      return -1;
    }
    
    return list.getSelectedIndex();
  }
  
  public final boolean updateItem(int index, Headline item, boolean updateImage, boolean updateText)
  {
    // The index is used as a list row; it must exist, or List.set throws.
    boolean success = setItem(index, item, false, updateImage, updateText);
    
    // (update title in case channel has not been modified or loaded)
    updateTitle();
    
    return success;
  }

  public final void updateAll()
  {
    // (validate)
    if ((channel == null) || (list == null))
    {
      return;
    }
    
    int row = 0;
    for (int i = 0; i < channel.getItemCount(); i++)
    {
      Headline item = channel.getItem(i);
      
      if (item != null)
      {
        // update each item in its own row (null items have none)
        updateItem(row++, item, true, true);
      }
    }
  }

  /**
   * Finds currentItem by identity; the returned neighbour is read directly and may be null.
   */
  public final Headline getPrevious(Headline currentItem)
  {
    // (validate)
    if (channel == null)
    {
      return null;
    }
    
    int i = 0;
    
    for (i = 0; i < channel.getItemCount(); i++)
    {
      Headline headline = channel.getItem(i);
      
      if (headline == null)
      {
        continue;
      }
      
      // find current item
      if (headline == currentItem)
      {
        break;
      }
    }
    
    // Not found, including a null currentItem, also gives null.
    if (i == channel.getItemCount())
    {
      // can't determine headline
      return null;
    }
    
    if (i == 0)
    {
      // beginning of channel
      return null;
    }
    
    // return previous headline
    return channel.getItem(i - 1);
  }

  public final Headline getNext(Headline currentItem)
  {
    // (validate)
    if (channel == null)
    {
      return null;
    }
    
    int i = 0;
    
    for (i = 0; i < channel.getItemCount(); i++)
    {
      Headline headline = channel.getItem(i);
      
      if (headline == null)
      {
        continue;
      }
      
      // find current item
      if (headline == currentItem)
      {
        break;
      }
    }
    
    if (i == channel.getItemCount())
    {
      // can't determine headline
      return null;
    }
    
    if (i == (channel.getItemCount() - 1))
    {
      // end of channel
      return null;
    }
    
    // return following headline
    return channel.getItem(i + 1);
  }

  /**
   * Setting the title again is relied on to make the list repaint.
   */
  public final void redraw()
  {
    // (set same title on list control to cause repaint)
    updateTitle();
  }

  public final void updateCommands()
  {
    updateCommandVisibility();
  }

  private void clearItems()
  {
    // (validate)
    if (list == null)
    {
      return;
    }
    
    // clear headline list
    list.deleteAll();
  }
  
  private void createCommands(CommandListener commands)
  {
    // Platform 0 adds Back last with an ITEM-type select command; other platforms add Back first.
    // Refresh and Stop Refresh are only attached later by updateCommandVisibility.
    if (NewsCopier.getPlatform() == 0)
    {
      // add commands to list
      list.setSelectCommand(new Command("Show", "Show Headline", Command.ITEM, 0));
      nextCommand = new Command("Next", "Next Channel", Command.SCREEN, 1);
      list.addCommand(nextCommand);
      previousCommand = new Command("Previous", "Previous Channel", Command.SCREEN, 2);
      list.addCommand(previousCommand);
      list.addCommand(new Command("Mark as Read", "Mark All as Read", Command.SCREEN, 3));
      list.addCommand(new Command("Mark as Unread", "Mark All as Unread", Command.SCREEN, 4));
      list.addCommand(new Command("Properties", "Channel Properties", Command.SCREEN, 5));
      refreshCommand = new Command("Refresh", "Refresh Channel", Command.SCREEN, 6);
      stopRefreshCommand = new Command("Stop Refresh", "Stop Refresh", Command.SCREEN, 7);
      list.addCommand(new Command("Back", "Back", Command.EXIT, 0));
    }
    else
    {
      // add commands to list
      list.addCommand(new Command("Back", "Back", Command.EXIT, 0));
      list.setSelectCommand(new Command("Show", "Show Headline", Command.SCREEN, 0));
      nextCommand = new Command("Next", "Next Channel", Command.SCREEN, 1);
      list.addCommand(nextCommand);
      previousCommand = new Command("Previous", "Previous Channel", Command.SCREEN, 2);
      list.addCommand(previousCommand);
      list.addCommand(new Command("Mark as Read", "Mark All as Read", Command.SCREEN, 3));
      list.addCommand(new Command("Mark as Unread", "Mark All as Unread", Command.SCREEN, 4));
      list.addCommand(new Command("Properties", "Channel Properties", Command.SCREEN, 5));
      refreshCommand = new Command("Refresh", "Refresh Channel", Command.SCREEN, 6);
      stopRefreshCommand = new Command("Stop Refresh", "Stop Refresh", Command.SCREEN, 7);
    }
    
    // add item command listener
    list.setCommandListener(commands);
  }
  
  private void updateCommandVisibility()
  {
    // (validate)
    if (list == null)
    {
      return;
    }
    
    // show next and previous commands only when such a channel exists
    if (NewsCopier.midlet.findAdjacentChannel(false) != null)
    {
      list.addCommand(nextCommand);
    }
    else
    {
      list.removeCommand(nextCommand);
    }
    
    if (NewsCopier.midlet.findAdjacentChannel(true) != null)
    {
      list.addCommand(previousCommand);
    }
    else
    {
      list.removeCommand(previousCommand);
    }
    
    // show/hide refresh/stop refresh commands based on whether a refresh is running
    if (NewsCopier.settings.refreshing == false)
    {
      // add refresh and remove stop refresh commands
      list.addCommand(refreshCommand);
      list.removeCommand(stopRefreshCommand);
    }
    else
    {
      // add stop refresh and remove refresh commands
      list.addCommand(stopRefreshCommand);
      list.removeCommand(refreshCommand);
    }
  }
  
  private boolean setItem(int index, Headline item, boolean append, boolean updateImage, boolean updateText)
  {
    boolean success = true;
    
    // (validate)
    if (list == null)
    {
      return false;
    }
    
    // check for new item or item update
    if (append)
    {
      // create new item
      String itemText = getItemTitle(item);
      Image itemImage = NewsCopier.loadImage(NewsCopier.enclosureIconPath(channel, item));
      list.append(itemText, itemImage);
    }
    else
    {
      // update existing item
      Image itemImage;
      String itemText;
      
      if (updateImage)
      {
        itemImage = NewsCopier.loadImage(NewsCopier.enclosureIconPath(channel, item));
      }
      else
      {
        // With no update requested, the row keeps its current image and text.
        itemImage = list.getImage(index);
      }
      
      if (updateText)
      {
        itemText = getItemTitle(item);
      }
      else
      {
        itemText = list.getString(index);
      }
      
      // update existing item
      list.set(index, itemText, itemImage);
    }
    
    // set item font
    applyFont(index, item);
    
    return success;
  }
  
  // appends a message item
  private boolean appendMessage(String text)
  {
    // (validate)
    if (list == null)
    {
      return false;
    }
    
    // append item to list
    list.append(text, NewsCopier.loadImage(ChannelListScreen.defaultIconPath()));
    
    // wrap message text
    list.setFitPolicy(List.TEXT_WRAP_ON);
    
    return true;
  }
  
  // gets the item title for a headline
  private static String getItemTitle(Headline headline)
  {
    // return decoded item title
    return TextUtil.decodeEntities(headline.title, true, false);
  }
  
  // gets the default list item icon path
  private static String defaultIconPath()
  {
    String path = "/nc/img/channel_e.png";
    return path;
  }
  
  // update the item list title
  private void updateTitle()
  {
    // (validate)
    if ((channel == null) || (list == null))
    {
      return;
    }
    
    StringBuffer title = new StringBuffer();
    
    title.append(channel.title);
    
    // The count appears only when non-zero, e.g. "News (3/12)".
    if (channel.getCount(false) != 0)
    {
      title.append(" (");
      title.append(channel.unreadCount);
      title.append("/");
      title.append(channel.getCount(false));
      title.append(")");
    }
    
    String newTitle = TextUtil.decodeEntities(title.toString(), true, false);
    
    list.setTitle(newTitle);
  }
  
  // applies the font used to display the specified headline item
  private void applyFont(int index, Headline item)
  {
    // (validate)
    if ((index == -1) || (item == null))
    {
      return;
    }
    
    // get font for list item
    Font font = list.getFont(index);
    
    if (font != null)
    {
      // Unread headlines are bold and read ones plain, keeping the row's face and size.
      int fontStyle = (item.read ? Font.STYLE_PLAIN : Font.STYLE_BOLD);
      Font newFont = Font.getFont(font.getFace(), fontStyle, font.getSize());
      
      if (newFont != null)
      {
        list.setFont(index, newFont);
      }
    }
  }
}
