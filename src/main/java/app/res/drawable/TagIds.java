package app.res.drawable;

import com.mivilin.ignitionpro.android.R;

/**
 * Keys for View.setTag(int, Object); they have to be application resource ids.
 */
public final class TagIds {
	public static final int CHILDREN_ALPHA_TAG = R.id.children_alpha_tag;
}
