/*
 * Glide DataRewinder for ByteBuffer data. Each rewind moves the same buffer back to position 0 so
 * a decoder can read it again from the start, and the nested factory builds one rewinder per
 * buffer.
 */
package app.fetch;

import com.bumptech.glide.load.data.DataRewinder;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class ByteBufferFetcher implements DataRewinder {
    public final ByteBuffer buffer;

    @Override
    public final void cleanup() {
    }

    @Override
    public final Object rewindAndGet() throws IOException {
        ByteBuffer byteBuffer = buffer;
        ((Buffer) byteBuffer).position(0);
        return byteBuffer;
    }

    public ByteBufferFetcher(ByteBuffer byteBuffer) {
        this.buffer = byteBuffer;
    }

    public static final class ByteBufferFactory implements DataRewinder.Factory<ByteBuffer> {
        @Override
        public final DataRewinder build(ByteBuffer byteBuffer) {
            return new ByteBufferFetcher(byteBuffer);
        }

        @Override
        public final Class<ByteBuffer> getDataClass() {
            return ByteBuffer.class;
        }
    }
}
