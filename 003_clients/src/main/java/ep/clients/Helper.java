package ep.clients;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Text helpers of the client.
 */
public class Helper
{
    public static String throwable2String(Throwable t)
    {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /** left-pads with '0' to two characters: "7" gives "07", "" gives "00" */
    public static String fillToLength2(String s)
    {
        while (s.length() < 2)
            s = "0" + s;
        return s;
    }

    public static String fillToLength2(int value)
    {
        return fillToLength2(String.valueOf(value));
    }
}
