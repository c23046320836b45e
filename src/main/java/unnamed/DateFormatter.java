package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Parses RFC-1123 style or ISO-like date text into a Date and formats it back; the formatters
 * return an empty string until a date has been set by parse or setDate.
 */
public final class DateFormatter
{
  // internal data
  private Date date;
  /**
   * True only after a successful parse or setDate; reset leaves date at the current time but
   * clears this flag, so the formatters output nothing.
   */
  private boolean dateSet;
  private String[] dayNames;
  private String[] monthNames;
  // constants (part state 0 is the day name, which is skipped)
  private static final int STATE_DAY = 1;      // day of month
  private static final int STATE_MONTH = 2;    // month of year
  private static final int STATE_YEAR = 3;     // year
  private static final int STATE_HOUR = 4;     // hour of day
  private static final int STATE_MINUTE = 5;   // minute
  private static final int STATE_SECOND = 6;   // second
  private static final int STATE_TIMEZONE = 7; // time zone
  
  /**
   * Creates a new instance of DateFormatter.
   */
  public DateFormatter()
  {
    // set day name list
    dayNames = new String[] { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };
    // set the month name list
    monthNames = new String[] { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
    
    // Starts unset so a new instance formats to empty text rather than the construction time.
    reset();
  }
  
  /**
   * Returns false and leaves the flag cleared on null, empty, unparseable or out-of-range input; a
   * failed parse also discards any date set earlier.
   */
  public final boolean parse(String value)
  {
    return parseDate(value);
  }
  
  public final void setDate(Date value)
  {
    date = value;
    dateSet = true;
  }
  
  public final String getRfc1123()
  {
    return formatRfc1123();
  }
  
  public final String getShortDate()
  {
    return formatShortDate();
  }
  
  /**
   * Returns null rather than throwing if the calendar lookup fails; the Date itself carries no
   * zone, so the GMT setting does not change the instant.
   */
  public static Date now()
  {
    Date nowDate = null;
    
    try
    {
      Calendar c = Calendar.getInstance();
      c.setTimeZone(TimeZone.getTimeZone("GMT"));
      nowDate = c.getTime();
    }
    catch (Exception e)
    {
      nowDate = null;
    }
    
    return nowDate;
  }
  
  private void reset()
  {
    date = new Date();
    dateSet = false;
  }
  
  /**
   * Month is zero-based as Calendar expects; hour is 0 to 23 and is split into the 12-hour field
   * plus AM/PM, e.g. 15 becomes HOUR 3, PM.
   */
  private void setFromParts(int year, int month, int day, int hour, int minute, int second, TimeZone tz)
  {
    try
    {
      Calendar c = Calendar.getInstance();
      c.set(Calendar.YEAR, year);
      c.set(Calendar.MONTH, month);
      c.set(Calendar.DATE, day);
      
      // Hour 12 is set as HOUR 0 with PM (noon); HOUR runs 0 to 11.
      if (hour < 12)
      {
        c.set(Calendar.HOUR, hour);
        c.set(Calendar.AM_PM, Calendar.AM);
      }
      else if (hour == 12)
      {
        c.set(Calendar.HOUR, 0);
        c.set(Calendar.AM_PM, Calendar.PM);
      }
      else
      {
        c.set(Calendar.HOUR, hour - 12);
        c.set(Calendar.AM_PM, Calendar.PM);
      }
      
      c.set(Calendar.MINUTE, minute);
      c.set(Calendar.SECOND, second);
      c.set(Calendar.MILLISECOND, 0);
      // The zone is applied after the fields are set; a failure here is swallowed and leaves date
      // at the time set by reset.
      c.setTimeZone(tz);
      
      date = c.getTime();
    }
    catch (Exception e)
    {
    }
  }
  
  private boolean parseDate(String value)
  {
    boolean result = true;
    
    // (validate)
    if (value == null)
    {
      return false;
    }
    
    int len = value.length();
    
    // (validate)
    if (len == 0)
    {
      return false;
    }
    
    try
    {
      // Cleared before parsing so that any exception leaves the instance unset rather than holding
      // a stale date.
      reset();
      
      String s = value.trim();
      len = s.length();
      int p;
      int xp;
      String part;
      int state;
      
      // initialize the parsed value parts
      int iSecond = 0;
      int iMinute = 0;
      int iHour = 0;
      int iDay = 0;
      int iMonth = 0;
      int iYear = 0;
      boolean validated = false;
      // Used when no zone token is present; TimeZone.getTimeZone returns GMT for names it does not
      // recognise.
      TimeZone tz = TimeZone.getDefault();
      
      // Pass 0 tries the space-separated form and pass 1 the ISO-like form; the field values are
      // not reset between passes, so pass 1 can keep fields left by pass 0.
      for (int pass = 0; pass < 2; pass++)
      {
        switch (pass)
        {
          // parse as space-separated date and time string (e.g., Sat, 28 Feb 2009 15:03:00 GMT)
          case 0:
          {
            // read parts of date
            p = 0;
            state = 0;
            
            while (p < len)
            {
              // trim whitespace and separators
              while ((p < len) && ((s.charAt(p) == ' ') || (s.charAt(p) == ',') || (s.charAt(p) == ':')))
              {
                p++;
              }
              
              // read part until separator
              xp = p;
              
              while ((p < len) && (s.charAt(p) != ' ') && (s.charAt(p) != ',') && (s.charAt(p) != ':'))
              {
                p++;
              }
              
              // check for part text
              if (p > xp)
              {
                // determine action based on part state
                part = s.substring(xp, p);
                
                // The day name is optional: a one- or two-digit number in its place is the day
                if ((state == 0) && (part.length() <= 2) && Character.isDigit(part.charAt(0)))
                {
                  state = DateFormatter.STATE_DAY;
                }
                
                switch (state)
                {
                  // process day of month
                  case DateFormatter.STATE_DAY:
                  {
                    iDay = Integer.parseInt(part);
                    break;
                  }
                  
                  // process month name
                  case DateFormatter.STATE_MONTH:
                  {
                    iMonth = monthIndex(part);
                    break;
                  }
                  
                  // process year
                  case DateFormatter.STATE_YEAR:
                  {
                    iYear = Integer.parseInt(part);
                    
                    // Two-digit years are taken as 20xx, e.g. 09 becomes 2009.
                    if (iYear < 100)
                    {
                      iYear = iYear + 2000;
                    }
                    
                    break;
                  }
                  
                  // process hour
                  case DateFormatter.STATE_HOUR:
                  {
                    iHour = Integer.parseInt(part);
                    break;
                  }
                  
                  // process minute
                  case DateFormatter.STATE_MINUTE:
                  {
                    iMinute = Integer.parseInt(part);
                    break;
                  }
                  
                  // process second
                  case DateFormatter.STATE_SECOND:
                  {
                    iSecond = Integer.parseInt(part);
                    break;
                  }
                  
                  // process time zone
                  case DateFormatter.STATE_TIMEZONE:
                  {
                    // Read from the token after the seconds, e.g. "GMT"; with no zone token the
                    // default zone stays in effect.
                    tz = TimeZone.getTimeZone(part);
                    break;
                  }
                }
                
                // advance to next part state
                state++;
              }
            }
            
            // A non-numeric day, hour or year throws NumberFormatException, which ends both passes
            // and makes the parse fail.
            break;
          }
          
            // parse as YYYY-MM-DDTHH:mm:ssZ
          case 1:
          {
            // read date part
            p = 0;
            
            while ((p < len) && (s.charAt(p) == ' '))
            {
              p++;
            }
            
            xp = p;
            // The first T after any leading spaces splits date from time; text without a T leaves
            // this pass with no fields read.
            int ip = s.indexOf("T", xp);
            
            // (must have T separator)
            if (ip == -1)
            {
              break;
            }
            
            // split date and time
            String datePart = s.substring(xp, ip);
            xp = ip + 1;
            String timePart;
            // A trailing Z (UTC) is dropped from the time text and sets the zone to GMT; otherwise
            // the zone is the default unless an offset after the seconds supplies one.
            ip = s.indexOf("Z", xp);
            
            if (ip == -1)
            {
              timePart = s.substring(xp);
            }
            else
            {
              timePart = s.substring(xp, ip);
              tz = TimeZone.getTimeZone("GMT");
            }
            
            // parse date part
            p = 0;
            state = 0;
            
            while (p < datePart.length())
            {
              xp = p;
              
              // A token also ends at the first non-digit, and the separator after it is then
              // skipped; e.g. "2009-02-28" gives 2009, 2 and 28.
              while ((p < datePart.length()) && (datePart.charAt(p) != '-'))
              {
                if (Character.isDigit(datePart.charAt(p)) == false)
                {
                  break;
                }
                
                p++;
              }
              
              // check for part text
              if (p > xp)
              {
                // determine action based on part state
                part = datePart.substring(xp, p);
                
                switch (state)
                {
                  // get year
                  case 0:
                  {
                    iYear = Integer.parseInt(part);
                    
                    if (iYear < 100)
                    {
                      iYear = iYear + 2000;
                    }
                    
                    break;
                  }
                  
                  // get month
                  case 1:
                  {
                    iMonth = Integer.parseInt(part);
                    // ISO months are 1-based; this makes them match Calendar's 0-based months,
                    // e.g. "02" gives 1.
                    iMonth--;
                    break;
                  }
                  
                  // get day of month
                  case 2:
                  {
                    iDay = Integer.parseInt(part);
                    break;
                  }
                }
                
                // advance to next part state
                state++;
              }
              
              // skip separator
              p++;
            }
            
            // parse time part
            p = 0;
            state = 0;
            
            while (p < timePart.length())
            {
              xp = p;
              
              while ((p < timePart.length()) && (timePart.charAt(p) != ':'))
              {
                if (Character.isDigit(timePart.charAt(p)) == false)
                {
                  break;
                }
                
                p++;
              }
              
              // check for part text
              if (p > xp)
              {
                // determine action based on part state
                part = timePart.substring(xp, p);
                
                switch (state)
                {
                  // get hour
                  case 0:
                  {
                    iHour = Integer.parseInt(part);
                    break;
                  }
                  
                  // get minute
                  case 1:
                  {
                    iMinute = Integer.parseInt(part);
                    break;
                  }
                  
                  // get second
                  case 2:
                  {
                    iSecond = Integer.parseInt(part);
                    break;
                  }
                  
                  // get time zone (if present)
                  case 3:
                  {
                    // Only reached when a fourth numeric token follows the seconds, since tokens
                    // stop at non-digits; the sign before it starts the offset, e.g. "+01:00"
                    // gives the zone GMT+01:00.
                    tz = TimeZone.getTimeZone("GMT" + timePart.substring(xp - 1));
                    break;
                  }
                }
                
                // advance to next part state
                state++;
              }
              
              // skip separator
              p++;
            }
            
            break;
          }
        }
        
        // (validate date values)
        validated = (iYear >= 1970) && (iYear <= 2038) && (iMonth >= 0) && (iMonth <= 11) && (iDay >= 1) && (iDay <= 31);
        
        if (validated)
        {
          break;
        }
      }
      
      // (check validation results at this point)
      if (!validated)
      {
        return false;
      }
      
      // (set from part values)
      setFromParts(iYear, iMonth, iDay, iHour, iMinute, iSecond, tz);
      
      // set date flag
      dateSet = true;
    }
    catch (Exception e)
    {
      // reset date values and return failure
      dateSet = false;
      // Any exception, including a bad number, lands here with the flag cleared.
      result = false;
    }
    
    return result;
  }
  
  // produces format (RFC-1123): Sat, 28 Feb 2009 12:20:00 GMT
  private String formatRfc1123()
  {
    String result = "";
    
    if (!dateSet)
    {
      return result;
    }
    
    try
    {
      Calendar c = Calendar.getInstance();
      c.setTime(date);
      // Fields are read in GMT no matter which zone was parsed.
      c.setTimeZone(TimeZone.getTimeZone("GMT"));
      
      // get year
      int year = c.get(Calendar.YEAR);
      
      // get month name
      String month = monthName(c.get(Calendar.MONTH));
      
      // get day of month
      int day = c.get(Calendar.DAY_OF_MONTH);
      
      // get 24-hour
      int hour24 = c.get(Calendar.HOUR_OF_DAY);
      
      // get minute
      int minute = c.get(Calendar.MINUTE);
      
      // get second
      int second = c.get(Calendar.SECOND);
      
      // get day name
      String weekday = dayName(c.get(Calendar.DAY_OF_WEEK));
      
      // format GMT time indicator
      String gmt = "GMT";
      
      // build result
      StringBuffer sb = new StringBuffer();
      sb.append(weekday);
      sb.append(", ");
      sb.append(day);
      sb.append(" ");
      sb.append(month);
      sb.append(" ");
      sb.append(year);
      sb.append(" ");
      
      if (hour24 < 10)
      {
        sb.append("0");
      }
      
      sb.append(hour24);
      sb.append(":");
      
      if (minute < 10)
      {
        sb.append("0");
      }
      
      sb.append(minute);
      sb.append(":");
      
      if (second < 10)
      {
        sb.append("0");
      }
      
      sb.append(second);
      sb.append(" ");
      sb.append(gmt);
      result = sb.toString();
    }
    catch (Exception e)
    {
      result = "";
    }
    
    return result;
  }
  
  // produces format: M/DD/YY H:MM AM|PM
  private String formatShortDate()
  {
    String result = "";
    
    if (!dateSet)
    {
      return result;
    }
    
    try
    {
      Calendar c = Calendar.getInstance();
      c.setTime(date);
      
      // get 2-digit year
      int year = c.get(Calendar.YEAR);
      
      if (year >= 2000)
      {
        year = year - 2000;
      }
      else
      {
        year = year - 1900;
      }
      
      // get 1-based month
      int month = c.get(Calendar.MONTH) + 1;
      
      // get day of month
      int day = c.get(Calendar.DAY_OF_MONTH);
      
      // get 12-hour (HOUR runs 0 to 11; a 12-hour clock shows 0 as 12)
      int hour12 = c.get(Calendar.HOUR);
      if (hour12 == 0)
      {
        hour12 = 12;
      }
      
      // get minute
      int minute = c.get(Calendar.MINUTE);
      
      // get AM or PM
      int ampm = c.get(Calendar.AM_PM);
      String str_ampm;
      
      if (ampm == Calendar.AM)
      {
        str_ampm = "AM";
      }
      else
      {
        str_ampm = "PM";
      }
      
      // build result
      StringBuffer sb = new StringBuffer();
      sb.append(month);
      sb.append("/");
      
      if (day < 10)
      {
        sb.append("0");
      }
      
      sb.append(day);
      sb.append("/");
      
      // Adds the leading zero to a one-digit year, e.g. 9 becomes "09".
      if (year < 10)
      {
        sb.append("0");
      }
      
      sb.append(year);
      sb.append(" ");
      sb.append(hour12);
      sb.append(":");
      
      if (minute < 10)
      {
        sb.append("0");
      }
      
      sb.append(minute);
      sb.append(" ");
      sb.append(str_ampm);
      result = sb.toString();
    }
    catch (Exception e)
    {
      result = "";
    }
    
    return result;
  }
  
  /**
   * An unknown name leaves p at 12, which no case matches, so the result is -1 and the month
   * check of that parsing pass fails.
   */
  private int monthIndex(String value)
  {
    int result = -1;
    int p;
    
    for (p = 0; p < monthNames.length; p++)
    {
      if (value.equalsIgnoreCase(monthNames[p]))
      {
        break;
      }
    }
    
    switch (p)
    {
      case 0:
      {
        result = Calendar.JANUARY;
        break;
      }
      
      case 1:
      {
        result = Calendar.FEBRUARY;
        break;
      }
      
      case 2:
      {
        result = Calendar.MARCH;
        break;
      }
      
      case 3:
      {
        result = Calendar.APRIL;
        break;
      }
      
      case 4:
      {
        result = Calendar.MAY;
        break;
      }
      
      case 5:
      {
        result = Calendar.JUNE;
        break;
      }
      
      case 6:
      {
        result = Calendar.JULY;
        break;
      }
      
      case 7:
      {
        result = Calendar.AUGUST;
        break;
      }
      
      case 8:
      {
        result = Calendar.SEPTEMBER;
        break;
      }
      
      case 9:
      {
        result = Calendar.OCTOBER;
        break;
      }
      
      case 10:
      {
        result = Calendar.NOVEMBER;
        break;
      }
      
      case 11:
      {
        result = Calendar.DECEMBER;
        break;
      }
    }
    
    return result;
  }
  
  /**
   * Month values outside the Calendar constants fall back to the first name.
   */
  private String monthName(int monthIndex)
  {
    String name = "";
    
    try
    {
      if (monthIndex == Calendar.JANUARY)
      {
        name = monthNames[0];
      }
      else if (monthIndex == Calendar.FEBRUARY)
      {
        name = monthNames[1];
      }
      else if (monthIndex == Calendar.MARCH)
      {
        name = monthNames[2];
      }
      else if (monthIndex == Calendar.APRIL)
      {
        name = monthNames[3];
      }
      else if (monthIndex == Calendar.MAY)
      {
        name = monthNames[4];
      }
      else if (monthIndex == Calendar.JUNE)
      {
        name = monthNames[5];
      }
      else if (monthIndex == Calendar.JULY)
      {
        name = monthNames[6];
      }
      else if (monthIndex == Calendar.AUGUST)
      {
        name = monthNames[7];
      }
      else if (monthIndex == Calendar.SEPTEMBER)
      {
        name = monthNames[8];
      }
      else if (monthIndex == Calendar.OCTOBER)
      {
        name = monthNames[9];
      }
      else if (monthIndex == Calendar.NOVEMBER)
      {
        name = monthNames[10];
      }
      else if (monthIndex == Calendar.DECEMBER)
      {
        name = monthNames[11];
      }
      else
      {
        name = monthNames[0];
      }
    }
    catch (Exception e)
    {
      name = "";
    }
    
    return name;
  }
  
  /**
   * Expects Calendar.DAY_OF_WEEK values, where Sunday is 1; anything else falls back to Sunday.
   */
  private String dayName(int dayIndex)
  {
    String name = "";
    
    try
    {
      if (dayIndex == Calendar.SUNDAY)
      {
        name = dayNames[0];
      }
      else if (dayIndex == Calendar.MONDAY)
      {
        name = dayNames[1];
      }
      else if (dayIndex == Calendar.TUESDAY)
      {
        name = dayNames[2];
      }
      else if (dayIndex == Calendar.WEDNESDAY)
      {
        name = dayNames[3];
      }
      else if (dayIndex == Calendar.THURSDAY)
      {
        name = dayNames[4];
      }
      else if (dayIndex == Calendar.FRIDAY)
      {
        name = dayNames[5];
      }
      else if (dayIndex == Calendar.SATURDAY)
      {
        name = dayNames[6];
      }
      else
      {
        name = dayNames[0];
      }
    }
    catch (Exception e)
    {
      name = "";
    }
    
    return name;
  }
}
