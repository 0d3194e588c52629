/*
 * Glide Resource that holds either a byte array (kind 0) or a File (kind 1) and reports class and
 * size from whichever it holds. recycle releases nothing.
 */
package app.fetch;

import java.io.File;

import com.bumptech.glide.util.Preconditions;

import com.bumptech.glide.load.engine.Resource;

public final class FileOrBytes implements Resource {
    public final Object payload;
    public final int kind;

    @Override
    public final void recycle() {
    }

    @Override
    public final Class getResourceClass() {
        switch (kind) {
            case 0:
                return byte[].class;
            default:
                return payload.getClass();
        }
    }

    @Override
    public final int getSize() {
        switch (kind) {
            case 0:
                return ((byte[]) payload).length;
            default:
                // A file counts as size 1 whatever its length on disk.
                return 1;
        }
    }

    @Override
    public final Object get() {
        int i = kind;
        Object obj = payload;
        switch (i) {
            case 0:
                return (byte[]) obj;
            default:
                return obj;
        }
    }

    public FileOrBytes(byte[] bytes) {
        this.kind = 0;
        // Null is rejected here, so payload is never null.
        Preconditions.checkNotNull(bytes);
        this.payload = bytes;
    }

    public FileOrBytes(File file) {
        this.kind = 1;
        Preconditions.checkNotNull(file);
        this.payload = file;
    }
}
