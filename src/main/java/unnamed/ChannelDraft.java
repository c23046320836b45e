package unnamed;

/**
 * A channel's title and URL as plain strings.
 */
public final class ChannelDraft {
    /** The channel title */
    public String title;

    /** The channel URL */
    public String url;

    /**
     * Creates and initializes a new ChannelDraft instance.
     */
    public ChannelDraft() {
        initFields();
    }

    /**
     * Resets both strings to empty.
     */
    public final void reset() {
        initFields();
    }

    /**
     * Sets both title and URL to empty strings.
     */
    private void initFields() {
        // Both fields start empty rather than null, so callers can use them without a null check.
        title = "";
        url = "";
    }
}
