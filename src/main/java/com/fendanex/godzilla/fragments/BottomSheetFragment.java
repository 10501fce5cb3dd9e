/*
 * Shows a bottom sheet for a link: the link text, two actions the caller supplies (open in a new
 * tab and open here), an entry to popup settings, a ripple animation and a native ad slot. The
 * caller sets url, listener and openHereListener on the public fields before the dialog is set up,
 * because setupDialog reads them once when it builds the view. setupDialog inflates the layout,
 * starts loading the ad, sizes the peek height after the first layout pass and binds the views.
 */
package com.fendanex.godzilla.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.fendanex.godzilla.R;
import com.fendanex.godzilla.customviews.RippleBackground;
import com.fendanex.godzilla.utils.AdsManager;

public class BottomSheetFragment extends BottomSheetDialogFragment {
    private Context mCtx;

    /**
     * Read once in setupDialog; a value set after the sheet is built is not shown.
     */
    public String url;
    public View.OnClickListener listener;
    public View.OnClickListener openHereListener;
    public TextView newTab;
    public TextView openHere;
    private TextView popUpLink;
    private LinearLayout popupSettings;
    private AdsManager adsManager;

    public static BottomSheetFragment newInstance() {
        return new BottomSheetFragment();
    }


    public BottomSheetFragment() {
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void setupDialog(@NonNull Dialog dialog, int style) {
        View contentView = View.inflate(getContext(), R.layout.fragment_bottomsheet, null);
        dialog.setContentView(contentView);


        // Create ads manager
        adsManager = new AdsManager(this.requireActivity());

        //native广告接口
        adsManager.createUnifiedAds(R.string.ads_native_uid, unifiedNativeAd -> {
            // This callback runs after loading, possibly once the sheet is open or already
            // dismissed. It fills the template with the app's background and text colors, read
            // through the sheet's own view, which outlives the fragment's attachment.
            Log.d("ADSMOB", "Native Ad Loaded Successfully");
            TemplateView template = contentView.findViewById(R.id.my_template);
            NativeTemplateStyle styles = new NativeTemplateStyle.Builder().withMainBackgroundColor(new ColorDrawable(ContextCompat.getColor(contentView.getContext(), R.color.main_bg))).withPrimaryTextBackgroundColor(new ColorDrawable(ContextCompat.getColor(contentView.getContext(), R.color.white_black))).build();
            template.setStyles(styles);
            template.setNativeAd(unifiedNativeAd);
        });


        // Set the peek height to the full measured height of the content
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();
        if (behavior instanceof BottomSheetBehavior) {
            final BottomSheetBehavior bottomSheetBehavior = (BottomSheetBehavior) behavior;
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first, so the peek height is set only on the
                    // first layout pass, once the content has a measured height; content 400
                    // pixels tall gets a 400-pixel peek, so the collapsed sheet already shows all
                    // of it.
                    contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int height = contentView.getMeasuredHeight();
                    bottomSheetBehavior.setPeekHeight(height);
                }
            });
        }


        ((View) contentView.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));

        //rippleBG
        RippleBackground rippleBackground = contentView.findViewById(R.id.rippleBG);

        //新窗口打开
        newTab = contentView.findViewById(R.id.popup_new_tab);
        //本窗口打开
        openHere = contentView.findViewById(R.id.popup_check);
        popUpLink = contentView.findViewById(R.id.popup_link);

        //页面进入设置
        popupSettings = contentView.findViewById(R.id.popup_settings);
        // Opens the popup settings dialog on the activity's fragment manager under the tag
        // "dialog", on top of this sheet, which stays open.
        popupSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupSettingsDialogFragment popupSettingsDialogFragment = new PopupSettingsDialogFragment();
                popupSettingsDialogFragment.show(requireActivity().getSupportFragmentManager(), "dialog");
            }
        });

        // A null url leaves the link text empty, and null listeners leave the two actions without
        // click handling.
        popUpLink.setText(url);
        newTab.setOnClickListener(listener);
        openHere.setOnClickListener(openHereListener);
        //动画开始
        rippleBackground.startRippleAnimation();


    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mCtx = context;

    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCtx = null;
    }


}
