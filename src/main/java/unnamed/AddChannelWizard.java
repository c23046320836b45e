package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import nc.NewsCopier;

/**
 * Multi-step wizard for adding new channels.
 *
 * This wizard walks the user through the process of adding one or more
 * new channels to their subscription list. Features:
 * - Choose between importing from OPML list or adding manually
 * - Enter channel title and URL
 * - Cancel or complete the process
 */
public final class AddChannelWizard implements CommandListener {
    /** Current step in the wizard (0=choice, 1=OPML list, 2=manual, 3=no screen) */
    private int step;

    /** Initial form asking how to add channels */
    private WizardForm typeForm;

    /** Form for manually entering channel details */
    private WizardForm manualForm;

    /** Form showing list of channels from OPML to select */
    private WizardForm opmlForm;

    /** The screen to return to when wizard is complete */
    private Displayable returnScreen;

    /**
     * Creates a new AddChannelWizard instance.
     */
    public AddChannelWizard() {
        // All forms stay null until buildForms builds them; until then showStep returns false
        // for steps 0 to 2.
        initFields();
    }

    /**
     * Builds the wizard's forms.
     *
     * @return always true
     */
    public final boolean buildForms() {
        // The title is prefixed with the application title only on platform 0. All three forms
        // share this header.
        String header;
        if (NewsCopier.getPlatform() == 0) {
            header = new StringBuffer(String.valueOf(NewsCopier.getTitle())).append(" - ").append("Add Channel").toString();
        } else {
            header = "Add Channel";
        }

        // Step 0: How to add channels
        typeForm = new WizardForm(header) {
            private StringItem descriptionItem;
            private ChoiceGroup choiceGroup;
            private int selectedIndex;
            public final AddChannelWizard owner;

            {
                owner = AddChannelWizard.this;
                reset();
            }

            public final boolean initContent(CommandListener listener) {
                try {
                    // The description is set later by refresh, so it is created empty.
                    descriptionItem = new StringItem(null, null, Item.PLAIN);
                    descriptionItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_LEFT);

                    // Exactly one option is selected.
                    choiceGroup = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE);
                    choiceGroup.setFitPolicy(ChoiceGroup.TEXT_WRAP_ON);

                    append(descriptionItem);
                    // The blank line is a separate item only when licensed; otherwise refresh puts
                    // the blank lines inside the description text, so the spacing looks the same
                    // either way.
                    if (NewsCopier.isLicensed()) {
                        StringItem spacer = new StringItem(null, "\n", Item.PLAIN);
                        append(spacer);
                    }
                    append(choiceGroup);
                    addCommands(listener);
                } catch (Exception ex) {
                }
                return true;
            }

            public final boolean refresh() {
                try {
                    if (NewsCopier.isLicensed()) {
                        descriptionItem.setText("How do you want to add new Channels?");
                    } else {
                        descriptionItem.setText("How do you want to add new Channels?\n\n");
                    }

                    // The choice group is rebuilt on every refresh, so returning to this step
                    // never duplicates the two options.
                    choiceGroup.deleteAll();
                    choiceGroup.append("Select from a list of known Channels", null);
                    choiceGroup.append("Enter the Channel's URL", null);
                    // This restores the option chosen on the last Next; it starts at 0 (the
                    // known-channels list).
                    choiceGroup.setSelectedIndex(selectedIndex, true);
                } catch (Exception ignorable) {
                }

                NewsCopier.display.setCurrent(this);
                return true;
            }

            public final void onNext() {
                // The choice index maps directly to the wizard step: 0 goes to step 1 (OPML list),
                // 1 goes to step 2 (manual entry).
                selectedIndex = choiceGroup.getSelectedIndex();
                switch (selectedIndex) {
                    case 0:
                        goToStep(owner, 1);
                        break;
                    case 1:
                        goToStep(owner, 2);
                        break;
                    default:
                        break;
                }
            }

            private void reset() {
                descriptionItem = null;
                choiceGroup = null;
                selectedIndex = 0;
            }

            private void addCommands(CommandListener handler) {
                // Only the order in which commands are added differs by platform. commandAction
                // dispatches on the short label, so order does not change behaviour.
                if (NewsCopier.getPlatform() == 0) {
                    addCommand(new Command("Next", "Next Screen", Command.SCREEN, 0));
                    addCommand(new Command("Cancel", "Cancel", Command.EXIT, 0));
                } else {
                    addCommand(new Command("Cancel", "Cancel", Command.EXIT, 0));
                    addCommand(new Command("Next", "Next Screen", Command.SCREEN, 0));
                }
                setCommandListener(handler);
            }
        };
        typeForm.initContent(this);

        // Step 2: Manual entry form
        manualForm = new WizardForm(header) {
            private TextField titleField;
            private TextField urlField;
            public final AddChannelWizard owner;

            {
                owner = AddChannelWizard.this;
                reset();
            }

            public final boolean initContent(CommandListener listener) {
                try {
                    // The title holds at most 80 characters and the URL at most 255.
                    titleField = new TextField("Title:", null, 80, TextField.ANY);
                    urlField = new TextField("URL:", null, 255, TextField.URL);
                    append(titleField);
                    append(urlField);
                    addCommands(listener);
                } catch (Exception ignorable) {
                }
                return true;
            }

            public final boolean refresh() {
                NewsCopier.display.setCurrent(this);
                return true;
            }

            public final boolean onDone() {
                // Character codes in the typed URL are decoded before the channel is added; the
                // title is passed as typed.
                NewsCopier.midlet.addFeedByUrl(TextUtil.decodeCharCodes(urlField.getString()), titleField.getString());
                // Settings are persisted right after the channel is added.
                NewsCopier.settings.save(false);
                return true;
            }

            public final void onPrevious() {
                goToStep(owner, 0);
            }

            private void reset() {
                titleField = null;
                urlField = null;
            }

            private void addCommands(CommandListener handler) {
                if (NewsCopier.getPlatform() == 0) {
                    addCommand(new Command("Done", "Done", Command.SCREEN, 0));
                    // Previous is offered only on platform 0. Other platforms can leave this step
                    // only with Done or Cancel.
                    addCommand(new Command("Previous", "Previous Screen", Command.SCREEN, 1));
                    addCommand(new Command("Cancel", "Cancel", Command.EXIT, 0));
                } else {
                    addCommand(new Command("Cancel", "Cancel", Command.EXIT, 0));
                    addCommand(new Command("Done", "Done", Command.SCREEN, 0));
                }
                setCommandListener(handler);
            }
        };
        manualForm.initContent(this);

        // Step 1: OPML list
        opmlForm = new WizardForm(header) {
            private Vector channels;
            public final AddChannelWizard owner;

            {
                owner = AddChannelWizard.this;
            }

            public final boolean initContent(CommandListener listener) {
                try {
                    addCommands(listener);
                } catch (Exception ignorable) {
                }
                return true;
            }

            public final boolean refresh() {
                try {
                    // The bundled OPML is reloaded on every refresh, so channels subscribed since
                    // the last visit drop out of the list.
                    channels = loadChannels();
                    // The item layout built here must match the import method that onDone picks
                    // for the same platform. Flat layout: one ChoiceGroup per channel. Grouped
                    // layout: one ChoiceGroup per group.
                    if (NewsCopier.getPlatform() == 0) {
                        buildFlatList();
                    } else {
                        buildGroupedList();
                    }
                } catch (Exception ignorable) {
                }
                NewsCopier.display.setCurrent(this);
                return true;
            }

            public final boolean onDone() {
                if (NewsCopier.getPlatform() == 0) {
                    importSelectedFlat();
                } else {
                    importSelectedGroups();
                }
                return true;
            }

            public final void onPrevious() {
                goToStep(owner, 0);
            }

            private void addCommands(CommandListener handler) {
                if (NewsCopier.getPlatform() == 0) {
                    addCommand(new Command("Done", "Done", Command.SCREEN, 0));
                    addCommand(new Command("Previous", "Previous Screen", Command.SCREEN, 1));
                    addCommand(new Command("Cancel", "Cancel", Command.EXIT, 0));
                } else {
                    addCommand(new Command("Cancel", "Cancel", Command.EXIT, 0));
                    addCommand(new Command("Done", "Done", Command.SCREEN, 0));
                }
                setCommandListener(handler);
            }

            // Returns the outline groups parsed from the bundled resource. Returns null if any
            // step throws. If the resource cannot be opened, the result is an empty Vector.
            private Vector loadChannels() {
                Vector groups = null;
                try {
                    groups = new Vector();
                    OpmlLoader opmlLoader = new OpmlLoader();
                    OpmlDocument doc = new OpmlDocument();
                    doc.setOutlines(groups);

                    if (opmlLoader.openResource("/nc/xml/rss_import.opml")) {
                        opmlLoader.parse(doc.handler);
                    }
                } catch (Exception ex) {
                    groups = null;
                }
                return groups;
            }

            private void buildGroupedList() {
                try {
                    // Form items are laid out as: instructions, spacer, then for each non-null
                    // group a header StringItem followed by its ChoiceGroup. importSelectedGroups
                    // walks the form in exactly this order.
                    deleteAll();
                    Image channelIcon = NewsCopier.loadImage("/nc/img/channel_n.png");

                    StringItem instructions = new StringItem(null, null, Item.PLAIN);
                    instructions.setLayout(Item.LAYOUT_2 | Item.LAYOUT_LEFT);
                    instructions.setText(NewsCopier.isWideDisplay(this) ? "Select the Channels to add:" : "Select Channels:");
                    append(instructions);
                    append(new StringItem(null, "\n", Item.PLAIN));

                    // Without parsed channels, the form shows only the instructions.
                    if (channels == null) {
                        return;
                    }

                    for (int groupIdx = 0; groupIdx < ChannelManager.countGroups(channels); groupIdx++) {
                        ItemRegistry channelGroup = ChannelManager.groupAt(groupIdx, channels);
                        if (channelGroup == null) {
                            continue;
                        }

                        StringItem groupHeader = new StringItem(null, null, Item.PLAIN);
                        groupHeader.setLayout(Item.LAYOUT_2 | Item.LAYOUT_LEFT);
                        NewsCopier.setItemFontStyle(groupHeader, true, Font.STYLE_BOLD, false, 0);
                        groupHeader.setText(TextUtil.decodeEntities(channelGroup.name, true, false));
                        append(groupHeader);

                        // Each group allows any number of channels to be ticked. A group whose
                        // channels are all subscribed still gets an empty ChoiceGroup, which keeps
                        // the header/choice pairing intact.
                        ChoiceGroup checkboxes = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
                        if (NewsCopier.getPlatform() == 1) {
                            checkboxes.setFitPolicy(ChoiceGroup.TEXT_WRAP_ON);
                        } else {
                            checkboxes.setFitPolicy(ChoiceGroup.TEXT_WRAP_OFF);
                        }
                        append(checkboxes);

                        for (int chIdx = 0; chIdx < channelGroup.count(); chIdx++) {
                            Channel channel = channelGroup.get(chIdx);
                            if (channel == null) {
                                continue;
                            }

                            // Channels already subscribed are skipped. The import method applies
                            // the same skip, so checkbox positions line up with the remaining
                            // channels.
                            if (NewsCopier.settings.hasChannelUrl(channel.url)) {
                                continue;
                            }

                            checkboxes.append(TextUtil.decodeEntities(channel.title, true, false), channelIcon);
                        }
                    }
                } catch (Exception ex) {
                }
            }

            private void buildFlatList() {
                try {
                    // Form items are laid out as: instructions, spacer, then for each non-null
                    // group a header followed by one single-entry ChoiceGroup per unsubscribed
                    // channel. importSelectedFlat walks the form in this order.
                    deleteAll();
                    Image channelIcon = NewsCopier.loadImage("/nc/img/channel_n.png");

                    StringItem instructions = new StringItem(null, null, Item.PLAIN);
                    instructions.setLayout(Item.LAYOUT_2 | Item.LAYOUT_LEFT);
                    instructions.setText("Select the Channels to add:");
                    append(instructions);
                    append(new StringItem(null, "\n", Item.PLAIN));

                    if (channels == null) {
                        return;
                    }

                    for (int groupIdx = 0; groupIdx < ChannelManager.countGroups(channels); groupIdx++) {
                        ItemRegistry channelGroup = ChannelManager.groupAt(groupIdx, channels);
                        if (channelGroup == null) {
                            continue;
                        }

                        StringItem groupHeader = new StringItem(null, null, Item.PLAIN);
                        groupHeader.setLayout(Item.LAYOUT_2 | Item.LAYOUT_LEFT);
                        NewsCopier.setItemFontStyle(groupHeader, true, Font.STYLE_BOLD, false, 0);
                        groupHeader.setText(TextUtil.decodeEntities(channelGroup.name, true, false));
                        append(groupHeader);

                        for (int chIdx = 0; chIdx < channelGroup.count(); chIdx++) {
                            Channel channel = channelGroup.get(chIdx);
                            if (channel == null) {
                                continue;
                            }

                            if (NewsCopier.settings.hasChannelUrl(channel.url)) {
                                continue;
                            }

                            // Each channel gets its own MULTIPLE ChoiceGroup holding one entry,
                            // which acts as a standalone checkbox.
                            ChoiceGroup checkbox = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
                            if (NewsCopier.getPlatform() == 1) {
                                checkbox.setFitPolicy(ChoiceGroup.TEXT_WRAP_ON);
                            } else {
                                checkbox.setFitPolicy(ChoiceGroup.TEXT_WRAP_OFF);
                            }
                            append(checkbox);
                            checkbox.append(TextUtil.decodeEntities(channel.title, true, false), channelIcon);
                        }
                    }
                } catch (Exception ex) {
                }
            }

            // Re-walks the channel list with the same skips used by buildGroupedList, so that form
            // item indices and checkbox indices match. For example, with groups of 3 and 2
            // channels, the items are at 0, 1 (intro), then 2, 3 for the first group and 4, 5 for
            // the second.
            private void importSelectedGroups() {
                try {
                    ItemRegistry group = null;
                    // skip the instructions and the spacer items
                    int itemIdx = 0;
                    itemIdx++;
                    itemIdx++;

                    if (channels == null) {
                        return;
                    }

                    for (int groupIdx = 0; groupIdx < ChannelManager.countGroups(channels); groupIdx++) {
                        ItemRegistry channelGroup = ChannelManager.groupAt(groupIdx, channels);
                        if (channelGroup == null) {
                            continue;
                        }

                        Item groupItem = get(itemIdx++);
                        StringItem groupHeader = null;
                        if (groupItem instanceof StringItem) {
                            groupHeader = (StringItem) groupItem;
                            if (groupHeader != null) {
                                // The header text is the decoded group name. It selects an
                                // existing settings group or creates one, and selected channels
                                // are added to that group.
                                group = NewsCopier.settings.findOrAddGroup(groupHeader.getText());
                            }
                        } else {
                            group = null;
                        }

                        Item choiceItem = get(itemIdx++);
                        ChoiceGroup checkboxes = null;
                        if (choiceItem instanceof ChoiceGroup) {
                            checkboxes = (ChoiceGroup) choiceItem;
                        } else {
                            checkboxes = null;
                        }

                        if (checkboxes == null) {
                            continue;
                        }

                        // Checkbox flags are indexed only over channels that were not skipped,
                        // hence the separate counter selectionIdx.
                        boolean[] selections = new boolean[checkboxes.size()];
                        checkboxes.getSelectedFlags(selections);

                        int selectionIdx = 0;
                        for (int chIdx = 0; chIdx < channelGroup.count(); chIdx++) {
                            Channel channel = channelGroup.get(chIdx);
                            if (channel == null) {
                                continue;
                            }

                            if (NewsCopier.settings.hasChannelUrl(channel.url)) {
                                continue;
                            }

                            boolean selected = selections[selectionIdx];
                            selectionIdx++;

                            if (!selected) {
                                continue;
                            }

                            NewsCopier.midlet.addChannelItem(group, channel.url, channel.title);
                        }
                    }
                } catch (Exception ex) {
                }
            }

            // Re-walks the channel list with the same skips used by buildFlatList. itemIdx
            // advances once per header and once per listed channel.
            private void importSelectedFlat() {
                try {
                    ItemRegistry group = null;
                    // skip the instructions and the spacer items
                    int itemIdx = 0;
                    itemIdx++;
                    itemIdx++;

                    if (channels == null) {
                        return;
                    }

                    for (int groupIdx = 0; groupIdx < ChannelManager.countGroups(channels); groupIdx++) {
                        ItemRegistry channelGroup = ChannelManager.groupAt(groupIdx, channels);
                        if (channelGroup == null) {
                            continue;
                        }

                        Item groupItem = get(itemIdx++);
                        StringItem groupHeader = null;
                        if (groupItem instanceof StringItem) {
                            groupHeader = (StringItem) groupItem;
                            if (groupHeader != null) {
                                group = NewsCopier.settings.findOrAddGroup(groupHeader.getText());
                            }
                        } else {
                            group = null;
                        }

                        for (int chIdx = 0; chIdx < channelGroup.count(); chIdx++) {
                            Channel channel = channelGroup.get(chIdx);
                            if (channel == null) {
                                continue;
                            }

                            if (NewsCopier.settings.hasChannelUrl(channel.url)) {
                                continue;
                            }

                            Item choiceItem = get(itemIdx++);
                            ChoiceGroup checkbox = null;
                            if (choiceItem instanceof ChoiceGroup) {
                                checkbox = (ChoiceGroup) choiceItem;
                            } else {
                                checkbox = null;
                            }

                            if (checkbox == null) {
                                continue;
                            }

                            // Each ChoiceGroup here holds a single entry, so flag 0 is that
                            // channel's checkbox.
                            boolean[] selections = new boolean[checkbox.size()];
                            checkbox.getSelectedFlags(selections);
                            if (selections[0]) {
                                NewsCopier.midlet.addChannelItem(group, channel.url, channel.title);
                            }
                        }
                    }
                } catch (Exception ex) {
                }
            }
        };
        // All three forms get their items and commands now. Their content is filled in by refresh
        // when a step is shown.
        opmlForm.initContent(this);

        return true;
    }

    /**
     * Starts the wizard flow.
     * Captures the current screen for return navigation and shows first step.
     *
     * @return always true
     */
    public final boolean startAddChannel() {
        // Store current screen for returning later
        if (NewsCopier.getPlatform() == 0) {
            // use the current display
            returnScreen = NewsCopier.display.getCurrent();
        } else {
            // use the channel form's displayable
            returnScreen = NewsCopier.midlet.channelForm.channelList;
        }
        // Show the first step (0 = choice form)
        showStep(0);
        return true;
    }

    /**
     * Handles commands from all wizard screens.
     * Routes command actions to the appropriate handler based on command label.
     *
     * @param command The command that was activated
     * @param displayable The screen displaying the command
     */
    public final void commandAction(Command command, Displayable displayable) {
        // Both the short and the long labels are compared, so dispatch does not depend on which
        // label the device reports.
        String label = command.getLabel();

        if (label.equals("Cancel") || label.equals("Cancel")) {
            // Cancel button - exit wizard without saving
            returnToPrevious();
        } else if (label.equals("Next") || label.equals("Next Screen")) {
            // Next button - advance to next step
            handleNext();
        } else if (label.equals("Previous") || label.equals("Previous Screen")) {
            // Previous button - go back to previous step
            handlePrevious();
        } else if (label.equals("Done") || label.equals("Done")) {
            // Done button - complete wizard and save
            handleDone();
        }
    }

    /**
     * Initializes all form fields to their default states.
     * All references are cleared and step is set to 0.
     */
    private void initFields() {
        step = 0;
        typeForm = null;
        manualForm = null;
        opmlForm = null;
        returnScreen = null;
    }

    /**
     * Displays the appropriate form for the specified step.
     * Each step refreshes its form before displaying it.
     *
     * @param targetStep The step to display (0-3)
     * @return true if the step was successfully displayed, false on error
     */
    private boolean showStep(int targetStep) {
        // Step 3 is accepted and recorded without showing any screen.
        if (targetStep == 0) {
            // Step 0: Type choice form (OPML list or manual entry)
            if (typeForm == null) {
                return false;
            }
            typeForm.refresh();
        } else if (targetStep == 1) {
            // Step 1: OPML channel list form
            if (opmlForm == null) {
                return false;
            }
            opmlForm.refresh();
        } else if (targetStep == 2) {
            // Step 2: Manual entry form (title + URL)
            if (manualForm == null) {
                return false;
            }
            manualForm.refresh();
        } else if (targetStep == 3) {
            // Step 3: accepted, nothing to display
        } else {
            return false;
        }

        // The step is recorded only after the target form has been refreshed and displayed. Next,
        // Previous and Done dispatch on this value.
        step = targetStep;
        return true;
    }

    /**
     * Returns to the screen that was current when the wizard started.
     */
    private void returnToPrevious() {
        if (returnScreen != null) {
            NewsCopier.display.setCurrent(returnScreen);
        }
    }

    /**
     * Handles the Next command by advancing to the next step.
     * Delegates to the current form's onNext() method.
     */
    private void handleNext() {
        // Only step 0 has a Next command.
        switch (step) {
            case 0:
                // On type choice, delegate to typeForm's onNext
                typeForm.onNext();
                break;
            default:
                break;
        }
    }

    /**
     * Handles the Previous command by going back to the previous step.
     * Delegates to the current form's onPrevious() method.
     */
    private void handlePrevious() {
        switch (step) {
            case 0:
                // On first step, there's no previous
                return;
            case 1:
                // From OPML list, go back to typeForm
                opmlForm.onPrevious();
                break;
            case 2:
                // From manual entry, go back to typeForm
                manualForm.onPrevious();
                break;
            default:
                break;
        }
    }

    /**
     * Handles the Done command by completing the wizard.
     * Imports selected channels or saves manual entry, then returns.
     */
    private void handleDone() {
        // After Done, the wizard always returns to the saved screen, even if the step has no done
        // action.
        switch (step) {
            case 1:
                // OPML list step: import selected channels
                if (opmlForm != null) {
                    opmlForm.onDone();
                }
                break;
            case 2:
                // Manual entry step: save the entered channel
                if (manualForm != null) {
                    manualForm.onDone();
                }
                break;
            default:
                break;
        }
        // Return to the previous screen after completing
        returnToPrevious();
    }

    /**
     * Used by the anonymous forms to change the wizard's step.
     */
    public static boolean goToStep(AddChannelWizard wizard, int targetStep) {
        return wizard.showStep(targetStep);
    }

    /**
     * Common type of the wizard's forms, so the step handlers can be called through the fields.
     */
    private abstract static class WizardForm extends Form {
        /**
         * Base for the three step forms. The hooks do nothing by default, so each form overrides
         * only the commands it offers.
         */
        WizardForm(String title) {
            super(title);
        }

        public abstract boolean initContent(CommandListener listener);

        public abstract boolean refresh();

        public void onNext() {
        }

        public boolean onDone() {
            return true;
        }

        public void onPrevious() {
        }
    }
}
