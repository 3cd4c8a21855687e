/*
 * Parses a JSON document from a stream into plain Java values: objects become LinkedHashMap,
 * arrays become ArrayList, numbers become Integer or Double, and strings and booleans map to
 * String and Boolean. parseStream first checks for a 7-byte header. When the header matches, the
 * rest of the stream is AES-decrypted and inflated before parsing; otherwise the header bytes are
 * replayed in front of the stream and it is read as plain UTF-8 JSON. parseValue, parseObject and
 * parseArray recurse over the JsonReader tokens, and parse errors are swallowed so that parseMap
 * falls back to an empty map.
 */
package net.vallara.ads.common.utils;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

public final class AcbJsonParser {
    /**
     * Marks an encrypted, compressed document, and only a byte-for-byte match at the start of the
     * stream selects decryption.
     */
    private static byte[] header = new byte[]{'A', 'C', 'B', 'J', 'A', 1, 0};

    private AcbJsonParser() {
    }

    private static Object parseStream(InputStream inputStream) {
        Object result = null;
        byte[] headBytes = new byte[header.length];
        try {
            inputStream.read(headBytes);
        } catch (IOException e) {
            return result;
        }
        boolean isEncrypt = bytesEqual(headBytes, header);
        InputStream contentStream;
        if (isEncrypt) {
            // The order matters: the payload is decrypted first and inflated second, so it must
            // have been compressed before it was encrypted.
            contentStream = decryptInput(inputStream);
            contentStream = inflateStream(contentStream);
        } else {
            ByteArrayInputStream headStream = new ByteArrayInputStream(headBytes);
            // The bytes already consumed by the header check are replayed first, so a plain
            // document is parsed from its first byte.
            contentStream = new SequenceInputStream(headStream, inputStream);
        }

        JsonReader jsonReader = null;
        try {
            jsonReader = new JsonReader(new InputStreamReader(contentStream, "UTF-8"));
            result = parseValue(jsonReader);
        } catch (UnsupportedEncodingException e) {
        } catch (IOException | HSJsonParserException e) {
        } finally {
            // Closes the given stream too; for an encrypted file this also ends the inflater.
            try {
                if (jsonReader != null) {
                    jsonReader.close();
                }
            } catch (IOException e) {
            }
        }
        return result;
    }

    private static Object parseValue(JsonReader jsonReader) throws IOException, HSJsonParserException {
        Object value = null;
        JsonToken jsonToken = jsonReader.peek();
        switch (jsonToken) {
            case STRING:
                value = jsonReader.nextString();
                break;
            case NUMBER:
                String stringNumber = jsonReader.nextString();
                try {
                    // Integer is tried first, so "42" stays an Integer while "3000000000" or "1.5"
                    // falls through to Double (3.0E9 and 1.5). If neither parse succeeds, the
                    // value stays null and its caller drops it.
                    value = Integer.parseInt(stringNumber);
                } catch (NumberFormatException e) {
                    try {
                        value = Double.parseDouble(stringNumber);
                    } catch (NumberFormatException e1) {
                        // no-op
                    }
                }
                break;
            case BOOLEAN:
                value = jsonReader.nextBoolean();
                break;
            case BEGIN_ARRAY:
                value = parseArray(jsonReader);
                break;
            case BEGIN_OBJECT:
                value = parseObject(jsonReader);
                break;
            case NULL:
                // A null value is left out of its object or array.
                jsonReader.nextNull();
                break;
            default:
                // Reached for tokens that cannot start a value, such as END_DOCUMENT on empty
                // input, and the exception is swallowed in parseStream.
                throw new HSJsonParserException("Invalid jsonToke : " + jsonToken);
        }
        return value;
    }

    /**
     * LinkedHashMap keeps keys in document order, and a repeated key keeps its first position but
     * takes the last value.
     */
    private static Map parseObject(JsonReader jsonReader) throws IOException, HSJsonParserException {
        Map<String, Object> jsonObject = new LinkedHashMap<>();
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String name = jsonReader.nextName();
            Object value = parseValue(jsonReader);
            if (null != value) {
                jsonObject.put(name, value);
            }
        }
        jsonReader.endObject();
        return jsonObject;
    }

    /**
     * Returns true only when the lengths match and every byte matches.
     */
    private static boolean bytesEqual(byte[] bytes1, byte[] bytes2) {
        boolean result = false;
        if (bytes1.length == bytes2.length) {
            result = true;
            for (int i = 0; i < bytes2.length; i++) {
                if (bytes1[i] != bytes2[i]) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Derives the key with the same quarter swap as AcbEncrypt.toKeyBytes, so the two must stay in
     * step with how the data was encrypted. Any setup failure yields null.
     */
    private static InputStream decryptInput(InputStream inputStream) {
        if (null == inputStream) {
            return null;
        }
        CipherInputStream cipherInputStream = null;
        String key = "PLACEHOLDER_KEY_";
        StringBuilder keySb = new StringBuilder();
        keySb.append(key.subSequence(4, 8))
            .append(key.subSequence(0, 4))
            .append(key.subSequence(12, 16))
            .append(key.subSequence(8, 12));
        try {
            final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            final Key aesKey = new SecretKeySpec(keySb.toString().getBytes("UTF-8"), "AES");
            cipher.init(Cipher.DECRYPT_MODE, aesKey);
            // Decryption happens lazily as the reader pulls bytes through the stream.
            cipherInputStream = new CipherInputStream(inputStream, cipher);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cipherInputStream;
    }

    private static InputStream inflateStream(InputStream inputStream) {
        return null == inputStream ? null : new InflaterInputStream(inputStream);
    }

    /**
     * Null elements are skipped, so the list can be shorter than the JSON array: [1,null,2] gives
     * [1, 2].
     */
    private static List parseArray(JsonReader jsonReader) throws IOException, HSJsonParserException {
        List<Object> jsonArray = new ArrayList<>();
        jsonReader.beginArray();
        while (jsonReader.hasNext()) {
            Object value = parseValue(jsonReader);
            if (null != value) {
                jsonArray.add(value);
            }
        }
        jsonReader.endArray();
        return jsonArray;
    }

    public static Map<String, Object> parseMap(InputStream inputStream) {
        Object value = parseStream(inputStream);
        // A top-level array, a scalar or a failed parse each come back as a new empty map, never
        // null.
        return (value != null && value instanceof Map) ? (Map<String, Object>) value : new LinkedHashMap<String, Object>();
    }

    private static class HSJsonParserException extends Exception {
        HSJsonParserException(String message) {
            super(message);
        }
    }
}
