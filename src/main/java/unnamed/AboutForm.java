/*
 * Builds a read-only about screen and shows it over whatever screen is current. populate creates a
 * logo image and centered text items, appends them with platform-dependent spacers and fonts, and
 * adds an OK command. Only then does it fill in the image, the title, the trial or registered
 * version text and the address label. show remembers the displayable it replaces, and OK switches
 * back to it. On licensed devices the address label is a hyperlink whose default command asks the
 * midlet to open the site. Each populate call appends another set of items and another OK command,
 * so it is meant to run once, before show.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

import nc.NewsCopier;

public final class AboutForm
    extends Form
        implements
            CommandListener,
            ItemCommandListener
{
    private ImageItem     logo;
    private StringItem    header;
    private StringItem    versionLabel;
    private StringItem    copyrightLabel;
    private StringItem    companyLabel;
    private StringItem    linkLabel;
    /**
     * Set by show and restored by OK; it stays null if show was never called, and then OK does
     * nothing.
     */
    private Displayable   previousDisplay;

    public
    AboutForm(String title)
    {
        super(title);
        clearFields();
    }

    private void
    clearFields()
    {
        logo           = null;
        header         = null;
        versionLabel   = null;
        copyrightLabel = null;
        companyLabel   = null;
        linkLabel      = null;
        previousDisplay = null;
    }

    /**
     * The command has type EXIT. Registering this form as listener routes it to
     * commandAction(Command, Displayable), which matches it by its label.
     */
    private void
    addOkCommand()
    {
        addCommand(
            new Command(
                    "OK",
                    "OK",
                    Command.EXIT,
                    0));
        setCommandListener(this);
    }

    /**
     * Always returns true. An exception anywhere in the try block is swallowed, and the form keeps
     * whatever items and texts were added before it.
     */
    public final boolean
    populate()
    {
        try
        {
            int logoLayout;
            int labelLayout;
            // On platform 2 each item ends its own row through LAYOUT_NEWLINE_AFTER and keeps the
            // default font; other platforms rely on centering, explicit newline spacer items and
            // the font styles set below.
            if (NewsCopier.getPlatform() == 2)
            {
                logoLayout  = Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER;
                labelLayout = Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER;
            }
            else
            {
                logoLayout  = Item.LAYOUT_2 | Item.LAYOUT_CENTER;
                labelLayout = Item.LAYOUT_2 | Item.LAYOUT_CENTER;
            }

            // Created without an image; the image is loaded and set at the end, after the item is
            // already on the form.
            logo =
                new ImageItem(
                    null,
                    null,
                    ImageItem.LAYOUT_CENTER,
                    "");
            logo.setLayout(logoLayout);

            header =
                new StringItem(
                    null,
                    null,
                    StringItem.PLAIN);
            header.setLayout(labelLayout);
            if (NewsCopier.getPlatform() != 2)
            {
                NewsCopier.setItemFontStyle(
                    header,
                    true,
                    Font.STYLE_BOLD,
                    false,
                    0);
            }
            
            versionLabel =
                new StringItem(
                    null,
                    null,
                    StringItem.PLAIN);
            versionLabel.setLayout(labelLayout);
            if (NewsCopier.getPlatform() != 2)
            {
                NewsCopier.setItemFontStyle(
                    versionLabel,
                    true,
                    Font.STYLE_ITALIC,
                    true,
                    Font.SIZE_SMALL);
            }

            copyrightLabel =
                new StringItem(
                    null,
                    null,
                    StringItem.PLAIN);
            copyrightLabel.setLayout(labelLayout);

            companyLabel =
                new StringItem(
                    null,
                    null,
                    StringItem.PLAIN);
            companyLabel.setLayout(labelLayout);

            // Only a licensed device gets a selectable hyperlink with a default command; otherwise
            // the label is plain text with no command, so selecting it does nothing.
            if (NewsCopier.isLicensedOnDevice())
            {
                linkLabel =
                    new StringItem(
                        null,
                        null,
                        StringItem.HYPERLINK);
                linkLabel.setLayout(labelLayout);
                if (NewsCopier.getPlatform() != 2)
                {
                    NewsCopier.setItemFontStyle(
                        linkLabel,
                        true,
                        Font.STYLE_UNDERLINED,
                        false,
                        0);
                }
                // The label and long label here are the two strings commandAction(Command, Item)
                // checks before opening the site.
                linkLabel.setDefaultCommand(
                    new Command(
                            "Show Link",
                            "Show this Link",
                            Command.ITEM,
                            1));
                linkLabel.setItemCommandListener(this);
            }
            else
            {
                linkLabel =
                    new StringItem(
                        null,
                        null,
                        StringItem.PLAIN);
                linkLabel.setLayout(labelLayout);
            }

            append(logo);
            if (NewsCopier.getPlatform() != 2)
                append(new StringItem(null, "\n", StringItem.PLAIN));

            append(header);
            append(versionLabel);
            append(new StringItem(null, "\n", StringItem.PLAIN));
            append(copyrightLabel);
            append(companyLabel);
            // This spacer before the address label is added only on platforms other than 1 and 2.
            if ((NewsCopier.getPlatform() != 2) &&
                (NewsCopier.getPlatform() != 1))
            {
                append(new StringItem(null, "\n", StringItem.PLAIN));
            }

            append(linkLabel);

            addOkCommand();

            logo.setImage(
                NewsCopier.loadImage(
                    NewsCopier.logoPathFor(this)));
            header.setText(NewsCopier.getTitle());

            // Example: mode 0 gives "Trial version 2.0"; any other mode value gives "Registered
            // version 2.0".
            StringBuffer version = new StringBuffer();
            if (NewsCopier.getMode() == 0)
                version.append("Trial");
            else
                version.append("Registered");
            version.append(" ");
            version.append("version");
            version.append(" ");
            version.append("2.0");
            versionLabel.setText(version.toString());

            copyrightLabel.setText("Copyright \u00a9 2005-2007");
            companyLabel.setText("Exampleware Ltd.");

            // A wide display gets the longer form of the address text; narrower displays get the
            // shorter form.
            if (NewsCopier.isWideDisplay(this))
                linkLabel.setText("www.exampleware.example");
            else
                linkLabel.setText("exampleware.example");
        }
        catch (Exception e) { /* empty catch */ }

        return true;
    }

    public final boolean
    show()
    {
        // The current displayable is captured before the switch, so OK returns to the screen that
        // was up when show was called.
        previousDisplay = NewsCopier.display.getCurrent();
        NewsCopier.display.setCurrent(this);
        return true;
    }

    public final void
    commandAction(
        Command cmd,
        Displayable disp)
    {
        String cmdStr;
        // Commands are matched by label, not by object identity; any other label is ignored.
        if ((cmdStr = cmd.getLabel()).equals("OK") ||
            cmdStr.equals("OK"))
        {
            returnToPrevious();
        }
    }

    public final void
    commandAction(
        Command cmd,
        Item    item)
    {
        String cmdStr;
        if ((cmdStr = cmd.getLabel()).equals("Show Link") ||
            cmdStr.equals("Show this Link"))
        {
            // Only the hyperlink's default command reaches here, and only on licensed devices,
            // because that item is the only one given this listener.
            NewsCopier.midlet.openUrl("http://www.exampleware.example");
        }
    }

    private void
    returnToPrevious()
    {
        if (previousDisplay != null)
            NewsCopier.display.setCurrent(previousDisplay);
    }
}
