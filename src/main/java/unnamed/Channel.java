package unnamed;

import java.util.Date;
import java.util.Vector;

/**
 * Encapsulates one subscribed channel (feed) and its headlines.
 */
public final class Channel
{
  // public data
  public String url;
  public String title;
  /**
   * Record-store name of the stored feed.
   */
  public String fileName;
  /**
   * The channel's id; it keys all of the channel's file names.
   */
  public int id;
  /**
   * The feed image: its URL and its stored file name.
   */
  public ChannelDraft image;
  /**
   * Unread headlines.
   */
  public int unreadCount;
  /**
   * Row icon: 0 normal, 1 refreshing, 2 failed.
   */
  public int status;
  /**
   * Set when the last download or parse failed; errorText then holds the error text.
   */
  public boolean hasErrors;
  public String errorText;
  /**
   * Read states or properties changed, so the stored feed is rewritten on save.
   */
  public boolean changed;
  /**
   * Feed type, one of the FeedParser.FEED_* values.
   */
  public int feedType;
  /**
   * Update value and unit, kept in the OPML.
   */
  public int updateValue;
  public int updateUnit;
  public int matchCount;
  public String encoding;
  
  // internal data
  private Vector items;
  /**
   * Headline count taken from the OPML. getCount(false) returns it while items is still empty.
   */
  private int cachedSize;
  private String userName;
  private String password;
  private boolean showImages;
  private boolean preDownloadImages;
  private boolean preDownloadStories;
  private boolean preDownloadPodcasts;
  private DateFormatter date;
  
  /**
   * Creates a new instance of Channel.
   */
  public Channel()
  {
    url = "";
    title = "";
    fileName = "";
    id = 0;
    image = new ChannelDraft();
    unreadCount = 0;
    status = 0;
    hasErrors = false;
    errorText = "";
    changed = false;
    feedType = FeedParser.FEED_NONE;
    updateValue = 0;
    updateUnit = 0;
    matchCount = 0;
    encoding = "";
    items = new Vector();
    cachedSize = 0;
    userName = "";
    password = "";
    date = new DateFormatter();
  }
  
  public final void addItem(Headline item)
  {
    items.addElement(item);
  }
  
  public final Headline getItem(int i)
  {
    // Any index outside the list yields null instead of throwing.
    if ((i < 0) || (i >= items.size()))
    {
      return null;
    }
    return (Headline)items.elementAt(i);
  }
  
  public final int getItemCount()
  {
    return items.size();
  }
  
  public final int indexOf(Headline item)
  {
    return items.indexOf(item);
  }
  
  /**
   * With loaded set, the headlines held now; otherwise the count kept by setCachedSize, which is
   * known from the OPML before the feed is parsed.
   */
  public final int getCount(boolean loaded)
  {
    return loaded ? items.size() : cachedSize;
  }
  
  public final void setUnreadCount(int value)
  {
    unreadCount = value;
  }
  
  public final void setCachedSize(int value)
  {
    cachedSize = value;
  }
  
  /**
   * Counts from the headlines themselves and never reads unreadCount, which callers keep
   * separately.
   */
  public final int countRead()
  {
    int count = 0;
    for (int i = 0; i < items.size(); i++)
    {
      if (getItem(i).read)
      {
        count++;
      }
    }
    return count;
  }
  
  /**
   * The read headlines as 1-based positions joined by commas, e.g. "1,3"; "" when none is read.
   */
  public final String readIndexes()
  {
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < items.size(); i++)
    {
      if (getItem(i).read)
      {
        if (buffer.length() > 0)
        {
          buffer.append(",");
        }
        buffer.append(i + 1);
      }
    }
    return buffer.toString();
  }
  
  public final void setAllRead(boolean read)
  {
    for (int i = 0; i < items.size(); i++)
    {
      getItem(i).read = read;
    }
    // unreadCount follows the new state. changed makes the next save rewrite the stored feed with
    // it.
    unreadCount = read ? 0 : items.size();
    changed = true;
  }
  
  /**
   * Copies the settings and counts into target, and with withItems a copy of every headline.
   */
  public final void copyTo(Channel target, boolean withItems)
  {
    target.url = url;
    target.title = title;
    target.fileName = fileName;
    target.id = id;
    // image and date are assigned, not duplicated. Both channels then hold the same ChannelDraft
    // and DateFormatter, so setDate on either one changes the date of both.
    target.image = image;
    target.unreadCount = unreadCount;
    target.status = status;
    target.hasErrors = hasErrors;
    target.errorText = errorText;
    target.changed = changed;
    target.feedType = feedType;
    target.updateValue = updateValue;
    target.updateUnit = updateUnit;
    target.matchCount = matchCount;
    target.encoding = encoding;
    target.cachedSize = cachedSize;
    target.userName = userName;
    target.password = password;
    target.showImages = showImages;
    target.preDownloadImages = preDownloadImages;
    target.preDownloadStories = preDownloadStories;
    target.preDownloadPodcasts = preDownloadPodcasts;
    target.date = date;
    // The target's own headlines are dropped first. After copyTo(t, false), t holds no headlines
    // even though its counts were copied.
    target.clearItems(false);
    if (withItems)
    {
      for (int i = 0; i < items.size(); i++)
      {
        // Each copy is a new Headline object, so setting read on a target headline leaves this
        // channel's headline as it was.
        Headline copy = new Headline();
        getItem(i).copyTo(copy);
        target.addItem(copy);
      }
    }
  }
  
  /**
   * Marks read each headline of fresh that this channel holds as read: the same title and the
   * same address.
   */
  public final void mergeReadStates(Channel fresh)
  {
    // Only read marks travel, and nothing in fresh is ever set unread. Every match in fresh is
    // marked, not just the first. fresh.unreadCount is not adjusted. 50 headlines here and 50 in
    // fresh give up to 2500 comparisons.
    for (int i = 0; i < items.size(); i++)
    {
      Headline old = getItem(i);
      if (!old.read)
      {
        continue;
      }
      for (int j = 0; j < fresh.getItemCount(); j++)
      {
        Headline item = fresh.getItem(j);
        if (item.title.equals(old.title) && item.link.equals(old.link))
        {
          item.read = true;
        }
      }
    }
  }
  
  /**
   * Empties the headline list, before a re-read or before the channel is dropped.
   */
  public final void clearItems(boolean release)
  {
    items.removeAllElements();
  }
  
  public final void setTitle(String value)
  {
    title = TextUtil.collapseWhitespace(value);
  }
  
  public final String getUserName()
  {
    return userName;
  }
  
  public final void setUserName(String value)
  {
    userName = value;
  }
  
  public final String getPassword()
  {
    return password;
  }
  
  public final void setPassword(String value)
  {
    password = value;
  }
  
  // show embedded images
  public final boolean isShowImages()
  {
    return showImages;
  }
  
  public final void setShowImages(boolean value)
  {
    showImages = value;
  }
  
  public final boolean isPreDownloadImages()
  {
    return preDownloadImages;
  }
  
  public final void setPreDownloadImages(boolean value)
  {
    preDownloadImages = value;
  }
  
  public final boolean isPreDownloadStories()
  {
    return preDownloadStories;
  }
  
  public final void setPreDownloadStories(boolean value)
  {
    preDownloadStories = value;
  }
  
  public final boolean isPreDownloadPodcasts()
  {
    return preDownloadPodcasts;
  }
  
  public final void setPreDownloadPodcasts(boolean value)
  {
    preDownloadPodcasts = value;
  }
  
  // time of the last update: a successful refresh, or the feed's own date
  public final void setDate(Date value)
  {
    date.setDate(value);
  }
  
  public final String getDate()
  {
    return date.getRfc1123();
  }
  
  public final void setDateText(String value)
  {
    date.parse(value);
  }
  
  // the feed's own lastBuildDate: the channel was last updated then
  public final void setLastBuildDate(String value)
  {
    // Parses into the same formatter as setDateText, so whichever of the two runs last decides
    // getDate and getDateLabel.
    date.parse(value);
  }
  
  public final String getDateLabel()
  {
    return date.getShortDate();
  }
}
