/*
 * Drives the app through the harness to check channels and their headlines end to end. It covers
 * adding by URL and from the bundled list, showing RSS, RDF and Atom feeds, refreshing one or all
 * channels, stopping a refresh, marking everything read or unread, deleting, editing properties
 * and sending credentials. Each test starts fresh past the welcome screen and serves feed files
 * from a local test server. It then fires commands by label and reads the screens as a user would.
 * Rows are compared as titles, each ended by "|", and state such as status and unreadCount is read
 * from the Channel behind a selected row.
 */
package nc;

import static nc.Harness.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

import unnamed.Channel;
import unnamed.ItemRegistry;
import unnamed.RecordStoreHelper;
import unnamed.WelcomeForm;

/** Jobs 3 to 6 and 8 to 12: channels, their headlines and their properties. */
public class ChannelTest
{
    /**
     * Every test begins at the channel list: a first start must show the WelcomeForm, and Continue
     * dismisses it.
     */
    @Before
    public void firstStart() throws Exception
    {
        start(false);
        assertTrue(current() instanceof WelcomeForm);
        fire("Continue");
    }

    /**
     * The row is selected first, because the lookup returns the selected channel. The lookup also
     * takes the unread-only setting.
     */
    private static Channel channelAt(int row)
    {
        channelList().setSelectedIndex(row, true);
        return NewsCopier.midlet.channelForm.getSelectedChannel(NewsCopier.settings.unreadChannelsOnly);
    }

    @Test
    public void addByUrlRefusesAUrlAlreadyThere() throws Exception
    {
        // A single channel gives "My News|", since rows ends each title with "|".
        String url = serve("news.xml");
        addByUrl("My News", url);
        addByUrl("Again", url);
        assertEquals("My News|", rows(channelList()));
    }

    @Test
    public void addFromTheBundledListIntoGroupsOfTheSameName() throws Exception
    {
        choose("Select from a list of known Channels", true);
        fire("Next");
        choose("BBC News - World", true);
        choose("NPR News", true);
        choose("NASA Breaking News", true);
        fire("Done");
        assertSame(channelList(), current());
        assertEquals("BBC News - World|NPR News|NASA Breaking News|", rows(channelList()));
        // The chosen channels go into named groups; the first group, News, holds two of the three.
        ItemRegistry group = (ItemRegistry) NewsCopier.settings.groups.elementAt(0);
        assertEquals("News", group.name);
        assertEquals(2, group.count());

        // a channel added by URL joins the first group: its row stands where that group ends
        addByUrl("My News", serve("news.xml"));
        assertEquals("BBC News - World|NPR News|My News|NASA Breaking News|", rows(channelList()));
        // Row 2 is the channel added by URL. Its title shows unread and total counts, 3/3 for a
        // new feed of three stories.
        showChannel(2);
        assertEquals("My News (3/3)", headlineList().getTitle());
        // Going back must keep the row order, so opening the channel does not move it.
        fire("Back");
        assertEquals("BBC News - World|NPR News|My News|NASA Breaking News|", rows(channelList()));
    }

    @Test
    public void showListsHeadlinesAndAFailedDownloadShowsItsError() throws Exception
    {
        addByUrl("My News", serve("news.xml"));
        // url gives an address with no served file, so this download fails with 404.
        addByUrl("Missing", url("/missing.xml"));
        showChannel(0);
        assertEquals("My News (3/3)", headlineList().getTitle());
        assertEquals("First story|Second story|Third story|", rows(headlineList()));
        assertTrue(bold(headlineList(), 0));

        fire("Back");
        showChannel(1);
        // A failed channel shows one row holding the error code, and its status becomes 2, the
        // failed icon.
        assertEquals(1, headlineList().size());
        assertTrue(headlineList().getString(0), headlineList().getString(0).contains("Error code: 404"));
        assertEquals(2, channelAt(1).status);
    }

    @Test
    public void nextAndPreviousChannelShowRssRdfAndAtomHeadlines() throws Exception
    {
        addByUrl("RSS", serve("news.xml"));
        addByUrl("RDF", serve("rdf.xml"));
        addByUrl("Atom", serve("atom.xml"));
        showChannel(0);
        assertFalse(has("Previous"));
        fire("Next");
        // The next channel's rows are polled with waitFor, since loading them does not finish at
        // once.
        waitFor("the RDF channel", () -> rows(headlineList()).equals("RDF headline one|RDF headline two|"));
        fire("Next");
        waitFor("the Atom channel", () -> rows(headlineList()).equals("Atom entry one|"));
        assertFalse(has("Next"));
        fire("Previous");
        waitFor("the RDF channel again", () -> headlineList().getTitle().equals("RDF (2/2)"));
    }

    @Test
    public void refreshAllMarksEachRowAndStopRefreshStopsBeforeTheNextChannel() throws Exception
    {
        addByUrl("My News", serve("news.xml"));
        addByUrl("Missing", url("/missing.xml"));
        fire("Refresh All");
        // The request for the missing file shows that Refresh All reached the last channel;
        // refreshing clears once it is done.
        waitFor("the refresh to end", () -> requests.contains("/missing.xml") && !NewsCopier.settings.refreshing);
        sync();
        // Status 0 is normal, for the good feed, and 2 is failed, for the missing one. Refresh All
        // is offered again once the refresh ends.
        assertEquals(0, channelAt(0).status);
        assertEquals(2, channelAt(1).status);
        assertTrue(has("Refresh All"));

        // A 1500 ms delay on the first feed holds the refresh in progress long enough to see
        // status 1, updating, and the Stop Refresh command.
        delays.put("/news.xml", 1500);
        requests.clear();
        fire("Refresh All");
        waitFor("the slow download", () -> requests.contains("/news.xml"));
        assertEquals("updating", 1, channelAt(0).status);
        assertTrue(has("Stop Refresh"));
        fire("Stop Refresh");
        waitFor("the refresh to end", () -> !NewsCopier.settings.refreshing);
        // The short sleep gives a refresh that had not stopped time to request the next feed; no
        // such request may arrive.
        Thread.sleep(300);
        assertFalse(requests.contains("/missing.xml"));
    }

    @Test
    public void refreshOnTheHeadlineScreenRereadsTheFeed() throws Exception
    {
        addByUrl("My News", serve("news.xml"));
        showChannel(0);
        // The served feed is edited in place by putting a new item before the first one, so after
        // Refresh its title must head the list. ISO-8859-1 in both directions leaves every other
        // byte unchanged.
        String changed = new String(pages.get("/news.xml"), "ISO-8859-1")
            .replaceFirst("<item>", "<item><title>Breaking story</title><description>New.</description></item><item>");
        pages.put("/news.xml", changed.getBytes("ISO-8859-1"));
        fire("Refresh");
        waitFor("the new headline", () -> rows(headlineList()).startsWith("Breaking story|"));
    }

    @Test
    public void markAllAsReadAndUnreadOnBothScreens() throws Exception
    {
        addByUrl("My News", serve("news.xml"));
        showChannel(0);
        // On the headline screen, Mark as Read brings the count to 0 of 3 and clears the bold that
        // marks unread rows on both screens.
        fire("Mark as Read");
        assertEquals("My News (0/3)", headlineList().getTitle());
        assertFalse(bold(headlineList(), 0));
        fire("Back");
        assertFalse(bold(channelList(), 0));

        // On the channel list the same commands act on the selected channel's unreadCount: 3 when
        // unread, 0 when read.
        fire("Mark as Unread");
        assertEquals(3, channelAt(0).unreadCount);
        assertTrue(bold(channelList(), 0));
        fire("Mark as Read");
        assertEquals(0, channelAt(0).unreadCount);
        assertFalse(bold(channelList(), 0));
    }

    @Test
    public void deleteChannelRemovesItsRowAndStoredFiles() throws Exception
    {
        addByUrl("My News", serve("news.xml"));
        showChannel(0);
        // The file name is read before the delete, and showing the channel first ensures its feed
        // has been stored.
        String file = channelAt(0).fileName;
        assertTrue(RecordStoreHelper.hasStore(file));
        fire("Back");
        fire("Delete");
        assertEquals(0, channelList().size());
        assertFalse(RecordStoreHelper.hasStore(file));
    }

    @Test
    public void propertiesDoneSavesTheTitleAndCancelKeepsIt() throws Exception
    {
        addByUrl("My News", serve("news.xml"));
        fire("Properties");
        ((TextField) item("Title:")).setString("Renamed");
        // Cancel discards the typed title; Done then saves it and returns to the channel list.
        fire("Cancel");
        assertEquals("My News|", rows(channelList()));
        fire("Properties");
        ((TextField) item("Title:")).setString("Renamed");
        fire("Done");
        assertSame(channelList(), current());
        assertEquals("Renamed|", rows(channelList()));
    }

    @Test
    public void credentialsFromPropertiesAreSentWithTheDownload() throws Exception
    {
        addByUrl("Private", serve("news.xml"));
        // From here on the server demands these credentials for the feed, so the first show fails
        // with 401.
        credentials.put("/news.xml", "reader:s3cret");
        showChannel(0);
        assertTrue(headlineList().getString(0).contains("Error code: 401"));

        fire("Properties");
        ((ItemStateListener) current()).itemStateChanged(choose("Requires Authentication", true));
        ((TextField) item("User Name:")).setString("reader");
        ((TextField) item("Passowrd:")).setString("s3cret");
        fire("Done");
        // Done on properties opened from the headline screen returns there, and Refresh then
        // downloads with the new credentials.
        assertSame(headlineList(), current());
        fire("Refresh");
        waitFor("the headlines", () -> rows(headlineList()).equals("First story|Second story|Third story|"));
    }
}
