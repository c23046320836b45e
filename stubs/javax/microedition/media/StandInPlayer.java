/*
 * Stand-in for the phone's media system: a Player with no sound device behind it. It reads the
 * whole stream, moves through realize, prefetch and start, tells its listeners of start, stop and
 * close, and prints one line with the content type and the number of bytes when it starts.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class StandInPlayer implements Player
{
    private final String contentType;
    private final int byteCount;
    private final Vector listeners = new Vector();
    private int state = UNREALIZED;

    StandInPlayer(InputStream stream, String contentType) throws IOException
    {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = stream.read(buffer)) != -1)
        {
            data.write(buffer, 0, count);
        }
        this.contentType = contentType;
        this.byteCount = data.size();
    }

    public void realize() throws MediaException
    {
        checkOpen();
        if (state < REALIZED)
            state = REALIZED;
    }

    public void prefetch() throws MediaException
    {
        realize();
        if (state < PREFETCHED)
            state = PREFETCHED;
    }

    public void start() throws MediaException
    {
        prefetch();
        if (state != STARTED)
        {
            state = STARTED;
            System.out.println("StandInPlayer: playing " + contentType + ", " + byteCount + " bytes");
            notifyListeners(PlayerListener.STARTED);
        }
    }

    public void stop() throws MediaException
    {
        checkOpen();
        if (state == STARTED)
        {
            state = PREFETCHED;
            notifyListeners(PlayerListener.STOPPED);
        }
    }

    /**
     * There is no closed check here, unlike MMAPI, where deallocate on a closed player throws
     * IllegalStateException.
     */
    public void deallocate()
    {
        if (state == STARTED || state == PREFETCHED)
            state = REALIZED;
    }

    public void close()
    {
        if (state != CLOSED)
        {
            state = CLOSED;
            notifyListeners(PlayerListener.CLOSED);
        }
    }

    public long setMediaTime(long now) throws MediaException
    {
        checkOpen();
        return 0;
    }

    /**
     * This always returns 0, whereas a real MMAPI Player reports its current media time.
     */
    public long getMediaTime()
    {
        return 0;
    }

    public int getState()
    {
        return state;
    }

    public long getDuration()
    {
        return TIME_UNKNOWN;
    }

    public String getContentType()
    {
        return contentType;
    }

    /**
     * The count is ignored, unlike MMAPI, where 0 throws IllegalArgumentException and a started
     * player throws IllegalStateException.
     */
    public void setLoopCount(int count)
    {
    }

    public void addPlayerListener(PlayerListener listener)
    {
        if (listener != null)
            listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener)
    {
        listeners.removeElement(listener);
    }

    public Control[] getControls()
    {
        return new Control[0];
    }

    public Control getControl(String type)
    {
        return null;
    }

    private void checkOpen()
    {
        if (state == CLOSED)
            throw new IllegalStateException("Player is closed");
    }

    private void notifyListeners(String event)
    {
        for (int i = 0; i < listeners.size(); i++)
        {
            ((PlayerListener)listeners.elementAt(i)).playerUpdate(this, event, null);
        }
    }
}
