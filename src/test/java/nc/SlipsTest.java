package nc;

import static nc.Harness.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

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
        addByUrl("Dated", serve("slips.xml"));
        showChannel(0);
        assertEquals("At noon thirty|ISO at noon thirty|ISO with an offset|", rows(headlineList()));
        fire("Show");
        assertTrue(text((Form) current()), text((Form) current()).contains("2/28/09 12:30 PM"));
        fire("Next");
        assertTrue(text((Form) current()), text((Form) current()).contains("2/28/09 12:30 PM"));
        fire("Next");
        assertTrue(text((Form) current()), text((Form) current()).contains("2/28/09 "));
    }

    private static byte[] feed(String name, int items) throws Exception
    {
        StringBuffer xml = new StringBuffer("<rss version=\"2.0\"><channel><title>Long</title>\n");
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
        waitFor("the refresh to end", () -> !NewsCopier.settings.dirty);
        assertEquals(100, headlineList().size());
        assertFalse(rows(headlineList()).contains("Old story"));
    }
}
