/*
 * Drives whole runs of the MIDlet across starts. A fresh in-memory start shows the welcome form
 * and leads to the Add Channel wizard. The other two tests first empty the file-kept store: one
 * exits and checks what the next start restores without a download, and the other writes an
 * expired trial record and checks that only buying or exiting is offered.
 */
package nc;

import static nc.Harness.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.Test;

import unnamed.RecordStoreHelper;
import unnamed.TrialForm;
import unnamed.WelcomeForm;

/** Jobs 1, 2 and 18: first start, the evaluation, and the state kept over a restart. */
public class StartTest
{
    @Test
    public void firstStartWelcomesAndContinuesToTheAddChannelWizard() throws Exception
    {
        start(false);
        assertTrue(current() instanceof WelcomeForm);
        String text = text((Form) current());
        assertTrue(text, text.contains("Welcome to NewsCopier Pro."));
        assertTrue(text, text.contains("evaluate the program for 15 days"));
        fire("Continue");
        assertEquals("Add Channel", current().getTitle());
        fire("Cancel");
        assertSame(channelList(), current());
    }

    @Test
    public void exitSavesAndTheNextStartShowsTheTrialThenTheSameChannelsAndReadMarks() throws Exception
    {
        wipeKeptStore();
        start(true);
        fire("Continue");
        addByUrl("My News", serve("news.xml"));
        showChannel(0);
        // Opening the first of three headlines marks it read, which leaves two unread, shown as
        // (2/3).
        fire("Show");
        fire("Back");
        assertEquals("My News (2/3)", headlineList().getTitle());
        fire("Back");
        fire("Exit");

        // Cleared so that any download during the second start would show up in the last
        // assertion; start(true) keeps the served pages, so such a fetch would succeed.
        requests.clear();
        start(true);
        assertTrue(current() instanceof TrialForm);
        assertTrue(text((Form) current()), text((Form) current()).contains("day 1 of"));
        fire("Continue");
        waitFor("the loaded channel list", () -> rows(channelList()).equals("My News|"));
        showChannel(0);
        assertEquals("My News (2/3)", headlineList().getTitle());
        assertFalse(bold(headlineList(), 0));
        assertTrue(bold(headlineList(), 1));
        assertTrue("the stored feed is read again, not downloaded", requests.isEmpty());
    }

    @Test
    public void afterFifteenDaysOnlyBuyNowAndExitRemain() throws Exception
    {
        wipeKeptStore();
        start(true);
        // Runs a first start through to Exit so that the kept store exists before its trial record
        // is replaced below.
        fire("Continue");
        fire("Cancel");
        fire("Exit");
        // the trial record as TrialChecker writes it: 256 padding fields, first run, last run, activations
        long firstRun = System.currentTimeMillis() - 16L * 86400000L;
        StringBuffer record = new StringBuffer();
        for (int i = 0; i < 256; i++)
            record.append("00000000000");
        // Each of the 256 padding fields is 11 zeros, 2816 characters in all, followed by 20-digit
        // first and last run times and an 11-digit count of 1; the first run lies 16 × 86,400,000
        // = 1,382,400,000 ms back, one day past the 15.
        record.append(String.format("%020d%020d%011d", firstRun, firstRun, 1));
        assertTrue(RecordStoreHelper.saveText("cache.dat", record.toString()));

        start(true);
        assertTrue(current() instanceof TrialForm);
        assertTrue(text((Form) current()), text((Form) current()).contains("evaluation is over"));
        assertFalse(has("Continue"));
        assertTrue(has("Exit"));
        fire("Buy Now");
        waitFor("the buy page handed to the host", () -> hostMessages.toString().contains("http://www.vendor.example/buy/nc_index.html"));
    }
}
