/*
 * Turns text into a hex code and back with a seeded XOR keystream, and computes a bitwise CRC-16
 * over raw bytes. encode and decode both run xorKeyStream. XOR with the same stream undoes itself,
 * so decode needs only the same areaId and subId that encode used.
 */
package app.core;

import java.io.UnsupportedEncodingException;

/**
 * 二维码内容的编码与校验。
 * 编码：内容的 GB2312 字节与由 (areaId, subId) 生成的密钥流逐字节异或，再写成大写十六进制，
 * 所以结果只含 0-9A-F，不含逗号。decode 是它的逆运算，格式不对时返回 null。
 * 校验：CRC-16/CCITT（多项式 0x1021，初值 0xFFFF）。
 * 只用 JDK，服务端可以直接编译本文件使用同一算法。
 */
public class CodeUtil {
    private static final String CHARSET = "GB2312";
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static int checksum(byte[] data, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            // Each byte enters the top of the 16-bit register, and bit 15 decides whether the
            // polynomial is applied on each shift. The mask after each byte drops bits shifted
            // above bit 15. With len 0 the result is 0xFFFF.
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 0x8000) != 0) {
                    crc = (crc << 1) ^ 0x1021;
                } else {
                    crc = crc << 1;
                }
            }
            crc &= 0xFFFF;
        }
        return crc;
    }

    // 密钥流：以 areaId、subId 为种子的线性同余序列，取每步的第 16-23 位
    private static byte[] xorKeyStream(int areaId, int subId, byte[] data) {
        int state = (areaId << 8) | subId;
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // int overflow wraps the same way on every JVM, so a given seed always yields the same
            // stream, whatever the data.
            state = state * 1103515245 + 12345;
            out[i] = (byte) (data[i] ^ (state >>> 16));
        }
        return out;
    }

    public static String encode(int areaId, int subId, String content) {
        byte[] bytes;
        try {
            bytes = xorKeyStream(areaId, subId, content.getBytes(CHARSET));
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask undoes sign extension: byte -91 (0xA5) gives the nibbles A and 5, written
            // as "A5".
            builder.append(HEX[(b >> 4) & 0x0F]);
            builder.append(HEX[b & 0x0F]);
        }
        return builder.toString();
    }

    public static String decode(int areaId, int subId, String code) {
        if (code.length() % 2 != 0) {
            return null;
        }
        byte[] bytes = new byte[code.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Lower-case hex is accepted as well, and an empty code decodes to an empty string.
            int high = Character.digit(code.charAt(2 * i), 16);
            int low = Character.digit(code.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                return null;
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        try {
            return new String(xorKeyStream(areaId, subId, bytes), CHARSET);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
