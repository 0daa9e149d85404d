/*
 * Encrypts and decrypts valve frames with AES in ECB mode without padding, and adds an 8-bit
 * additive checksum.
 */
package app.bluetooth;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 阀门帧的加解密与校验。每帧的数据块 16 字节，密钥 16 字节：AES-128/ECB/NoPadding。
 * encrypt 加密，decrypt 解密（encrypt 的逆运算），失败返回 null。
 * 校验和：前 len 个字节之和的低 8 位。
 */
public class CryptoUtil {
    public static int checksum(byte[] data, int len) {
        int sum = 0;
        for (int i = 0; i < len; i++) {
            // The mask reads each byte as 0..255. For example, 0xF0 and 0x20 sum to 0x110, which
            // is returned as 0x10.
            sum += data[i] & 0xff;
        }
        return sum & 0xff;
    }

    public static byte[] encrypt(byte[] data, byte[] key) {
        return crypt(Cipher.ENCRYPT_MODE, data, key);
    }

    public static byte[] decrypt(byte[] data, byte[] key) {
        return crypt(Cipher.DECRYPT_MODE, data, key);
    }

    private static byte[] crypt(int mode, byte[] data, byte[] key) {
        try {
            // A fresh Cipher is made per call, so calls share no state. Data that is not a
            // multiple of 16 bytes, or a wrong key length, throws inside init or doFinal and
            // yields null.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
