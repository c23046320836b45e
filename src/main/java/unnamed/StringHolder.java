package unnamed;

/**
 * Passes a string "by reference": a callee fills value for its caller.
 */
public class StringHolder
{
    /**
     * Starts as an empty string rather than null.
     */
    public String value = "";
}
