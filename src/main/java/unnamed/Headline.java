package unnamed;

import nc.NewsCopier;

/**
 * Encapsulates a headline item in a channel.
 */
public final class Headline
{
  // public data
  public String title;
  public String author;
  public String summary;
  public boolean read;
  public String link;
  public String description;
  
  // internal data
  private DateFormatter date;
  /**
   * Copied by copyTo; nothing else here reads it.
   */
  private int position;
  
  /**
   * Creates a new instance of Headline.
   */
  public Headline()
  {
    // initialize
    initialize();
  }
  
  public final void clear()
  {
    initialize();
  }
  
  public final void setTitle(String value)
  {
    // set cleaned text
    title = TextUtil.collapseWhitespace(value);
    title = TextUtil.decodeEntities(title, true, false);
  }
  
  public final void setAuthor(String value)
  {
    // The value is stored in summary; author itself is not written by this method.
    summary = TextUtil.collapseWhitespace(value);
    summary = TextUtil.decodeEntities(summary, true, false);
  }
  
  public final void setDateText(String value)
  {
    // A parse failure is ignored; getShortDate then returns an empty string.
    date.parse(value);
  }
  
  public final String getShortDate()
  {
    return date.getShortDate();
  }
  
  public final boolean hasLink()
  {
    // Edition 0 never reports a link, whatever link holds.
    if (NewsCopier.getEdition() != 0)
    {
      return ((link != null) && (link.length() != 0));
    }
    else
    {
      return false;
    }
  }
  
  public final boolean copyTo(Headline newHeadline)
  {
    if (newHeadline == null)
    {
      return false;
    }
    
    newHeadline.setTitle(title);
    newHeadline.author = author;
    // Passes summary back through setAuthor, which writes it into summary again with a second
    // cleanup.
    newHeadline.setAuthor(summary);
    newHeadline.read = read;
    newHeadline.position = position;
    newHeadline.link = link;
    newHeadline.description = description;
    // The date is copied into the new headline's own formatter; an unset date stays unset.
    newHeadline.setDateText(date.getRfc1123());
    
    return true;
  }
  
  // Initializes this object

  private void initialize()
  {
    title = "";
    author = "";
    summary = "";
    read = false;
    position = 0;
    link = "";
    description = "";
    // Each headline starts with its own unset formatter.
    date = new DateFormatter();
  }
}
