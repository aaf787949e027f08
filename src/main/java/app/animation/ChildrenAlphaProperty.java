/*
 * Lets animators treat the opacity of all direct children of a ViewGroup as one Float property.
 * Each set applies the alpha to every child and stores it in a view tag, and get reads that tag
 * back.
 */
package app.animation;

import android.util.Property;
import android.view.View;
import android.view.ViewGroup;

import app.res.drawable.TagIds;

public class ChildrenAlphaProperty extends Property<ViewGroup, Float> {

    public static final Property<ViewGroup, Float> CHILDREN_ALPHA = new ChildrenAlphaProperty("childrenAlpha");

    private ChildrenAlphaProperty(String name) {
        super(Float.class, name);
    }

    @Override
    public Float get(ViewGroup object) {
        // With no tag stored yet, for example before the first animation frame, the group reports
        // fully opaque 1.0.
        Float currentAlpha = (Float)object.getTag(TagIds.CHILDREN_ALPHA_TAG);
        if (currentAlpha != null)
            return currentAlpha;
        else
            return 1.0f;
    }

    @Override
    public void set(ViewGroup object, Float value) {
        float alpha = value;
        object.setTag(TagIds.CHILDREN_ALPHA_TAG, alpha);
        int count = object.getChildCount();
        for (int a = 0; a < count; ++a) {
            View child = object.getChildAt(a);
            child.setAlpha(alpha);
        }
    }
}
