/*
 * An exception that can hold another exception; when one is held, its message stands in for a
 * missing message of this one, and its text replaces this one's.
 */
package unnamed;

public final class WrappedException extends Exception
{
    private Exception original;

    public WrappedException()
    {
        super();
        original = null;
    }

    public WrappedException(String message)
    {
        super(message);
        original = null;
    }

    public WrappedException(Exception value)
    {
        super();
        original = value;
    }

    public final String getMessage()
    {
        String s = super.getMessage();
        // Only a null message of this exception falls back to the held one's message; an empty
        // message is returned as it is.
        if ((s == null) && (original != null))
            s = original.getMessage();
        return s;
    }

    public final String toString()
    {
        return (original != null) ? original.toString() : super.toString();
    }
}
