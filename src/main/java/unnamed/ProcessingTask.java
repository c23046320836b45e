/*
 * Provides empty handlers for an element's start, its end and its character data.
 */
package unnamed;

public class ProcessingTask {

    public void startElement ( String aInput, PairList result ) throws WrappedException
    {

    }

    public void endElement () throws WrappedException
    {
    }

    public void characters ( char[] aData, int aOffset, int aLength ) throws WrappedException
    {
    }
}
