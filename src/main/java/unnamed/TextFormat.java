package unnamed;

/**
 * Fills a "%s" in a pattern, since CLDC has no String.format.
 */
public final class TextFormat
{
    public static String format(String pattern, String value)
    {
        // Only the first "%s" is filled: format("Day %s of %s", "3") gives "Day 3 of %s". A
        // pattern without "%s" comes back unchanged.
        int pos = pattern.indexOf("%s");

        if (pos == -1)
            return pattern;

        StringBuffer buffer = new StringBuffer();
        buffer.append(pattern.substring(0, pos));
        buffer.append(value);
        buffer.append(pattern.substring(pos + 2));

        return buffer.toString();
    }
}
