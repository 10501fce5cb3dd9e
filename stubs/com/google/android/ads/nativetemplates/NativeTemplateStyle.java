// Stand-in for the native ad templates (com.google.android.ads.nativetemplates), which are not
// rebuilt here. With no ad service no native ad arrives, so the template stays empty.
package com.google.android.ads.nativetemplates;

import android.graphics.drawable.ColorDrawable;

/**
 * Colours of a native ad template.
 */
public class NativeTemplateStyle {
    private ColorDrawable mainBackgroundColor;

    public ColorDrawable getMainBackgroundColor() {
        return mainBackgroundColor;
    }

    public static class Builder {
        private final NativeTemplateStyle style = new NativeTemplateStyle();

        public Builder withMainBackgroundColor(ColorDrawable color) {
            style.mainBackgroundColor = color;
            return this;
        }

        /** Behind the headline; this stand-in's empty template has no headline to paint. */
        public Builder withPrimaryTextBackgroundColor(ColorDrawable color) {
            // The colour is dropped here, unlike the real builder, which keeps it for the
            // template's primary text.
            return this;
        }

        public NativeTemplateStyle build() {
            return style;
        }
    }
}
