/*
 * Applies parsed theme properties to views in separate passes. applyStyleProperties sets text,
 * colors, images, padding and visibility and returns the view's "id" name. applyLayoutProperties
 * writes size and margins into the view's existing MarginLayoutParams.
 * applyConstraintLayoutProperties records links between named views in a ConstraintSet.
 * parseDynamicView fills annotated holder fields from the same name-to-id map, so a view can be
 * linked or found only once its name is in that map. Sizes go through toPixels with the unit
 * DynamicProperty recorded, and image files are decoded from the FilePathInfo stream into
 * BitmapDrawables.
 */
package net.vallara.ads.common.json2view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

import net.vallara.ads.common.utils.AcbLog;

/**
 * Applies DynamicProperty lists to views built by AcbDynamicView.
 */
public class DynamicHelper {

    /**
     * Children of a ConstraintLayout need its own params for ConstraintSet; other groups convert
     * margin params when the view is added.
     */
    public static ViewGroup.LayoutParams createLayoutParams(ViewGroup container) {
        // ConstraintLayout.LayoutParams extends MarginLayoutParams, so the cast in
        // applyLayoutProperties holds for both branches.
        if (container instanceof ConstraintLayout) {
            return new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Both sizes stay WRAP_CONTENT until a layout_width or layout_height property replaces
        // them.
        return new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Returns the view's "id" name, or "" when it has none.
     */
    public static String applyStyleProperties(View view, List<DynamicProperty> properties) {
        // Stays "" when no "id" property is present; with several "id" properties the last one
        // wins.
        String id = "";
        for (DynamicProperty property : properties) {
            // A property that doesn't fit the view is skipped without error, e.g. "text" on an
            // ImageView.
            switch (property.name) {
                case "id":
                    id = property.value;
                    break;
                case "text":
                    if (view instanceof TextView) {
                        ((TextView) view).setText(property.value);
                    }
                    break;
                // A textSize that parsed always has a dp, sp or px unit, because only layout_width
                // and layout_height accept the constant values.
                case "textSize":
                    if (view instanceof TextView) {
                        ((TextView) view).setTextSize(property.unit, property.size);
                    }
                    break;
                case "textColor":
                    if (view instanceof TextView) {
                        ((TextView) view).setTextColor(property.intValue);
                    }
                    break;
                case "background":
                    // A null file means the value started with "#" and was parsed as a color; a
                    // file that fails to load gives a null drawable, which clears the background.
                    if (property.file == null) {
                        view.setBackgroundColor(property.intValue);
                    } else {
                        view.setBackground(loadDrawable(view, property.file));
                    }
                    break;
                case "src":
                    if (view instanceof ImageView) {
                        ((ImageView) view).setImageDrawable(loadDrawable(view, property.file));
                    }
                    break;
                case "padding":
                    // One size for all four sides, e.g. "8dp" at density 2.0 gives 16 px each.
                    int padding = toPixels(view, property);
                    view.setPadding(padding, padding, padding, padding);
                    break;
                case "visibility":
                    // intValue already holds View.GONE, INVISIBLE or VISIBLE.
                    view.setVisibility(property.intValue);
                    break;
                default:
                    break;
            }
        }
        return id;
    }

    /**
     * Sets size and margins. Other views are named only in constraints, which the ConstraintLayout
     * pass applies, so nameToId is not read here.
     */
    public static void applyLayoutProperties(View view, List<DynamicProperty> properties, ViewGroup parent, HashMap<String, Integer> nameToId) {
        // The view must already carry MarginLayoutParams, e.g. from createLayoutParams; other
        // params throw ClassCastException and missing params throw NullPointerException.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        for (DynamicProperty property : properties) {
            switch (property.name) {
                case "layout_width":
                    // For match_parent the unit is -1, so toPixels returns the MATCH_PARENT
                    // constant unchanged.
                    params.width = toPixels(view, property);
                    break;
                case "layout_height":
                    params.height = toPixels(view, property);
                    break;
                case "layout_margin":
                    int margin = toPixels(view, property);
                    // Properties apply in list order, so layout_margin 8dp followed by
                    // layout_marginTop 0dp leaves top at 0 and the other sides at 8dp.
                    params.setMargins(margin, margin, margin, margin);
                    break;
                case "layout_marginLeft":
                    params.leftMargin = toPixels(view, property);
                    break;
                case "layout_marginTop":
                    params.topMargin = toPixels(view, property);
                    break;
                case "layout_marginRight":
                    params.rightMargin = toPixels(view, property);
                    break;
                case "layout_marginBottom":
                    params.bottomMargin = toPixels(view, property);
                    break;
                default:
                    break;
            }
        }
        // Writing the params back makes the view request a new layout with the changed values.
        view.setLayoutParams(params);
    }

    /**
     * Connects the child's sides to "parent" or to a view named in nameToId; unknown names are
     * skipped.
     */
    public static void applyConstraintLayoutProperties(View child, ViewGroup parent, ConstraintSet constraintSet, List<DynamicProperty> properties, HashMap<String, Integer> nameToId) {
        if (child == null) {
            return;
        }
        for (DynamicProperty property : properties) {
            // targetSide stays 0 for every property that is not layout_constraintX_toYOf, so only
            // constraints get past here.
            if (property.targetSide == 0) {
                continue;
            }
            // Example: layout_constraintTop_toBottomOf with value "title" connects the child's Top
            // (3) to the Bottom (4) of the view named "title".
            Integer targetId = property.value.equals("parent") ? Integer.valueOf(ConstraintSet.PARENT_ID) : nameToId.get(property.value);
            if (targetId == null) {
                AcbLog.d("DynamicHelper", "Unknown view name in " + property.name + ": " + property.value);
                continue;
            }
            try {
                // This only records the link in constraintSet; the layout changes once the set is
                // applied to it.
                constraintSet.connect(child.getId(), property.intValue, targetId, property.targetSide);
            } catch (IllegalArgumentException e) {
                // ConstraintSet rejects sides that can't be joined, such as Left to Top.
                AcbLog.d("DynamicHelper", e.toString());
            }
        }
    }

    /**
     * Sets each @AcbDynamicViewId field of viewHolder to the view of that name under root, when the
     * view fits the field's type.
     */
    public static void parseDynamicView(Object viewHolder, View root, HashMap<String, Integer> nameToId) {
        // getDeclaredFields covers only the holder's own class, so annotated fields of a
        // superclass are not filled.
        for (Field field : viewHolder.getClass().getDeclaredFields()) {
            AcbDynamicViewId viewId = field.getAnnotation(AcbDynamicViewId.class);
            Integer id = viewId == null ? null : nameToId.get(viewId.id());
            View view = id == null ? null : root.findViewById(id);
            // isInstance(null) is false, so a missing name, missing view or mismatched type, e.g.
            // a TextView field named for an ImageView, leaves the field unchanged.
            if (field.getType().isInstance(view)) {
                try {
                    // Lets private holder fields be set.
                    field.setAccessible(true);
                    field.set(viewHolder, view);
                } catch (IllegalAccessException e) {
                    AcbLog.d("DynamicHelper", e.toString());
                }
            }
        }
    }

    private static int toPixels(View view, DynamicProperty property) {
        // A unit of -1 means intValue carries the size, as for match_parent and wrap_content.
        if (property.unit < 0) {
            return property.intValue;
        }
        // dp is scaled by density, sp by the font scale, px is kept; e.g. 1.5dp at density 3 gives
        // 4.5, rounded to 5.
        return Math.round(TypedValue.applyDimension(property.unit, property.size, view.getResources().getDisplayMetrics()));
    }

    /**
     * Returns null when the file can't be read or decoded.
     */
    private static Drawable loadDrawable(View view, FilePathInfo file) {
        InputStream in = file.open(view.getContext());
        if (in == null) {
            return null;
        }
        try {
            // decodeStream gives null when the bytes are not an image it can decode.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            return bitmap == null ? null : new BitmapDrawable(view.getResources(), bitmap);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                AcbLog.d("DynamicHelper", e.toString());
            }
        }
    }
}
