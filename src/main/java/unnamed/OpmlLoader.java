package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * OPML file parser.
 * Handles opening OPML files from resources or stored text and
 * parsing their XML content with a provided callback handler.
 */
public final class OpmlLoader {
    /** The XML parser instance used to parse the OPML file */
    private XmlReader parser;

    /** The input stream reading from the OPML file */
    private InputStream stream;

    /** Error message from the most recent failed operation */
    public String error;

    /**
     * Creates a new OpmlLoader instance.
     * Initializes the parser and stream to null.
     */
    public OpmlLoader() {
        parser = null;
        stream = null;
        error = "";
    }

    /**
     * Opens an OPML file from the application resources.
     * Creates an XML parser factory and loads the resource file as a stream.
     *
     * @param filename The resource filename to open
     * @return true if the file was successfully opened, false otherwise
     */
    public final boolean openResource(String filename) {
        try {
            // A parser comes from the factory on every open, replacing any previous parser and
            // stream on this loader.
            parser = ObjectFactory.newReader();
            // Returns false when the resource is missing. The parser created above is kept either
            // way.
            stream = getClass().getResourceAsStream(filename);
            if (stream != null) {
                return true;
            }
        } catch (Exception ignorable) {
            error = ignorable.getMessage();
        }

        return false;
    }

    /**
     * Loads OPML text stored under the given name.
     *
     * @param name The name of the stored OPML text
     * @return true if the text was successfully loaded, false otherwise
     */
    public final boolean openStoredText(String name) {
        try {
            StringHolder contentHolder = new StringHolder();
            // The name is looked up in the record store. If nothing is found, error is set and no
            // parser is created.
            if (!RecordStoreHelper.loadText(name, contentHolder)) {
                error = "File not found";
                return false;
            }

            parser = ObjectFactory.newReader();
            // The stored text is converted with the platform default encoding.
            stream = new ByteArrayInputStream(contentHolder.value.getBytes());
            if (stream != null) {
                return true;
            }
        } catch (Exception ex) {
            error = ex.getMessage();
        }

        return false;
    }

    /**
     * Parses the loaded OPML file using the provided handler.
     * The handler receives XML events as the file is parsed.
     *
     * @param handler The ProcessingTask to receive parsed XML events
     * @return true if parsing completed successfully, false on error
     */
    public final boolean parse(ProcessingTask handler) {
        try {
            if (parser == null) {
                return false;
            }

            // parse fails without a stream from a prior open call or without a handler.
            if ((stream == null) || (handler == null)) {
                return false;
            }

            // Failures are reported through the return value, and the message is kept in error.
            parser.parse(stream, handler);
            return true;
        } catch (WrappedException parseEx) {
            error = parseEx.getMessage();
            return false;
        } catch (IOException ioEx) {
            error = ioEx.getMessage();
            return false;
        } catch (IllegalArgumentException illegalArgEx) {
            error = illegalArgEx.getMessage();
            return false;
        }
    }

    /**
     * Searches a PairList for an attribute with the specified name.
     * Case-insensitive comparison is used for attribute names.
     *
     * @param attributes The PairList containing key-value attribute pairs
     * @param attributeName The name of the attribute to find (case-insensitive)
     * @param valueHolder A StringHolder to receive the attribute value
     * @return true if the attribute was found, false otherwise
     */
    public static boolean findAttribute(PairList attributes, String attributeName, StringHolder valueHolder) {
        // Returns the first matching key, comparing names without regard to case. Null keys are
        // skipped. valueHolder is left unchanged when there is no match.
        boolean found = false;
        int index = 0;

        while (index < attributes.size()) {
            String key = attributes.getKey(index);

            if ((key != null) && (key.equalsIgnoreCase(attributeName))) {
                valueHolder.value = attributes.getValue(index);
                found = true;
                break;
            }

            index++;
        }

        return found;
    }
}
