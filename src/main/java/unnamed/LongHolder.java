package unnamed;

/**
 * Passes a long "by reference": a callee fills value for its caller.
 */
public class LongHolder
{
    /**
     * Callers read value after the call; it starts at 0.
     */
    public long value;
}
