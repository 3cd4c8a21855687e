package net.vallara.ads.common.json2view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a ViewHolder field that DynamicHelper.parseDynamicView fills with the view whose "id"
 * property in the theme JSON equals id().
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AcbDynamicViewId {
    String id();
}
