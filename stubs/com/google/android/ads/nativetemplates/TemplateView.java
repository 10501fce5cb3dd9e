// Stand-in for the native ad templates (com.google.android.ads.nativetemplates), which are not
// rebuilt here. With no ad service no native ad arrives, so the template stays empty.
package com.google.android.ads.nativetemplates;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * The view a native ad is shown in. It has no children, so it takes no room when its size wraps
 * its content.
 */
public class TemplateView extends FrameLayout {
    private NativeAd nativeAd;

    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Paints the template with the style's main background colour.
     */
    public void setStyles(NativeTemplateStyle styles) {
        setBackground(styles.getMainBackgroundColor());
    }

    /**
     * Keeps the ad shown by this template.
     */
    public void setNativeAd(NativeAd nativeAd) {
        // Only stores the ad, unlike the real template, which fills its views from it.
        this.nativeAd = nativeAd;
    }
}
