/*
 * Shows one headline as a form with a title, a date, an image and body text, plus menu commands
 * that change with that headline. buildForm has to run first, because it creates the four items
 * and the optional commands that updateContent, updateCommands and updateImage later fill in or
 * add. The caller sets the channel and the headline with setChannel and setItem. updateContent
 * then decodes the text, strips tags from the summary, and refreshes the image and the set of
 * commands.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import nc.NewsCopier;

//shows a single chosen headline.
public final class ItemForm extends Form 
{    
    // class member vars
    public Channel channel;
    /**
     * The headline on show. It stays null until setItem is called; while it is null, updateContent
     * and updateImage do nothing and updateCommands leaves only Back.
     */
    public Headline currentItem;

    /**
     * Created once in buildForm and reused for every headline, so the form always holds these four
     * items in this order.
     */
    private StringItem titleItem;
    private StringItem dateItem;
    private ImageItem imageItem;
    private StringItem bodyItem;

    // commands that are shown or hidden depending on the headline
    private Command nextCommand;
    private Command previousCommand;
    private Command onlineCommand;
    private Command offlineCommand;
    private Command downloadCommand;
    private Command stopDownloadCommand;
    private Command playCommand;
    private Command stopCommand;
    private Command deleteCommand;

    /**
     * Sets only the screen title; the items and commands stay null until buildForm runs.
     */
    public ItemForm(String title) 
    {
        super(title);
        channel = null;
        currentItem = null;
    }
    
    /**
     * Builds the items and commands once; updateContent fills them for each headline.
     */
    public final boolean buildForm(CommandListener cmdlsnr) 
    {
        // The text starts as null and updateContent sets it. LAYOUT_2 makes the MIDP 2 layout
        // directives apply to the item.
        titleItem = new StringItem(null, null, Item.PLAIN);
        titleItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_LEFT);
        NewsCopier.setItemFontStyle(titleItem, true, Font.STYLE_BOLD, false, 0);

        dateItem = new StringItem(null, null, Item.PLAIN);
        dateItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_LEFT);
        NewsCopier.setItemFontStyle(dateItem, true, Font.STYLE_ITALIC, true, Font.SIZE_SMALL);

        // Created without a picture; updateImage sets one for each headline.
        imageItem = new ImageItem(null, null, Item.LAYOUT_LEFT, "");
        imageItem.setLayout(Item.LAYOUT_2);

        bodyItem = new StringItem(null, null, Item.PLAIN);
        bodyItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_LEFT);

        append(titleItem);
        append(dateItem);
        append(imageItem);
        append(bodyItem);

        // Back is added here once and updateCommands never removes it. The other commands are only
        // created here, and updateCommands adds the ones that fit the headline. At most one
        // priority-4 podcast command is shown at a time, because each switch branch below adds
        // just one of them.
        this.addCommand(new Command("Back", "Back", Command.EXIT, 0));
        this.nextCommand = new Command("Next", "Next Headline", Command.SCREEN, 0);
        this.previousCommand = new Command("Previous", "Previous Headline", Command.SCREEN, 1);
        this.onlineCommand = new Command("Read Online", "Read Story Online", Command.SCREEN, 2);
        this.offlineCommand = new Command("Read Offline", "Read Story Offline", Command.SCREEN, 3);
        this.downloadCommand = new Command("Download Podcast", "Download Podcast", Command.SCREEN, 4);
        this.stopDownloadCommand = new Command("Stop Download", "Stop Download", Command.SCREEN, 4);
        this.playCommand = new Command("Play Podcast", "Play Podcast", Command.SCREEN, 4);
        this.stopCommand = new Command("Stop Podcast", "Stop Podcast", Command.SCREEN, 4);
        this.deleteCommand = new Command("Delete Podcast", "Delete Podcast", Command.SCREEN, 5);

        setCommandListener(cmdlsnr);
        return true;
    }
    
    public final boolean display()
    {
        // Only makes this form the visible screen; it shows whatever updateContent last set.
        NewsCopier.display.setCurrent(this);
        return true;
    }
    
    public final Displayable asDisplayable() 
    {
        return this;
    }

    public final void setChannel(Channel value)
    {
        this.channel = value;
    }
    
    public final void setItem(int index, Headline headline) 
    {
        // the headline list keeps the position; only the headline is needed here
        this.currentItem = headline;
    }
    
    public final void updateContent() 
    {
        // With no headline nothing changes, so the items keep the text of the previous one.
        if (currentItem == null) return;

        // The entities are decoded once, and the result serves as both the screen title and the
        // bold title item.
        String title = TextUtil.decodeEntities(currentItem.title, true, false);
        setTitle(title);
        titleItem.setText(title);
        dateItem.setText(currentItem.getShortDate());
        bodyItem.setText(HtmlExtractor.stripTags(TextUtil.decodeEntities(currentItem.summary, true, false)));
        updateImage();
        updateCommands();
    }

    /**
     * Sets the commands again for the headline shown: the steps that exist, Read Online where it
     * has an address and, in edition 1, Read Offline and the podcast commands for its state.
     */
    public final void updateCommands()
    {
        // Every optional command is removed first, so none is left over from the previous
        // headline. Removing a command the screen does not hold has no effect in LCDUI.
        Command[] optional = { nextCommand, previousCommand, onlineCommand, offlineCommand,
                               downloadCommand, stopDownloadCommand, playCommand, stopCommand, deleteCommand };
        for (int i = 0; i < optional.length; i++)
        {
            this.removeCommand(optional[i]);
        }

        if (currentItem == null) return;

        // false asks for the following headline and true for the preceding one, matching the Next
        // and Previous commands they enable.
        if (NewsCopier.midlet.findAdjacentHeadline(false) != null)
        {
            this.addCommand(nextCommand);
        }
        if (NewsCopier.midlet.findAdjacentHeadline(true) != null)
        {
            this.addCommand(previousCommand);
        }
        // An empty link means there is no address, so Read Online is left off.
        if (currentItem.link.length() > 0)
        {
            this.addCommand(onlineCommand);
        }

        // In edition 0 the menu ends after the navigation and online commands.
        if (NewsCopier.getEdition() == 0) return;

        this.addCommand(offlineCommand);

        // The player state is not tied to a headline here, so a download or playback that is under
        // way shows Stop Download or Stop Podcast for any headline with an enclosure.
        if (currentItem.hasEnclosure())
        {
            // state: 1 while downloading, 2 while playing, 0 otherwise
            switch (NewsCopier.player.state)
            {
                case 1:
                    this.addCommand(stopDownloadCommand);
                    break;
                case 2:
                    this.addCommand(stopCommand);
                    break;
                default:
                    // When the player is idle, a stored podcast file for this channel and headline
                    // offers Play and Delete; without one, only Download is offered.
                    if (NewsCopier.settings.podcastFileExists(channel, currentItem))
                    {
                        this.addCommand(playCommand);
                        this.addCommand(deleteCommand);
                    }
                    else
                    {
                        this.addCommand(downloadCommand);
                    }
                    break;
            }
        }
    }

    public final void updateImage()
    {
        if (currentItem == null) return;

        // The icon path is built from the channel as well as the headline, so the image follows
        // whichever channel setChannel set last.
        imageItem.setImage(NewsCopier.loadImage(NewsCopier.enclosureIconPath(channel, currentItem)));
    }
}
