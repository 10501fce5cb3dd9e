/*
 * Dialog for adding a home shortcut or editing an existing one, with a name field and a URL field.
 * newInstance stores a Shortcut in the arguments only when one is given, so a non-null mShortcut
 * after onCreate means edit mode. On confirm, both fields are validated and the URL is normalized
 * or turned into a search URL. The result then goes to MainActivity's updateShortcut or
 * addShortcut, and the dialog closes.
 */
package com.fendanex.godzilla.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.just.agentweb.AgentWeb;
import com.just.agentweb.WebChromeClient;
import com.fendanex.godzilla.MainActivity;
import com.fendanex.godzilla.R;
import com.fendanex.godzilla.models.Shortcut;
import com.fendanex.godzilla.utils.UrlUtils;

import java.io.ByteArrayOutputStream;

public class ShortcutFragment extends DialogFragment implements View.OnClickListener {

    private Shortcut mShortcut;
    private Context mCtx;
    private TextView close, confirm;
    private TextInputEditText edtName, edtUrl;
    private TextInputLayout nameLayout, urlLayout;
    private AgentWeb mAgentWeb;
    private CoordinatorLayout hiddenWebview;

    /**
     * Logs when a page reports no icon, then defers to the default handling.
     */
    private WebChromeClient mWebChromeClient = new WebChromeClient() {
        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            if (icon == null) {
                Log.i("icon", "is null");
            }
            super.onReceivedIcon(view, icon);
        }
    };

    public static ShortcutFragment newInstance(Shortcut shortcut) {
        ShortcutFragment fragment = new ShortcutFragment();
        Bundle data = new Bundle();
        // With a null shortcut no arguments are set at all, which onCreate reads as add mode.
        if (shortcut != null) {
            data.putSerializable("shortcut", shortcut);
            fragment.setArguments(data);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mShortcut = (Shortcut) getArguments().getSerializable("shortcut");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_shortcut, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Gives the dialog window the rounded-corner background drawable.
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.dialoge_corners);
        super.onViewCreated(view, savedInstanceState);

        close = view.findViewById(R.id.close_dialog);
        confirm = view.findViewById(R.id.confirm);
        edtName = view.findViewById(R.id.edt_site_name);
        edtUrl = view.findViewById(R.id.edt_site_url);
        nameLayout = view.findViewById(R.id.edt_name_layout);
        urlLayout = view.findViewById(R.id.edt_url_layout);

        // Editing prefills both fields from the existing shortcut; adding leaves them empty.
        if (mShortcut != null) {
            edtName.setText(mShortcut.getTitle());
            edtUrl.setText(mShortcut.getUrl());
        }

        close.setOnClickListener(this);
        confirm.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.close_dialog) {
            dismiss();
        } else if (id == R.id.confirm) {
            // Both fields are checked independently so each shows its own error at once, and an
            // error is cleared as soon as that field is filled.
            if (TextUtils.isEmpty(edtName.getText().toString())) {
                nameLayout.setError(getString(R.string.name_required));
                nameLayout.setErrorEnabled(true);
            } else {
                nameLayout.setErrorEnabled(false);
            }

            if (TextUtils.isEmpty(edtUrl.getText().toString())) {
                urlLayout.setError(getString(R.string.url_required));
                urlLayout.setErrorEnabled(true);
            } else {
                urlLayout.setErrorEnabled(false);
            }

            // Saving goes ahead only when both fields are non-empty; otherwise a toast repeats the
            // problem and the dialog stays open.
            if (TextUtils.isEmpty(edtName.getText().toString()) || TextUtils.isEmpty(edtUrl.getText().toString())) {
                Toast.makeText(mCtx, "Name and Url is required", Toast.LENGTH_SHORT).show();
            } else {
                String url = edtUrl.getText().toString();
                // Text that is not a URL becomes a search on the chosen engine. For example,
                // "cute cats" turns into the engine's search prefix followed by "cute%20cats",
                // URL-encoded.
                if (UrlUtils.isUrl(url)) {
                    url = UrlUtils.checkUrl(url);
                } else {
                    // The default engine here is lowercase "google"; SettingsFragment compares
                    // engine names without regard to case.
                    String searchEngine = mCtx.getSharedPreferences(getString(R.string.pref_file_name), Context.MODE_PRIVATE).getString(getString(R.string.pref_key_search_engine), "google");
                    url = UrlUtils.getSearchUrl(searchEngine) + Uri.encode(url);
                }

                Bitmap bitmap = BitmapFactory.decodeResource(mCtx.getResources(), R.drawable.earth);
                // A new shortcut is built locally, so mShortcut still tells an edit from an add.
                Shortcut shortcut = mShortcut;
                // Only a new shortcut gets the bundled earth image as its icon, stored as PNG
                // bytes, while an edited one keeps its icon; PNG is lossless, so the quality value
                // 100 has no effect.
                if (shortcut == null) {
                    shortcut = new Shortcut();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    shortcut.setIcon(stream.toByteArray());
                }
                shortcut.setUrl(url);
                shortcut.setTitle(edtName.getText().toString());
                // Both calls require the host to be MainActivity.
                if (mShortcut != null) {
                    ((MainActivity) mCtx).updateShortcut(shortcut);
                } else {
                    ((MainActivity) mCtx).addShortcut(shortcut);
                }
                dismiss();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is kept for the toast, the preferences and the MainActivity callbacks, and
        // is cleared on detach.
        mCtx = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCtx = null;
    }
}
