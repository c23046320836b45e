/*
 * Lets the user edit one feed (a Channel) on an LCDUI form and write the edits back. Callers run
 * buildForm once, then setFeed, then show. show remembers the current screen, copies the feed's
 * values into the fields and displays the form. Done or Cancel reach finish: on Done, saveChanges
 * copies differing values into the channel and saves the settings, then the row is refreshed;
 * either way the remembered screen returns. Editions other than 0 add authentication and image
 * options, where the user name, password and pre-download-images items are inserted and removed
 * around two spacer items as checkboxes change.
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

public final class FeedSettingsForm extends Form implements CommandListener, ItemStateListener
{
    private TextField titleField;
    private TextField urlField;
    private StringItem lastUpdatedItem;
    private ChoiceGroup authChoice;
    private TextField userNameField;
    private TextField passwordField;
    private ChoiceGroup showImagesChoice;
    private ChoiceGroup preDownloadImagesChoice;
    private ChoiceGroup preDownloadStoriesChoice;
    private ChoiceGroup preDownloadPodcastsChoice;
    /**
     * Newline items that double as anchors: the user name and password fields go directly above
     * authSpacer, and preDownloadImagesChoice goes directly above imagesSpacer.
     */
    private StringItem authSpacer;
    private StringItem imagesSpacer;
    private Channel feed;
    /**
     * Stays -1 until setFeed runs; finish passes it to refreshChannelRow so the edited row can be
     * redrawn.
     */
    private int feedIndex;
    /**
     * Screen that was current when show ran; finish returns to it.
     */
    private Displayable previousDisplayable;

    public FeedSettingsForm (String title)
    {
        super (title);
        // Starts with feedIndex -1 and no items; buildForm must run before show, since
        // loadFromFeed writes into fields that buildForm creates.
        clearFields ();
    }

    public final boolean buildForm ()
    {
        // Any exception here is caught and ignored, and the method returns true in every case.
        try
        {
            titleField = new TextField ("Title:", null, 80, TextField.ANY);
            titleField.setLayout (Item.LAYOUT_2);

            urlField = new TextField ("URL:", null, 255, TextField.EMAILADDR);
            urlField.setLayout (Item.LAYOUT_2);
            // Replaces the constraint given to the constructor, so the field ends up as a URL
            // field.
            urlField.setConstraints (TextField.URL);

            lastUpdatedItem = new StringItem ("Last updated:", null, StringItem.PLAIN);
            lastUpdatedItem.setLayout (Item.LAYOUT_2);
            NewsCopier.setItemFontStyle (lastUpdatedItem, true, Font.STYLE_ITALIC, true, Font.SIZE_SMALL);

            // Only editions other than 0 create the authentication and image options; in edition 0
            // these fields stay null, and every later use sits behind the same edition check.
            if (NewsCopier.getEdition () != 0)
            {
                authChoice = new ChoiceGroup (null, ChoiceGroup.MULTIPLE);
                authChoice.append ("Requires Authentication", null);

                userNameField = new TextField ("User Name:", null, 255, TextField.ANY);
                userNameField.setLayout (Item.LAYOUT_2);

                passwordField = new TextField ("Passowrd:", null, 255, TextField.PASSWORD);
                passwordField.setLayout (Item.LAYOUT_2);

                showImagesChoice = new ChoiceGroup (null, ChoiceGroup.MULTIPLE);
                showImagesChoice.append ("Show Embedded images", null);

                preDownloadImagesChoice = new ChoiceGroup (null, ChoiceGroup.MULTIPLE);
                preDownloadImagesChoice.append ("Pre-download Embedded images", null);

                preDownloadStoriesChoice = new ChoiceGroup (null, ChoiceGroup.MULTIPLE);
                preDownloadStoriesChoice.append ("Pre-download Stories for Offline reading", null);

                preDownloadPodcastsChoice = new ChoiceGroup (null, ChoiceGroup.MULTIPLE);
                preDownloadPodcastsChoice.append ("Pre-download Podcasts", null);

                // Platform 1 lets long option labels wrap onto several lines; other platforms keep
                // each label on one line.
                if (NewsCopier.getPlatform () == 1)
                {
                    showImagesChoice.setFitPolicy (ChoiceGroup.TEXT_WRAP_ON);
                    preDownloadImagesChoice.setFitPolicy (ChoiceGroup.TEXT_WRAP_ON);
                    preDownloadStoriesChoice.setFitPolicy (ChoiceGroup.TEXT_WRAP_ON);                    
                    preDownloadPodcastsChoice.setFitPolicy (ChoiceGroup.TEXT_WRAP_ON);                    
                }
                else
                {
                    showImagesChoice.setFitPolicy (ChoiceGroup.TEXT_WRAP_OFF);
                    preDownloadImagesChoice.setFitPolicy (ChoiceGroup.TEXT_WRAP_OFF);
                    preDownloadStoriesChoice.setFitPolicy (ChoiceGroup.TEXT_WRAP_OFF);
                    preDownloadPodcastsChoice.setFitPolicy (ChoiceGroup.TEXT_WRAP_OFF);
                }

                authSpacer = new StringItem (null, "\n", StringItem.PLAIN);
                imagesSpacer = new StringItem (null, "\n", StringItem.PLAIN);
            }

            append (titleField);
            append (urlField);
            append (new StringItem (null, "\n", StringItem.PLAIN));

            // Items are appended in this order: auth choice, auth spacer, show images, images
            // spacer, stories, spacer, podcasts, spacer, then last updated. The user name,
            // password and pre-download images items are not appended here; the visibility methods
            // insert them.
            if (NewsCopier.getEdition () != 0)
            {
                append (authChoice);
                append (authSpacer);
                append (showImagesChoice);
                append (imagesSpacer);
                append (preDownloadStoriesChoice);
                append (new StringItem (null, "\n", StringItem.PLAIN));
                append (preDownloadPodcastsChoice);
                append (new StringItem (null, "\n", StringItem.PLAIN));
            }

            append (lastUpdatedItem);

            // Changes the user makes to items reach itemStateChanged, which shows or hides the
            // dependent fields.
            setItemStateListener (this);
            addCommands ();
        }
        catch (Exception e)
        {
        }

        return true;
    }

    public final boolean show ()
    {
        // Recorded before this form is made current, so it holds the screen to go back to.
        previousDisplayable = NewsCopier.display.getCurrent ();

        // Refills the fields from the feed on every showing, which drops edits from an earlier
        // cancelled visit.
        loadFromFeed ();

        NewsCopier.display.setCurrent (this);

        return true;
    }

    public final void setFeed (int index, Channel feed)
    {
        this.feedIndex = index;
        this.feed = feed;
    }

    public final void commandAction (Command command, Displayable screen)
    {
        String label = command.getLabel ();

        // Commands are matched by their label text, so renaming a command in addCommands needs the
        // same change here.
        if ((label.equals ("Done")) || (label.equals ("Done")))
        {
            finish (true);
        }
        else if ((label.equals ("Cancel")) || (label.equals ("Cancel")))
        {
            finish (false);
        }
    }

    public final void itemStateChanged (Item item)
    {
        // Only the two choices that control other items are handled; flags[0] is the single entry
        // each choice holds.
        if (NewsCopier.getEdition () != 0)
        {
            if (item == authChoice)
            {
                boolean flags[] = new boolean[authChoice.size ()];
                authChoice.getSelectedFlags (flags);
    
                setAuthVisible (flags[0]);
            }

            if (item == showImagesChoice)
            {
                boolean flags[] = new boolean[showImagesChoice.size ()];
                showImagesChoice.getSelectedFlags (flags);
    
                setImagesVisible (flags[0]);
            }
        }
    }

    private void clearFields ()
    {
        titleField = null;
        urlField = null;
        lastUpdatedItem = null;
        userNameField = null;
        passwordField = null;
        showImagesChoice = null;
        preDownloadImagesChoice = null;
        preDownloadStoriesChoice = null;
        preDownloadPodcastsChoice = null;
        authSpacer = null;
        imagesSpacer = null;

        feed = null;
        feedIndex = -1;

        previousDisplayable = null;
    }

    private void addCommands ()
    {
        // The only difference between platform 0 and the others is the order in which the two
        // commands are added.
        if (NewsCopier.getPlatform () == 0)
        {
            addCommand (new Command ("Done", "Done", Command.SCREEN, 0));
            addCommand (new Command ("Cancel", "Cancel", Command.EXIT, 0));
        }
        else
        {
            addCommand (new Command ("Cancel", "Cancel", Command.EXIT, 0));
            addCommand (new Command ("Done", "Done", Command.SCREEN, 0));
        }

        setCommandListener (this);
    }

    private void finish (boolean saveChanges)
    {
        // refreshArticleRow runs only when something actually changed and was saved; Cancel or an
        // unchanged form just goes back.
        if ((saveChanges) && (saveChanges ()))
            NewsCopier.midlet.refreshChannelRow (feedIndex, feed);

        // Null when show never ran; in that case the form stays on screen.
        if (previousDisplayable != null)
            NewsCopier.display.setCurrent (previousDisplayable);
    }

    private void loadFromFeed ()
    {
        // With no feed set, the fields keep whatever they already held.
        if (feed == null)
            return;

        titleField.setString (feed.title);
        urlField.setString (feed.url);

        lastUpdatedItem.setText (feed.getDateLabel ());

        if (NewsCopier.getEdition () != 0)
        {
            // The box is ticked only when both user name and password are non-empty; a feed with
            // just one of them opens with the box clear and both fields hidden.
            boolean visible  = (feed.getUserName () != null) && (feed.getUserName ().length () > 0) && (feed.getPassword () != null) && (feed.getPassword ().length () > 0);
    
            authChoice.setSelectedIndex (0, visible);
            userNameField.setString (feed.getUserName ());
            passwordField.setString (feed.getPassword ());
    
            setAuthVisible (visible);

            showImagesChoice.setSelectedIndex (0, feed.isShowImages ());

            // Pre-download images appears ticked only while images are shown, which matches how
            // saveChanges stores it.
            if (feed.isShowImages ())
                preDownloadImagesChoice.setSelectedIndex (0, feed.isPreDownloadImages ());
            else
                preDownloadImagesChoice.setSelectedIndex (0, false);

            setImagesVisible (feed.isShowImages ());

            preDownloadStoriesChoice.setSelectedIndex (0, feed.isPreDownloadStories ());
            preDownloadPodcastsChoice.setSelectedIndex (0, feed.isPreDownloadPodcasts ());
        }
    }

    private boolean saveChanges ()
    {
        String password = null;
        String userName = null;
        String title = "";
        String url = "";
        String showImages = "";
        String preDownloadImages = "";
        String preDownloadStories = "";
        String preDownloadPodcasts = "";
        boolean updated = false;

        if (feed == null)
            return false;

        title = titleField.getString ();
        // The URL is compared and stored after TextUtil.collapseWhitespace, not as typed.
        url = TextUtil.collapseWhitespace (urlField.getString ());

        // In edition 0, only the title and URL decide whether anything is saved.
        if ((title.compareTo (feed.title) != 0) ||
            (url.compareTo (feed.url) != 0))
            updated = true;

        if (NewsCopier.getEdition () != 0)
        {
            boolean flags[] = new boolean[authChoice.size ()];
            authChoice.getSelectedFlags (flags);
    
            // When the box is clear, the credentials become empty strings, so saving removes any
            // stored user name and password even if the hidden fields still hold text.
            if (flags[0])
            {
                userName = userNameField.getString ();
                password = passwordField.getString ();
            }
            else
            {
                userName = "";
                password = "";
            }

            // Each option becomes "Y" or "N" so it can be compared with the feed's current
            // boolean, which is turned into the same letters.
            showImages = "N";
            preDownloadImages = "N";
            preDownloadStories = "N";

            flags = new boolean[showImagesChoice.size ()];
            showImagesChoice.getSelectedFlags (flags);

            if (flags[0])
                showImages = "Y";

            flags = new boolean[preDownloadImagesChoice.size ()];
            preDownloadImagesChoice.getSelectedFlags (flags);

            if (flags[0])
                preDownloadImages = "Y";

            flags = new boolean[preDownloadStoriesChoice.size ()];
            preDownloadStoriesChoice.getSelectedFlags (flags);

            if (flags[0])
                preDownloadStories = "Y";

            flags = new boolean[preDownloadPodcastsChoice.size ()];
            preDownloadPodcastsChoice.getSelectedFlags (flags);
    
            if (flags[0])
                preDownloadPodcasts = "Y";
            else
                preDownloadPodcasts = "N";

            // These checks run only while no difference has been found yet.
            if (!updated)
            {
                if ((userName.compareTo (feed.getUserName ()) != 0) ||
                    (password.compareTo (feed.getPassword ()) != 0) ||
                    (showImages.compareTo (feed.isShowImages () ? "Y" : "N") != 0) ||
                    (preDownloadImages.compareTo (feed.isPreDownloadImages () ? "Y" : "N") != 0) ||
                    (preDownloadStories.compareTo (feed.isPreDownloadStories () ? "Y" : "N") != 0) ||
                    (preDownloadPodcasts.compareTo (feed.isPreDownloadPodcasts () ? "Y" : "N") != 0))
                    updated = true;
            }
        }

        // All values are written back together, not just the ones that changed, and feed.changed
        // is set.
        if (updated)
        {
            feed.setTitle (title);
            feed.url = url;
            feed.changed = true;

            if (NewsCopier.getEdition () != 0)
            {
                feed.setUserName (userName);
                feed.setPassword (password);

                feed.setShowImages (showImages.equals ("Y"));

                // As in loadFromFeed, pre-download images is forced off whenever images are not
                // shown.
                if (showImages.equals ("Y"))
                    feed.setPreDownloadImages (preDownloadImages.equals ("Y"));
                else
                    feed.setPreDownloadImages (false);

                feed.setPreDownloadStories (preDownloadStories.equals ("Y"));
                feed.setPreDownloadPodcasts (preDownloadPodcasts.equals ("Y"));
            }

            // Settings are saved only when something differed; the return value tells finish
            // whether to refresh the row.
            NewsCopier.settings.save (false);
        }

        return updated;
    }

    private void setAuthVisible (boolean visible)
    {
        try
        {
            // Example: with the spacer at 4, showing inserts the password at 4 and then the user
            // name at 4, leaving the user name at 4, the password at 5 and the spacer at 6.
            int last = NewsCopier.indexOfItem (this, authSpacer);

            if (visible)
            {
                // If the two fields are already on the form, insert throws IllegalStateException
                // and the catch ignores it, so showing twice changes nothing.
                insert (last, passwordField);
                insert (last, userNameField);
            }
            else
            {
                Item item;
    
                // Hiding checks only the two slots directly above the spacer and removes them only
                // if they hold these fields. Deleting last - 1 first keeps last - 2 pointing at
                // the same item; with the spacer at 6, slot 5 and then slot 4 are deleted.
                item = get (last - 1);

                if ((item == userNameField) || (item == passwordField))
                    delete (last - 1);
    
                item = get (last - 2);

                if ((item == userNameField) || (item == passwordField))
                    delete (last - 2);
            }
        }
        catch (Exception e)
        {
        }
    }

    private void setImagesVisible (boolean visible)
    {
        try
        {
            int last = NewsCopier.indexOfItem (this, imagesSpacer);

            if (visible)
            {
                // Goes between the show-images choice and imagesSpacer; inserting it a second time
                // while it is already on the form throws, and the catch ignores that.
                insert (last, preDownloadImagesChoice);
            }
            else
            {
                Item item;

                item = get (last - 1);

                // Nothing is removed unless the item directly above the spacer is this choice, so
                // hiding twice does nothing the second time.
                if (item != preDownloadImagesChoice)
                    return;

                delete (last - 1);

            }
        }
        catch (Exception e)
        {
        }
    }
}
