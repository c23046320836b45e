package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import nc.NewsCopier;

public final class WelcomeForm extends Form 
{    
    // the welcome image
    public ImageItem imageItem;
    // static text
    public StringItem textItem;

    // class methods
    public WelcomeForm(String title) 
    {
        super(title);
        clearFields();
    }
    
    public final boolean buildForm(CommandListener cmdlsnr) 
    {
        try 
        {
            // create items. their type determines the layout.
            imageItem = new ImageItem(null, null, Item.LAYOUT_CENTER, "");
            imageItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_CENTER);
            textItem = new StringItem(null, null, Item.PLAIN);
            // the text is not centered on every platform.
            if (NewsCopier.getPlatform() != 2)
            {
                textItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_CENTER);
            }

            // create items
            this.append(imageItem);
            // A separate newline item keeps the text below the image.
            this.append(new StringItem(null, "\n", StringItem.PLAIN));
            this.append(textItem);

            // create appropriate commands
            createCommands(cmdlsnr);

            // get image
            imageItem.setImage(NewsCopier.loadImage(NewsCopier.logoPathFor(this)));

            // get text
            StringBuffer introText = new StringBuffer();
            introText.append(TextFormat.format("Welcome to %s.\n\n", NewsCopier.getTitle()));
            introText.append("This RSS newsreader puts the latest headlines, weather, sports, business, and entertainment news right in your hands.\n\n");
            introText.append("You just need to select what news feeds (Channels) you are interested in.");
            
            // If the current mode is Evaluation, then the user should be notified
            // of the evaluation period.
            if (NewsCopier.getMode() == 0)
            {
                introText.append("\n\nYou may evaluate the program for ");
                // This must stay in step with the 15-day grace period in TrialChecker.
                introText.append(15);
                introText.append(" days.\n\n");
                introText.append("After that, if you want continue using the program, you must REGISTER it.");
            }

            // on this platform add text to indicate where to continue...
            if (NewsCopier.getPlatform() == 0)
            {
                introText.append("\n\n");
                introText.append("To get started, please press 'Continue'.");
            }
            
            // set text
            textItem.setText(introText.toString());
        } 
        catch (Exception e) 
        {
        }

        // Always returns true, even when building the form fails partway.
        return true;
    }
    
    public final boolean display() 
    {
        // display this element
        NewsCopier.display.setCurrent(this);
        return true;
    }

    // Class methods. 

    // reset the fields to initial values. call in the constructor.
    private void clearFields() 
    {
        imageItem = null;
        textItem = null;
    }

    // creates all the commands for the form and sets the commandListener object
    private void createCommands(CommandListener cmdlsnr)
    {
        if (NewsCopier.getPlatform() == 0) 
        {
            this.addCommand(new Command("Continue", "Continue", Command.ITEM, 0));
            this.addCommand(new Command("Exit", "Exit", Command.EXIT, 0));
        }
        else 
        {
            // As on the channel list, platform 1 gets no Exit command.
            if (NewsCopier.getPlatform() != 1)
            {
                this.addCommand(new Command("Exit", "Exit", Command.EXIT, 0));
            }
            this.addCommand(new Command("Continue", "Continue", Command.ITEM, 0));
        }

        this.setCommandListener(cmdlsnr);
    }
}
