/*
 * Stand-in for the phone's media system (MMAPI Manager). MicroEmulator's own Manager reports no
 * supported content types and its players need a sound card; this one, first on the class path,
 * names the audio types MicroEmulator's createPlayer takes and hands out a StandInPlayer for them.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

public final class Manager
{
    private static final String[] CONTENT_TYPES = { "audio/x-wav", "audio/basic", "audio/mpeg", "audio/midi" };

    public static String[] getSupportedContentTypes(String protocol)
    {
        String[] types = new String[CONTENT_TYPES.length];
        System.arraycopy(CONTENT_TYPES, 0, types, 0, types.length);
        return types;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException
    {
        for (int i = 0; i < CONTENT_TYPES.length; i++)
        {
            if (CONTENT_TYPES[i].equals(type))
            {
                return new StandInPlayer(stream, type);
            }
        }
        // A null type throws here, while MMAPI instead tries to work out the type from the stream.
        throw new MediaException("Unsupported content type: " + type);
    }
}
