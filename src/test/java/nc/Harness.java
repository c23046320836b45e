package nc;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

import com.sun.net.httpserver.HttpServer;

/**
 * Starts the MIDlet in MicroEmulator's headless host and drives it as a user's keys would; serves
 * feeds from 127.0.0.1.
 */
public class Harness
{
    /** Path to body served; a path missing here answers 404. */
    public static final Map<String, byte[]> pages = new ConcurrentHashMap<>();
    /** Path to "user:password" the path demands. */
    public static final Map<String, String> credentials = new ConcurrentHashMap<>();
    /** Path to a delay in milliseconds before the answer. */
    public static final Map<String, Integer> delays = new ConcurrentHashMap<>();
    /**
     * Paths the server was asked for, in order. A Vector, because the server's thread adds to it
     * while a test reads it.
     */
    public static final Vector<String> requests = new Vector<>();
    /** What the MIDlet handed to the host (platformRequest), as the host reports it. */
    public static final Vector<String> hostMessages = new Vector<>();
    private static HttpServer server;
    private static File folder;

    /**
     * Registered once per class load, so messages from every start gather here until a fresh start
     * clears them.
     */
    static
    {
        Message.addListener((level, title, text, error) -> hostMessages.add(text));
    }

    /**
     * Starts the MIDlet. With keep set the record store is kept as files in a temporary folder
     * (the host reads that folder once per run, so all such starts share it); otherwise it is in
     * memory and new.
     */
    public static void start(boolean keep) throws Exception
    {
        if (keep)
        {
            // The folder is made once and user.home set once, so every kept start in this run
            // opens the same store.
            if (folder == null)
            {
                folder = Files.createTempDirectory("nc-rms").toFile();
                System.setProperty("user.home", folder.getAbsolutePath());
            }
            // A kept start clears none of the maps, so pages, requests and messages carry over a
            // restart.
            Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "nc.NewsCopier" });
        }
        else
        {
            // a new phone: nothing served or asked for yet
            pages.clear();
            credentials.clear();
            delays.clear();
            requests.clear();
            hostMessages.clear();
            Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "nc.NewsCopier" });
        }
        // Waits up to 10 s (200 checks, 50 ms apart) for the MIDlet to show a screen.
        waitFor("the first screen", () -> NewsCopier.display != null && NewsCopier.display.getCurrent() != null);
        sync();
    }

    /** Empties the kept record store, for a first start. */
    public static void wipeKeptStore() throws IOException
    {
        // Before the first kept start there is no folder, and this does nothing.
        if (folder != null)
            try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(folder.toPath()))
            {
                // Only the ".rs" files go; the folder and user.home stay as they are. A failed
                // delete is ignored.
                files.filter(path -> path.toString().endsWith(".rs")).forEach(path -> path.toFile().delete());
            }
    }

    public static String url(String path) throws IOException
    {
        if (server == null)
        {
            // Port 0 lets the system pick a free port. The server is made once and shared by every
            // test in the JVM.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String requested = exchange.getRequestURI().getPath();
                requests.add(requested);
                try
                {
                    // The delay comes before the credential check, so a 401 or 404 is delayed too.
                    // An interrupted sleep just answers early.
                    Integer delay = delays.get(requested);
                    if (delay != null)
                        Thread.sleep(delay);
                }
                catch (InterruptedException e)
                {
                }
                String needed = credentials.get(requested);
                String given = exchange.getRequestHeaders().getFirst("Authorization");
                byte[] body = pages.get(requested);
                int status = 200;
                // The header must be exactly "Basic " and the Base64 of "user:password". A wrong
                // or missing header gives 401 even when a body is served, so 401 wins over 404.
                if (needed != null && !("Basic " + Base64.getEncoder().encodeToString(needed.getBytes())).equals(given))
                    status = 401;
                else if (body == null)
                    status = 404;
                if (status != 200)
                {
                    // A length of -1 sends no body.
                    exchange.sendResponseHeaders(status, -1);
                }
                else
                {
                    // An empty body has length 0, which HttpServer takes as chunked encoding
                    // rather than an empty answer.
                    exchange.sendResponseHeaders(200, body.length);
                    try (OutputStream out = exchange.getResponseBody())
                    {
                        out.write(body);
                    }
                }
                exchange.close();
            });
            server.start();
        }
        // url("") gives the base address with no trailing slash, as serve puts in for "${base}".
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Serves a file of src/test/resources/feeds under /name, with every "${base}" made this server's address. */
    public static String serve(String name) throws IOException
    {
        // A name missing from the resources gives a null stream and fails with
        // NullPointerException.
        try (InputStream in = Harness.class.getResourceAsStream("/feeds/" + name))
        {
            // ISO-8859-1 maps each byte to one char and back, so bytes that are not ASCII come
            // through the replace unchanged.
            String text = new String(in.readAllBytes(), "ISO-8859-1").replace("${base}", url(""));
            pages.put("/" + name, text.getBytes("ISO-8859-1"));
        }
        return url("/" + name);
    }

    public static Displayable current()
    {
        return NewsCopier.display.getCurrent();
    }

    @SuppressWarnings("unchecked")
    public static Vector<Command> commands(Displayable screen) throws ReflectiveOperationException
    {
        // getCommands is not public in MIDP. The result is copied, so the screen changing its
        // commands does not disturb the loops that use it.
        Method method = Displayable.class.getDeclaredMethod("getCommands");
        method.setAccessible(true);
        Vector<Command> all = new Vector<>((Vector<Command>) method.invoke(screen));
        if (screen instanceof List)
        {
            // an implicit list's select command is kept apart from the others
            java.lang.reflect.Field field = List.class.getDeclaredField("selCommand");
            field.setAccessible(true);
            // Added only when it is not there already, so the select command is listed once.
            if (field.get(screen) != null && !all.contains(field.get(screen)))
                all.add((Command) field.get(screen));
        }
        return all;
    }

    public static boolean has(String label)
    {
        try
        {
            for (Command command : commands(current()))
                if (command.getLabel().equals(label))
                    return true;
            return false;
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Fires the command with this label on the current screen through that screen's listener. */
    public static void fire(String label) throws Exception
    {
        Displayable screen = current();
        // Only the first command with a matching label fires.
        for (Command command : commands(screen))
        {
            if (command.getLabel().equals(label))
            {
                Method method = Displayable.class.getDeclaredMethod("getCommandListener");
                method.setAccessible(true);
                ((CommandListener) method.invoke(screen)).commandAction(command, screen);
                sync();
                return;
            }
        }
        fail("no command " + label + " on " + screen.getTitle() + " " + labels(screen));
    }

    /** Waits until the host has handled what is queued, such as a screen change. */
    public static void sync() throws InterruptedException
    {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        NewsCopier.display.callSerially(done::countDown);
        // After 5 s this returns without failing, and the test goes on.
        done.await(5, java.util.concurrent.TimeUnit.SECONDS);
    }

    public static String labels(Displayable screen) throws Exception
    {
        StringBuffer buffer = new StringBuffer();
        for (Command command : commands(screen))
            buffer.append(command.getLabel()).append(';');
        return buffer.toString();
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 200; i++)
        {
            if (condition.getAsBoolean())
                return;
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    /** All the text of a form's string items. */
    public static String text(Form form)
    {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < form.size(); i++)
        {
            Item item = form.get(i);
            // Items with null text are skipped, and each text ends in a newline: "A\nB\n".
            if (item instanceof StringItem && ((StringItem) item).getText() != null)
                buffer.append(((StringItem) item).getText()).append('\n');
        }
        return buffer.toString();
    }

    public static Item item(String label)
    {
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++)
            if (label.equals(form.get(i).getLabel()))
                return form.get(i);
        fail("no item " + label + " on " + form.getTitle());
        // fail throws, so this null is never returned.
        return null;
    }

    /** Ticks or selects the choice with this text on the current form. */
    public static ChoiceGroup choose(String text, boolean selected)
    {
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++)
        {
            if (form.get(i) instanceof ChoiceGroup)
            {
                ChoiceGroup group = (ChoiceGroup) form.get(i);
                for (int j = 0; j < group.size(); j++)
                {
                    // The first matching choice of any group on the form is the one set.
                    if (group.getString(j).equals(text))
                    {
                        group.setSelectedIndex(j, selected);
                        return group;
                    }
                }
            }
        }
        fail("no choice " + text + " on " + form.getTitle());
        return null;
    }

    /** Adds a channel through the Add Channel wizard, from the channel list or the wizard's first step. */
    public static void addByUrl(String title, String url) throws Exception
    {
        // Add is only on the channel list. From the wizard's first step this goes straight to the
        // choice.
        if (has("Add"))
            fire("Add");
        choose("Enter the Channel's URL", true);
        fire("Next");
        ((TextField) item("Title:")).setString(title);
        ((TextField) item("URL:")).setString(url);
        fire("Done");
    }

    public static List channelList()
    {
        return NewsCopier.midlet.channelForm.channelList;
    }

    public static List headlineList()
    {
        return NewsCopier.midlet.headlineBrowser.list;
    }

    /** Shows the channel of this row and waits for its headline screen. */
    public static void showChannel(int row) throws Exception
    {
        // Show acts on the selected row, so the row is selected first.
        channelList().setSelectedIndex(row, true);
        fire("Show");
        waitFor("the headline screen", () -> current() == headlineList());
        sync();
    }

    public static boolean bold(List list, int row)
    {
        return (list.getFont(row).getStyle() & Font.STYLE_BOLD) != 0;
    }

    public static String rows(List list)
    {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < list.size(); i++)
            buffer.append(list.getString(i)).append('|');
        return buffer.toString();
    }
}
