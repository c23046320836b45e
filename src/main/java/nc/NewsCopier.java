/*
 * Runs a MIDlet news reader that moves the user through six screens, numbered 0 to 5. The current
 * number is held in screenId, and only setScreen changes it. Commands from every screen reach
 * commandAction, which either runs a Runnable command directly or dispatches by label and current
 * screen to a handler. Slow work such as loading, refreshing, stepping between channels and
 * downloading enclosures runs on a FeedWorker thread chosen by an action code. Progress and
 * cancellation travel through the shared settings flags refreshing and cancelled and through the
 * player's state. Static fields expose the MIDlet, display, settings, trial checker and player,
 * and the edition, mode, platform and variant numbers gate features and resources.
 */
package nc;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

import unnamed.TrialChecker;
import unnamed.ChannelListView;
import unnamed.StoryForm;
import unnamed.WelcomeForm;
import unnamed.TrialForm;
import unnamed.Channel;
import unnamed.ItemForm;
import unnamed.FeedSettingsForm;
import unnamed.RecordStoreHelper;
import unnamed.AddChannelWizard;
import unnamed.ChannelListScreen;
import unnamed.Headline;
import unnamed.ChannelManager;
import unnamed.PodcastPlayer;
import unnamed.AboutForm;
import unnamed.GatewaySettingsForm;
import unnamed.ItemRegistry;
import unnamed.IntHolder;
import unnamed.StringHolder;

/**
 * The MIDlet is its own CommandListener, and the constructor publishes the static references
 * before the platform calls startApp. The screen handlers below read these fields as soon as a
 * screen exists.
 */
public class NewsCopier
extends MIDlet
implements CommandListener
{
  // ===== Types =====

  // Background worker; action selects the task run on the thread
  private class FeedWorker extends Thread
  {
    /**
     * Action codes are 1 load channels, 2 refresh all, 3 open the selected channel, 4 refresh its
     * headlines, 5 previous channel, 6 next channel and 7 download the enclosure; any other value
     * makes run return at once. The code must be set before start, because run reads it only once.
     */
    public int action = 0;

    /**
     * Each worker runs exactly one task and is started once by the method that created it, so the
     * chosen method runs off the UI thread and touches screens and settings from there.
     */
    public final void run()
    {
      switch (this.action)
      {
        case 1:
          loadChannels();
          break;
        case 2:
          refreshAllChannels();
          break;
        case 3:
          openChannel();
          break;
        case 4:
          refreshHeadlines();
          break;
        case 5:
          stepChannel(true);
          break;
        case 6:
          stepChannel(false);
          break;
        case 7:
          downloadEnclosure();
          break;
        default:
          break;
      }
    }
  }

// ===== Global Fields =====
  private static int edition = 1;
  /**
   * A mode of 0 turns on the trial form, the trial check in startApp and the trial screen as the
   * start screen once channels exist.
   */
  private static int mode = 0;
  /**
   * The platform value picks the logo set in logoPathFor, decides whether destroyApp saves and
   * feeds the licence checks.
   */
  private static int platform = 2;
  /**
   * Any non-zero variant makes both licence checks true even when the platform is 2.
   */
  private static int variant = 10;
/**
 * Shared store of channels and groups, and of the refreshing and cancelled flags that workers and
 * command handlers use to start and stop long tasks.
 */
public static ChannelManager settings;
public static Display display;
public static NewsCopier midlet;
/**
 * Read only in startApp, for the trial check when mode is 0.
 */
public static TrialChecker feedStore;
/**
 * Its state is set to 1 for the length of a download, to 2 after playback starts and back to 0 by
 * the end of a download or by stopPlayback.
 */
public static PodcastPlayer player;

  // ===== Instance Fields =====
  public WelcomeForm splashForm = null;
  public TrialForm startupForm = null;
  public ChannelListView channelForm = null;
  public ChannelListScreen headlineBrowser = null;
  public ItemForm storyBrowser = null;
  public StoryForm storyView = null;
  /**
   * Number of the shown screen, from 0 to 5. Commands, ticker text, row refreshes and enclosure
   * actions all branch on it.
   */
  private int screenId = 0;
  /**
   * Set by pauseApp, so that the next startApp only re-shows the last screen instead of building
   * every form again.
   */
  private boolean paused = false;

  /**
   * Creates the shared objects and publishes this instance. The display is fetched later, in
   * startApp, so no form can be shown from here.
   */
  public NewsCopier()
  {
    settings = new ChannelManager();
    midlet = this;
    feedStore = new TrialChecker();
    player = new PodcastPlayer();
  }

  /**
   * The platform calls this on first start and after every pause, and the paused flag separates
   * the two paths.
   */
  public void startApp()
  {
    // Resume
    if (this.paused)
    {
      this.paused = false;
      this.setScreen(this.screenId);
      return;
    } // Resume

    // Startup
    NewsCopier.display = Display.getDisplay(this);
    // All screens are built before any is shown. The trial form exists only in mode 0 and the
    // offline story view only when the edition is not 0, so setScreen refuses screen 1 while its
    // form is null.
    this.splashForm = new WelcomeForm(NewsCopier.getTitle());
    this.splashForm.buildForm(this);
    if (NewsCopier.getMode() == 0)
    {
      this.startupForm = new TrialForm(NewsCopier.getTitle());
      this.startupForm.buildLayout();
    }
    this.channelForm = new ChannelListView();
    this.channelForm.initList(this);
    this.headlineBrowser = new ChannelListScreen();
    this.headlineBrowser.create(this);
    this.storyBrowser = new ItemForm(NewsCopier.getTitle());
    this.storyBrowser.buildForm(this);
    if (NewsCopier.getMode() == 0)
    {
      // Refresh trial state; counter receives a second value by reference
      final IntHolder counter = new IntHolder();
      int state = NewsCopier.feedStore.checkTrial(counter);
      this.startupForm.setState(state);
      this.startupForm.setDay(counter.value);
    } // Refresh trial state

if (NewsCopier.getEdition() != 0)
{
  this.storyView = new StoryForm(NewsCopier.getTitle());
  this.storyView.buildForm(this);
}
    // Initial screen
    if (!settings.indexFileExists())
      this.setScreen(0);
    else if (NewsCopier.getMode() == 0)
      this.setScreen(1);
    else
    {
      // With an index file and a mode other than 0, the channel list shows first and
      // startLoadChannels then fills it on a worker. Its own setScreen(2) call only shows the same
      // list again.
      this.setScreen(2);
      this.startLoadChannels();
    }
    // Initial screen
  }

  /**
   * Saves with true on each pause and remembers the pause, so the next startApp can resume without
   * rebuilding anything.
   */
  public void pauseApp()
  {
    this.paused = true;
    NewsCopier.settings.save(true);
  }

  /**
   * Saves only when the platform is 1. exitApp has already saved through saveSettings before it
   * calls this method.
   */
  public void destroyApp(boolean unc)
  {
    if (NewsCopier.getPlatform() == 1)
    {
      NewsCopier.settings.save(true);
    }
  }

  /**
   * Commands that implement Runnable carry their own action and skip the label dispatch; all
   * others go to dispatchCommand.
   */
  public void commandAction(Command cmd, Displayable disp)
  {
    if (cmd instanceof Runnable)
    {
      ((Runnable)cmd).run();
      return;
    }
    dispatchCommand(cmd);
}

  public static int getEdition()
  {
    return NewsCopier.edition;
  }

  public static int getMode()
  {
    return NewsCopier.mode;
  }

  public static int getPlatform()
  {
    return NewsCopier.platform;
  }

  public static int getVariant()
  {
    return NewsCopier.variant;
  }

  /**
   * Edition 0 gives the short title and any other edition the longer one. It is the title given to
   * every form built here with a title.
   */
  public static String getTitle()
  {
    final String result = (NewsCopier.getEdition() == 0)
      ? "NewsCopier"
      : "NewsCopier Pro";
    return result;
  }

  /**
   * Returns 0 for a null displayable, so callers can compare the result against width thresholds
   * without a null check.
   */
  public static int displayWidth(Displayable disp)
  {
    int result = 0;
    if (disp != null)
    {
      result = disp.getWidth();
    }
    return result;
  }

  /**
   * Returns null when the resource cannot be read, because the IOException is swallowed, so
   * callers must handle a null image.
   */
  public static Image loadImage(String name)
  {
    Image result = null;
    try
    {
      result = Image.createImage(name);
    }
    catch (IOException exn)
    {
    }
    return result;
  }

  /**
   * Loads the named text through RecordStoreHelper.loadText and turns it back into bytes for
   * Image.createImage. The result is null when loading fails or when the bytes are not an image,
   * since both exceptions are caught.
   */
  public static Image loadResourceImage(String name)
  {
    Image result = null;
    try
    {
      // data receives the loaded text by reference
      final StringHolder data = new StringHolder();
      if (!RecordStoreHelper.loadText(name, data))
      {
        result = null;
        return result;
      }
      // The length passed is the byte count, whatever the platform encoding.
      byte[] bytes = data.value.getBytes();
      result = Image.createImage(bytes, 0, bytes.length);
    }
    catch (IllegalArgumentException exn)
    {
    }
    catch (Exception exn)
    {
    }
    return result;
  }

  /**
   * Picks a logo path from platform, edition and width. Platform 2 switches to the large logo at
   * width 232 and platform 1 at 240, so a 236-wide screen gets the large logo only on platform 2.
   * A null displayable gets the platform-0 logo, and an unknown platform leaves the empty string.
   */
  public static String logoPathFor(Displayable disp)
  {
    String prefix = "";
    try
    {
      if (disp != null)
      {
        final int width = disp.getWidth();
        switch (NewsCopier.getPlatform())
        {
          case 0:
            prefix = (NewsCopier.getEdition() != 0)
              ? "/nc/img/nc_pro_logo_blackberry.png"
              : "/nc/img/nc_logo_blackberry.png";
            break;
          case 2:
            prefix = (width >= 232)
              ? ((NewsCopier.getEdition() != 0)
                ? "/nc/img/nc_pro_logo_240_symbian.png"
                : "/nc/img/nc_logo_240_symbian.png")
              : ((NewsCopier.getEdition() != 0)
                ? "/nc/img/nc_pro_logo_120_symbian.png"
                : "/nc/img/nc_logo_120_symbian.png");
            break;
          case 1:
            prefix = (width >= 240)
              ? ((NewsCopier.getEdition() != 0)
                ? "/nc/img/nc_pro_logo_240_palm.png"
                : "/nc/img/nc_logo_240_palm.png")
              : ((NewsCopier.getEdition() != 0)
                ? "/nc/img/nc_pro_logo_160_palm.png"
                : "/nc/img/nc_logo_160_palm.png");
            break;
        }
      }
      else
      {
        prefix = (NewsCopier.getEdition() != 0)
          ? "/nc/img/nc_pro_logo_blackberry.png"
          : "/nc/img/nc_logo_blackberry.png";
      }
    }
    catch (Exception exn)
    {
    }
    return prefix;
  }

  /**
   * A null story gets the plain icon without feed being touched, because feed is only passed on to
   * podcastFileExists.
   */
  public static String enclosureIconPath(Channel feed, Headline story)
  {
    String path = null;
    // Type is judged from the MIME text in enclosureType: an audio or video item gets _n when its
    // enclosure file is stored and _d when it is not; items without an enclosure or of any other
    // type use the plain icon.
    if ((story != null)
      && (story.hasEnclosure()))
    {
      // Audio is tested first, so a type holding both prefixes gets the audio icon.
      if (story.enclosureType.indexOf("audio/") != -1)
      {
        path = (NewsCopier.settings.podcastFileExists(feed, story))
          ? "/nc/img/rssitem_audio_n.png"
          : "/nc/img/rssitem_audio_d.png";
      }
      else if (story.enclosureType.indexOf("video/") != -1)
      {
        path = (NewsCopier.settings.podcastFileExists(feed, story))
          ? "/nc/img/rssitem_video_n.png"
          : "/nc/img/rssitem_video_d.png";
      }
      else
      {
        path = "/nc/img/rssitem_n.png";
      }
    }
    else
    {
      path = "/nc/img/rssitem_n.png";
    }
    return path;
  }

  /**
   * Hands the link to platformRequest, and any exception is swallowed, so the current screen stays
   * shown whether or not the request worked.
   */
  public final void openUrl(String link)
  {
    try
    {
      platformRequest(link);
    }
    catch(Exception ex)
    {
    }
  }

  /**
   * Changes only the style and size of the item's current font and keeps its face. Each uses flag
   * picks the given value or the current one. Example: usesStyle true with Font.STYLE_BOLD and
   * usesSize false keeps the size and makes the text bold. Nothing changes when the item has no
   * font or getFont yields null.
   */
  public static void setItemFontStyle(StringItem item, boolean usesStyle, int style, boolean usesSize, int size)
  {
    final Font font = item.getFont();
    if (font == null)
    {
      return;
    }
    final int newStyle = (!usesStyle)
      ? font.getStyle()
      : style;
    final int newSize = (!usesSize)
      ? font.getSize()
      : size;
    final Font fontNew = Font.getFont(font.getFace(), newStyle, newSize);
    if (fontNew == null)
    {
      return;
    }
    item.setFont(fontNew);
  }

  /**
   * Public entry that other screens can call; it returns false without touching the channel list
   * when settings.addChannel gives null.
   */
  public final boolean addFeedByUrl(String link, String title)
  {
    return this.importFeedUrl(link, title);
  }

  public final boolean addChannelItem(ItemRegistry pool, String link, String title)
  {
    return this.importChannelItem(pool, link, title);
  }

  /**
   * Only screens 2 and 3 redraw anything. On the headline screen the list is redrawn and the
   * channel row is updated too, so the channel list is current when shown again. A null feed and
   * any other screen do nothing.
   */
  public final void refreshChannelRow(int index, Channel feed)
  {
    if (feed == null)
    {
      return;
    }
    switch (screenId)
    {
      case 2:
        this.channelForm.updateChannel(index, feed, true, true);
        break;
      case 3:
        headlineBrowser.redraw();
        channelForm.updateChannel(index, feed, true, true);
        break;
    }
  }

  /**
   * Screens 0 and 1 map to no displayable, so setTicker leaves them unchanged.
   */
  public final void setTickerText(String text)
  {
    Displayable disp = null;
    switch (screenId)
    {
      case 2:
        disp = channelForm.channelList;
        break;
      case 3:
        disp = headlineBrowser.list;
        break;
      case 4:
        disp = storyBrowser.asDisplayable();
        break;
      case 5:
        disp = storyView.asDisplayable();
        break;
    }
    setTicker(text, disp);
  }

  public static void setTicker(String text, Displayable disp)
  {
    if (disp == null)
    {
      return;
    }
    // A null or empty text removes the ticker.
    Ticker ticker = (text != null && text.length() != 0)
      ? new Ticker(text)
      : null;
    disp.setTicker(ticker);
  }

  /**
   * Looks up the channel before or after the one shown in the headline browser and passes the
   * unread-only list setting to the search. The result is null at either end or when no channel is
   * shown, and the index placed in index is not returned.
   */
  public final Channel findAdjacentChannel(boolean previous)
  {
    Channel feed = null;
    if (channelForm == null)
    {
      return null;
    }
    feed = headlineBrowser.channel;
    if (feed == null)
    {
      return null;
    }
    Channel adjacent = null;
    // index receives the found channel's index by reference
    final IntHolder index = new IntHolder();
    // null when there is no such channel.
    if (previous)
    {
      adjacent = ChannelListView.findPreviousChannel(feed, settings.unreadChannelsOnly, index);
      if (adjacent == null)
      {
        return null;
      }
    } // previous
    else
    {
      adjacent = ChannelListView.findNextChannel(feed, settings.unreadChannelsOnly, index);
      if (adjacent == null)
      {
        return null;
      }
    } // !previous
    return adjacent;
  }

  /**
   * Finds the headline before or after the story browser's current story, using the headline
   * browser's order. The result is null when either browser, the channel or the story is missing,
   * or at the end of the list.
   */
  public final Headline findAdjacentHeadline(boolean previous)
  {
    Headline adjacent = null;
	  if ((headlineBrowser == null)
      || (storyBrowser == null))
    {
      return null;
    }
    final Channel feed = storyBrowser.channel;
    if (feed == null)
    {
      return null;
    }
    final Headline storyItem = storyBrowser.currentItem;
    if (storyItem == null)
    {
      return null;
    }
    if (previous)
    {
      adjacent = this.headlineBrowser.getPrevious(storyItem);
      if (adjacent == null)
      {
        return null;
      }
    } // previous
    else
    {
      adjacent = this.headlineBrowser.getNext(storyItem);
      if (adjacent == null)
      {
        return null;
      }
    } // !previous
    return adjacent;
  }

  /**
   * True from a width of 240 up, so a null displayable, counted as width 0, is never wide.
   */
  public static boolean isWideDisplay(Displayable disp)
  {
    boolean wide = false;
    try
    {
      final int width = (disp != null)
        ? disp.getWidth()
        : 0;
      wide = (width >= 240);
    }
    catch (Exception ec)
    {
    }
    return wide;
  }

  /**
   * Both licence checks share one rule: only platform 2 with variant 0 is unlicensed. With the
   * values set above, platform 2 and variant 10, both return true.
   */
  public static boolean isLicensed()
  {
    final boolean result = ((NewsCopier.getPlatform() != 2)
      || (NewsCopier.getVariant() != 0));
    return result;
  }

  public static boolean isLicensedOnDevice()
  {
    final boolean result = ((NewsCopier.getPlatform() != 2)
      || (NewsCopier.getVariant() != 0));
    return result;
  }

  /**
   * True for every platform value except 0.
   */
  public static boolean isNonBlackBerry()
  {
    final boolean result = (NewsCopier.getPlatform() != 0);
    return result;
  }

  /**
   * Compares by identity, so an equal but distinct item is not found. Returns -1 when the item is
   * absent or when the form throws during the scan.
   */
  static public int indexOfItem(Form cont, Item item)
  {
    int index = -1;
    try
    {
      for (int i = 0; i < cont.size(); i++)
      {
        final Item curItem = cont.get(i);
        if (curItem == item)
        {
          index = i;
          return index;
        }
      }
    }
    catch (Exception ec)
    {
      index = -1;
      return index;
    }
    return index;
  }

  /**
   * Exit works on every screen; every other label is matched only against the current screen.
   * Short and long labels such as Add and Add Channel lead to the same handler, while a label such
   * as Mark as Read does different work on screens 2 and 3. A label the current screen does not
   * list is ignored.
   */
  private void dispatchCommand(Command cmd)
  {
    // Every command must have a label, since a null label would throw on the first equals.
    String name = cmd.getLabel();
    if (name.equals("Exit"))
    {
      exitApp();
      return;
    }
    switch (this.screenId)
    {
      case 0:
        if (name.equals("Continue"))
        {
          continueToHome();
          return;
        }
        break;
      case 1:
        if (name.equals("Continue"))
        {
          continueAndRefresh();
          return;
        }
        if (name.equals("Buy Now"))
        {
          openBuyPage();
          return;
        }
        break;
      case 2:
        if (name.equals("Add") || name.equals("Add Channel"))
        {
          showAddChannel();
          return;
        }
        if (name.equals("Delete") || name.equals("Delete Channel"))
        {
          deleteChannel();
          return;
        }
        if (name.equals("Properties") || name.equals("Channel Properties"))
        {
          showChannelProperties();
          return;
        }
        if (name.equals("Refresh All") || name.equals("Refresh All Channels"))
        {
          startRefreshAll();
          return;
        }
        if (name.equals("Stop Refresh"))
        {
          cancelChannelRefresh();
          return;
        }
        if (name.equals("Show") || name.equals("Show Channel"))
        {
          startOpenChannel();
          return;
        }
        if (name.equals("Mark as Read") || name.equals("Mark All as Read"))
        {
          markChannelsRead(true);
          return;
        }
        if (name.equals("Mark as Unread") || name.equals("Mark All as Unread"))
        {
          markChannelsRead(false);
          return;
        }
        if (name.equals("Options"))
        {
          showOptions();
          return;
        }
        if (name.equals("About"))
        {
          showAbout();
          return;
        }
        break;
      case 3:
        if (name.equals("Show") || name.equals("Show Headline"))
        {
          showCurrentHeadline();
          return;
        }
        if (name.equals("Back"))
        {
          showChannels();
          return;
        }
        if (name.equals("Previous") || name.equals("Previous Channel"))
        {
          startStepChannel(true);
          return;
        }
        if (name.equals("Next") || name.equals("Next Channel"))
        {
          startStepChannel(false);
          return;
        }
        if (name.equals("Mark as Read") || name.equals("Mark All as Read"))
        {
        markHeadlinesRead(true);
        return;
        }
        if (name.equals("Mark as Unread") || name.equals("Mark All as Unread"))
        {
          markHeadlinesRead(false);
          return;
        }
        if (name.equals("Properties") || name.equals("Channel Properties"))
        {
          showChannelProperties();
          return;
        }
        if (name.equals("Refresh") || name.equals("Refresh Channel"))
        {
          startRefreshHeadlines();
          return;
        }
        if (name.equals("Stop Refresh"))
        {
          cancelHeadlineRefresh();
          return;
        }
        break;
      case 4:
        if (name.equals("Back"))
        {
          showHeadlines();
          return;
        }
        if (name.equals("Read Online") || name.equals("Read Story Online"))
        {
          openStoryUrl();
          return;
        }
        if (name.equals("Read Offline") || name.equals("Read Story Offline"))
        {
          readStoryOffline();
          return;
        }
        if (name.equals("Previous") || name.equals("Previous Headline"))
        {
          stepHeadline(true);
          return;
        }
        if (name.equals("Next") || name.equals("Next Headline"))
        {
          stepHeadline(false);
          return;
        }
        if (name.equals("Download Podcast"))
        {
          startDownload();
          return;
        }
        if (name.equals("Stop Download"))
        {
          stopDownload();
          return;
        }
        if (name.equals("Play Podcast"))
        {
          playPodcast();
          return;
        }
        if (name.equals("Stop Podcast"))
        {
          stopPodcast();
          return;
        }
        if (name.equals("Delete Podcast"))
        {
          deletePodcast();
          return;
        }
        break;
      case 5:
        if (name.equals("Back"))
        {
          goBackToStory();
          return;
        }
        if (name.equals("Read Online") || name.equals("Read Story Online"))
        {
          openStoryUrl();
          return;
        }
        if (name.equals("Previous") || name.equals("Previous Story"))
        {
          stepStory(true);
          return;
        }
        if (name.equals("Next") || name.equals("Next Story"))
        {
          stepStory(false);
          return;
        }
        break;
    }
  }

  /**
   * Saves and resets the settings first, lets destroyApp do its platform-1 save and only then
   * tells the platform the MIDlet has ended, so data is stored before the application stops.
   */
  private void exitApp()
  {
    saveSettings();
    destroyApp(false);
    notifyDestroyed();
  }

  /**
   * From the first screen, shows the channel list and then opens the add-channel wizard.
   */
  private void continueToHome()
  {
    setScreen(2);
    showAddChannel();
  }

  /**
   * From the trial screen, shows the channel list and loads the saved channels on a worker.
   */
  private void continueAndRefresh()
  {
    setScreen(2);
    startLoadChannels();
  }

  private static void openBuyPage()
  {
    NewsCopier.midlet.openUrl("http://www.vendor.example/buy/nc_index.html");
  }

  /**
   * Builds a new wizard on each call, and it starts the add flow itself.
   */
  private static void showAddChannel()
  {
    AddChannelWizard wiz = new AddChannelWizard();
    wiz.buildForms();
    wiz.startAddChannel();
  }

  private void deleteChannel()
  {
    deleteChannelNow();
  }

  /**
   * The worker starts before setScreen(2), so loading can already be filling the list while it is
   * shown.
   */
  private void startLoadChannels()
  {
    FeedWorker feedWorker = new FeedWorker();
    feedWorker.action = 1;
	  feedWorker.start();
    setScreen(2);
  }

  /**
   * Runs refreshAllChannels on a worker and shows the channel list, whose commands the worker
   * refreshes at the start and at the end.
   */
  private void startRefreshAll()
  {
    FeedWorker feedWorker = new FeedWorker();
    feedWorker.action = 2;
	  feedWorker.start();
    setScreen(2);
  }

  /**
   * Only sets the flag; the loop in refreshAllChannels checks it before each channel.
   */
  private static void cancelChannelRefresh()
  {
     NewsCopier.settings.cancelled = true;
  }

  private void startOpenChannel()
  {
    FeedWorker feedWorker = new FeedWorker();
    feedWorker.action = 3;
	  feedWorker.start();
  }

  /**
   * Runs on the UI thread: marks every channel, then rebuilds the rows with the unread-only
   * setting.
   */
  private void markChannelsRead(boolean markRead)
  {
    ChannelListView.setAllChannelsRead(markRead);
    this.channelForm.reloadItems(settings.unreadChannelsOnly);
  }

  /**
   * A new options form is built and shown on each call.
   */
  private static void showOptions()
  {
    GatewaySettingsForm gw = new GatewaySettingsForm(getTitle());
    gw.buildUi();
    gw.show();
  }

  /**
   * A new about form is built, filled and shown on each call.
   */
  private static void showAbout()
  {
    AboutForm about = new AboutForm(getTitle());
    about.populate();
    about.show();
  }

  private void showChannels()
  {
    setScreen(2);
  }

  private void showCurrentHeadline()
  {
    openHeadline();
  }

  private void startStepChannel(boolean previous)
  {
    FeedWorker feedWorker = new FeedWorker();
    // true means previous channel and false next channel; workers read this through
    // stepChannel.
    feedWorker.action = (previous)
      ? 5
      : 6;
    feedWorker.start();
  }

  private void showHeadlines()
  {
    setScreen(3);
  }

  /**
   * Does nothing when the story browser has no current item, and any exception, such as one from a
   * missing browser, is swallowed.
   */
  private void openStoryUrl()
  {
    try
    {
      final Headline storyItem = this.storyBrowser.currentItem;
      if (storyItem == null)
      {
        return;
      }
      // The story's online address is kept in link and passed unchanged to platformRequest.
      final String link = storyItem.link;
      this.openUrl(link);
    }
    catch (Exception ec)
    {
    }
  }

  /**
   * Only editions other than 0 have the offline view; in edition 0 the command does nothing.
   */
  private void readStoryOffline()
  {
    if (getEdition() != 0)
    {
      this.showStoryView();
    }
  }

  /**
   * Moves the story browser to the next or previous headline and moves the headline browser's
   * selection by the same step. Example: with row 4 selected, Next shows the headline from getNext
   * and selects row 5. The row and the channel counts are redrawn only when the new story was
   * unread.
   */
  private void stepHeadline(boolean previous)
  {
    if ((this.headlineBrowser == null)
      || (storyBrowser == null))
    {
      return;
    }
    Channel feed = this.storyBrowser.channel;
    if (feed == null)
    {
      return;
    }
    Headline storyItem = this.storyBrowser.currentItem;
    if (storyItem == null)
    {
      return;
    }
    int newIndex = headlineBrowser.getSelectedIndex();
    Headline newItem = storyItem;
    boolean updRow = false;
    if (previous)
    {
      newItem = this.headlineBrowser.getPrevious(storyItem);
      if (newItem == null)
      {
        return;
      }
      // newIndex follows the headline browser's selection, not the story's own position, so both
      // must point at the same story before a step.
      newIndex -= 1;
    } // previous
    else
    {
      newItem = this.headlineBrowser.getNext(storyItem);
      if (newItem == null)
      {
        return;
      }
      newIndex += 1;
    } // !previous
    // The first view marks the story read and lowers the channel's unread count by one, so the
    // count drops once per story.
    if (!newItem.read)
    {
      newItem.read = true;
      feed.setUnreadCount(feed.unreadCount - 1);
      feed.changed = true;
      updRow = true;
    }
    // The story browser is filled and shown before setSelected. updateItem reads getSelectedIndex,
    // which points at the new row only after setSelected has run.
    this.storyBrowser.setChannel(feed);
    this.storyBrowser.setItem(newIndex, newItem);
    this.storyBrowser.updateContent();
    this.setScreen(4);
    this.headlineBrowser.setSelected(newIndex);
    if (updRow)
    {
      this.headlineBrowser.updateItem(headlineBrowser.getSelectedIndex(), newItem, true, true);
      this.channelForm.updateChannel(this.headlineBrowser.channelIndex, feed, true, true);
    }
  }

  private void markHeadlinesRead(boolean markRead)
  {
    if (headlineBrowser == null)
    {
      return;
    }
    Channel feed = headlineBrowser.channel;
    if (feed == null)
    {
      return;
    }
    // Marks every headline at once, then redraws the whole list; with only unread headlines
    // listed it is rebuilt instead of updated row by row.
    feed.setAllRead(markRead);
    if (settings.unreadHeadlinesOnly)
    {
      this.headlineBrowser.reload();
    }
    else
    {
      this.headlineBrowser.updateAll();
    }
    // The channel row is redrawn with false as the third argument, unlike the true used after a
    // single story is opened.
    this.channelForm.updateChannel(this.headlineBrowser.channelIndex, feed, false, true);
  }

  /**
   * Steps the story browser first and then shows the offline view for the headline browser's
   * selection, which stepHeadline has just moved, so both views end on the same story. The screen
   * set to 4 by the step is replaced by screen 5. Edition 0 does nothing.
   */
  private void stepStory(boolean previous)
  {
    if (getEdition() == 0)
    {
      return;
    }
    this.stepHeadline(previous);
    this.readStoryOffline();
  }

  /**
   * Runs refreshHeadlines for the shown channel on a worker and leaves the screen as it is.
   */
  private void startRefreshHeadlines()
  {
    FeedWorker feedWorker = new FeedWorker();
    feedWorker.action = 4;
	  feedWorker.start();
  }

  /**
   * The channel refresh, the headline refresh and the download all share the one cancelled flag,
   * so Stop Refresh and Stop Download set the same thing.
   */
  private static void cancelHeadlineRefresh()
  {
    NewsCopier.settings.cancelled = true;
  }

  /**
   * Edition 0 cannot download; otherwise downloadEnclosure runs on a worker for the current
   * screen's story.
   */
  private void startDownload()
  {
    if (getEdition() != 0)
    {
      FeedWorker feedWorker = new FeedWorker();
      feedWorker.action = 7;
	    feedWorker.start();
    }
  }

  private static void stopDownload()
  {
    if (getEdition() != 0)
    {
       NewsCopier.settings.cancelled = true;
    }
  }

  /**
   * Play, stop and delete of enclosures are all gated on an edition other than 0, in the same way
   * as downloads.
   */
  private void playPodcast()
  {
    if (getEdition() != 0)
    {
      this.playEnclosure();
    }
  }

  private void stopPodcast()
  {
    if (getEdition() != 0)
    {
      this.stopPlayback();
    }
  }

  private void deletePodcast()
  {
    if (getEdition() != 0)
    {
      this.deleteEnclosureFile();
    }
  }

  /**
   * On both screens 2 and 3 the properties come from the channel list's selection, which
   * openChannel and stepChannel keep on the shown channel. The form gets the selected index
   * together with the channel.
   */
  private void showChannelProperties()
  {
    if (headlineBrowser == null)
    {
      return;
    }
    Channel feed = channelForm.getSelectedChannel(settings.unreadChannelsOnly);
    if (feed == null)
    {
      return;
    }
    FeedSettingsForm feedProps = new FeedSettingsForm(getTitle());
    feedProps.buildForm();
    feedProps.setFeed(channelForm.getSelectedIndex(), feed);
    feedProps.show();
  }

  private void goBackToStory()
  {
    this.setScreen(4);
  }

  /**
   * Runs on a worker and finds the neighbouring channel. It makes sure that channel has headlines:
   * it fetches when no file is stored and parses the stored file when no headlines are counted
   * yet. It then selects the channel in the list and shows it in the headline browser. At either
   * end of the list nothing changes.
   */
  private void stepChannel(boolean previous)
  {
    if ((channelForm == null)
      || (headlineBrowser == null))
    {
      return;
    }
    Channel current = headlineBrowser.channel;
    if (current == null)
    {
      return;
    }
    Channel feed = null;
    int newIndex = this.channelForm.getSelectedIndex();
    Channel channel = null;
    // channelIndex receives the found channel's index by reference
    final IntHolder channelIndex = new IntHolder();
    if (previous)
    {
      channel = ChannelListView.findPreviousChannel(current, settings.unreadChannelsOnly, channelIndex);
      if (channel == null)
      {
        return;
      }
    } // previous
    else
    {
      channel = ChannelListView.findNextChannel(current, settings.unreadChannelsOnly, channelIndex);
      if (channel == null)
      {
        return;
      }
    } // !previous
    // The index from the lookup replaces the list selection read earlier, so the channel list and
    // the headline browser both follow the channel that was found.
    newIndex = channelIndex.value;
    feed = channel;
    if (!settings.hasChannelFile(feed))
    {
      // Unlike openChannel, this fetches a channel again even when its hasErrors flag is set.
      settings.refreshChannel(newIndex, feed, false);
    }
    else if (feed.getCount(true) == 0)
    {
      // A stored file is parsed only when getCount(true) is 0, so headlines already counted are
      // not parsed again.
      settings.parseChannel(feed, feed.fileName, false);
    }
    this.channelForm.selectIndex(newIndex);
    // The browser's channel index is read back from channelForm after selectIndex, so it matches
    // the list row.
    this.headlineBrowser.setChannel(this.channelForm.getSelectedIndex(), feed);
    this.headlineBrowser.reload();
    this.setScreen(3);
  }

  /**
   * Shows the offline view for the headline browser's selection, not for the story browser's item,
   * and returns when storyView was never built because the edition is 0.
   */
  private void showStoryView()
  {
    if ((headlineBrowser == null)
      || (storyBrowser == null)
      || (storyView == null))
    {
      return;
    }
    Channel feed = headlineBrowser.channel;
    if (feed == null)
    {
      return;
    }
    Headline storyItem = this.headlineBrowser.getSelected();
    if (storyItem == null)
    {
      return;
    }
    this.storyView.channel = feed;
    this.storyView.setStory(headlineBrowser.getSelectedIndex(), storyItem);
    this.storyView.showStory();
    this.setScreen(5);
  }

  /**
   * A first open marks the story read and lowers the channel's unread count once. Example: a
   * channel with 5 unread goes to 4, and opening the same story again leaves 4. The row and the
   * channel are redrawn only after the story is shown.
   */
  private void openHeadline()
  {
    if (this.headlineBrowser == null
      || (storyBrowser == null))
    {
      return;
    }
    Channel feed = this.headlineBrowser.channel;
    if (feed == null)
    {
      return;
    }
    Headline storyItem = this.headlineBrowser.getSelected();
    if (storyItem == null)
    {
      return;
    }
    boolean updRow = false;
    if (!storyItem.read)
    {
      storyItem.read = true;
      feed.setUnreadCount(feed.unreadCount - 1);
      feed.changed = true;
      updRow = true;
    }
    this.storyBrowser.setChannel(feed);
    this.storyBrowser.setItem(this.headlineBrowser.getSelectedIndex(), storyItem);
    this.storyBrowser.updateContent();
    this.setScreen(4);
    if (updRow)
    {
      this.headlineBrowser.updateItem(headlineBrowser.getSelectedIndex(), storyItem, true, true);
      this.channelForm.updateChannel(this.headlineBrowser.channelIndex, feed, true, true);
    }
  }

  /**
   * Runs on a worker for the shown channel and reloads the list after the fetch in every case.
   */
  private void refreshHeadlines()
  {
    if (headlineBrowser == null)
    {
      return;
    }
    Channel feed = headlineBrowser.channel;
    if (feed == null)
    {
      return;
    }
    // refreshing and cancelled are set before the commands are updated, so the screen can offer
    // Stop Refresh while the fetch runs; both are cleared after it.
    settings.refreshing = true;
    settings.cancelled = false;
    headlineBrowser.updateCommands();
    settings.refreshChannel(headlineBrowser.channelIndex, feed, false);
    headlineBrowser.reload();
    // Redraws only if the headline screen is still shown, since the user may have moved away
    // during the fetch.
    if (this.screenId == 3)
    {
      headlineBrowser.redraw();
    }
    settings.refreshing = false;
    settings.cancelled = false;
    headlineBrowser.updateCommands();
  }

  /**
   * Returns false when settings give no channel; otherwise the new channel is appended to the
   * channel list.
   */
  private boolean importFeedUrl(String link, String title)
  {
    Channel feed = settings.addChannel(link, title);
    if (feed == null)
    {
      return false;
    }
    this.channelForm.addChannel(feed);
    return true;
  }

  /**
   * Works like importFeedUrl, but the group is passed to settings.createChannel as well.
   */
  private boolean importChannelItem(ItemRegistry pool, String link, String title)
  {
    Channel feed = settings.createChannel(pool, link, title);
    if (feed == null)
    {
      return false;
    }
    this.channelForm.addChannel(feed);
    return true;
  }

  /**
   * Works from screen 3, using the selected headline, or screen 4, using the current story; any
   * other screen returns. The downloadPodcast call blocks this worker until it returns.
   */
  private void downloadEnclosure()
  {
	  Headline storyItem = null;
    Channel feed = null;
    switch (this.screenId)
    {
      case 3:
        feed = headlineBrowser.channel;
        storyItem = this.headlineBrowser.getSelected();
        break;
      case 4:
        feed = storyBrowser.channel;
        storyItem = storyBrowser.currentItem;
        break;
      default:
        return;
    }
	  if ((feed == null)
	    || (storyItem == null))
    {
	    return;
    }
    settings.cancelled = false;
    // state 1 marks a download in progress for the screens' commands; 0 after it ends, 2 while
    // playing.
    NewsCopier.player.state = 1;
    // Only the story screen refreshes its commands before the download; screen 3 refreshes them
    // afterwards.
    switch (this.screenId)
    {
      case 4:
        storyBrowser.updateCommands();
        break;
      default:
        break;
    }
    settings.downloadPodcast(feed, storyItem);
    NewsCopier.player.state = 0;
    switch (this.screenId)
    {
      case 3:
        headlineBrowser.updateCommands();
        break;
      case 4:
        storyBrowser.updateCommands();
        storyBrowser.updateImage();
        break;
    }
    // On either screen the headline row is redrawn at the story's index in its channel, so its
    // enclosure icon can show the new file state.
    this.headlineBrowser.updateItem(feed.indexOf(storyItem), storyItem, true, true);
  }

  /**
   * Gives the player the stored file's path, the enclosure MIME type and the current screen's
   * displayable, then sets state 2 and refreshes the commands.
   */
  private void playEnclosure()
  {
    Displayable disp = null;
    Headline storyItem = null;
    Channel feed = null;
    switch (this.screenId)
    {
      case 3:
        feed = headlineBrowser.channel;
        storyItem = this.headlineBrowser.getSelected();
        disp = headlineBrowser.list;
        break;
      case 4:
        feed = storyBrowser.channel;
        storyItem = storyBrowser.currentItem;
        disp = storyBrowser.asDisplayable();
        break;
      default:
        return;
    }
    if ((feed == null)
      || (storyItem == null))
    {
      return;
    }
    int index = feed.indexOf(storyItem);
    // The stored file name comes from the channel id and the story's index in that channel, so
    // the same pair must be used to play and to delete.
    String filePath = ChannelManager.podcastFileName(feed.id, index);
    NewsCopier.player.play(filePath, storyItem.enclosureType, disp);
    NewsCopier.player.state = 2;
    switch (this.screenId)
    {
      case 3:
        headlineBrowser.updateCommands();
        break;
      case 4:
        storyBrowser.updateCommands();
        break;
    }
  }

  /**
   * Only screens 3 and 4 stop playback. If stop or the command refresh throws, the exception is
   * swallowed, and state keeps its old value when the throw comes from stop.
   */
  private void stopPlayback()
  {
    try
    {
      switch (this.screenId)
      {
        case 3:
          this.headlineBrowser.getSelected();
          break;
        case 4:
          break;
        default:
          return;
      }
      NewsCopier.player.stop();
      NewsCopier.player.state = 0;
      switch (this.screenId)
      {
        case 3:
          headlineBrowser.updateCommands();
          break;
        case 4:
          storyBrowser.updateCommands();
          break;
      }
    }
    catch (Exception exn)
    {
      return;
    }
  }

  /**
   * Removes the record store named from the channel id and the story index, the same name
   * playEnclosure plays. It then refreshes the commands, the story image on screen 4 and the row
   * icon.
   */
  private void deleteEnclosureFile()
  {
    Headline storyItem = null;
    Channel feed = null;
    switch (this.screenId)
    {
      case 3:
        feed = headlineBrowser.channel;
        storyItem = this.headlineBrowser.getSelected();
        break;
      case 4:
        feed = storyBrowser.channel;
        storyItem = storyBrowser.currentItem;
        break;
      default:
        return;
    }
    if ((feed == null)
      || (storyItem == null))
    {
      return;
    }
    int index = feed.indexOf(storyItem);
    String filePath = ChannelManager.podcastFileName(feed.id, index);
    RecordStoreHelper.removeStore(filePath);
    switch (this.screenId)
    {
      case 3:
        headlineBrowser.updateCommands();
        break;
      case 4:
        storyBrowser.updateCommands();
        storyBrowser.updateImage();
        break;
    }
    this.headlineBrowser.updateItem(feed.indexOf(storyItem), storyItem, true, true);
  }

  /**
   * saveAndReset is used on exit, while pauseApp and refreshAllChannels use save(true).
   */
  private void saveSettings()
  {
    NewsCopier.settings.saveAndReset();
  }

  /**
   * Runs on a worker started by startLoadChannels and rebuilds the list rows with the unread-only
   * setting.
   */
  private boolean loadChannels()
  {
    NewsCopier.settings.load();
    this.channelForm.reloadItems(settings.unreadChannelsOnly);
    return true;
  }

  /**
   * Deletes the selected channel's files, removes it from settings and then removes its row. The
   * result is false when a browser or the selection is missing or any step throws, and steps
   * already done stay done.
   */
  private boolean deleteChannelNow()
  {
    if ((channelForm == null)
      || (headlineBrowser == null))
    {
      return false;
    }
    boolean ret = true;
    try
    {
      Channel feed = channelForm.getSelectedChannel(settings.unreadChannelsOnly);
      if (feed == null)
      {
        return false;
      }
      settings.deleteChannelFiles(feed);
      settings.removeChannel(feed);
      this.channelForm.removeChannel(this.channelForm.getSelectedIndex());
    }
    catch (Exception exn)
    {
      ret = false;
    }
    return ret;
  }

  /**
   * Saves first, then refreshes each non-null channel of each group in order, with a running index
   * across groups. Example: groups of 2 and 3 channels get the indexes 0 to 1 and then 2 to 4.
   * After a cancel the inner loop stops, each later group breaks at its first check, and the
   * last-updated date is still set.
   */
  private boolean refreshAllChannels()
  {
    settings.save(true);
    Vector pools = settings.groups;
    if (pools == null)
    {
      return false;
    }
    settings.refreshing = true;
    settings.cancelled = false;
    channelForm.refreshCommands();
    int channelIndex = 0;
    for (int i = 0; i < ChannelManager.countGroups(pools); i++)
    {
      ItemRegistry pool = ChannelManager.groupAt(i, pools);
      if (pool == null)
      {
        continue;
      }
      for (int j = 0; j < pool.count(); j++)
      {
        if (settings.cancelled)
        {
          break;
        }
        Channel feed = pool.get(j);
        if (feed == null)
        {
          continue;
        }
        settings.refreshChannel(channelIndex, feed, false);
        channelIndex += 1;
      }
    }
    settings.refreshing = false;
    settings.cancelled = false;
    channelForm.refreshCommands();
    settings.setLastUpdated(new Date());
    return true;
  }

  /**
   * Runs on a worker from Show: it makes sure the selected channel has headlines, gives the
   * channel to the headline browser and shows screen 3.
   */
  private void openChannel()
  {
    if ((channelForm == null)
      || (headlineBrowser == null))
    {
      return;
    }
    Channel feed = channelForm.getSelectedChannel(settings.unreadChannelsOnly);
    if (feed == null)
    {
      return;
    }
    if (!settings.hasChannelFile(feed))
    {
      // A channel already marked as failed is not fetched again; it is shown with whatever
      // headlines it holds.
      if (!feed.hasErrors)
      {
        settings.refreshChannel(channelForm.getSelectedIndex(), feed, false);
      }
    }
    else if (feed.getCount(true) == 0)
    {
      settings.parseChannel(feed, feed.fileName, false);
    }
    this.headlineBrowser.setChannel(channelForm.getSelectedIndex(), feed);
    this.headlineBrowser.reload();
    this.setScreen(3);
  }

  /**
   * Returns false and leaves screenId unchanged when the target form was never built or the number
   * is outside 0 to 5.
   */
  private boolean setScreen(int screen)
  {
    if (screen == 0)
    {
      if (this.splashForm == null)
      {
        return false;
      }
      this.splashForm.display();
    }
    else if (screen == 1)
    {
      if (this.startupForm == null)
      {
        return false;
      }
      this.startupForm.show(this);
    }
    else if (screen == 2)
    {
      if (this.channelForm == null)
      {
        return false;
      }
      this.channelForm.display();
    }
    else if (screen == 3)
    {
      if (this.headlineBrowser == null)
      {
        return false;
      }
      this.headlineBrowser.show();
    }
    else if (screen == 4)
    {
      if (this.storyBrowser == null)
      {
        return false;
      }
      this.storyBrowser.display();
    }
    else if (screen == 5)
    {
      if (getEdition() != 0)
      {
        if (this.storyView == null)
        {
          return false;
        }
        this.storyView.display();
      }
    }
    else
    {
      return false;
    }
    // screenId changes only after the screen's show call, so handlers that branch on it see the
    // new screen from here on.
    this.screenId = screen;
    return true;
  }
}
