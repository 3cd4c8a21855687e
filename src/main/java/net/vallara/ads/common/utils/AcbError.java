/*
 * Holds an error code, a message and an optional map of extra details, and formats them as text
 * for logging; the details map is created on the first getUserInfo call when none was given.
 */
package net.vallara.ads.common.utils;

import java.util.HashMap;
import java.util.Map;

public class AcbError {

    public AcbError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * The given map is stored as is, so later changes made by the caller show up in getUserInfo
     * and toString.
     */
    public AcbError(int code, String message, Map<String, Object> userInfo) {
        this.code = code;
        this.message = message;
        this.userInfo = userInfo;
    }

    private int code;

    public int getCode() {
        return code;
    }

    private String message;

    public String getMessage() {
        return message;
    }

    private Map<String, Object> userInfo;

    /**
     * Returns the live map, so callers can add entries that toString will then print, one per
     * line.
     */
    public Map<String, Object> getUserInfo() {
        if (userInfo == null) {
            userInfo = new HashMap<>();
        }
        return userInfo;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(String.format("ErrorCode:[%s] ErrorMessage:[%s]", code, message));
        if (userInfo != null && !userInfo.isEmpty()) {
            for (Map.Entry<String, Object> entry : userInfo.entrySet()) {
                sb.append("\n").append("Key:[").append(entry.getKey()).append("]")
                    .append("--->[").append(entry.getValue()).append("]");
            }
        }
        return sb.toString();
    }
}
