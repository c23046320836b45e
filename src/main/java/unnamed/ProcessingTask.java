package unnamed;

/**
 * Every method here has an empty body and does nothing.
 */
public class ProcessingTask {

    public void process ( String aInput, PairList result ) throws WrappedException
    {

    }

    public void run () throws WrappedException
    {
    }

    public void consume ( char[] aData, int aOffset, int aLength ) throws WrappedException
    {
    }
}
