package unnamed;

/**
 * A feed image's URL and the name it is stored under, as plain strings.
 */
public final class ChannelDraft {
    /** The image URL */
    public String url;

    /** The record-store name of the downloaded image */
    public String fileName;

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
     * Sets both URL and file name to empty strings.
     */
    private void initFields() {
        // Both fields start empty rather than null, so callers can use them without a null check.
        url = "";
        fileName = "";
    }
}
