package unnamed;

/**
 * Passes an int "by reference": a callee fills value for its caller.
 */
public class IntHolder
{
    /**
     * Callers read value after the call; it starts at 0.
     */
    public int value;
}
