/*
 * Buffers bytes in memory and writes them to a file stream that starts fresh, resumes at an offset
 * or appends, while counting every accepted byte in totalBytes. Small writes are copied into the
 * internal buffer and sent to the stream in batches, and a write at least as large as the buffer
 * skips it after a flush. Each chunk sent to the stream is also passed, in the same order, to the
 * optional WriteListener along with the caller-supplied argument.
 */
package com.brivanix.game.download;

import com.brivanix.game.storage.StorageFiles;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

public class BufferedFileWriter {
    /**
     * Number of bytes held at the front of buffer that have not yet been sent to the stream.
     */
    protected int bufferedBytes;
    private OutputStream out = null;
    private WriteListener listener;
    private Object listenerArg;

    protected byte[] buffer;
    /**
     * Starting position plus every count passed to write, including bytes that are still buffered.
     */
    public long totalBytes;
    private byte[] scratch = new byte[8];

    public BufferedFileWriter(File file, int bufferSize, long startOffset, WriteListener listener, Object arg)
            throws FileNotFoundException {
        // Chooses the starting position. For a 1000-byte file, startOffset 400 reopens it at 400
        // with totalBytes 400, while startOffset 1500 appends and sets totalBytes to 1000.
        if (startOffset == 0 || file.length() == 0) {
            totalBytes = 0;
            out = StorageFiles.openOutputStream(file);
        } else if (file.length() > startOffset) {
            totalBytes = startOffset;
            out = StorageFiles.openOutputStreamAt(file, startOffset);
        } else {
            totalBytes = file.length();
            out = StorageFiles.openOutputStream(file, true);
        }
        // A non-positive size falls back to 8192 bytes.
        if (bufferSize <= 0) {
            bufferSize = 8192;
        }
        buffer = new byte[bufferSize];
        this.listener = listener;
        this.listenerArg = arg;
    }

    public synchronized void write(byte[] buffer, int offset, int count) throws IOException {
        ensureOpen();
        if (buffer == null) {
            throw new NullPointerException("buffer == null");
        }
        totalBytes += count;
        // Check to see if the write is going to exceed the buffer
        if (count >= this.buffer.length) {
            // The write would exceed the buffer. Flush the buffer
            // and write directly from the caller's buffer
            flushBuffer();
            out.write(buffer, offset, count);
            if (listener != null) {
                listener.onWrite(listenerArg, buffer, offset, count);
            }
            return;
        }

        if (offset < 0 || offset > buffer.length - count) {
            throw new ArrayIndexOutOfBoundsException("Offset out of bounds: " + offset);
        }
        if (count < 0) {
            throw new ArrayIndexOutOfBoundsException("Length out of bounds: " + count);
        }
        // Flushes when the data would exactly fill the remaining space or overflow it, so the
        // buffer is never left full. With 8192 bytes and 8000 buffered, a 192-byte write flushes
        // first and is then copied to position 0.
        if (count >= (this.buffer.length - bufferedBytes)) {
            // The request will not fit into the rest of the buffer.
            // Flush the buffer.
            flushBuffer();
        }

        System.arraycopy(buffer, offset, this.buffer, bufferedBytes, count);
        bufferedBytes += count;
    }

    private void flushBuffer() throws IOException {
        if (bufferedBytes > 0) {
            out.write(buffer, 0, bufferedBytes);
            if (listener != null) {
                listener.onWrite(listenerArg, buffer, 0, bufferedBytes);
            }
            bufferedBytes = 0;
        }
    }

    public synchronized void flush() throws IOException {
        ensureOpen();
        flushBuffer();
    }

    private void ensureOpen() throws IOException {
        if (buffer == null) {
            throw new IOException("RandomAccessFile is closed");
        }
    }


    /**
     * The finally block closes the stream even when the final flush throws.
     */
    public synchronized void close() throws IOException {
        try {
            flushBuffer();
        } finally {
            out.close();
        }
    }

    public interface WriteListener {
        void onWrite(Object arg, byte[] buf, int offset, int len);
    }
}
