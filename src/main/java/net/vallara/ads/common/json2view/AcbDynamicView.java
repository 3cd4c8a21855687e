/*
 * Builds an Android view tree from a JSON description. parseView recursively turns each object's
 * "widget", "properties" and nested "views" into a tree of AcbDynamicView nodes, and inflate then
 * realizes that tree. Inflation runs in stages: createView instantiates and styles every node and
 * fills a shared map from string ids to numeric view ids, each parent applies layout properties to
 * its children once all of them exist, layoutChildren applies ConstraintLayout constraints, and an
 * optional holder object is attached as the root's tag. layoutChildren relies on the view field
 * that createView sets, and it clears that field afterwards.
 */
package net.vallara.ads.common.json2view;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.constraint.Guideline;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AcbDynamicView {

    /**
     * Static, so it is shared by every tree ever inflated and is never reset; the first view
     * created gets 13, the next 14, and so on.
     */
    private static int nextViewId = 13; // start valid id number
    /**
     * Stays null when "widget" is missing or no class could be loaded, and then this node and its
     * whole subtree yield no view.
     */
    private Class viewClass;
    /**
     * Only non-null between createView and the end of layoutChildren.
     */
    private View view;

    private List<AcbDynamicView> children;
    private List<DynamicProperty> properties;

    private View createView(Context context, AcbDynamicView parent, ViewGroup container, HashMap<String, Integer> viewIdMap) {
        if (viewClass == null) {
            return null;
        }

        View inflatedView = null;
        try {
            // The widget class needs a public constructor taking only a Context; any reflection
            // failure is printed and leaves the result null.
            inflatedView = (View) viewClass.getConstructor(Context.class).newInstance(context);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        if (inflatedView == null) {
            return null;
        }

        this.view = inflatedView;

        // all views should have a valid id
        inflatedView.setId(nextViewId);
        nextViewId++;

        // The container is the parent group for children, and the caller's container (possibly
        // null) for the root.
        inflatedView.setLayoutParams(DynamicHelper.createLayoutParams(container));


        // A non-empty returned string is recorded as this view's name in viewIdMap, which is how
        // later property lookups by name find the numeric id.
        String id = DynamicHelper.applyStyleProperties(inflatedView, properties);
        if (!TextUtils.isEmpty(id)) {
            viewIdMap.put(id, inflatedView.getId());
        }

        if (inflatedView instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) inflatedView;

            List<Pair<AcbDynamicView, View>> childrenPair = new ArrayList<>();
            for (AcbDynamicView child : children) {
                View childView = child.createView(context, this, group, viewIdMap);
                if (childView != null) {
                    // Guideline children are not added to the group here but are still kept in the
                    // pair list, so their layout properties are applied below.
                    if (!(childView instanceof Guideline)) {
                        group.addView(childView);
                    }
                    childrenPair.add(new Pair<AcbDynamicView, View>(child, childView));
                }
            }

            // This second pass runs only after every child exists, so viewIdMap already holds the
            // names of all siblings, including siblings declared later in the JSON.
            for (Pair<AcbDynamicView, View> childPair : childrenPair) {
                DynamicHelper.applyLayoutProperties(childPair.second, childPair.first.properties, group, viewIdMap);
            }
        }

        return inflatedView;
    }

    private static AcbDynamicView parseView(Context context, FilePathInfo pathInfo, JSONObject jsonObject) {
        AcbDynamicView view = new AcbDynamicView();

        try {
            String widget = jsonObject.getString("widget");
            // An unqualified name is tried against each prefix in turn and the first loadable
            // class wins; for example, "TextView" resolves to android.widget.TextView.
            if (!widget.contains(".")) {
                String[] packagePrefixList = {"android.widget.", "android.support.constraint.", "net.vallara.ads.common.UI.", "net.vallara.ads.base.ContainerView."};
                for (String pkg : Arrays.asList(packagePrefixList)) {
                    String className = pkg + widget;
                    try {
                        view.viewClass = Class.forName(className);
                    } catch (ClassNotFoundException e) {
                        // ignore
                    }
                    if (view.viewClass != null) {
                        break;
                    }
                }
            } else {
                try {
                    view.viewClass = Class.forName(widget);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only valid properties are kept. A JSONException here stops reading any remaining
        // properties and children, but the partly filled node is still returned.
        try {
            // properties
            JSONArray jsonArray = jsonObject.optJSONArray("properties");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); ++i) {
                    DynamicProperty property = new DynamicProperty(pathInfo, jsonArray.getJSONObject(i));
                    if (property.isValid()) {
                        view.properties.add(property);
                    }
                }
            }

            // children
            JSONArray childArray = jsonObject.optJSONArray("views");
            if (childArray != null) {
                int count = childArray.length();
                for (int i = 0; i < count; ++i) {
                    AcbDynamicView child = parseView(context, pathInfo, childArray.getJSONObject(i));
                    if (child != null) {
                        view.children.add(child);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return view;
    }

    {
        // Created for every instance, so parseView can append to these lists directly.
        children = new ArrayList<>();
        properties = new ArrayList<>();
    }

    /**
     * Returns null only for null JSON; otherwise a node is always returned, even when its widget
     * class could not be resolved.
     */
    public static AcbDynamicView createDynamicView(Context context, FilePathInfo pathInfo, JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        return parseView(context, pathInfo, jsonObject);
    }

    public View inflate(Context context) {
        return inflate(context, (ViewGroup) null, null);
    }

    public View inflate(Context context, ViewGroup container) {
        return inflate(context, container, null);
    }

    public View inflate(Context context, Class viewSetClass) {
        return inflate(context, null, viewSetClass);
    }

    private void layoutChildren(HashMap<String, Integer> viewIdMap) {
        if (view == null) {
            return;
        }

        // The group's current constraints are cloned, each child's properties are added to the
        // set, and the set is applied once for the whole group.
        if (ConstraintLayout.class.isAssignableFrom(viewClass)) {

            ConstraintLayout group = (ConstraintLayout) view;
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(group);

            for (AcbDynamicView child : children) {
                DynamicHelper.applyConstraintLayoutProperties(child.view, (ViewGroup) view, constraintSet, child.properties, viewIdMap);
            }
            constraintSet.applyTo(group);
        }

        for (AcbDynamicView child : children) {
            child.layoutChildren(viewIdMap);
        }
        // Clearing the reference here, after recursing into every child, means no node keeps its
        // view once inflation finishes.
        view = null;
    }

    /**
     * The root's own layout properties are applied here against the container, because createView
     * applies layout properties only to children.
     */
    public View inflate(Context context, ViewGroup container, Class viewSetClass) {
        View inflatedView = null;
        HashMap<String, Integer> viewIdMap = new HashMap<>();
        inflatedView = createView(context, null, container, viewIdMap);
        if (inflatedView != null) {
            DynamicHelper.applyLayoutProperties(inflatedView, properties, container, viewIdMap);
            layoutChildren(viewIdMap);
            if (viewSetClass != null) {
                try {
                    // viewSetClass needs a public no-argument constructor. If any reflection step
                    // fails, the view is still returned but without a tag.
                    Object viewHolder = viewSetClass.getConstructor().newInstance();
                    DynamicHelper.parseDynamicView(viewHolder, inflatedView, viewIdMap);
                    inflatedView.setTag(viewHolder);
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
        return inflatedView;
    }

}
