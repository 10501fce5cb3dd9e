/*
 * Bottom sheet that lists the background themes in one horizontal row, highlights the one saved in
 * shared preferences and, on a tap, saves the new index and calls MainActivity. The saved value is
 * a position in the list built by addThemes, so the order there decides which image each stored
 * index means. mCtx must be set, by the private constructor or by onAttach, before setupDialog
 * runs, and the tap handler casts it to MainActivity.
 */
package com.fendanex.godzilla.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.fendanex.godzilla.MainActivity;
import com.fendanex.godzilla.R;
import com.fendanex.godzilla.adapters.ThemeAdapter;
import com.fendanex.godzilla.models.Theme;

import java.util.ArrayList;
import java.util.List;

public class ThemeSheetFragment extends BottomSheetDialogFragment {
    private RecyclerView themeRecyclerView;
    private List<Theme> mThemeList = new ArrayList<>();
    private Context mCtx;
    private ThemeAdapter mThemeAdapter;
    /**
     * Index of the highlighted theme; it starts from the saved preference and changes on each tap.
     */
    private int activeTheme;

    private SharedPreferences sp;
    private SharedPreferences.Editor editor;

    /**
     * The Context is stored at construction and again in onAttach, so a sheet that the system
     * re-creates through the public constructor has it too.
     */
    private ThemeSheetFragment(Context context) {
        mCtx = context;
    }

    public ThemeSheetFragment() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mCtx = context;
    }

    public static ThemeSheetFragment newInstance(Context context) {
        return new ThemeSheetFragment(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        // The content view is built in setupDialog rather than in onCreateView, and so are the
        // preferences, theme list and adapter.
        View view = View.inflate(getContext(), R.layout.fragment_theme_sheet, null);
        dialog.setContentView(view);

        ((View) view.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));

        sp = mCtx.getSharedPreferences(getString(R.string.pref_file_name), Context.MODE_PRIVATE);
        // With no saved value, the default of 0 highlights the first entry.
        activeTheme = sp.getInt(getString(R.string.pref_key_theme), 0);

        addThemes();

        themeRecyclerView = view.findViewById(R.id.theme_list);
        // A single row that scrolls sideways.
        themeRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL));
        mThemeAdapter = new ThemeAdapter(mThemeList);
        mThemeAdapter.setActiveIndex(activeTheme);
        mThemeAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
                // The field is updated first because changeTheme reads it to set the highlight.
                activeTheme = position;
                changeTheme(position);
            }
        });

        themeRecyclerView.setAdapter(mThemeAdapter);
    }

    /**
     * Each theme's position here is the index stored in preferences: hills is 0 and nature is 1.
     */
    private void addThemes() {
        mThemeList.add(new Theme(R.drawable.hills));
        mThemeList.add(new Theme(R.drawable.nature));
    }

    private void changeTheme(int themeIndex) {
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor = mCtx.getSharedPreferences(getString(R.string.pref_file_name), Context.MODE_PRIVATE).edit();
        editor.putInt(getString(R.string.pref_key_theme), themeIndex);
        editor.apply();

        mThemeAdapter.setActiveIndex(activeTheme);

        MainActivity mainActivity = (MainActivity) mCtx;
        // The choice is saved before the host is called, and the adapter is redrawn last so the
        // highlight moves to the tapped card.
        mainActivity.setThemesBrowserFragment();

        mThemeAdapter.notifyDataSetChanged();
    }
}
