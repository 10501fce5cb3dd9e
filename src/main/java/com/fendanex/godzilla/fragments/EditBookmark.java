/*
 * Shows a dialog for entering a site name and address, pre-filled from a Bookmark passed in
 * through the fragment arguments. onCreate reads the title and bookmark from the arguments,
 * onViewCreated binds the views and fills the fields, and onClick handles the close and confirm
 * buttons. On confirm, both fields must be non-empty; the address is normalised or turned into a
 * search URL, written to the bookmark and saved. The host screen tagged "history_bookmark" is then
 * told to leave its selection mode.
 */
package com.fendanex.godzilla.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.fendanex.godzilla.R;
import com.fendanex.godzilla.models.Bookmark;
import com.fendanex.godzilla.utils.UrlUtils;

public class EditBookmark extends DialogFragment implements View.OnClickListener {
    private TextView txtTitle;
    private final static String ARG_TITLE = "dialog_title";
    private final static String ARG_BOOKMARK = "data";

    private String mTitle;
    /**
     * Set in onAttach and cleared in onDetach; the toast and the SharedPreferences lookup in
     * onClick go through it, so the fragment must be attached when the buttons are handled.
     */
    private Context mCtx;
    private TextView close;
    private TextView confirm;
    private TextInputEditText edtName;
    private TextInputEditText edtUrl;
    private TextInputLayout nameLayout;
    private TextInputLayout urlLayout;
    private Bookmark bookmark;

    public EditBookmark() {
    }

    /**
     * Storing the title and bookmark in the arguments Bundle lets the system restore them when it
     * recreates the fragment; a null bookmark is allowed and leaves both fields empty.
     */
    public static EditBookmark newInstance(String title, Bookmark bookmark) {
        EditBookmark fragment = new EditBookmark();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putSerializable(ARG_BOOKMARK, bookmark);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null){
            mTitle = getArguments().getString(ARG_TITLE);
            // Read here rather than in onViewCreated so that the bookmark is already set when the
            // fields are filled.
            bookmark = (Bookmark)getArguments().getSerializable(ARG_BOOKMARK);
        }
        // Frameless dialog; its look comes from the MiddleDialogStyle theme.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.MiddleDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_edit_bookmark, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        txtTitle = view.findViewById(R.id.edit_bookmark_title);
        txtTitle.setText(mTitle);
        close = view.findViewById(R.id.close_dialog);
        confirm = view.findViewById(R.id.confirm);
        edtName = view.findViewById(R.id.edt_site_name);
        edtUrl = view.findViewById(R.id.edt_site_url);
        nameLayout = view.findViewById(R.id.edt_name_layout);
        urlLayout = view.findViewById(R.id.edt_url_layout);

        // Editing an existing bookmark starts from its current values; without one, the fields
        // stay blank.
        if(bookmark != null){
            edtName.setText(bookmark.getTitle());
            edtUrl.setText(bookmark.getUrl());
        }

        close.setOnClickListener(this);
        confirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.close_dialog:
                dismiss();
                break;

            case R.id.confirm:
                 // The two fields are checked separately so both errors can show at once; the else
                 // branches turn off an error left from an earlier attempt.
                 if(TextUtils.isEmpty(edtName.getText().toString())) {
                     nameLayout.setError(getString(R.string.name_required));
                     nameLayout.setErrorEnabled(true);
                 }else{
                     nameLayout.setErrorEnabled(false);
                 }

                if(TextUtils.isEmpty(edtUrl.getText().toString())){
                    urlLayout.setError(getString(R.string.url_required));
                    urlLayout.setErrorEnabled(true);
                }else{
                    urlLayout.setErrorEnabled(false);
                }

                // The same emptiness test is repeated so that a failed check keeps the dialog open
                // with its errors and a toast.
                if(TextUtils.isEmpty(edtName.getText().toString()) || TextUtils.isEmpty(edtUrl.getText().toString())){
                    Toast.makeText(mCtx, "Name and Url is required", Toast.LENGTH_SHORT).show();
                }else {
                    String url = edtUrl.getText().toString();
                    // Input that is not a URL becomes a search: the stored engine's search prefix
                    // (default "google") is prepended to the URL-encoded text, so "cute cats"
                    // becomes getSearchUrl(engine) + "cute%20cats".
                    if (!UrlUtils.isUrl(url)) {
                        SharedPreferences prefs = mCtx.getSharedPreferences(getString(R.string.pref_file_name), Context.MODE_PRIVATE);
                        String engine = prefs.getString(getString(R.string.pref_key_search_engine), "google");
                        String search = UrlUtils.getSearchUrl(engine);
                        url = search + Uri.encode(url);
                    } else {
                        // Input that already looks like a URL is passed through UrlUtils.checkUrl,
                        // and its return value is what gets stored.
                        url = UrlUtils.checkUrl(url);
                    }

                    // Only a bookmark passed in is updated and saved; when none was passed, a
                    // valid confirm just closes the dialog.
                    if (bookmark != null) {
                        bookmark.setTitle(edtName.getText().toString());
                        bookmark.setUrl(url);
                        bookmark.save();
                        // Looked up through the manager this dialog belongs to, by the tag the
                        // host screen is registered under; closeChoose takes that screen out of
                        // selection mode after the save.
                        BookmarkHistoryFragment bFragment = (BookmarkHistoryFragment) getFragmentManager().findFragmentByTag("history_bookmark");
                        if (bFragment != null) {
                            bFragment.closeChoose();
                        }
                    }
                    // Reached only when both fields are non-empty, so invalid input never closes
                    // the dialog.
                    dismiss();
                }
                break;
        }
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
