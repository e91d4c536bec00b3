/*
 * Reads one archive entry as a bounded stream. The constructor opens the file read-only, seeks to
 * the entry's offset and sets a byte budget. Each read takes at most that many bytes and passes
 * them through the native decoder when decryption is on. The decoder is set up once per stream and
 * released in close, so callers must close the stream.
 */
package com.brivanix.game.archive;

import com.brivanix.game.nat.GameLib;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class EntryStream extends InputStream {
    private RandomAccessFile file;
    /**
     * Bytes left in the entry; at zero or below, both read methods report end of stream.
     */
    private int remaining;
    private GameLib lib;
    private boolean decrypt;
    public EntryStream(String path, int offset, int size, boolean decrypt) throws IOException {
        this.file = new RandomAccessFile(path, "r");
        this.file.seek(offset);
        this.remaining = size;
        this.lib = new GameLib();
        this.lib.init();
        this.decrypt = decrypt;
    }

    @Override
    public int read() throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        byte[] buf = new byte[1];
        file.read(buf);
        if (this.decrypt) {
            lib.decode(buf, 0, 1);
        }
        --remaining;
        return buf[0] & 0xff;
    }

    @Override
    public int available() throws IOException {
        return this.remaining;
    }

    @Override
    public void close() throws IOException {
        file.close();
        lib.release();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (b == null) {
            throw new NullPointerException();
        }
        else if (off < 0 || len < 0 || len > b.length - off) {
            throw new IndexOutOfBoundsException();
        }
        if (len == 0) {
            return 0;
        }
        if (remaining <= 0) {
            return -1;
        }
        // Clamps the request to the entry's end, so asking for 100 bytes with 30 left reads and
        // returns 30.
        if (remaining < len) {
            len = remaining;
        }
        file.read(b, off, len);
        if (this.decrypt) {
            lib.decode(b, off, len);
        }
        remaining -= len;
        return len;
    }


}
