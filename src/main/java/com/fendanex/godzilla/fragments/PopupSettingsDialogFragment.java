/*
 * Lets the user pick one of three popup choices and saves it at once as an int (0, 1 or 2) under
 * one key in a private preferences file. onAttach opens that file. onViewCreated then restores the
 * saved choice into the radio group and only afterwards attaches the change listener, so restoring
 * writes nothing back. The OK button only closes the dialog.
 */
package com.fendanex.godzilla.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.fendanex.godzilla.R;

import java.util.Objects;

public class PopupSettingsDialogFragment extends DialogFragment implements View.OnClickListener {

    private TextView ok;
    private RadioGroup radioGroup;
    private RadioButton askPopupRadio;
    private RadioButton alwaysOpenPopupRadio;
    private RadioButton neverOpenPopupRadio;

    private Context mCtx;
    private SharedPreferences sp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.MiddleDialogStyle);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.fragment_popup_settings_dialog, container, false);
        return rootview;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // requireNonNull throws if the fragment is shown without a dialog; setting the window
        // background here lets the dialog window show the layout's drawable instead of its default
        // background.
        Objects.requireNonNull(getDialog()).getWindow().setBackgroundDrawableResource(R.drawable.dialoge_corners);

        ok = view.findViewById(R.id.confirm_popup);
        radioGroup = view.findViewById(R.id.popUpRadioGroup);
        askPopupRadio = view.findViewById(R.id.ask_popup_radio);
        alwaysOpenPopupRadio = view.findViewById(R.id.always_open_popup_radio);
        neverOpenPopupRadio = view.findViewById(R.id.never_open_popup_radio);
        // Must run before the listener is registered, so the programmatic setChecked does not
        // write the value back.
        selectRadioBtn();
        // Opens the same file that sp reads. Each checked change below calls apply, which saves
        // the value without blocking the UI thread.
        SharedPreferences.Editor editor = mCtx.getSharedPreferences(mCtx.getString(R.string.pref_file_name), Context.MODE_PRIVATE).edit();

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                if (checkedId == R.id.ask_popup_radio) {
                    editor.putInt(getString(R.string.pref_key_pop_up), 0);
                    editor.apply();
                } else if (checkedId == R.id.always_open_popup_radio) {
                    editor.putInt(getString(R.string.pref_key_pop_up), 1);
                    editor.apply();
                } else if (checkedId == R.id.never_open_popup_radio) {
                    editor.putInt(getString(R.string.pref_key_pop_up), 2);
                    editor.apply();
                }
            }
        });
        ok.setOnClickListener(this);
    }

    private void selectRadioBtn() {
        // A missing key reads as 0 and checks "ask". A stored value outside 0 to 2 reaches the
        // default branch and leaves no button checked.
        int pref = sp.getInt(mCtx.getString(R.string.pref_key_pop_up), 0);
        switch (pref) {
            case 0:
                askPopupRadio.setChecked(true);
                break;
            case 1:
                alwaysOpenPopupRadio.setChecked(true);
                break;
            case 2:
                neverOpenPopupRadio.setChecked(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.confirm_popup) {
            // The dialog is dismissed only while the fragment is still attached.
            if (mCtx != null) {
                dismiss();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mCtx = context;
        // onAttach runs before onViewCreated, so sp is ready when selectRadioBtn reads it.
        sp = mCtx.getSharedPreferences(getString(R.string.pref_file_name), Context.MODE_PRIVATE);
    }
}
