/*
 * Builds one packet of a block-by-block transfer of data, cut into 16-byte blocks, and returns it
 * as a byte[] through Callable.call. The index from picks the block. When from equals to, it is
 * the last block and is padded. When from exceeds to, the result is instead a closing packet
 * carrying to and its 16-bit negation. A block packet holds the 2-byte index, the 16 data bytes
 * and a 2-byte checksum over both.
 */
package app.bluetooth.ui;

import com.google.common.primitives.Bytes;
import com.talrobex.mijiabt.ui.activity.DeviceSettingsActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.spongycastle.util.encoders.Hex;

public final class BlockChecksumTask implements Callable {
    public final DeviceSettingsActivity.HomeSettingsFragment fragment;
    public final byte[] data;
    public final int from;
    public final int to;

    public BlockChecksumTask(DeviceSettingsActivity.HomeSettingsFragment fragment, byte[] data, int from, int to) {
        this.fragment = fragment;
        this.data = data;
        this.from = from;
        this.to = to;
    }

    @Override
    public final Object call() {
        byte[] resultBytes;
        if (from > to) {
            // After the last block: header followed by the block count and its negation.
            byte[] header = {(byte) 0x02, (byte) 0xff};
            // Example: to = 5 gives ~5 + 1 = -5, and masking with 0xffff gives 0xfffb. Both values
            // pass through toLittleEndianHex and Hex.decode before being joined after the 02 ff
            // header.
            final int index = to;
            final byte[] result = Bytes.concat(header,
                    Hex.decode(DeviceSettingsActivity.HomeSettingsFragment.toLittleEndianHex(index)),
                    Hex.decode(DeviceSettingsActivity.HomeSettingsFragment.toLittleEndianHex(0xffff & (~index + 1))));
            resultBytes = result;
        } else {
            // Blocks start every 16 bytes, so block 2 starts at byte 32.
            final int startPos = from * 16;
            byte[] block;
            if (from == to) {
                // Last block: take the rest of the data and pad it with 0xff to 16 bytes.
                final int remaining = data.length - startPos;
                block = Arrays.copyOfRange(data, startPos, startPos + remaining);
                if (remaining < 16) {
                    byte[] trail = new byte[16 - remaining];
                    Arrays.fill(trail, (byte) 0xff);
                    block = Bytes.concat(block, trail);
                }
            } else {
                block = Arrays.copyOfRange(data, startPos, startPos + 16);
            }
            final ByteBuffer buffer = ByteBuffer.allocate(2);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            // Only the low 16 bits of the index are kept, written low byte first.
            buffer.putShort((short) from);
            final byte[] indexedBlock = Bytes.concat(buffer.array(), block);

            // CRC-16/MODBUS over the block index and the block
            int crc = 0xffff;
            for (final byte _data : indexedBlock) {
                int k = 8;
                // The & binds before the ^, so the byte is masked to 0 to 255 first. This stops a
                // negative byte from sign-extending into the CRC.
                crc = crc ^ (int) _data & 0x000000FF;
                do {
                    final boolean flag = (crc & 0x00000001) != 0;
                    crc >>= 1;
                    if (flag) crc ^= 0xa001;
                } while (--k > 0);
            }
            final ByteBuffer crcBuffer = ByteBuffer.allocate(2);
            crcBuffer.order(ByteOrder.LITTLE_ENDIAN);
            // The low 16 bits of the CRC are appended low byte first, so a block packet is always
            // 2 + 16 + 2 = 20 bytes, or more if more than 16 bytes remained at the last block.
            crcBuffer.putShort((short) crc);
            resultBytes = Bytes.concat(indexedBlock, crcBuffer.array());

        }
        return resultBytes;
    }
}
