package unnamed;

/**
 * Hands out the XML reader that OpmlLoader parses feeds and OPML files with.
 */
public final class ObjectFactory
{
    public static ObjectFactory newInstance()
    {
        return new ObjectFactory();
    }

    public static XmlReader newFeed()
    {
        return new XmlReader();
    }
}
