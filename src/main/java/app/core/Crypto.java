/*
 * Encrypts text with triple-DES in CBC mode, returning single-line Base64, and produces lowercase
 * hex MD5 digests. Both return an empty string on failure instead of throwing.
 */
package app.core;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class Crypto {
    public static String encryptDes(String data, String password) {
        // The IV is fixed, so equal data and password always give the same output.
        return encryptDesWithIv(data, password, "12347890");
    }

    static String encryptDesWithIv(String data, String password, String iv) {
        String encrypted;
        try {
            // an 8-character password is padded up to the 24-byte triple-DES key length
            if (password.length() == 8) {
                password = password + "0000000000000000";
            }
            // getBytes uses the platform default charset. DESedeKeySpec needs at least 24 bytes
            // and throws otherwise, which ends in the "" return.
            byte[] passwordBytes = password.getBytes();
            DESedeKeySpec des = new DESedeKeySpec(passwordBytes);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
            SecretKey key = keyFactory.generateSecret(des);
            Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            IvParameterSpec param = new IvParameterSpec(iv.getBytes());
            cipher.init(Cipher.ENCRYPT_MODE, key, param);
            // data is trimmed first, so leading and trailing spaces never reach the cipher.
            byte[] encryptedBytes = cipher.doFinal(data.trim().getBytes(StandardCharsets.UTF_8));
            // Base64.DEFAULT wraps output with newlines; trim and the replace below leave one
            // unbroken line.
            String base64Str = Base64.encodeToString(encryptedBytes, Base64.DEFAULT).trim();
            encrypted = base64Str.replace("\n", "");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return encrypted;
    }

    static String md5(String data) {
        try {
            MessageDigest md5Obj = MessageDigest.getInstance("MD5");
            md5Obj.update(data.getBytes());
            return toHex(md5Obj.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    private static String toHex(byte[] hash) {
        StringBuilder builder = new StringBuilder();
        for (byte hashByte : hash) {
            // Masking with 255 maps a signed byte to 0..255. For example, byte -1 becomes 255,
            // which is "ff". Byte 10 gives "a", which is padded to "0a" so every byte takes two
            // characters.
            String hexStr = Integer.toHexString(hashByte & 255);
            if(hexStr.length() == 1) {
                builder.append('0');
            }
            builder.append(hexStr);
        }
        return builder.toString();
    }
}
