/*
 * Breadcrumb bar that turns a file path or a content URI into a row of clickable segments inside a
 * horizontal scroll view. setPath splits the path into pathParts and rebuilds the row through
 * createContainer and addItem, tagging each segment with the cumulative path up to it; onClick
 * hands that tag to the registered listener, and getPath joins pathParts back into one string. In
 * root mode, content URIs go to setContentPath, which walks DocumentFile parents instead of
 * splitting text. setFlags and the separator should be set before setPath, since they decide both
 * the parts and the tags.
 */
package com.mivilin.ignition.android.ui.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import androidx.documentfile.provider.DocumentFile;

import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitionpro.android.R;

import java.util.ArrayList;
import java.util.Iterator;

import app.controller.MainController;

import app.filetransfer.FileUtils;
import app.filetransfer.MediaStoreFileSource;

public class BreadCrumb extends HorizontalScrollView implements View.OnClickListener {
    private static FileLogger.TagLogger log = FileLogger.createTagLogger("BreadCrumb");
    /**
     * Static, so it is shared by every instance; only updateStatusBarBounds writes it, and
     * getStatusBarAndActionBarSize reports its top edge.
     */
    private static Rect statusBarBounds = new Rect(0, 0, 0, 0);
    private BreadCrumbItemClickListener itemClickListener = null;
    /**
     * Set after clearHighlight has deselected the segments; no method here resets it, so after one
     * run clearHighlight does nothing.
     */
    private boolean highlightCleared = false;
    /**
     * Width in pixels of each end cap, and how far each segment is pulled left under the previous
     * one; parsed from the itemOverlapping attribute.
     */
    private int itemOverlap = 0;
    private int itemPadding = 0;
    /**
     * Segments as last set, in display order after the root caption; setPath and setContentPath
     * rebuild it and getPath joins it.
     */
    private ArrayList<String> pathParts = new ArrayList<>();
    private String pathSeparator = "/";
    private String rootCaption = "Drives";

    public interface BreadCrumbItemClickListener {
        void onItemClick(View view, String path);
    }

    /**
     * Padding and overlap are read from attrs before reset, so attrs must not be null here.
     */
    public BreadCrumb(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAttributesFromXML(attrs);
        reset();
    }

    public static int getStatusBarAndActionBarSize() {
        return statusBarBounds.top;
    }

    private LinearLayout createContainer() {
        // HorizontalScrollView holds one direct child, so the previous row is removed before the
        // new one is added.
        removeAllViews();
        LinearLayout.LayoutParams containerLayoutParams = new LinearLayout.LayoutParams(-1, -2);
        LinearLayout container = new LinearLayout(getContext());
        // Orientation 0 is horizontal and gravity 16 centres the segments vertically; -1 and -2
        // are match-parent width and wrap-content height.
        container.setOrientation(0);
        container.setGravity(16);
        container.setLayoutParams(containerLayoutParams);
        container.setFocusable(false);
        container.setClickable(false);
        // 262144 is FOCUS_AFTER_DESCENDANTS, so a segment gets focus before the row, which is
        // itself neither focusable nor clickable.
        container.setDescendantFocusability(262144);
        // Fixed id lets clearHighlight find this row later through findViewById.
        container.setId(112233);
        addView(container);
        return container;
    }

    private void scrollToEnd() {
        // Posted so the scroll runs after the new row is laid out; scrolling at once would use the
        // old row's width.
        post(new Runnable() {
            @Override
            public void run() {
                // 66 is FOCUS_RIGHT, which scrolls to the far end where the current segment sits.
                BreadCrumb.this.fullScroll(66);
                BreadCrumb.this.invalidate();
            }
        });
    }

    private void setAttributesFromXML(AttributeSet attrs) {
        // A missing attribute gives null, which parseDimension turns into 0.
        this.itemPadding = parseDimension(attrs.getAttributeValue("http://mivilin.com/res/android", "itemPadding"));
        this.itemOverlap = parseDimension(attrs.getAttributeValue("http://mivilin.com/res/android", "itemOverlapping"));
    }

    // Converts a dimension string such as "12dp" or "3.5mm" to pixels; without a unit the value is taken as pixels.
    private int parseDimension(String attributeValue) {
        float value;
        int dimUnit;
        if (attributeValue == null || attributeValue.length() == 0) {
            return 0;
        }
        String lowerValue = attributeValue.toLowerCase();
        // Units are matched by substring in this order and stripped; "12dp" becomes "12" with unit
        // 1 (dip), which at density 2.0 gives 24 px.
        if (lowerValue.contains("dp") || lowerValue.contains("dip")) {
            dimUnit = 1;
            lowerValue = lowerValue.replace("dp", "").replace("dip", "");
        } else if (lowerValue.contains("px") || lowerValue.contains("pix")) {
            dimUnit = 0;
            lowerValue = lowerValue.replace("px", "").replace("pix", "");
        } else if (lowerValue.contains("sp")) {
            dimUnit = 2;
            lowerValue = lowerValue.replace("sp", "");
        } else if (lowerValue.contains("pt")) {
            dimUnit = 3;
            lowerValue = lowerValue.replace("pt", "");
        } else if (lowerValue.contains("mm")) {
            dimUnit = 5;
            lowerValue = lowerValue.replace("mm", "");
        } else if (!lowerValue.contains("in")) {
            dimUnit = 0;
        } else {
            dimUnit = 4;
            lowerValue = lowerValue.replace("in", "");
        }
        try {
            if (lowerValue.contains(".")) {
                // Decimals are kept for the conversion, so "3.5mm" is treated as 3.5 mm and
                // "1.4in" as 1.4 in.
                value = Float.parseFloat(lowerValue.trim());
            } else {
                value = (float) Integer.parseInt(lowerValue.trim());
            }
        } catch (NumberFormatException e) {
            value = 0.0f;
        }
        // The converted float is rounded to the nearest whole pixel.
        return Math.round(TypedValue.applyDimension(dimUnit, value, getResources().getDisplayMetrics()));
    }

    private TextView addItem(LinearLayout container, String item, String tag) {
        LinearLayout solidElement = new LinearLayout(container.getContext());
        LinearLayout.LayoutParams lpSolid = new LinearLayout.LayoutParams(-2, -1);
        // Negative left margin slides each segment under the previous segment's right cap by
        // itemOverlap pixels.
        lpSolid.setMargins(-this.itemOverlap, 0, 0, 0);
        solidElement.setLayoutParams(lpSolid);
        solidElement.setOrientation(0);
        solidElement.setGravity(16);
        // The tag is the path this segment stands for; onClick passes it to the listener.
        solidElement.setTag(tag);
        solidElement.setOnClickListener(this);
        solidElement.setClickable(true);
        solidElement.setFocusable(true);
        // 393216 is FOCUS_BLOCK_DESCENDANTS, so the whole segment takes focus as one button rather
        // than its caps or text.
        solidElement.setDescendantFocusability(393216);
        solidElement.setDefaultFocusHighlightEnabled(false);
        ImageView leftCap = new ImageView(container.getContext());
        ViewGroup.LayoutParams lpSolidCaps = new ViewGroup.LayoutParams(this.itemOverlap, -1);
        leftCap.setLayoutParams(lpSolidCaps);
        leftCap.setImageResource(R.drawable.breadcrumb_left_selector);
        // Caps and text copy the segment's pressed or selected state so their selector drawables
        // change together.
        leftCap.setDuplicateParentStateEnabled(true);
        solidElement.addView(leftCap);
        TextView tv = new TextView(container.getContext());
        tv.setGravity(16);
        tv.setLayoutParams(new ViewGroup.LayoutParams(-2, -1));
        tv.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.breadcrumb_center_selector, null));
        tv.setText(item);
        tv.setLines(1);
        tv.setPadding(this.itemPadding, 0, this.itemPadding, 0);
        tv.setDuplicateParentStateEnabled(true);
        tv.setTextColor(container.getContext().getResources().getColor(R.color.lmiGray, null));
        tv.setDuplicateParentStateEnabled(true);
        solidElement.addView(tv);
        ImageView rightCap = new ImageView(container.getContext());
        rightCap.setLayoutParams(lpSolidCaps);
        rightCap.setImageResource(R.drawable.breadcrumb_right_selector);
        rightCap.setDuplicateParentStateEnabled(true);
        solidElement.addView(rightCap);
        container.addView(solidElement);
        // Returned so setPath can restyle the last segment.
        return tv;
    }

    public void clearHighlight() {
        View clickedView;
        // Deselects each segment in the row found by its fixed id; it does nothing before a row
        // exists.
        if (!this.highlightCleared && (clickedView = findViewById(112233)) != null && (clickedView instanceof LinearLayout)) {
            int itemCounter = ((ViewGroup) clickedView).getChildCount();
            for (int i = 0; i < itemCounter; i++) {
                ((ViewGroup) clickedView).getChildAt(i).setSelected(false);
            }
            this.highlightCleared = true;
        }
    }

    public void reset() {
        // Clears the parts but leaves the displayed row; scrollbar style 0 draws the bar inside
        // the content as an overlay.
        this.pathParts.clear();
        setScrollBarStyle(0);
        setSmoothScrollingEnabled(true);
    }

    @Override
    public void onClick(View view) {
        // With no listener set, clicks are ignored.
        BreadCrumbItemClickListener breadCrumbItemClickListener = this.itemClickListener;
        if (breadCrumbItemClickListener != null) {
            String path = (String) view.getTag();
            log.debug(new StringBuilder().append(" BreadCrumbClick. Path: ").append(path != null ? path : "NULL").toString(), FileLogger.ZONE_W + FileLogger.VERBOSE);
            breadCrumbItemClickListener.onItemClick(view, path);
        }
    }

    public void setOnBreadCrumbItemClickListener(BreadCrumbItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setPath(String relativePath) {
        log.trace("BreadCrumb: setting path to " + relativePath, FileLogger.ZONE_W + FileLogger.VERBOSE);
        // Content URIs in root mode skip the text split and are resolved as documents.
        if (this.rootMode && !TextUtils.isEmpty(relativePath) && relativePath.startsWith("content://")) {
            setContentPath(relativePath);
            return;
        }
        this.pathParts.clear();
        LinearLayout container = createContainer();
        // The root caption is tagged "/" when root mode lacks MediaStoreFileSource.ROOT_ALLOWED or
        // the root is hidden; otherwise null, so clicking it passes a null path.
        String rootTag = ((this.rootMode && !MediaStoreFileSource.ROOT_ALLOWED) || this.hideRoot) ? "/" : null;
        TextView lastItemView = addItem(container, this.rootCaption, rootTag);
        String externalFSRoot = null;
        // Under scoped storage, the external directory prefix is kept as one part so its
        // separators are not split, and only the remainder is split below.
        if (this.rootMode && MediaStoreFileSource.SCOPED_STORAGE) {
            externalFSRoot = MainController.getExternalDirPath();
            if (relativePath != null && relativePath.startsWith(externalFSRoot)) {
                this.pathParts.add(externalFSRoot);
                relativePath = relativePath.substring(externalFSRoot.length());
            }
        }
        // With "/" the splitter is "/+", so "/a/b" gives "", "a", "b"; the empty part is dropped,
        // leaving a and b.
        for (String pathPart : relativePath != null ? relativePath.split(getRegularSplitter()) : new String[0]) {
            if (pathPart.length() > 0) {
                this.pathParts.add(pathPart);
            }
        }
        // Outside root mode, a "/" separator puts the filesystem root first as its own part, so
        // "/a/b" becomes [/, a, b].
        if (this.pathSeparator.equals("/") && relativePath != null && !this.rootMode && !this.hideRoot) {
            this.pathParts.add(0, this.pathSeparator);
        }
        Iterator<String> it = this.pathParts.iterator();
        String tag = rootTag;
        while (it.hasNext()) {
            String item = it.next();
            // Each item's tag is the full path up to and including that item
            if (tag == null) {
                // For [/, a, b] the tags become "/", "/a" and "/a/b"; with a rootTag of "/", the
                // first part "a" gets "/a".
                if (this.pathSeparator.equals("/") && !item.startsWith("/")) {
                    tag = this.pathSeparator + item;
                } else {
                    tag = item;
                }
            } else {
                if (!tag.endsWith(this.pathSeparator)) {
                    tag = tag + this.pathSeparator;
                }
                tag = tag + item;
            }
            if (this.rootMode) {
                // Show only the part after a plain or URL-encoded colon
                int badFormatIndex = item.indexOf(":");
                // "primary:Download" is shown as "Download", and so is "primary%3ADownload"; the
                // tag keeps the full text.
                if (badFormatIndex > -1) {
                    item = item.substring(badFormatIndex + 1);
                } else {
                    int encodedColonIndex = item.toLowerCase().indexOf("%3a");
                    if (encodedColonIndex > -1) {
                        item = item.substring(encodedColonIndex + 3);
                    }
                }
            }
            // The external directory part is labelled with a message from MainController instead
            // of its raw path.
            if (externalFSRoot != null && item.equals(externalFSRoot)) {
                item = MainController.getInstance().getRawMessage(517);
            }
            lastItemView = addItem(container, item, tag);
        }
        // The last segment, or the root caption when there are no parts, is drawn bold (style 1)
        // in the darker blue to mark the current location.
        if (lastItemView != null) {
            lastItemView.setTextColor(getResources().getColor(R.color.lmiBlueDarker, null));
            lastItemView.setTypeface(lastItemView.getTypeface(), 1);
        }
        scrollToEnd();
    }

    public void setPathSeparatorChar(String separator) {
        this.pathSeparator = separator;
    }

    public String getPathSeparator() {
        return this.pathSeparator;
    }

    public String getRegularSplitter() {
        // Builds a regex for split: "/" gives "/+" and a backslash is doubled to give "\\+", so a
        // run of separators counts as one.
        String result = this.pathSeparator;
        if (result.equals("\\")) {
            result = result + this.pathSeparator;
        }
        return result + "+";
    }

    public void setRootCaption(String caption) {
        this.rootCaption = caption;
    }

    public String getPath() {
        String path;
        // When the last of several parts is a content URI, that URI alone is the path, as after
        // setContentPath.
        if (this.pathParts.size() > 1 && FileUtils.isContentUri(this.pathParts.get(this.pathParts.size() - 1))) {
            path = this.pathParts.get(this.pathParts.size() - 1);
        } else {
            path = "";
            boolean first = true;
            Iterator<String> it = this.pathParts.iterator();
            while (it.hasNext()) {
                String item = it.next();
                // A leading drive part such as "C:" gets no separator in front of it
                if (item != null && (!first || item.length() != 2 || item.charAt(1) != ':') && !path.endsWith(this.pathSeparator) && !(first && item.startsWith(this.pathSeparator))) {
                    path = path + this.pathSeparator;
                }
                // A part equal to the separator is skipped when the path already ends with it, so
                // [/, a, b] gives "/a/b" and not "//a/b".
                if (!this.pathSeparator.equals(item) || !path.endsWith(this.pathSeparator)) {
                    path = path + item;
                }
                first = false;
            }
        }
        log.debug("BreadCrumb: getPath() returns " + path, FileLogger.ZONE_W + FileLogger.VERBOSE);
        return path;
    }

    /**
     * Set together by setFlags; rootMode enables content URIs, colon stripping and the
     * scoped-storage prefix, and hideRoot drops the leading "/" part.
     */
    private boolean rootMode = false;
    private boolean hideRoot = false;

    public void setOnScreen(boolean onScreen) {
        this.onScreen = onScreen;
    }

    public void setFlags(boolean rootMode, boolean hideRoot) {
        this.rootMode = rootMode;
        this.hideRoot = hideRoot;
    }

    /**
     * Only while onScreen is true does updateStatusBarBounds measure; hitRect and windowLocation
     * are reused between calls.
     */
    private boolean onScreen = false;
    private Rect hitRect = new Rect(0, 0, 0, 0);
    private int[] windowLocation = new int[2];

    public void updateStatusBarBounds() {
        if (this.onScreen) {
            // The hit rect is in parent coordinates; it is then shifted by the view's position in
            // the window.
            getHitRect(this.hitRect);
            getLocationInWindow(this.windowLocation);
            this.hitRect.offset(this.windowLocation[0], this.windowLocation[1]);
            // Stored only when the left edge in the window is from 0 up to one view width, so
            // views pushed well sideways leave the shared bounds alone.
            if (this.windowLocation[0] >= 0 && this.windowLocation[0] < this.hitRect.width()) {
                statusBarBounds.set(this.hitRect);
            }
        }
    }

    private void setContentPath(String path) {
        LinearLayout container = createContainer();
        TextView lastItemView = addItem(container, this.rootCaption, null);
        // The null first part stands for the root caption, whose tag is also null, and gives
        // getPath more than one part.
        this.pathParts.clear();
        this.pathParts.add(null);
        Uri uri = Uri.parse(path);
        // A media store root is shown as a single segment named after its drive, tagged with the
        // whole URI.
        if (MediaStoreFileSource.isMediaStoreRootUri(uri)) {
            lastItemView = addItem(container, MediaStoreFileSource.getDriveName(uri), path);
            this.pathParts.add(path);
        } else {
            ArrayList<String> displayNames = new ArrayList<>();
            ArrayList<String> parsedAbsoluteParts = new ArrayList<>();
            DocumentFile rootFile = MediaStoreFileSource.resolveFile(path);
            // Inserting at the front while walking up to the top gives lists ordered from top
            // level to the current document.
            while (rootFile != null) {
                displayNames.add(0, rootFile.getName());
                parsedAbsoluteParts.add(0, FileUtils.getDecodedPath(rootFile));
                rootFile = rootFile.getParentFile();
            }
            // A numeric top-level name is shown as the device name instead
            if (displayNames.size() > 0 && TextUtils.isDigitsOnly(displayNames.get(0))) {
                String bluetoothName = null;
                try {
                    // Any exception, including trimming a missing setting value, leaves the name
                    // null and falls through to the build fields.
                    bluetoothName = Settings.Secure.getString(getContext().getContentResolver(), "bluetooth_name").trim();
                } catch (Exception e) {
                }
                if (TextUtils.isEmpty(bluetoothName)) {
                    // Falls back to manufacturer and model; the top-level name is replaced only if
                    // this is not empty.
                    bluetoothName = (Build.MANUFACTURER + " " + Build.MODEL).trim();
                }
                if (!TextUtils.isEmpty(bluetoothName)) {
                    displayNames.set(0, bluetoothName);
                }
            }
            // Each segment shows its display name and is tagged with that document's decoded path,
            // which is also stored as its part.
            for (int counter = 0; counter < parsedAbsoluteParts.size(); counter++) {
                String item = parsedAbsoluteParts.get(counter);
                lastItemView = addItem(container, displayNames.get(counter), item);
                this.pathParts.add(item);
            }
        }
        if (lastItemView != null) {
            lastItemView.setTextColor(getResources().getColor(R.color.lmiBlueDarker, null));
            lastItemView.setTypeface(lastItemView.getTypeface(), 1);
        }
        scrollToEnd();
    }
}
