/*
 * Unit tests for the advertisement parsers. Each test builds a byte frame in the layout its parser
 * expects, then checks device type, support checks and the decoded temperature, humidity and
 * battery. The encrypted case seals a payload with AES-CCM, so decoding with a bind key can be
 * checked both ways. The last test feeds frames that must be refused.
 */
package app.ble2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talrobex.mijiabt.data.model.SensorReading;

import org.junit.Test;

import sensor.DeviceModel;

/** Each advertisement parser on a frame built from its layout. */
public class ParsersTest {
    /**
     * Turns space-separated hex pairs into bytes, for example "D7 37" gives 215 and 55, and 215
     * casts to the byte -41. Splits on single spaces only. An empty string yields one empty token,
     * and parseInt throws on it.
     */
    private static byte[] hex(final String s) {
        final String[] parts = s.split(" ");
        final byte[] out = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            out[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return out;
    }

    /**
     * The call order is the one the parsers are used in: isSupported, then parse, then getData.
     * Readings are compared within 0.001, and the battery level is cast to int before comparing.
     */
    private static void assertReading(final DeviceParser parser, final float t, final float h, final int batt) throws Exception {
        assertTrue(parser.isSupported());
        assertTrue(parser.parse());
        final SensorReading r = parser.getData();
        assertEquals(t, r.getTemperature(), 0.001f);
        assertEquals(h, r.getHumidity(), 0.001f);
        assertEquals(batt, (int) r.battery_level);
    }

    @Test
    public void atcCustomFirmwareBothLayouts() throws Exception {
        assertReading(new LegacyMiParser(hex("A4 C1 38 01 02 03 00 D7 37 50 0B B8 01"), "A4:C1:38:01:02:03", false), 21.5f, 55f, 80);
        // The same MAC given in a second, longer layout. It must be recognised as the same model
        // and decode to the same values, give or take the humidity precision.
        final LegacyMiParser longFormat = new LegacyMiParser(hex("03 02 01 38 C1 A4 66 08 9C 15 B8 0B 50 01 05"), "A4:C1:38:01:02:03", false);
        assertEquals(DeviceModel.ATC, longFormat.getDeviceType());
        assertReading(longFormat, 21.5f, 55.3f, 80);
    }

    @Test
    public void qingping() throws Exception {
        final Frame17Parser parser = new Frame17Parser("AA:BB:CC:DD:EE:FF", hex("08 01 FF EE DD CC BB AA 01 04 D7 00 2A 02 02 01 50"));
        assertEquals(DeviceModel.QINGPING_CGG1, parser.getDeviceType());
        assertReading(parser, 21.5f, 55.4f, 80);
        // the same objects after the MAC alone (UUID 0xFFF9); 25.8 °C is 02 01 and a MAC may hold 01 04
        final Frame16Parser goose = new Frame16Parser("AA:BB:CC:DD:EE:FF", hex("FF EE DD CC BB AA 00 00 01 04 D7 00 2A 02 02 01 50"));
        assertEquals(DeviceModel.QINGPING_CGG1, goose.getDeviceType());
        assertReading(goose, 21.5f, 55.4f, 80);
        // Uses a MAC that itself contains the bytes the object search looks for. The expected 25.8
        // shows that the parser reads the objects that follow the MAC, not a match inside the
        // address.
        assertReading(new Frame16Parser("AA:BB:CC:DD:01:04", hex("AA BB CC DD 01 04 00 00 01 04 02 01 2A 02 02 01 50")), 25.8f, 55.4f, 80);
    }

    @Test
    public void bthomeV1() throws Exception {
        assertReading(new TlvMiParser(hex("02 00 7F 23 02 66 08 03 03 9C 15 02 01 50")), 21.5f, 55.3f, 80);
        // A frame carrying humidity in a single byte, checked through getData only, without
        // assertReading's support and battery checks.
        final TlvMiParser byteHumidity = new TlvMiParser(hex("02 00 7F 02 2E 37"));
        assertTrue(byteHumidity.parse());
        assertEquals(55f, byteHumidity.getData().getHumidity(), 0.001f);
    }

    @Test
    public void miBeaconUnencrypted() throws Exception {
        // An unencrypted MiBeacon: the product id is read from the frame, and parse runs without
        // any bind key set.
        final ThermometerParser parser = new ThermometerParser(hex("50 20 AA 01 5A FF EE DD CC BB AA 0D 10 04 D7 00 2A 02"));
        assertEquals(DeviceModel.LYWSDCGQ, parser.getDeviceType());
        assertEquals(0x01AA, parser.getProductId());
        assertFalse(parser.isEncrypted());
        final SensorReading r;
        assertTrue(parser.parse());
        r = parser.getData();
        assertEquals(21.5f, r.getTemperature(), 0.001f);
        assertEquals(55.4f, r.getHumidity(), 0.001f);
    }

    @Test
    public void miBeaconEncryptedWithBindKey() throws Exception {
        // Builds an encrypted frame the way a sensor would, so the parser's decrypting can be
        // checked against a known plaintext.
        final byte[] key = hex("E9 EF AA 68 73 F9 F9 C8 7A 5E 75 A5 F8 14 80 1C");
        // v5 frame: encrypted, MAC present, objects present; product LYWSD03MMC, counter 0x5A
        final byte[] header = hex("58 58 5B 05 5A FF EE DD CC BB AA");
        final byte[] extCounter = hex("01 00 00");
        // The 12-byte nonce is the 6 MAC bytes at header offset 5, then 3 header bytes from offset
        // 2, then the 3-byte extended counter.
        final byte[] nonce = new byte[12];
        System.arraycopy(header, 5, nonce, 0, 6);
        System.arraycopy(header, 2, nonce, 6, 3);
        System.arraycopy(extCounter, 0, nonce, 9, 3);
        final org.spongycastle.crypto.modes.CCMBlockCipher cipher =
                new org.spongycastle.crypto.modes.CCMBlockCipher(new org.spongycastle.crypto.engines.AESEngine());
        // A 32-bit MAC size gives a 4-byte tag, and the one-byte array is the associated data.
        // Both must match what the parser uses, or the tag check fails.
        cipher.init(true, new org.spongycastle.crypto.params.AEADParameters(
                new org.spongycastle.crypto.params.KeyParameter(key), 32, nonce, new byte[]{0x11}));
        final byte[] plain = hex("04 10 02 CE FF");  // -5.0 degrees
        // getOutputSize gives the ciphertext length plus the 4 tag bytes. doFinal appends the tag
        // after the bytes that processBytes wrote.
        final byte[] sealed = new byte[cipher.getOutputSize(plain.length)];
        cipher.doFinal(sealed, cipher.processBytes(plain, 0, plain.length, sealed, 0));
        // Frame layout: header, ciphertext, 3-byte extended counter, then the 4-byte tag split off
        // from the end of sealed.
        final byte[] frame = new byte[header.length + plain.length + 3 + 4];
        System.arraycopy(header, 0, frame, 0, header.length);
        System.arraycopy(sealed, 0, frame, header.length, plain.length);
        System.arraycopy(extCounter, 0, frame, header.length + plain.length, 3);
        System.arraycopy(sealed, plain.length, frame, header.length + plain.length + 3, 4);

        final ThermometerParser parser = new ThermometerParser(frame);
        assertEquals(DeviceModel.LYWSD03MMC, parser.getDeviceType());
        // The key in hex matches the key array above, so the tag verifies and the plaintext
        // decodes.
        parser.bindKey = "e9efaa6873f9f9c87a5e75a5f814801c";
        assertTrue(parser.parse());
        assertEquals(-5.0f, parser.getData().getTemperature(), 0.001f);
        // With a different key the tag check fails. That surfaces as an exception out of parse,
        // not as a false result.
        parser.bindKey = "00000000000000000000000000000000";
        try {
            parser.parse();
            org.junit.Assert.fail("a wrong bind key must not decode");
        } catch (org.spongycastle.crypto.InvalidCipherTextException expected) {
            // the tag does not match
        }
    }

    @Test
    public void malformedFramesAreRefused() throws Exception {
        // another sensor's MAC
        assertFalse(new LegacyMiParser(hex("A4 C1 38 01 02 03 00 D7 37 50 0B B8 01"), "A4:C1:38:09:09:09", false).isSupported());
        // A frame that is valid except for belonging to another address must be refused by
        // isSupported.
        assertFalse(new Frame17Parser("11:22:33:44:55:66", hex("08 01 FF EE DD CC BB AA 01 04 D7 00 2A 02 02 01 50")).isSupported());
        // too short for its values
        assertFalse(new Frame17Parser("AA:BB:CC:DD:EE:FF", hex("08 01 FF EE DD CC BB AA 01 04 D7")).isSupported());
        assertFalse(new Frame16Parser("AA:BB:CC:DD:EE:FF", hex("FF EE DD CC BB AA 00 00 01 04 D7 00 2A 02 02 01")).isSupported());
        // Here refusal is a false from parse, not an exception.
        assertFalse(new TlvMiParser(hex("02 00 7F 23 02")).parse());
        // MiBeacon without objects, and an encrypted one without a bind key
        assertFalse(new ThermometerParser(hex("10 20 AA 01 5A FF EE DD CC BB AA")).parse());
        // Marked encrypted but no bind key is set, so parse returns false instead of trying to
        // decrypt.
        final ThermometerParser encrypted = new ThermometerParser(hex("58 58 5B 05 5A FF EE DD CC BB AA 01 02 03 04 05 06 07 08 09 0A 0B"));
        assertTrue(encrypted.isEncrypted());
        assertFalse(encrypted.parse());
    }
}
