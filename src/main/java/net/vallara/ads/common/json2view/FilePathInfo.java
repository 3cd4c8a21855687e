/*
 * Describes where a resource lives, either as a filesystem path or as an asset path, and opens it
 * as a stream. resolve derives a nested path that keeps the same source type. Any failure to open
 * is logged when logging is enabled and reported as a null stream.
 */
package net.vallara.ads.common.json2view;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import net.vallara.ads.common.utils.AcbLog;

public class FilePathInfo {

    public static enum FilePathType {
        FILE,
        ASSETS
    }

    static class PathException extends Exception {}

    private FilePathType pathType;
    private String path;

    public FilePathInfo(FilePathType pathType, String path) {
        this.pathType = pathType;
        this.path = path;
    }

    /**
     * For example, base "layouts" and sub "a.json" give "layouts/a.json"; a null base returns sub
     * unchanged.
     */
    private static String joinPath(String base, String sub) {
        return base != null ? base + "/" + sub : sub;
    }

    /**
     * The result reads from the same kind of source as pathInfo; only the path is extended.
     */
    static FilePathInfo resolve(FilePathInfo pathInfo, String path) {
        FilePathType pathType = pathInfo.pathType;
        String resolvePath = joinPath(pathInfo.getPath(), path);
        return new FilePathInfo(pathType, resolvePath);
    }

    /**
     * Returns null when the file is missing or the asset cannot be opened, otherwise an open
     * stream that the caller must close.
     */
    InputStream open(Context context) {
        InputStream inputStream;
        switch (pathType) {
            case FILE:
                try {
                    inputStream = new FileInputStream(path);
                } catch (FileNotFoundException e) {
                    if (AcbLog.isEnabled()) {
                        AcbLog.d(getClass().getName(), e.toString());
                    }
                    inputStream = null;
                }
                break;
            case ASSETS:
                try {
                    inputStream = context.getAssets().open(path);
                } catch (IOException e) {
                    if (AcbLog.isEnabled()) {
                        AcbLog.d(getClass().getName(), e.toString());
                    }
                    inputStream = null;
                }
                break;
            default:
                inputStream = null;
        }
        return inputStream;
    }

    FilePathType getPathType() {
        return pathType;
    }

    String getPath() {
        return path;
    }
}
