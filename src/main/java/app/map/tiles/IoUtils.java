/*
 * Stream helpers: closing a Closeable while logging an IOException instead of rethrowing it, and
 * copying one stream into another in 8 KB chunks while counting the bytes.
 */
package app.map.tiles;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class IoUtils {

    private static final Logger log = LoggerFactory.getLogger(IoUtils.class);

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                log.error("IO", "Could not close stream", e);
            }
        }
    }

    @SneakyThrows
    public static long copyStream(InputStream inputStream, OutputStream outputStream) {
        long bytesRead = 0;
        byte[] buffer = new byte[8192];
        int bytesCount;
        while ((bytesCount = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesCount);
            bytesRead += bytesCount;
        }
        return bytesRead;
    }
}
