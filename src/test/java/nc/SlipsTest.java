/*
 * Checks two feed cases end to end through the Harness, each on a fresh in-memory phone moved past
 * the welcome form by the @Before start. One lists a dated feed's headlines and steps through
 * their forms under a zone five hours east of GMT, then checks DateFormatter's RFC 1123 output.
 * The other replaces a long feed with a shorter one and refreshes, so any stale rows left behind
 * would show.
 */
package nc;

import static nc.Harness.*;
import static org.junit.Assert.*;

import java.util.TimeZone;

import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

import unnamed.DateFormatter;

/** The slips of issue 8, each through the job it breaks (the restart one is in StartTest). */
public class SlipsTest
{
    @Before
    public void firstStart() throws Exception
    {
        start(false);
        fire("Continue");
    }

    @Test
    public void aFeedWithACommentBeforeItsChannelListsHeadlinesWithTheirDates() throws Exception
    {
        // dates are shown in the phone's zone, here five hours east of GMT
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        try
        {
            addByUrl("Dated", serve("slips.xml"));
            showChannel(0);
            assertEquals("At noon thirty|ISO at noon thirty|ISO with an offset|In 1999|ISO in 1999|", rows(headlineList()));
            fire("Show");
            String[] dates = { "2/28/09 5:30 PM", "2/28/09 5:30 PM", "2/28/09 7:30 PM", "2/28/99 2:05 PM", "2/28/99 5:30 PM" };
            for (int i = 0; i < dates.length; i++)
            {
                assertTrue(text((Form) current()), text((Form) current()).contains(dates[i]));
                if (i + 1 < dates.length)
                    fire("Next");
            }
        }
        finally
        {
            // Restored in finally so that a failed assertion does not leave the JVM-wide default
            // zone shifted for later tests; the parse below runs with GMT as the default.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
        }
        // the form the settings keep dates in: RFC 1123, time fields of two digits
        DateFormatter date = new DateFormatter();
        // The trailing Z marks UTC, so 09:05:03 stays as it is, and the output keeps the hour and
        // minute at two digits as 09 and 05.
        assertTrue(date.parse("1999-02-28T09:05:03Z"));
        assertEquals("Sun, 28 Feb 1999 09:05:03 GMT", date.getRfc1123());
    }

    private static byte[] feed(String name, int items) throws Exception
    {
        StringBuffer xml = new StringBuffer("<rss version=\"2.0\"><channel><title>Long</title>\n");
        // Each item carries a 1000-character description, so 130 items make a body of over 130,000
        // bytes, and the 100-item refresh is about 30,000 bytes shorter.
        for (int i = 0; i < items; i++)
            xml.append("<item><title>" + name + " " + i + "</title><description>" + "x".repeat(1000) + "</description></item>\n");
        return xml.append("</channel></rss>\n").toString().getBytes("ISO-8859-1");
    }

    @Test
    public void aLongFeedRefreshedShorterShowsOnlyTheNewItems() throws Exception
    {
        pages.put("/long.xml", feed("Old story", 130));
        addByUrl("Long", url("/long.xml"));
        showChannel(0);
        assertEquals(130, headlineList().size());
        pages.put("/long.xml", feed("New story", 100));
        fire("Refresh");
        waitFor("the new items", () -> headlineList().size() > 0 && headlineList().getString(0).equals("New story 0"));
        // The first row can change before the refresh has finished, so the list size is checked
        // only once the refreshing flag clears.
        waitFor("the refresh to end", () -> !NewsCopier.settings.refreshing);
        assertEquals(100, headlineList().size());
        assertFalse(rows(headlineList()).contains("Old story"));
    }
}
