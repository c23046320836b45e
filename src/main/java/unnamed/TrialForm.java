/*
 * Shows the evaluation screen at startup: the logo, a text built from the trial state and the day
 * count, and the commands that state allows. buildLayout has to run before show, because show
 * writes into textItem and adds commands created there. setState and setDay should come before
 * show, since show reads both once to build its text.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import nc.NewsCopier;

// shows the state of the evaluation at startup.
public final class TrialForm extends Form 
{    
    // the logo
    private ImageItem imageItem;
    // state text
    private StringItem textItem;
    // trial state from TrialChecker.checkTrial and the days used
    private int state;
    private int day;

    private Command continueCommand;
    private Command buyCommand;
    private Command exitCommand;

    // class methods
    public TrialForm(String title) 
    {
        super(title);
        // -1 matches none of the states show checks for. A form shown without setState therefore
        // gets the could-not-be-checked text and no Continue command.
        state = -1;
        day = 0;
    }
    
    public final boolean buildLayout() 
    {
        imageItem = new ImageItem(null, null, Item.LAYOUT_CENTER, "");
        imageItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_CENTER);
        textItem = new StringItem(null, null, Item.PLAIN);

        this.append(imageItem);
        // This line-break item leaves a blank line between the logo and the text.
        this.append(new StringItem(null, "\n", StringItem.PLAIN));
        this.append(textItem);

        continueCommand = new Command("Continue", "Continue", Command.ITEM, 0);
        buyCommand = new Command("Buy Now", "Buy Now", Command.SCREEN, 1);
        exitCommand = new Command("Exit", "Exit", Command.EXIT, 0);

        // The logo is loaded once here; show never changes it.
        imageItem.setImage(NewsCopier.loadImage(NewsCopier.logoPathFor(this)));
        return true;
    }

    public final void setState(int value)
    {
        state = value;
    }

    public final void setDay(int value)
    {
        day = value;
    }
    
    /**
     * Continue is offered only while the evaluation runs (states 1 and 3); once it is over, or
     * could not be checked, only Buy Now and Exit remain.
     */
    public final boolean show(CommandListener cmdlsnr) 
    {
        // The 15-day length is a literal in both texts. For example, state 3 with day 4 reads "You
        // are evaluating <title>: this is day 4 of your 15-day evaluation."
        StringBuffer text = new StringBuffer();

        if ((state == 1) || (state == 3))
        {
            text.append("You are evaluating ");
            text.append(NewsCopier.getTitle());
            text.append(": this is day ");
            text.append(day);
            text.append(" of your ");
            text.append(15);
            text.append("-day evaluation.");
            this.addCommand(continueCommand);
        }
        else
        {
            if (state == 2)
            {
                text.append("Your ");
                text.append(15);
                text.append("-day evaluation is over (day ");
                text.append(day);
                text.append(").");
            }
            else
            {
                text.append("The evaluation state could not be checked.");
            }
            // Removing Continue matters when show runs again on the same form after the state has
            // changed, because commands stay added between calls.
            this.removeCommand(continueCommand);
        }
        text.append("\n\nIf you want to continue using the program, you must REGISTER it.");
        textItem.setText(text.toString());

        // Buy Now is added in every state. Adding it again on a second show has no effect, because
        // LCDUI ignores a command the screen already holds.
        this.addCommand(buyCommand);
        // As on the other screens, platform 1 gets no Exit command.
        if (NewsCopier.getPlatform() != 1)
        {
            this.addCommand(exitCommand);
        }
        this.setCommandListener(cmdlsnr);

        NewsCopier.display.setCurrent(this);
        return true;
    }
}
