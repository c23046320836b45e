package unnamed;

/**
 * Hands out the XML reader that OpmlLoader parses feeds and OPML files with.
 */
public final class ObjectFactory
{
    public static XmlReader newReader()
    {
        // Returns a new reader on every call; none is shared.
        return new XmlReader();
    }
}
