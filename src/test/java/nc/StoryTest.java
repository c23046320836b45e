/*
 * Checks what a user does with headlines, each test on a fresh in-memory phone past the welcome
 * form. It opens headlines and steps between them while the unread count in the title drops, and
 * it hands a story's address to the host. It also turns on pre-download in the channel's
 * properties so that stories and images are stored and then read offline. Finally it runs a
 * podcast through download, play, stop and delete, watching the commands, the ticker and the
 * enclosure icon. shown() reads the channel that the headline browser holds.
 */
package nc;

import static nc.Harness.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.ItemStateListener;

import org.junit.Before;
import org.junit.Test;

import unnamed.Channel;
import unnamed.ChannelManager;
import unnamed.ItemForm;
import unnamed.RecordStoreHelper;
import unnamed.StoryForm;

/** Jobs 7, 13, 14 and 15: a headline, offline stories, Read Online and podcasts. */
public class StoryTest
{
    @Before
    public void firstStart() throws Exception
    {
        start(false);
        fire("Continue");
    }

    private static Channel shown()
    {
        return NewsCopier.midlet.headlineBrowser.channel;
    }

    @Test
    public void showHeadlineMarksItReadAndStepsToTheNext() throws Exception
    {
        addByUrl("My News", serve("news.xml"));
        showChannel(0);
        fire("Show");
        assertTrue(current() instanceof ItemForm);
        String text = text((Form) current());
        // The form's text starts with the headline's title, and the check for '<' shows that no
        // markup tag from the summary reaches the shown text.
        assertTrue(text, text.startsWith("First story\n"));
        assertTrue(text, text.contains("2/28/09 12:30 PM"));
        assertTrue(text, text.contains("Summary of the first story."));
        assertFalse(text, text.contains("<"));
        assertEquals("My News (2/3)", headlineList().getTitle());
        // The first headline has no earlier one to step back to.
        assertFalse(has("Previous"));

        fire("Next");
        text = text((Form) current());
        assertTrue(text, text.startsWith("Second story\n"));
        assertTrue(text, text.contains("\nSummary of the second story.\n"));
        assertEquals("My News (1/3)", headlineList().getTitle());
        fire("Back");
        assertSame(headlineList(), current());
        // Rows 0 and 1 have now been opened and lose bold, while row 2 stays bold as unread.
        assertFalse(bold(headlineList(), 1));
        assertTrue(bold(headlineList(), 2));
    }

    @Test
    public void readStoryOnlineHandsTheAddressToTheHost() throws Exception
    {
        addByUrl("My News", serve("news.xml"));
        showChannel(0);
        fire("Show");
        fire("Read Online");
        String story = url("/story1.html");
        // The handoff is polled, and the host's report is gathered by the Harness message
        // listener.
        waitFor("the story handed to the host", () -> hostMessages.toString().contains(story));
    }

    @Test
    public void predownloadedStoriesAndImagesAreReadOffline() throws Exception
    {
        byte[] png;
        try (InputStream in = getClass().getResourceAsStream("/nc/img/channel_n.png"))
        {
            png = in.readAllBytes();
        }
        // The same PNG bytes serve as both images, and both stories are served before the feed so
        // that pre-download can fetch them.
        pages.put("/photo.png", png);
        pages.put("/thumb.png", png);
        serve("story1.html");
        serve("story2.html");
        addByUrl("My News", serve("news.xml"));
        // Ticking a choice from code does not call the form's ItemStateListener, so the next line
        // calls it by hand, as a user's tick would.
        fire("Properties");
        ((ItemStateListener) current()).itemStateChanged(choose("Show Embedded images", true));
        choose("Pre-download Embedded images", true);
        choose("Pre-download Stories for Offline reading", true);
        fire("Done");
        showChannel(0);
        int id = shown().id;
        // The stores for the first story, its image and its embedded image exist before anything
        // is opened, named from the channel id and indexes 0.
        assertTrue(RecordStoreHelper.hasStore(ChannelManager.storyFileName(id, 0)));
        assertTrue(RecordStoreHelper.hasStore(ChannelManager.storyImageFileName(id, 0, 0)));
        assertTrue(RecordStoreHelper.hasStore(ChannelManager.embedImageFileName(id, 0, 0)));

        fire("Show");
        fire("Read Offline");
        assertTrue(current() instanceof StoryForm);
        String text = text((Form) current());
        assertTrue(text, text.contains("Full text\nof the first story."));
        boolean image = false;
        // Passes if any ImageItem on the form holds a loaded image.
        for (int i = 0; i < ((Form) current()).size(); i++)
            if (((Form) current()).get(i) instanceof ImageItem)
                image |= ((ImageItem) ((Form) current()).get(i)).getImage() != null;
        assertTrue("the stored image is shown", image);

        fire("Next");
        assertTrue(current() instanceof StoryForm);
        assertTrue(text((Form) current()).contains("Full text of the second story."));
        fire("Back");
        assertTrue(current() instanceof ItemForm);
    }

    @Test
    public void podcastDownloadPlayStopAndDelete() throws Exception
    {
        byte[] episode = new byte[300];
        for (int i = 0; i < episode.length; i++)
            episode[i] = (byte) i;
        pages.put("/episode1.mp3", episode);
        addByUrl("Podcast", serve("podcast.xml"));
        showChannel(0);
        // The icon path ends in _d before the episode is stored, _n once it is downloaded, and _d
        // again after Delete.
        assertTrue(NewsCopier.enclosureIconPath(shown(), shown().getItem(0)).endsWith("rssitem_audio_d.png"));

        fire("Show");
        fire("Download Podcast");
        waitFor("the download", () -> has("Play Podcast"));
        assertTrue(has("Delete Podcast"));
        assertTrue(NewsCopier.enclosureIconPath(shown(), shown().getItem(0)).endsWith("rssitem_audio_n.png"));

        // StandInPlayer reports a start only by printing a line, so System.out is captured around
        // Play and restored in finally.
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try
        {
            fire("Play Podcast");
        }
        finally
        {
            System.setOut(console);
        }
        // The 300 is the length of the episode served above, and audio/mpeg is the type that
        // Manager hands to StandInPlayer.
        assertTrue(printed.toString(), printed.toString().contains("audio/mpeg, 300 bytes"));
        assertEquals("Playing Podcast...", current().getTicker().getString());
        assertTrue(has("Stop Podcast"));

        fire("Stop Podcast");
        assertNull(current().getTicker());
        assertTrue(has("Play Podcast"));

        fire("Delete Podcast");
        assertTrue(has("Download Podcast"));
        assertTrue(NewsCopier.enclosureIconPath(shown(), shown().getItem(0)).endsWith("rssitem_audio_d.png"));
    }
}
