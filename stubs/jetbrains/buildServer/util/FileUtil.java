/*
 * Stand-in for the maker's server-side library class of this name: only the member the plug-in
 * calls, written from its callers.
 */
package jetbrains.buildServer.util;

import java.io.Closeable;
import java.io.IOException;

public class FileUtil {

    /**
     * Closes quietly; null is allowed.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
