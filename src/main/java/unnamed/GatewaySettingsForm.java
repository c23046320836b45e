/*
 * Lets the user choose how channels are downloaded: by MDS, by direct TCP/IP, or by a WAP gateway
 * with IP, port and APN fields. The choice is stored in NewsCopier.settings. buildUi creates three
 * single-entry multiple-choice groups when the platform is 0 and multiChoice is set, and otherwise
 * one exclusive group with three entries. It also creates the three gateway fields but does not
 * append them. show loads the stored settings into these controls, so buildUi must run first.
 * Selection changes insert or remove the gateway fields at insertIndex; Done saves, Cancel
 * discards, and both return to the previous screen.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import nc.NewsCopier;

public final class GatewaySettingsForm
    extends Form
        implements
            CommandListener,
            ItemStateListener
{
    private StringItem    gatewayHeader;
    /**
     * Used only in the single-group layout and left null in the other.
     */
    private ChoiceGroup   gatewayChoice;
    private TextField     gatewayIpField;
    private TextField     gatewayPortField;
    private TextField     gatewayApnField;
    /**
     * These groups exist only in the multiple-choice layout, and each holds one entry at index 0.
     */
    private ChoiceGroup   mdsChoice;
    private ChoiceGroup   tcpChoice;
    private ChoiceGroup   wapChoice;

    /**
     * Screen captured by show and restored by Done or Cancel; it is null before show, and then
     * this form stays up.
     */
    private Displayable   previousDisplay;
    /**
     * Index of the last spacer item; the gateway fields are inserted there, ahead of that spacer.
     */
    private int           insertIndex;
    /**
     * Together with platform 0 this picks the layout. Every method checks the same condition, so
     * it must not change between buildUi and later calls.
     */
    private boolean       multiChoice;

    public
    GatewaySettingsForm(String title)
    {
        super(title);
        clearFields();
    }

    private void
    clearFields()
    {
        gatewayHeader   = null;
        gatewayChoice   = null;
        gatewayIpField  = null;
        gatewayPortField = null;
        gatewayApnField = null;
        mdsChoice       = null;
        tcpChoice       = null;
        previousDisplay = null;
        insertIndex     = 0;
        multiChoice     = false;
    }

    /**
     * Both layouts add the same Done and Cancel commands; only the order in which they are added
     * differs.
     */
    private void
    addCommands()
    {
        if ((NewsCopier.getPlatform() == 0) && multiChoice)
        {
            addCommand(
                new Command(
                        "Done",
                        "Done",
                        Command.SCREEN,
                        0));
            addCommand(
                new Command(
                        "Cancel",
                        "Cancel",
                        Command.EXIT,
                        0));
        }
        else
        {
            addCommand(
                new Command(
                        "Cancel",
                        "Cancel",
                        Command.EXIT,
                        0));
            addCommand(
                new Command(
                        "Done",
                        "Done",
                        Command.SCREEN,
                        0));
        }
        setCommandListener(this);
    }

    /**
     * Settings are saved before switching back, so the previous screen sees the new values.
     */
    private void
    finishEditing(boolean acceptChanges)
    {
        if (acceptChanges)
            saveSettings();

        if (previousDisplay != null)
            NewsCopier.display.setCurrent(previousDisplay);
    }

    /**
     * Always returns true. An exception anywhere in the try block is swallowed, and the form keeps
     * whatever was appended before it.
     */
    public final boolean
    buildUi()
    {
        try
        {
            gatewayHeader =
                new StringItem(
                    "Download Channels via",
                    null,
                    StringItem.PLAIN);
            gatewayHeader.setLayout(Item.LAYOUT_2);
            NewsCopier.setItemFontStyle(
                gatewayHeader,
                true,
                Font.STYLE_ITALIC,
                true,
                Font.SIZE_SMALL);

            // In the single-group layout, entry indexes 0, 1 and 2 stand for MDS, TCP/IP and WAP;
            // loadSettings, saveSettings and itemStateChanged all rely on that order.
            if ((NewsCopier.getPlatform() == 0) && multiChoice)
            {
                mdsChoice =
                    new ChoiceGroup(
                        null,
                        ChoiceGroup.MULTIPLE);
                mdsChoice.append("Mobile Data System (MDS)", null);

                tcpChoice =
                    new ChoiceGroup(
                        null,
                        ChoiceGroup.MULTIPLE);
                tcpChoice.append("Direct TCP/IP", null);

                wapChoice =
                    new ChoiceGroup(
                        null,
                        ChoiceGroup.MULTIPLE);
                wapChoice.append("WAP Gateway", null);
            }
            else
            {
                gatewayChoice =
                    new ChoiceGroup(
                        null,
                        ChoiceGroup.EXCLUSIVE);
                gatewayChoice.append("Mobile Data System (MDS)", null);
                gatewayChoice.append("Direct TCP/IP",            null);
                gatewayChoice.append("WAP Gateway",              null);
            }
            
            // The gateway fields are created here but not appended; setGatewayFieldsVisible adds
            // and removes them. Each accepts up to 80 characters of any kind, the port included.
            gatewayIpField =
                new TextField(
                    "WAP Gateway IP:",
                    null,
                    80,
                    TextField.ANY);
            gatewayIpField.setLayout(Item.LAYOUT_2);

            gatewayPortField =
                new TextField(
                    "WAP Gateway Port:",
                    null,
                    80,
                    TextField.ANY);
            gatewayPortField.setLayout(Item.LAYOUT_2);

            gatewayApnField =
                new TextField(
                    "WAP Gateway APN:",
                    null,
                    80,
                    TextField.ANY);
            gatewayApnField.setLayout(Item.LAYOUT_2);
            
            append(gatewayHeader);
            append(new StringItem(null, "\n", StringItem.PLAIN));
            if ((NewsCopier.getPlatform() == 0) && multiChoice)
            {
                append(mdsChoice);
                append(tcpChoice);
                append(wapChoice);
            }
            else
            {
                append(gatewayChoice);
            }
            append(new StringItem(null, "\n", StringItem.PLAIN));
            // append returns the new item's index. Example for the single-group layout: header 0,
            // spacer 1, group 2, spacer 3 and this spacer 4, so insertIndex is 4. With the three
            // groups it is 6.
            insertIndex = append(new StringItem(null, "\n", StringItem.PLAIN));

            // Registered only after the items exist, so selection changes reach itemStateChanged.
            setItemStateListener(this);
            addCommands();
        }
        catch (Exception e) { /* empty catch */ }
        
        return true;
    }

    public final boolean
    show()
    {
        // Captured before the switch, so Done or Cancel returns to the screen that was current.
        previousDisplay = NewsCopier.display.getCurrent();
        // Loaded before setCurrent, so the form appears with the stored values and the gateway
        // fields already shown or hidden.
        loadSettings();
        NewsCopier.display.setCurrent(this);
        return true;
    }

    public final void
    commandAction(
        Command cmd,
        Displayable disp)
    {
        String cmdStr;
        // Commands are matched by label; any other label does nothing.
        if ((cmdStr = cmd.getLabel()).equals("Done") ||
            cmdStr.equals("Done"))
        {
            finishEditing(true);
        }
        else if (cmdStr.equals("Cancel") ||
                 cmdStr.equals("Cancel"))
        {
            finishEditing(false);
        }
    }

    public final void
    itemStateChanged(Item item)
    {
        // In the multiple-choice layout the groups act as one exclusive choice. Checking MDS or
        // TCP/IP clears the other two, and unchecking either of those two checks the other, so one
        // stays selected.
        if ((NewsCopier.getPlatform() == 0) && multiChoice)
        {
            if (item == mdsChoice)
            {
                boolean[] flags = new boolean[mdsChoice.size()];
                mdsChoice.getSelectedFlags(flags);
                if (flags[0])
                {
                    tcpChoice.setSelectedIndex(0, false);
                    wapChoice.setSelectedIndex(0, false);
                    setGatewayFieldsVisible(false);
                }
                else
                {
                    tcpChoice.setSelectedIndex(0, true);
                    wapChoice.setSelectedIndex(0, false);
                    setGatewayFieldsVisible(false);
                }
            }
            else if (item == tcpChoice)
            {
                boolean[] flags = new boolean[tcpChoice.size()];
                tcpChoice.getSelectedFlags(flags);
                if (flags[0])
                {
                    mdsChoice.setSelectedIndex(0, false);
                    wapChoice.setSelectedIndex(0, false);
                    setGatewayFieldsVisible(false);
                }
                else
                {
                    mdsChoice.setSelectedIndex(0, true);
                    wapChoice.setSelectedIndex(0, false);
                    setGatewayFieldsVisible(false);
                }
            }
            else if (item == tcpChoice)
            {
                boolean[] flags = new boolean[tcpChoice.size()];
                wapChoice.getSelectedFlags(flags);
                if (flags[0])
                {
                    mdsChoice.setSelectedIndex(0, false);
                    tcpChoice.setSelectedIndex(0, false);
                    setGatewayFieldsVisible(true);
                }
                else
                {
                    mdsChoice.setSelectedIndex(0, true);
                    tcpChoice.setSelectedIndex(0, false);
                    setGatewayFieldsVisible(false);
                }
            }
        }
        else
        {
            if (item == gatewayChoice)
            {
                // Only the WAP entry, at index 2, shows the gateway fields; the other two hide
                // them.
                switch (gatewayChoice.getSelectedIndex())
                {
                case 0:  setGatewayFieldsVisible(false); break;
                case 1:  setGatewayFieldsVisible(false); break;
                case 2:  setGatewayFieldsVisible(true);  break;
                }
            }
        }
    }

    /**
     * Copies settings.transport and the gateway strings into the controls; a transport other than
     * 0, 1 or 2 leaves every control as it was.
     */
    private void
    loadSettings()
    {
        // transport: 0 = MDS, 2 = direct TCP/IP, 1 = WAP gateway
        if (NewsCopier.settings.transport == 0)
        {
            if ((NewsCopier.getPlatform() == 0) && multiChoice)
            {
                mdsChoice.setSelectedIndex(0, true);
                tcpChoice.setSelectedIndex(0, false);
                wapChoice.setSelectedIndex(0, false);
            }
            else
            {
                gatewayChoice.setSelectedIndex(0, true);
            }
            // For MDS and direct TCP/IP the gateway fields are blanked and hidden; the stored
            // gateway strings are not touched.
            gatewayIpField.setString("");
            gatewayPortField.setString("");
            gatewayApnField.setString("");
            setGatewayFieldsVisible(false);
        }
        else if (NewsCopier.settings.transport == 2)
        {
            if ((NewsCopier.getPlatform() == 0) && multiChoice)
            {
                mdsChoice.setSelectedIndex(0, false);
                tcpChoice.setSelectedIndex(0, true);
                wapChoice.setSelectedIndex(0, false);
            }
            else
            {
                gatewayChoice.setSelectedIndex(1, true);
            }
            gatewayIpField.setString("");
            gatewayPortField.setString("");
            gatewayApnField.setString("");
            setGatewayFieldsVisible(false);
        }
        else if (NewsCopier.settings.transport == 1)
        {
            if ((NewsCopier.getPlatform() == 0) && multiChoice)
            {
                mdsChoice.setSelectedIndex(0, false);
                tcpChoice.setSelectedIndex(0, false);
                wapChoice.setSelectedIndex(0, true);
            }
            else
            {
                gatewayChoice.setSelectedIndex(2, true);
            }
            // Only the WAP transport fills the fields from the stored gateway strings and shows
            // them.
            gatewayIpField.setString(NewsCopier.settings.wapGatewayIp);
            gatewayPortField.setString(NewsCopier.settings.wapGatewayPort);
            gatewayApnField.setString(NewsCopier.settings.wapGatewayApn);
            setGatewayFieldsVisible(true);
        }
    }

    /**
     * Maps the selection back to settings.transport. The gateway strings are copied only when WAP
     * is chosen, so picking another transport keeps the old stored values.
     */
    private void
    saveSettings()
    {
        if ((NewsCopier.getPlatform() == 0) && multiChoice)
        {
            if (mdsChoice.getSelectedIndex() == 0)
            {
                NewsCopier.settings.transport = 0;
            }
            else if (tcpChoice.getSelectedIndex() == 0)
            {
                NewsCopier.settings.transport = 2;
            }
            else
            {
                NewsCopier.settings.transport = 1;
                NewsCopier.settings.wapGatewayIp = gatewayIpField.getString();
                NewsCopier.settings.wapGatewayPort = gatewayPortField.getString();
                NewsCopier.settings.wapGatewayApn = gatewayApnField.getString();
            }
        }
        else
        {
            // Entry 0 stores transport 0 and entry 1 stores 2; any other index, entry 2 included,
            // stores 1 together with the field texts.
            if (gatewayChoice.getSelectedIndex() == 0)
            {
                NewsCopier.settings.transport = 0;
            }
            else if (gatewayChoice.getSelectedIndex() == 1)
            {
                NewsCopier.settings.transport = 2;
            }
            else
            {
                NewsCopier.settings.transport = 1;
                NewsCopier.settings.wapGatewayIp = gatewayIpField.getString();
                NewsCopier.settings.wapGatewayPort = gatewayPortField.getString();
                NewsCopier.settings.wapGatewayApn = gatewayApnField.getString();
            }
        }
    }

    /**
     * Inserts the three fields at insertIndex or deletes three items from that index. Deleting
     * shifts later items down, so the same index is deleted three times; with the fields hidden
     * only the trailing spacer stands there, and nothing is deleted. Errors such as an
     * out-of-range index are ignored.
     */
    private void
    setGatewayFieldsVisible(boolean visible)
    {
        try
        {
            int insertAt = insertIndex;

            if (visible)
            {
                // A MIDP Item can belong to only one Form, so inserting fields already on this
                // form throws IllegalStateException at the first insert; the catch below leaves
                // the form unchanged.
                insert(insertAt++, gatewayIpField);
                insert(insertAt++, gatewayPortField);
                insert(insertAt,   gatewayApnField);
            }
            else if (size() > insertAt + 1)
            {
                delete(insertAt);
                delete(insertAt);
                delete(insertAt);
            }
        }
        catch (Exception e) { /* empty catch */ }
    }
}
