/*
 * Wraps a RandomAccessFile as an InputStream that returns at most size bytes from the file's
 * current position, so one region of a larger file reads as its own stream. Closing the stream
 * closes the file and then tells a listener.
 */
package pl.evrelia.mbook;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class CustomInputStream extends InputStream {


    /**
     * Bytes still allowed to be read; each read lowers it, and once it is zero or less every read
     * returns -1.
     */
    int size;
    RandomAccessFile file;
    CustomInputStreamListener customInputStreamListener;

    public CustomInputStream(RandomAccessFile file, int size, CustomInputStreamListener customInputStreamListener) {
        this.size = size;
        this.file = file;
        this.customInputStreamListener = customInputStreamListener;
    }

    /**
     * Supplies a no-op listener for callers that don't need close notification.
     */
    public CustomInputStream(RandomAccessFile file, int size) {
        this(file, size, new CustomInputStreamListener() {
            public void closed() {
            }
        });
    }

    public int read() throws IOException {
        // Post-decrement: with size 1 one byte is read and later calls return -1, while size keeps
        // dropping below zero.
        return size-- > 0 ? file.read() : -1;
    }

    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        Utils.log("WILL READ "+byteCount+"  bytes");
        if (size > 0) {
            // Caps the request at what remains, e.g. size 10 and byteCount 4096 reads at most 10
            // bytes.
            byteCount = file.read(buffer, byteOffset, Math.min(byteCount, size));
            if (byteCount >= 0) {
                size -= byteCount;
            } else {
                // The file ended before size was used up, so size is zeroed and later reads end at
                // once.
                size = 0;
            }
        } else {
            byteCount = -1;
        }
        return byteCount;
    }

    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    public void close() throws IOException
    {
        Utils.log("xxxx_ will close input Stream");
        super.close();
        file.close();
        Utils.log("xxxx_ input Stream closed");
        // Runs only after file.close() returns; if closing throws, the listener is not notified.
        customInputStreamListener.closed();
        Utils.log("xxxx_ closed listener notified end");
    }
}
