package net.vallara.ads.common.json2view;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One view property of a theme, {"name": ..., "value": ...}. The name decides how the value is
 * read: a size ("8dp", "14sp", "2px"; layout_width/height also "match_parent", "wrap_content"), a
 * color ("#RRGGBB" or "#AARRGGBB"), a file relative to the theme directory (src, and background
 * when it is not a color), "visible"/"invisible"/"gone", or a view name ("parent" for the parent
 * in constraints). Unknown names and unreadable values make the property invalid.
 */
public class DynamicProperty {
    private static final List<String> SIZE_NAMES = Arrays.asList("layout_width", "layout_height", "layout_margin",
            "layout_marginLeft", "layout_marginTop", "layout_marginRight", "layout_marginBottom", "padding", "textSize");
    /** In the order of ConstraintSet.LEFT (1) to ConstraintSet.END (7). */
    private static final List<String> SIDES = Arrays.asList("Left", "Right", "Top", "Bottom", "Baseline", "Start", "End");
    private static final Pattern CONSTRAINT = Pattern.compile("layout_constraint([A-Za-z]+)_to([A-Za-z]+)Of");
    private static final Pattern SIZE = Pattern.compile("(\\d+(?:\\.\\d+)?)(dp|sp|px)");

    final String name;
    final String value;
    /** The color, the visibility, a layout size constant, or the constrained side. */
    int intValue;
    int targetSide;
    float size;
    /** TypedValue unit of size, or -1 when intValue holds the size. */
    int unit = -1;
    FilePathInfo file;
    private boolean valid;

    public DynamicProperty(FilePathInfo pathInfo, JSONObject jsonObject) throws JSONException {
        name = jsonObject.getString("name");
        value = jsonObject.getString("value");
        Matcher constraint = CONSTRAINT.matcher(name);
        if (constraint.matches()) {
            intValue = SIDES.indexOf(constraint.group(1)) + 1;
            targetSide = SIDES.indexOf(constraint.group(2)) + 1;
            valid = intValue > 0 && targetSide > 0;
        } else if (SIZE_NAMES.contains(name)) {
            valid = parseSize();
        } else if (name.equals("textColor") || (name.equals("background") && value.startsWith("#"))) {
            try {
                intValue = Color.parseColor(value);
                valid = true;
            } catch (IllegalArgumentException e) {
                valid = false;
            }
        } else if (name.equals("src") || name.equals("background")) {
            file = FilePathInfo.resolve(pathInfo, value);
            valid = true;
        } else if (name.equals("visibility")) {
            intValue = value.equals("gone") ? View.GONE : value.equals("invisible") ? View.INVISIBLE : View.VISIBLE;
            valid = intValue != View.VISIBLE || value.equals("visible");
        } else {
            valid = name.equals("id") || name.equals("text");
        }
    }

    private boolean parseSize() {
        if (name.equals("layout_width") || name.equals("layout_height")) {
            if (value.equals("match_parent") || value.equals("wrap_content")) {
                intValue = value.equals("match_parent") ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
                return true;
            }
        }
        Matcher matcher = SIZE.matcher(value);
        if (!matcher.matches()) {
            return false;
        }
        size = Float.parseFloat(matcher.group(1));
        String suffix = matcher.group(2);
        unit = suffix.equals("dp") ? TypedValue.COMPLEX_UNIT_DIP : suffix.equals("sp") ? TypedValue.COMPLEX_UNIT_SP : TypedValue.COMPLEX_UNIT_PX;
        return true;
    }

    public boolean isValid() {
        return valid;
    }
}
