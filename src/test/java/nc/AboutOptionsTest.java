/*
 * Drives the app through the test harness to check the About screen and the WAP gateway transport
 * on platform 0. The first test opens About, fires each item's default command the way a click
 * would, waits for the page address to reach the host, and checks that OK returns to the channel
 * list. The second test adds a channel, then restarts with the static platform field forced to 0
 * by reflection. It enters gateway settings, checks that a refresh requests the URL with the
 * gateway parameters Downloader appends, and checks that the settings survive another restart.
 */
package nc;

import static nc.Harness.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import unnamed.AboutForm;

/** Jobs 16 and 17: About, and the download transport of platform 0 builds. */
public class AboutOptionsTest
{
    @Test
    public void aboutShowsTheVersionAndOkReturns() throws Exception
    {
        start(false);
        // The fired commands step past the screens that appear on start, before About can be
        // reached.
        fire("Continue");
        fire("Cancel");
        fire("About");
        assertTrue(current() instanceof AboutForm);
        assertTrue(text((Form) current()), text((Form) current()).contains("Trial version 2.0"));
        Form about = (Form) current();
        // The default command is read by reflection because MIDP's Item has no getter for it; an
        // item with a non-null default command is the link.
        Field command = Item.class.getDeclaredField("defaultCommand");
        command.setAccessible(true);
        for (int i = 0; i < about.size(); i++)
        {
            // the link's default command, as the host fires it on a click
            if (command.get(about.get(i)) != null)
                ((ItemCommandListener) about).commandAction((Command) command.get(about.get(i)), about.get(i));
        }
        waitFor("the maker's page handed to the host", () -> hostMessages.toString().contains("http://www.exampleware.example"));
        fire("OK");
        // OK must return to the same channel list object, not to a new one.
        assertSame(channelList(), current());
    }

    @Test
    public void wapGatewayOptionsAreUsedForDownloadsAndKeptOverARestart() throws Exception
    {
        // The kept store is wiped so that the single channel and the transport values read back
        // come from this test alone.
        wipeKeptStore();
        start(true);
        fire("Continue");
        addByUrl("My News", serve("news.xml"));
        fire("Exit");
        // platform is static, so setInt with a null receiver changes it for every later start in
        // this JVM. connectionUrl adds transport parameters only on platform 0.
        Field platform = NewsCopier.class.getDeclaredField("platform");
        platform.setAccessible(true);
        platform.setInt(null, 0);
        try
        {
            start(true);
            fire("Continue");
            waitFor("the loaded channel list", () -> channelList().size() == 1);
            fire("Options");
            ((ItemStateListener) current()).itemStateChanged(choose("WAP Gateway", true));
            ((TextField) item("WAP Gateway IP:")).setString("127.0.0.1");
            ((TextField) item("WAP Gateway Port:")).setString("9201");
            ((TextField) item("WAP Gateway APN:")).setString("internet");
            fire("Done");
            fire("Refresh All");
            // With transport 1, connectionUrl appends the IP, port and APN in that order after the
            // path, so the whole suffix shows up in the recorded request.
            waitFor("the download through the gateway", () ->
                requests.contains("/news.xml;WapGatewayIP=127.0.0.1;WapGatewayPort=9201;WapGatewayAPN=internet"));
            // Waiting for refreshing to clear keeps the refresh from overlapping the next restart.
            waitFor("the refresh to end", () -> !NewsCopier.settings.refreshing);
            fire("Exit");

            start(true);
            fire("Continue");
            waitFor("the loaded channel list", () -> channelList().size() == 1);
            fire("Options");
            // After the restart the APN is checked in the form field, and all gateway values are
            // checked in the settings. Transport 1 is the gateway case that connectionUrl switches
            // on.
            assertEquals("internet", ((TextField) item("WAP Gateway APN:")).getString());
            assertEquals(1, NewsCopier.settings.transport);
            assertEquals("127.0.0.1", NewsCopier.settings.wapGatewayIp);
            assertEquals("9201", NewsCopier.settings.wapGatewayPort);
        }
        finally
        {
            // Runs even when an assertion fails, so later tests in the JVM do not inherit platform
            // 0.
            platform.setInt(null, 2);
        }
    }
}
