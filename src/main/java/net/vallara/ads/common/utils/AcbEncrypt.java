/*
 * Decodes Base64 text into AES-decrypted bytes, and inflates zlib-compressed byte arrays. The
 * decode overloads run Base64 decoding and then aesDecrypt with the built-in key. decrypt and
 * decryptStream take a caller key instead, and both key paths go through toKeyBytes, which
 * reorders the key string before it becomes AES key bytes. Cipher failures are printed and turned
 * into a null result rather than thrown.
 */
package net.vallara.ads.common.utils;

import android.util.Base64;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AcbEncrypt {
    /**
     * This built-in key is used only by the decode overloads, and it goes through the same
     * reordering as caller-supplied keys.
     */
    private static byte[] getKeyBytes() {
        String key = "PLACEHOLDER_KEY_";
        return toKeyBytes(key);
    }

    /**
     * Swaps the two 4-character quarters inside each 8-character half of the first 16 characters,
     * so "ABCDEFGHIJKLMNOP" becomes "EFGHABCDMNOPIJKL". The key must have at least 16 characters
     * or subSequence throws, and characters past 16 are ignored. Sixteen ASCII characters give 16
     * UTF-8 bytes, which is an AES-128 key.
     */
    private static byte[] toKeyBytes(String key) {
        byte[] keyBytes = null;
        StringBuilder keySb = new StringBuilder();
        keySb.append(key.subSequence(4, 8))
                .append(key.subSequence(0, 4))
                .append(key.subSequence(12, 16))
                .append(key.subSequence(8, 12));

        try {
            // Java requires every platform to support UTF-8, so the catch branch and its null
            // return are not expected to run.
            keyBytes = keySb.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return keyBytes;
    }

    /**
     * ECB mode takes no IV, so the ciphertext alone is enough to decrypt. Any listed cipher
     * failure, such as a wrong key size, truncated data or bad padding, is printed and yields
     * null.
     */
    private static byte[] aesDecrypt(byte[] data) {
        try {
            byte[] keyBytes = getKeyBytes();
            SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] result = cipher.doFinal(data);
            return result;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String decode(String base64EncodeData) {
        // Base64.DEFAULT accepts line breaks in the input. Malformed input makes Base64.decode
        // throw IllegalArgumentException, which is not caught here.
        byte[] data = Base64.decode(base64EncodeData, Base64.DEFAULT);
        byte[] decodeBytes = aesDecrypt(data);
        // The plaintext bytes are turned into text with the platform default charset.
        return new String(decodeBytes);
    }

    /**
     * Follows the same pipeline as the String overload but returns raw bytes, and a null input
     * returns null before any decoding.
     */
    public static byte[] decode(byte[] base64EncodeData) {
        if (base64EncodeData == null) {
            return null;
        }
        byte[] data = Base64.decode(base64EncodeData, Base64.DEFAULT);
        byte[] decodeBytes = aesDecrypt(data);
        return decodeBytes;
    }

    /**
     * Works like aesDecrypt, but with a caller-supplied key reordered by toKeyBytes and with no
     * Base64 step, so data must already be raw ciphertext. Failures return null.
     */
    public static byte[] decrypt(String key, byte[] data) {
        try {
            byte[] keyBytes = toKeyBytes(key);

            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            Key aesKey = new SecretKeySpec(keyBytes, "AES");
            cipher.init(Cipher.DECRYPT_MODE, aesKey);
            byte[] decryptData = cipher.doFinal(data);
            return decryptData;

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Buffers the whole stream in memory and then decrypts it in one doFinal call. The stream is
     * not closed here, so the caller keeps ownership of it.
     */
    public static byte[] decryptStream(String key, InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length = -1;
        while (true) {
            try {
                length = inputStream.read(buffer);
                if (length > 0) {
                    outputStream.write(buffer, 0, length);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The loop ends on the first read that returns fewer than 1024 bytes, which includes
            // -1 at end of stream.
            if (length < 1024) {
                break;
            }
        }

        byte[] data = outputStream.toByteArray();
        return decrypt(key, data);
    }

    /**
     * Inflates zlib-format data, since the default Inflater expects the zlib header. Returns null
     * for null input or when inflating throws an IOException, for example on data that is not
     * zlib.
     */
    public static byte[] unzip(final byte[] input) {
        byte[] decompressed = null;

        if (input == null) {
            return decompressed;
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        ByteArrayInputStream in = null;
        InflaterInputStream inflaterInputStream = null;
        try {
            in = new ByteArrayInputStream(input);
            inflaterInputStream = new InflaterInputStream(in, new Inflater());

            byte[] buffer = new byte[2048];
            int len;
            // read returns -1 once the inflater reaches the end of the compressed data, which ends
            // the loop.
            while ((len = inflaterInputStream.read(buffer, 0, buffer.length)) > 0) {
                outputStream.write(buffer, 0, len);
            }

            decompressed = outputStream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed whether or not inflating succeeded. A failure while closing
            // is ignored so the result is still returned.
            try {
                if (in != null) {
                    in.close();
                }

                if (inflaterInputStream != null) {
                    inflaterInputStream.close();
                }

            } catch (IOException e) {
                // Ignore
            }
        }

        return decompressed;
    }
}
