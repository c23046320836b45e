package unnamed;

import nc.NewsCopier;

/**
 * Encapsulates a headline item in a channel.
 */
public final class Headline
{
  // public data
  public String title;
  public String link;
  public String summary;
  public boolean read;
  public String enclosureUrl;
  public String enclosureType;
  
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
  
  public final void setSummary(String value)
  {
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
  
  public final boolean hasEnclosure()
  {
    // Edition 0 never reports an enclosure, whatever enclosureUrl holds.
    if (NewsCopier.getEdition() != 0)
    {
      return ((enclosureUrl != null) && (enclosureUrl.length() != 0));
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
    newHeadline.link = link;
    // Passes summary back through setSummary, which writes it into summary again with a second
    // cleanup.
    newHeadline.setSummary(summary);
    newHeadline.read = read;
    newHeadline.position = position;
    newHeadline.enclosureUrl = enclosureUrl;
    newHeadline.enclosureType = enclosureType;
    // The date is copied into the new headline's own formatter; an unset date stays unset.
    newHeadline.setDateText(date.getRfc1123());
    
    return true;
  }
  
  // Initializes this object

  private void initialize()
  {
    title = "";
    link = "";
    summary = "";
    read = false;
    position = 0;
    enclosureUrl = "";
    enclosureType = "";
    // Each headline starts with its own unset formatter.
    date = new DateFormatter();
  }
}
