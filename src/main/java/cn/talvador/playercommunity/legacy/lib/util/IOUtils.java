package cn.talvador.playercommunity.legacy.lib.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {

    /**
     * Copies until the end of in; neither stream is closed.
     */
    public static boolean copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        for (int len; (len = in.read(buffer)) != -1;) {
            out.write(buffer, 0, len);
        }
        out.flush();
        return true;
    }

    /**
     * Null-safe close that ignores IOException.
     */
    public static void safeClose(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

}
