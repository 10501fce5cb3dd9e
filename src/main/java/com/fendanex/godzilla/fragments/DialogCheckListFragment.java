/*
 * Shows a framed dialog that lists CheckItem choices under a title. A tap leaves exactly one item
 * checked, saves that item's value under the given key in the app's preference file, and passes
 * the new title to the fragment tagged settings_fragment. newInstance packs the title, list and
 * key into the arguments, and onCreate reads them back before onViewCreated builds the list.
 * Without arguments, mList stays null. The context kept from onAttach feeds both the adapter and
 * the preference write.
 */
package com.fendanex.godzilla.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.fendanex.godzilla.R;
import com.fendanex.godzilla.adapters.CheckListAdapter;
import com.fendanex.godzilla.models.CheckItem;

import java.util.ArrayList;

public class DialogCheckListFragment extends DialogFragment {

    /**
     * Set in onAttach and cleared in onDetach, so it is only non-null while the fragment is
     * attached.
     */
    private Context mCtx;

    private TextView txtTitle;
    private String mTitle;
    private ArrayList<CheckItem> mList;
    private static final String ARG_TITLE = "title";
    private static final String ARG_DATA = "data";
    private static final String ARG_KEY = "sp_key";

    private ListView lvCheck;
    private CheckListAdapter checkListAdapter;
    private String spKey;

    public DialogCheckListFragment() {
        // Required empty public constructor
    }

    /**
     * The raw list goes into the arguments as a parcelable list, so its elements must be
     * Parcelable. An empty key makes taps update the checks but write no preference.
     */
    public static DialogCheckListFragment newInstance(String title, ArrayList data, String spKey) {
        DialogCheckListFragment fragment = new DialogCheckListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putParcelableArrayList(ARG_DATA, data);
        args.putString(ARG_KEY, spKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mTitle = getArguments().getString(ARG_TITLE);
            mList = getArguments().getParcelableArrayList(ARG_DATA);
            spKey = getArguments().getString(ARG_KEY);
        }
        // The style is set in onCreate, before the dialog is built, so that it applies to the
        // dialog's window.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.MiddleDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_dialog_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The rounded-corner drawable replaces the dialog window's default background.
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.dialoge_corners);

        txtTitle = view.findViewById(R.id.check_list_title);
        txtTitle.setText(mTitle);

        lvCheck = view.findViewById(R.id.check_list);
        checkListAdapter = new CheckListAdapter(mCtx, mList);
        lvCheck.setAdapter(checkListAdapter);
        lvCheck.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every item is cleared before one is set, so exactly one stays checked; tapping
                // row 2 of 4 leaves only row 2 checked.
                for (CheckItem item : mList) {
                    item.setChecked(false);
                }
                CheckItem item = mList.get(position);
                item.setChecked(true);
                // The value is saved before the settings screen is told, and the settings screen
                // gets the title, not the stored value.
                updatePreference(spKey, item.getValue());
                checkListAdapter.notifyDataSetChanged();

                // The dialog closes only when a fragment is found under this tag; otherwise it
                // stays open with the new check shown.
                SettingsFragment fragment = (SettingsFragment) getFragmentManager().findFragmentByTag("settings_fragment");
                if (fragment != null) {
                    fragment.updateChecked(spKey, item.getTitle());
                    dismiss();
                }
            }
        });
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

    private void updatePreference(String key, String value) {
        // An empty key or value writes nothing, so the check mark can change without being saved.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return;
        }
        SharedPreferences.Editor editor = mCtx.getSharedPreferences(
                getString(R.string.pref_file_name), Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        // apply queues the write to disk without blocking the tap handler.
        editor.apply();
    }
}
