package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import nc.NewsCopier;

//shows a single chosen story.
public final class StoryForm extends Form 
{    
    // class member vars
    public Channel channel;
    private Headline story;
    private int index;

    private StringItem titleItem;
    private StringItem bodyItem;
    private ImageItem imageItem;

    // commands that are shown or hidden depending on navigation
    private Command nextCommand;
    private Command previousCommand;

    public StoryForm(String title) {

        // a default title/caption for the form.
        // It will be changed/adjusted when the
        // story is actually loaded/displayed.
        super(title);
        // Sets index to -1, so showStory does nothing until setStory and channel are set.
        resetFields();
    }
    
    public final boolean buildForm(CommandListener cmdlsnr) 
    {
        try
        {
            // create
            this.createItems();
            this.createCommands(cmdlsnr);            
        }
        catch (Exception e)
        {
            // Build errors are swallowed and true is still returned.
        }

        return true;
    }
    
    public final boolean display()
    {
        // display the element
        NewsCopier.display.setCurrent(this);
        return true;
    }
    
    public final Displayable asDisplayable() 
    {
        return this;
    }
    
    public final void setStory(int index, Headline headline) 
    {
        this.index = index;
        // Only sets the title; nothing is loaded until showStory is called.
        this.story = headline;

        // set the title of this form to the headlines title
        if ((this.story != null) && (this.story.title != null))
                setTitleSafely(this.story.title);
    }
    
    public final void showStory() 
    {
        try
        {
            String title        = "";
            String caption      = "";
            String body         = "";
            String fileName     = "";

            // must have channel and headline...
            if ((channel == null) || (this.story == null)) return;

            // rebuild the form items
            deleteAll();
            this.createItems();

            // determine the filename to load/store story.
            fileName = ChannelManager.storyFileName(channel.id, index);

            // ensure it exists
            if (!RecordStoreHelper.hasStore(fileName)) return;

            // stores story read from file.
            StringHolder fileString = new StringHolder();
            if (!RecordStoreHelper.loadText(fileName, fileString)) return;
            StringHolder titleHolder = new StringHolder();
            StringHolder captionHolder = new StringHolder();
            StringHolder bannerHolder = new StringHolder();

            // parse the story into its constituent parts...
            body = HtmlExtractor.parsePage(fileString.value, this.story.title, titleHolder, captionHolder,
                                   bannerHolder);
            title = titleHolder.value;
            caption = captionHolder.value;
            // set the title of the form when the full html content is parsed
            if (title != "") {
                setTitleSafely(title);
            }

            //set form title and body text 
            if (NewsCopier.isLicensed()) 
            {
                // caption text...
                if (caption != "") {
                    titleItem.setText(caption);
                }

                //body - story text...
                bodyItem.setText(body);
            }
            else 
            {
                StringBuffer fullText = new StringBuffer();

                // caption text...
                if (caption != "") 
                {
                    fullText.append(caption);
                    fullText.append("\n\n");
                }

                // append body - story text...
                fullText.append(body);

                titleItem.setText(fullText.toString());
            }

            // Update the image...
            fileName = ChannelManager.storyImageFileName(channel.id, index, 0);
            loadImage(fileName);

            // update the nav commands...
            updateNavCommands();
        }
        catch (Exception e)
        {
        }
    }
    
    // Class methods. 

    private void resetFields()
    {
        channel     = null;
        story       = null;
        index       = -1;
        bodyItem    = null;
        nextCommand = null;
        previousCommand = null;
    }

    /**
     * The item order depends on the license, and showStory fills them to match.
     */
    private void createItems()
    {
        try
        {
            titleItem = new StringItem(null, null, Item.PLAIN);
            titleItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_LEFT);
            if (NewsCopier.isLicensed()) NewsCopier.setItemFontStyle(titleItem, true, Font.STYLE_BOLD, false, 0);
            
            bodyItem = new StringItem(null, null, Item.PLAIN);
            bodyItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_LEFT);
            
            // Create the item that holds the story image
            imageItem = new ImageItem(null, null, Item.LAYOUT_LEFT, "");
            imageItem.setLayout(Item.LAYOUT_2);
            
            // Append the caption of the story.
            append(titleItem);

            if (NewsCopier.isLicensed())
            {
                // newline...
                append(new StringItem(null, "\n", Item.PLAIN));
                // Append the story image.
                append(imageItem);
                // newline...
                append(new StringItem(null, "\n", Item.PLAIN));
                // Append the story text.
                append(bodyItem);
            }
            else
            {
                // Append the story image.
                append(imageItem);
            }
        }
        catch (Exception e)
        {
        }
    }

    private void createCommands(CommandListener cmdlsnr) 
    {
        if (NewsCopier.getPlatform() == 0)
        {
            this.nextCommand    = new Command("Next", "Next Story", Command.SCREEN, 0);
            this.addCommand(this.nextCommand);
            this.previousCommand = new Command("Previous", "Previous Story", Command.SCREEN, 1);
            this.addCommand(this.previousCommand);
            this.addCommand(new Command("Read Online", "Read Story Online", Command.SCREEN, 2));
            this.addCommand(new Command("Back", "Back", Command.EXIT, 0));
        }
        else 
        {
            this.addCommand(new Command("Back", "Back", Command.EXIT, 0));
            this.nextCommand = new Command("Next", "Next Story", Command.SCREEN, 0);
            this.addCommand(this.nextCommand);
            this.previousCommand = new Command("Previous", "Previous Story", Command.SCREEN, 1);
            this.addCommand(this.previousCommand);
            this.addCommand(new Command("Read Online", "Read Story Online", Command.SCREEN, 2));
        }
        
        setCommandListener(cmdlsnr);
    }
    
    //enables or disables the Next and Previous commands depending upon whether or not
    //there is a next or previous item.
    private void updateNavCommands()
    {
        Headline adjacent = null;

        // platform specific
        if (NewsCopier.getPlatform() == 0)
        {
            // anything next?
            adjacent = NewsCopier.midlet.findAdjacentHeadline(false);
            if (adjacent != null)
            {
                this.addCommand(this.nextCommand);
            }
            else
            {
                this.removeCommand(this.nextCommand);
            }

            // anything prev?
            adjacent = NewsCopier.midlet.findAdjacentHeadline(true);
            if (adjacent != null)
            {
                this.addCommand(this.previousCommand);
            }
            else
            {
                this.removeCommand(this.previousCommand);
            }
        }
        else 
        {
            // anything next?
            adjacent = NewsCopier.midlet.findAdjacentHeadline(false);
            if (adjacent != null)
            {
                this.addCommand(this.nextCommand);
            }
            else
            {
                this.removeCommand(this.nextCommand);
            }

            // anything prev?
            adjacent = NewsCopier.midlet.findAdjacentHeadline(true);
            if (adjacent != null)
            {
                this.addCommand(this.previousCommand);
            }
            else
            {
                this.removeCommand(this.previousCommand);
            }
        }
    }

    /**
     * Null titles are ignored and setTitle errors are swallowed.
     */
    private void setTitleSafely(String newTitle) 
    {
        if (newTitle == null) return;

        try 
        {
            setTitle(newTitle);
        }
        catch (Exception exp)
        {
        }
    }
    
    /**
     * Tries the story image first, then the embedded image name; the image is cleared if neither
     * loads.
     */
    private void loadImage(String imageFileName) 
    {
        try 
        {
            Image image;
    
            //check to see if image exists
            image = NewsCopier.loadResourceImage(imageFileName);

            if (image != null)
            {
                // save reference to the image
                imageItem.setImage(image);
            }
            else 
            {
                // get image file
                imageFileName = ChannelManager.embedImageFileName(channel.id, index, 0);

                // get image
                image = NewsCopier.loadResourceImage(imageFileName);

                if (image != null)
                {
                    imageItem.setImage(image);
                }
            }

            if (image == null)
            {
                // clear prev image
                imageItem.setImage(null);
            }
            
        } // try
        catch (Exception e) 
        {
        }
    }
}
