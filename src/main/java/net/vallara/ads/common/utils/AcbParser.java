/*
 * Opens a JSON document from an app asset or from a file, hands it to AcbJsonParser.parseMap, and
 * closes the stream afterwards. Any exception while opening or parsing gives null, whereas a
 * document that opens but does not hold a JSON object gives an empty map.
 */
package net.vallara.ads.common.utils;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class AcbParser {
    public static Map<String, Object> parse(AssetManager assetManager, String path) {
        Map<String, Object> result = null;
        InputStream inputStream = null;
        try {
            inputStream = assetManager.open(path);
            result = AcbJsonParser.parseMap(inputStream);
        } catch (Exception e) {
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Follows the same flow as the asset overload, and a missing or unreadable file gives null.
     */
    public static Map<String, Object> parse(File file) {
        Map<String, Object> result = null;
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            result = AcbJsonParser.parseMap(inputStream);
        } catch (Exception e) {
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
}
