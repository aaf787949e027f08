/*
 * StatePreservingSpinner subclass that only forwards the three standard view constructors and
 * creates a logger; all behaviour comes from the parent class.
 */
package com.mivilin.ignition.android.ui.component;

import android.content.Context;
import android.util.AttributeSet;

import com.mivilin.ignition.android.util.FileLogger;

public class DomainSpinner extends StatePreservingSpinner {
    private static FileLogger.TagLogger log = FileLogger.createTagLogger("DomainSpinner");

    public DomainSpinner(Context context) {
        super(context);
    }

    public DomainSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DomainSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
