package com.braletor.bmc.lightTrip.Util;

/**
 * CRC of the device frames and the cloud packets: CRC-16/XMODEM (poly 0x1021, init 0, no
 * reflection, no final xor).
 */
public class ModelCheckUtil {

    /**
     * Turns a hex string of either case into bytes, two characters a byte.
     */
    public static byte[] toByteArray(String hexString) {
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * The CRC of the bytes as lower-case hex without leading zeros; callers pad it to 4.
     */
    public static String getCRC(byte[] bytes) {
        int crc = 0;
        for (byte b : bytes) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return Integer.toHexString(crc & 0xFFFF);
    }

    /**
     * True when the frame's last two bytes, low byte first, are the CRC of the bytes before them.
     */
    public static boolean checkStr(String frame) {
        byte[] bytes = toByteArray(frame);
        int length = bytes.length - 2;
        byte[] data = new byte[length];
        System.arraycopy(bytes, 0, data, 0, length);
        int received = (bytes[length] & 0xFF) | (bytes[length + 1] & 0xFF) << 8;
        return Integer.parseInt(getCRC(data), 16) == received;
    }
}
