/*
 * Inflates a view tree from a JSON theme and its image files, then checks sizes, text, colors,
 * visibility, constraints and the binding of holder fields. copyTheme stages the theme files into
 * a directory and is shared with ThemeManagerTest. The second test covers a node that has children
 * but no properties, inflated without a holder class and without any file location.
 */
package net.vallara.ads.common.json2view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import net.vallara.ads.common.utils.AcbApplicationHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The xhdpi qualifier sets the screen density that the pixel values asserted below depend on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class AcbDynamicViewTest {

    /**
     * Each field is matched to a built view through the id string in its annotation, and inflate
     * stores the filled holder as the root's tag. A field typed View takes any view, while a
     * narrower field stays null when the matched view is of another type.
     */
    public static class Holder {
        @AcbDynamicViewId(id = "title")
        public View titleView;
        @AcbDynamicViewId(id = "icon")
        public ImageView iconView;
        @AcbDynamicViewId(id = "action")
        public ImageView actionAsImage;
        @AcbDynamicViewId(id = "choice")
        public View choiceView;
        @AcbDynamicViewId(id = "primary")
        public View primaryView;
    }

    /**
     * Copies root.json and icon.png from the classpath folder /theme/ into dir, replacing existing
     * files; mkdirs lets this run on a fresh cache directory.
     */
    public static void copyTheme(File dir) throws Exception {
        dir.mkdirs();
        for (String name : new String[]{"root.json", "icon.png"}) {
            try (InputStream in = AcbDynamicViewTest.class.getResourceAsStream("/theme/" + name)) {
                Files.copy(in, new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    @Test
    public void inflatesThemeAndFillsViewHolder() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        AcbApplicationHelper.init(context);
        File dir = new File(context.getCacheDir(), "theme");
        copyTheme(dir);
        // The JSON is read from the copied directory, which is the same place the FilePathInfo
        // below points at.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(dir, "root.json").toPath()), "UTF-8"));
        // Only icon.png is staged, so the bitmaps asserted below for the icon and for the action's
        // background can only come from this directory.
        AcbDynamicView dynamicView = AcbDynamicView.createDynamicView(context, new FilePathInfo(FilePathInfo.FilePathType.FILE, dir.getPath()), json);

        View root = dynamicView.inflate(context, Holder.class);

        // sizes in pixels at density 2
        assertTrue(root instanceof ConstraintLayout);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, root.getLayoutParams().width);
        assertEquals(16, root.getPaddingTop());
        // the unknown widget is left out
        assertEquals(4, ((ViewGroup) root).getChildCount());

        Holder holder = (Holder) root.getTag();
        TextView title = (TextView) holder.titleView;
        assertEquals("Title", title.getText().toString());
        // 32 pixels is a size of 16 at density 2.
        assertEquals(32f, title.getTextSize(), 0.01f);
        assertEquals(0xFF212121, title.getCurrentTextColor());
        assertTrue(holder.iconView.getDrawable() instanceof BitmapDrawable);
        assertEquals(96, holder.iconView.getLayoutParams().width);
        // The action view is taken by position because the holder's ImageView field for it stays
        // null.
        View action = ((ViewGroup) root).getChildAt(2);
        assertTrue(action.getBackground() instanceof BitmapDrawable);
        assertEquals(View.GONE, holder.choiceView.getVisibility());
        // a view of another type than the field, and a view that was never built, stay null
        assertNull(holder.actionAsImage);
        assertNull(holder.primaryView);

        // the invalid width was dropped; margins and constraints by name, a later sibling included
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) title.getLayoutParams();
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, params.width);
        assertEquals(16, params.leftMargin);
        // Constraint targets are checked against the views' runtime ids, so the test does not
        // depend on the id values.
        assertEquals(holder.iconView.getId(), params.leftToRight);
        assertEquals(ConstraintSet.PARENT_ID, params.topToTop);
        assertEquals(action.getId(), params.bottomToTop);
        // a constraint to an unknown name is skipped
        assertEquals(ConstraintLayout.LayoutParams.UNSET, ((ConstraintLayout.LayoutParams) action.getLayoutParams()).leftToLeft);
    }

    @Test
    public void nodeWithoutPropertiesKeepsItsChildren() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        JSONObject json = new JSONObject("{\"widget\": \"LinearLayout\", \"views\": [{\"widget\": \"TextView\"}]}");
        // A null FilePathInfo is accepted when the theme loads no images, and inflate is called
        // here without a holder class.
        View root = AcbDynamicView.createDynamicView(context, null, json).inflate(context);
        assertEquals(1, ((ViewGroup) root).getChildCount());
    }
}
