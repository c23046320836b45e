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
  public String author;
  /**
   * The channel's id; it keys all of the channel's file names.
   */
  public int kind;
  /**
   * The feed image: title holds its URL and url its stored file name.
   */
  public ChannelDraft media;
  /**
   * Unread headlines.
   */
  public int scroll;
  /**
   * Row icon: 0 normal, 1 refreshing, 2 failed.
   */
  public int level;
  /**
   * Set when the last download or parse failed; language then holds the error text.
   */
  public boolean dirty;
  public String language;
  /**
   * Read states or properties changed, so the stored feed is rewritten on save.
   */
  public boolean sorted;
  /**
   * Feed type, one of the FeedParser.FEED_* values.
   */
  public int revision;
  /**
   * Update value and unit, kept in the OPML.
   */
  public int index;
  public int total;
  public int mark;
  public String filter;
  
  // internal data
  private Vector items;
  private int cachedSize;
  private String tag;
  private String label;
  private boolean showImages;
  private boolean showDescription;
  private boolean markRead;
  private boolean allowDownload;
  private DateFormatter date;
  
  /**
   * Creates a new instance of Channel.
   */
  public Channel()
  {
    url = "";
    title = "";
    author = "";
    kind = 0;
    media = new ChannelDraft();
    scroll = 0;
    level = 0;
    dirty = false;
    language = "";
    sorted = false;
    revision = FeedParser.FEED_NONE;
    index = 0;
    total = 0;
    mark = 0;
    filter = "";
    items = new Vector();
    cachedSize = 0;
    tag = "";
    label = "";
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
  
  public final void setScroll(int value)
  {
    scroll = value;
  }
  
  public final void setCachedSize(int value)
  {
    cachedSize = value;
  }
  
  public final int countSelected()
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
  public final String selectedIndexes()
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
  
  public final void setAllSelected(boolean read)
  {
    for (int i = 0; i < items.size(); i++)
    {
      getItem(i).read = read;
    }
    scroll = read ? 0 : items.size();
    sorted = true;
  }
  
  /**
   * Copies the settings and counts into target, and with withItems a copy of every headline.
   */
  public final void copyTo(Channel target, boolean withItems)
  {
    target.url = url;
    target.title = title;
    target.author = author;
    target.kind = kind;
    target.media = media;
    target.scroll = scroll;
    target.level = level;
    target.dirty = dirty;
    target.language = language;
    target.sorted = sorted;
    target.revision = revision;
    target.index = index;
    target.total = total;
    target.mark = mark;
    target.filter = filter;
    target.cachedSize = cachedSize;
    target.tag = tag;
    target.label = label;
    target.showImages = showImages;
    target.showDescription = showDescription;
    target.markRead = markRead;
    target.allowDownload = allowDownload;
    target.date = date;
    target.refresh(false);
    if (withItems)
    {
      for (int i = 0; i < items.size(); i++)
      {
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
  public final void mergeSelection(Channel fresh)
  {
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
  public final void refresh(boolean release)
  {
    items.removeAllElements();
  }
  
  public final void setTitle(String value)
  {
    title = TextUtil.collapseWhitespace(value);
  }
  
  // user name
  public final String getTag()
  {
    return tag;
  }
  
  public final void setTag(String value)
  {
    tag = value;
  }
  
  // password
  public final String getLabel()
  {
    return label;
  }
  
  public final void setLabel(String value)
  {
    label = value;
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
  
  // pre-download embedded images
  public final boolean isShowDescription()
  {
    return showDescription;
  }
  
  public final void setShowDescription(boolean value)
  {
    showDescription = value;
  }
  
  // pre-download stories
  public final boolean isMarkRead()
  {
    return markRead;
  }
  
  public final void setMarkRead(boolean value)
  {
    markRead = value;
  }
  
  // pre-download podcasts
  public final boolean isAllowDownload()
  {
    return allowDownload;
  }
  
  public final void setAllowDownload(boolean value)
  {
    allowDownload = value;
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
  public final void setTitleText(String value)
  {
    date.parse(value);
  }
  
  public final String getDateLabel()
  {
    return date.getShortDate();
  }
}
