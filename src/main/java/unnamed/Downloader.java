package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import nc.NewsCopier;

/**
 * Fetches a feed, image, story page or podcast over HTTP and stores it in the record store.
 */
public final class Downloader
{
    private static String base64Chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    public int errorCode;
    public String details;

    public Downloader()
    {
        errorCode = 0;
        details = "";
    }

    /**
     * Stores the body under fileName, as the text the platform's default encoding gives. Returns
     * false, with errorCode and details set, on a response other than 200, an exception or a
     * cancel; nothing is stored then.
     */
    public final boolean download(String url, String fileName, String userName, String password)
    {
        HttpConnection connection = null;
        InputStream stream = null;

        // Reset first, so details from an earlier call never survive. A success leaves errorCode
        // at 200.
        errorCode = 0;
        details = "";

        try
        {
            connection = (HttpConnection)Connector.open(connectionUrl(url));
            connection.setRequestMethod(HttpConnection.GET);

            // An empty user name sends no header. An empty password still sends one, encoding
            // "name:".
            if (userName != null && userName.length() > 0 && password != null)
            {
                connection.setRequestProperty("Authorization", "Basic " + encodeBase64(userName + ":" + password));
            }

            // errorCode holds the HTTP status here. Below it becomes -1 for a cancel or an
            // exception.
            errorCode = connection.getResponseCode();

            if (errorCode != HttpConnection.HTTP_OK)
            {
                details = connection.getResponseMessage();
                return false;
            }

            stream = connection.openInputStream();

            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count = 0;

            // Stop Download and Stop Refresh set cancelled; it is checked before each read.
            while (!NewsCopier.settings.cancelled && (count = stream.read(buffer)) != -1)
            {
                data.write(buffer, 0, count);
            }

            // A cancel that arrives after the last read still discards the whole body.
            if (NewsCopier.settings.cancelled)
            {
                errorCode = -1;
                details = "Cancelled";
                return false;
            }

            return RecordStoreHelper.saveText(fileName, new String(data.toByteArray()));
        }
        catch (Exception ex)
        {
            errorCode = -1;
            details = ex.toString();
            return false;
        }
        finally
        {
            // Close failures are swallowed so they cannot replace the result already returned.
            try
            {
                if (stream != null)
                {
                    stream.close();
                }
                if (connection != null)
                {
                    connection.close();
                }
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * On platform 0 the transport kept in the settings (0 MDS, 2 direct TCP/IP, 1 WAP gateway) is
     * added as connection parameters; other platforms use the URL as it is.
     */
    private static String connectionUrl(String url)
    {
        if (NewsCopier.getPlatform() != 0)
        {
            return url;
        }

        StringBuffer buffer = new StringBuffer(url);

        // Any other transport value leaves the URL unchanged.
        switch (NewsCopier.settings.transport)
        {
            case 0:
                buffer.append(";deviceside=false");
                break;
            case 2:
                buffer.append(";deviceside=true");
                break;
            case 1:
                buffer.append(";WapGatewayIP=").append(NewsCopier.settings.wapGatewayIp);
                buffer.append(";WapGatewayPort=").append(NewsCopier.settings.wapGatewayPort);
                buffer.append(";WapGatewayAPN=").append(NewsCopier.settings.wapGatewayApn);
                break;
        }

        return buffer.toString();
    }

    /**
     * Base64 as HTTP Basic authentication needs it; CLDC has no encoder of its own.
     */
    private static String encodeBase64(String text)
    {
        byte[] bytes = text.getBytes();
        StringBuffer buffer = new StringBuffer();

        // Each 3 input bytes give 4 characters, and a short last group is padded with "=". "Man"
        // gives "TWFu" and "Ma" gives "TWE=".
        for (int i = 0; i < bytes.length; i += 3)
        {
            // & 0xff turns the signed byte into 0..255 before shifting.
            int b0 = bytes[i] & 0xff;
            int b1 = (i + 1 < bytes.length) ? bytes[i + 1] & 0xff : 0;
            int b2 = (i + 2 < bytes.length) ? bytes[i + 2] & 0xff : 0;

            buffer.append(base64Chars.charAt(b0 >> 2));
            buffer.append(base64Chars.charAt(((b0 & 3) << 4) | (b1 >> 4)));
            buffer.append((i + 1 < bytes.length) ? base64Chars.charAt(((b1 & 15) << 2) | (b2 >> 6)) : '=');
            buffer.append((i + 2 < bytes.length) ? base64Chars.charAt(b2 & 63) : '=');
        }

        return buffer.toString();
    }
}
