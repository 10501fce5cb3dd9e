/*
 * Settings screen that clears the browsing data the user picks with three check boxes: web disk
 * cache, cookies, and the saved History and InputHistory records. onAttach requires the host to be
 * an OnFragmentInteractionListener, and onViewCreated wires the clear button and the back arrow.
 * Both the back arrow and the system back key ask the host, through a Bundle, to close this
 * screen; the fragment does not pop itself.
 */
package com.fendanex.godzilla.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.just.agentweb.AgentWebConfig;
import com.fendanex.godzilla.R;
import com.fendanex.godzilla.interfaces.OnFragmentInteractionListener;
import com.fendanex.godzilla.models.History;
import com.fendanex.godzilla.models.InputHistory;

import me.yokeyword.fragmentation.SupportFragment;

import org.litepal.LitePal;

/**
 * A simple {@link SupportFragment} subclass.
 * Use the {@link ClearDataFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ClearDataFragment extends SupportFragment {
    /**
     * Argument keys read in onCreate; newInstance sets no arguments, so both fields stay null
     * unless a caller adds a Bundle.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private Context mCtx;
    private OnFragmentInteractionListener mListener;
    private ImageView imgBack;
    private LinearLayout topBarLayout;
    private CheckBox checkBoxHistory;
    private CheckBox checkBoxCookie;
    private CheckBox checkBoxCache;

    public ClearDataFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment ClearDataFragment.
     */
    public static ClearDataFragment newInstance() {
        ClearDataFragment fragment = new ClearDataFragment();
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        return inflater.inflate(R.layout.fragment_clear_data, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The top bar back arrow and the system back key both go through goBack.
        view.findViewById(R.id.common_topbar_back).setOnClickListener(v -> {
            goBack();
        });
        TextView topBarTitle = view.findViewById(R.id.common_toolbar_title);
        topBarTitle.setText(getString(R.string.clear_data));

        //返回按钮
        imgBack = view.findViewById(R.id.common_img_back);

        checkBoxHistory = view.findViewById(R.id.checkbox_clear_history);
        checkBoxCookie = view.findViewById(R.id.checkbox_clear_cookies);
        checkBoxCache = view.findViewById(R.id.checkbox_clear_cache);

        //确认清除
        view.findViewById(R.id.clear_history).setOnClickListener(v -> {
            // nothingChecked stays true only when no box is checked. In that case a hint toast is
            // shown instead of the success toast.
            boolean nothingChecked = true;

            //选择需要清除的数据，然后执行清除
            if (checkBoxCache.isChecked()) {
                nothingChecked = false;
                // The web disk cache is cleared with the fragment's Context, so the click needs
                // the fragment to be attached.
                AgentWebConfig.clearDiskCache(mCtx);

            }

            if (checkBoxCookie.isChecked()) {
                nothingChecked = false;
                AgentWebConfig.removeAllCookies();

            }

            if (checkBoxHistory.isChecked()) {
                // History covers two tables: LitePal.deleteAll with no conditions removes every
                // row of History (home page records) and of InputHistory (typed input).
                nothingChecked = false;
                //清除主页历史数据

                LitePal.deleteAll(History.class);

                //清除输入历史记录
                LitePal.deleteAll(InputHistory.class);

            }


            //渲染toast，判断是否需要check一个
            if (nothingChecked) {
                // Reached only when all three boxes were unchecked; each box is handled on its
                // own, so with cookies and cache checked but history unchecked both web stores are
                // cleared, the database rows stay, and the success toast shows.
                Toast.makeText(mCtx, getString(R.string.you_need_check_one_item), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mCtx, getString(R.string.clear_history_success), Toast.LENGTH_SHORT).show();
            }


        });


        topBarLayout = view.findViewById(R.id.common_top_bar_layout);



    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Attaching to a host without the listener throws, so goBack can call mListener while the
        // fragment is attached.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
            mCtx = context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        mCtx = null;
    }


    /**
     * Returning true tells Fragmentation the back press is handled, so it does not pop this
     * fragment itself; closing is left to the host through goBack.
     */
    @Override
    public boolean onBackPressedSupport() {

        goBack();
        return true;
    }

    private void goBack() {
        Bundle bundle = new Bundle();
        // The host gets the same "from" and "action" strings whether the system back key was
        // pressed or the arrow was tapped.
        bundle.putString("from", "settings_fragment");
        bundle.putString("action", "close_clear_data_fragment");
        mListener.onFragmentInteraction(bundle);
    }
}
