/*
 * Serves game content by URL from either a packed archive or a plain directory. Each instance
 * builds a base URL from its own path in URL-safe Base64, and openStream maps URLs under it to
 * entries. openStream first calls open, which reads the header and index once and records the
 * outcome in state. Archive entries are streamed through EntryStream, decrypted when the header
 * flag says so; otherwise the name is resolved as a file under the path. open and openStream are
 * synchronized on the instance.
 */
package com.brivanix.game.archive;

import android.util.Base64;

import com.brivanix.game.nat.GameLib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.HashMap;

public class GameArchive {
    /**
     * Static, so the native prepare step runs on the first archive open in the process and is
     * skipped for directories and for later opens.
     */
    private static boolean prepared = false;
    public static class Entry {
        public String name;
        public int offset;
        public int size;
    }
    private HashMap<String, Entry> entries;
    private String path;
    /**
     * 0 means not yet opened, 1 a directory, 2 an archive with encrypted entries and 3 an archive
     * with plain entries.
     */
    private int state = 0;
    private String baseUrl;

    public GameArchive(String path) {
        this.path = path;
        this.entries = new HashMap<>();
        this.baseUrl = "http://127.0.0.1/" + Base64.encodeToString(path.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE) + "/";
    }
    public static void loadNativeLib() {
        System.loadLibrary("xwalk");
    }
    /**
     * Returns null when the file is under 16 bytes, when 16 bytes can't be read or when the magic
     * is absent, but throws on an unknown flag byte. The three fields after the flag are
     * little-endian ints.
     */
    private static ArchiveHeader readHeader(RandomAccessFile file) throws IOException {
        long size = file.length();
        if (size < 16) {
            return null;
        }
        byte[] buffer = new byte[16];
        int read = file.read(buffer);
        if (16 != read) {
            return null;
        }
        ByteBuffer b = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
        // magic "ZGF"
        if (b.get() != 'Z' || b.get() != 'G' || b.get() != 'F') {
            return null;
        }
        ArchiveHeader header = new ArchiveHeader();
        byte flag = b.get();
        if (flag == '1') {
            header.encrypted = true;
        } else if (flag == '2') {
            header.encrypted = false;
        } else {
            throw new IOException("no a game file");
        }
        header.count = b.getInt();
        header.dataOffset = b.getInt();
        header.indexLength = b.getInt();
        return header;
    }
    /**
     * Any exception, including the unknown-flag IOException from readHeader, counts as not a game
     * file.
     */
    public static boolean isGameFile(String path) {
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(path, "r");
            ArchiveHeader header = readHeader(file);
            return header != null;
        } catch (Exception e) {

        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                }
            }
        }
        return false;
    }
    public String getIndexUrl() {
        return baseUrl + "index.html";
    }
    public synchronized void open() throws IOException {
        if (state != 0) {
            return;
        }
        File source = new File(path);
        if (source.isDirectory()) {
            state = 1;
            return;
        }
        if (!prepared) {
            GameLib.prepare();
            prepared = true;
        }
        state = 2;
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(path, "r");
            ArchiveHeader header = readHeader(file);
            if (header == null) {
                throw new IOException("no a game file");
            }
            if (!header.encrypted) {
                state = 3;
            }
            readEntries(file, header);
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                }
            }
        }
    }
    /**
     * Index records start right after the header and are read in 128-byte blocks: a 4-byte offset
     * relative to dataOffset, a 4-byte size, a 2-byte name length, 2 skipped bytes, then the name
     * bytes. A name longer than the first block's 116 bytes continues in further blocks, each led
     * by 4 skipped bytes. For example, a 150-byte name uses 116 bytes of the first block and 34 of
     * the second. The decoder is reset for each entry so every name decodes on its own.
     */
    private void readEntries(RandomAccessFile file, ArchiveHeader header) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN);
        file.seek(16);
        FileChannel channel = file.getChannel();
        GameLib lib = new GameLib();
        lib.init();
        try {
            byte[] nameTmp = new byte[128];
            for (int i = 0; i < header.count; ++i) {
                b.clear();
                lib.reset();
                channel.read(b);
                b.flip();
                Entry entry = new Entry();
                entry.offset = b.getInt() + header.dataOffset;
                entry.size = b.getInt();
                int nameSize = b.getShort();
                b.getShort();
                if (nameSize > nameTmp.length) {
                    nameTmp = new byte[nameSize];
                }
                for (int j = 0; j < nameSize; ++j) {
                    if (b.remaining() == 0) {
                        b.clear();
                        channel.read(b);
                        b.flip();
                        b.getInt();
                    }
                    nameTmp[j] = b.get();
                }
                if (header.encrypted) {
                    entry.name = new String(lib.decode(nameTmp, 0, nameSize), 0, nameSize);
                } else {
                    entry.name = new String(nameTmp, 0, nameSize);
                }
                // A later entry with the same name replaces the earlier one.
                this.entries.put(entry.name, entry);
            }
        } finally {
            lib.release();
        }
    }
    private Entry getEntry(String name) {
        return this.entries.get(name);
    }
    /**
     * Compares canonical paths, so dot-dot segments and symlinks are resolved first. The added
     * separator keeps base /a/b from matching /a/bc, while /a/b/c passes.
     */
    private static boolean isInside(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }
    public synchronized InputStream openStream(String url) throws IOException {
        if (!url.startsWith(baseUrl)) {
            return null;
        }
        open();
        String fileName = null;
        String innerName = null;
        // The query string is dropped and the rest is URL-decoded as UTF-8 to give the entry name.
        int i = url.indexOf("?");
        if (i < 0) {
            i = url.length();
        }
        innerName = URLDecoder.decode(url.substring(baseUrl.length(), i), "utf-8");
        // index.htm is kept as a fallback name for requests of index.html.
        if (innerName.equals("index.html")) {
            fileName = "index.htm";
        }
        if (state == 3 || state == 2) {
            Entry entry = getEntry(innerName);
            if (entry == null && fileName != null) {
                entry = getEntry(fileName);
            }
            if (entry != null) {
                // Entries are decrypted only in state 2.
                return new EntryStream(path, entry.offset, entry.size, state == 2);
            }
        }
        // In a directory, index.htm is served only when index.html itself is missing.
        if (fileName != null && !new File(path, innerName).exists()) {
            File file = new File(path, fileName);
            if (file.exists()) {
                return new FileInputStream(file);
            }
        }
        File target = new File(path, innerName);
        // Names that resolve outside the base path are refused as not found.
        if (!isInside(new File(path), target)) {
            throw new FileNotFoundException(innerName);
        }
        return new FileInputStream(target);
    }
}
