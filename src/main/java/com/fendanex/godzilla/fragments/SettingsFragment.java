/*
 * Shows the browser settings screen and keeps it in step with a private SharedPreferences file.
 * onAttach opens that file and takes the host as an OnFragmentInteractionListener. onViewCreated
 * then loads each stored value into the switches and labels and wires up the clicks. Switch
 * changes are written straight back to the file. The text size, search engine and user agent rows
 * open a DialogCheckListFragment built from CheckItem lists that init rebuilds from the stored
 * values. Actions the host must carry out, such as closing, clearing data, backup or refreshing
 * browser settings, are sent to it as Bundles with "from" and "action" keys.
 */
package com.fendanex.godzilla.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.fendanex.godzilla.MainActivity;
import com.fendanex.godzilla.R;
import com.fendanex.godzilla.interfaces.OnFragmentInteractionListener;
import com.fendanex.godzilla.models.CheckItem;

import java.util.ArrayList;
import java.util.Locale;

import me.yokeyword.fragmentation.SupportFragment;

/**
 * Use the {@link SettingsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SettingsFragment extends SupportFragment {
    /**
     * Argument keys under which newInstance stores the two strings and onCreate reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Host activity, set in onAttach and cleared in onDetach; the click handlers send it Bundles
     * describing the action to take.
     */
    private OnFragmentInteractionListener mListener;
    private RelativeLayout rlPopupLayout, rlTextSizeLayout, rlRestoreLayout, rlFeedbackLayout,rlGiftLayout;
    /**
     * Preferences file named by pref_file_name, opened in onAttach, so init and onViewCreated
     * depend on attach having happened first.
     */
    private SharedPreferences sp;
    private Context mCtx;
    private Switch switchAdBlock, switchNoPicture,switchLocation,switchRestoreTab, switchDarkSites;
    private TextView txtUserAgent, txtSearchEngine, txtTextSize, txtTitle;
    /**
     * Option lists handed to DialogCheckListFragment; each CheckItem holds a title, a value and
     * whether it matches the stored preference, and init replaces all three lists wholesale.
     */
    private ArrayList<CheckItem> userAgentList, searchEngineList, textSizeList;
    private ImageView imgBack;
    private FrameLayout flAdPlaceHolder;
    private LinearLayout topBarLayout;

    public SettingsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SettingsFragment.
     */
    public static SettingsFragment newInstance(String param1, String param2) {
        // Arguments travel in a Bundle so they survive the fragment being recreated by the system.
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment is built with the no-argument constructor instead
        // of newInstance, which leaves both fields null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Rebuilds all three lists from scratch, checking the entry whose value equals the stored
     * preference. It runs when the view is created and again before each dialog opens, so the
     * check mark reflects any choice saved since.
     */
    private void init() {
        searchEngineList = new ArrayList<CheckItem>();
        userAgentList = new ArrayList<CheckItem>();
        textSizeList = new ArrayList<>();

        // The stored value is a percentage string; the default "100" marks "Normal" as checked.
        String storedTextSize = sp.getString(getString(R.string.pref_key_text_zoom_size), "100");
        String[] textSizes = new String[]{"Largest", "Large", "Normal", "Small", "Smallest"};
        // Titles and values pair by index, so both arrays must keep the same length and order; for
        // example index 3 gives "Small" with value "75".
        String[] textSizeValues = new String[]{"200", "150", "100", "75", "50"};
        for (int i = 0; i < textSizes.length; i++) {
            // The comparison is exact, so a stored value outside these five leaves no item
            // checked.
            textSizeList.add(new CheckItem(textSizes[i], textSizeValues[i], storedTextSize.equals(textSizeValues[i])));
        }


        String storedEngine = sp.getString(getString(R.string.pref_key_search_engine), "Google");
        String storedUserAgent = sp.getString(getString(R.string.pref_key_user_agent), "Android");

        String[] searchEngines = new String[]{"Google", "Bing", "Yahoo", "DuckDuckGo", "Baidu", "Yandex"};
        String[] userAgents = new String[]{"Android", "iPhone", "iPad", "PC"};


        for (int i = 0; i < searchEngines.length; i++) {
            String engine = searchEngines[i];
            // Matching ignores case, so a stored "google" still checks "Google"; title and value
            // are the same name.
            searchEngineList.add(new CheckItem(engine, engine, engine.toLowerCase().equals(storedEngine.toLowerCase())));
        }
        for (int i = 0; i < userAgents.length; i++) {
            String ua = userAgents[i];
            userAgentList.add(new CheckItem(ua, ua, ua.toLowerCase().equals(storedUserAgent.toLowerCase())));
        }
    }

    /**
     * Maps a stored zoom value to its display title by scanning textSizeList, so init must have
     * run first. A value with no match falls back to "Normal": "75" gives "Small", while "120"
     * gives "Normal".
     */
    private String getTextSizeTitle(String size) {
        String result = "Normal";
        for (int i = 0; i < textSizeList.size(); i++) {
            CheckItem item = textSizeList.get(i);
            if (item.getValue().equals(size)) {
                result = item.getTitle();
            }
        }
        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both the top-bar back area and the system back button go through close, so the host
        // decides how the screen is removed.
        RelativeLayout topbarBack = view.findViewById(R.id.common_topbar_back);
        topbarBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        // Must run before the text size label is set below, because getTextSizeTitle reads
        // textSizeList.
        init();
        imgBack = view.findViewById(R.id.common_img_back);
        txtSearchEngine = view.findViewById(R.id.cur_search_engine);
        txtSearchEngine.setText(sp.getString(getString(R.string.pref_key_search_engine), "Google"));
        txtUserAgent = view.findViewById(R.id.cur_user_agent);
        txtUserAgent.setText(sp.getString(getString(R.string.pref_key_user_agent), "Android"));
        switchAdBlock = view.findViewById(R.id.ad_block_switch);
        // When nothing is stored yet, ad blocking and tab restore default to on and the other
        // switches default to off.
        switchAdBlock.setChecked(sp.getBoolean(getString(R.string.pref_key_ad_block), true));
        switchNoPicture = view.findViewById(R.id.no_picture_switch);
        switchNoPicture.setChecked(sp.getBoolean(getString(R.string.pref_key_no_picture), false));
        switchLocation = view.findViewById(R.id.location_switch);
        switchLocation.setChecked(sp.getBoolean(getString(R.string.pref_key_location_access), false));
        switchRestoreTab = view.findViewById(R.id.restore_switch);
        switchRestoreTab.setChecked(sp.getBoolean(getString(R.string.pref_key_restore_tabs), true));
        switchDarkSites = view.findViewById(R.id.dark_site_switch);
        switchDarkSites.setChecked(sp.getBoolean(getString(R.string.pref_key_night_site),false));

        //init views
        txtTitle = view.findViewById(R.id.common_toolbar_title);
        txtTitle.setText(getString(R.string.settings_title));
        rlRestoreLayout = view.findViewById(R.id.restore_layout);
        rlTextSizeLayout = view.findViewById(R.id.text_size_layout);
        rlPopupLayout = view.findViewById(R.id.popup_layout);
        txtTextSize = view.findViewById(R.id.cur_text_size);
        txtTextSize.setText(getTextSizeTitle(sp.getString(getString(R.string.pref_key_text_zoom_size), "100")));

        // Under the stored night mode flag, the back icon and the title are tinted white;
        // otherwise they keep the layout's colors.
        if (sp.getBoolean(getString(R.string.pref_key_night_mode), false)) {
            //init color
            imgBack.setColorFilter(getResources().getColor(R.color.white));
            txtTitle.setTextColor(getResources().getColor(R.color.white));
        }

        rlTextSizeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // init runs first so the dialog gets fresh CheckItems with the current choice
                // checked; the dialog also receives the preference key it should write.
                init();
                DialogCheckListFragment.newInstance(
                        getString(R.string.text_size), textSizeList, getString(R.string.pref_key_text_zoom_size)
                ).show(requireActivity().getSupportFragmentManager(), "check_list_dialog");
            }
        });

        rlPopupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Popup settings use their own dialog instead of a check list, shown under the tag
                // "dialog".
                PopupSettingsDialogFragment popupSettingsDialogFragment = new PopupSettingsDialogFragment();
                popupSettingsDialogFragment.show(requireActivity().getSupportFragmentManager(), "dialog");
            }
        });

        RelativeLayout rlSearchEngineLayout = view.findViewById(R.id.search_engine_layout);
        rlSearchEngineLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                init();
                DialogCheckListFragment.newInstance(
                        getString(R.string.search_engine), searchEngineList, getString(R.string.pref_key_search_engine)
                ).show(requireActivity().getSupportFragmentManager(), "check_list_dialog");
            }
        });

        RelativeLayout rlUserAgentLayout = view.findViewById(R.id.user_agent_layout);
        rlUserAgentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                init();
                DialogCheckListFragment.newInstance(
                        getString(R.string.ua), userAgentList, getString(R.string.pref_key_user_agent)
                ).show(requireActivity().getSupportFragmentManager(), "check_list_dialog");
            }
        });

        // The switch listeners are attached only after the setChecked calls above, so loading the
        // stored states neither writes them back nor notifies the host.
        switchAdBlock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateSharedPreference(getString(R.string.pref_key_ad_block), isChecked);
            }
        });

        switchNoPicture.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateSharedPreference(getString(R.string.pref_key_no_picture), isChecked);
                // After saving, this switch and the location switch also send the host an
                // upgrade_browser_setting action; ad block, tab restore and dark sites only save.
                Bundle data = new Bundle();
                data.putString("from", "settings_fragment");
                data.putString("action", "upgrade_browser_setting");
                mListener.onFragmentInteraction(data);
            }
        });
        switchLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateSharedPreference(getString(R.string.pref_key_location_access), isChecked);
                Bundle data = new Bundle();
                data.putString("from", "settings_fragment");
                data.putString("action", "upgrade_browser_setting");
                mListener.onFragmentInteraction(data);
            }
        });
        switchRestoreTab.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateSharedPreference(getString(R.string.pref_key_restore_tabs), isChecked);
            }
        });
        switchDarkSites.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateSharedPreference(getString(R.string.pref_key_night_site), isChecked);
            }
        });

        RelativeLayout clearDataBtn = view.findViewById(R.id.clear_data_layout);
        clearDataBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing data is not done here; the click only asks the host to show the
                // clear-data screen, and the backup row below works the same way.
                Bundle data = new Bundle();
                data.putString("from", "settings_fragment");
                data.putString("action", "show_clear_data_fragment");
                mListener.onFragmentInteraction(data);
            }
        });


        RelativeLayout backupDataBtn = view.findViewById(R.id.backup_layout);
        backupDataBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle data = new Bundle();
                data.putString("from", "settings_fragment");
                data.putString("action", "show_backup_fragment");
                mListener.onFragmentInteraction(data);
            }
        });

        flAdPlaceHolder = view.findViewById(R.id.fl_ad_placeholder);
        topBarLayout = view.findViewById(R.id.common_top_bar_layout);
        rlFeedbackLayout = view.findViewById(R.id.feedback_layout);
        rlGiftLayout = view.findViewById(R.id.gift_layout);

        RelativeLayout rlFeedback = view.findViewById(R.id.feedback_layout);
        rlFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto URI limits the candidates to email apps; the subject
                // and body travel as extras.
                Intent email = new Intent(Intent.ACTION_SENDTO);
                email.setData(Uri.parse("mailto:feedback@mail.example"));
                email.putExtra(Intent.EXTRA_SUBJECT, "Browser Feedback");
                Locale locale;
                // Configuration.getLocales exists from API 24 (N); older versions read the single
                // locale field instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    locale = getResources().getConfiguration().getLocales().get(0);
                } else {
                    locale = getResources().getConfiguration().locale;
                }
                String country = locale.getCountry();
                // The body carries the device model, brand, Android release and the country code
                // of the primary locale, for example "US".
                String content = "---- Information below is helpful for us to fix bugs ---- "
                        + "Model: " + Build.MODEL + " "
                        + "Band: " + Build.BRAND + " "
                        + "Android version: " + Build.VERSION.RELEASE + " "
                        + "Country: " + country;
                email.putExtra(Intent.EXTRA_TEXT, content);
                // Starting only when some activity can handle the intent avoids an
                // ActivityNotFoundException on devices without an email app.
                if (mCtx.getPackageManager().queryIntentActivities(email, 0).size() > 0) {
                    mCtx.startActivity(email);
                }
            }
        });

        rlGiftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a store listing page in whichever app handles the view intent.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDeveloper")));
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    /**
     * Forwards a Bundle to the host and does nothing once onDetach has cleared the listener.
     */
    public void onButtonPressed(Bundle data) {
        if (mListener != null) {
            mListener.onFragmentInteraction(data);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; any other context throws here, before the
        // preferences file is opened.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        // MODE_PRIVATE keeps the file private to this app; ShortcutFragment and
        // updateSharedPreference open the same file name.
        sp = context.getSharedPreferences(getString(R.string.pref_file_name), Context.MODE_PRIVATE);
        mCtx = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping both references lets the activity be collected after detach; updateChecked
        // checks mCtx for null before using it.
        mListener = null;
        mCtx = null;
    }

    /**
     * Sends close_settings_fragment to the host instead of removing itself, so the removal and any
     * transition stay with the activity.
     */
    private void close() {
        Bundle data = new Bundle();
        data.putString("from", "settings_fragment");
        data.putString("action", "close_settings_fragment");
        mListener.onFragmentInteraction(data);
    }

    @Override
    public boolean onBackPressedSupport() {
        close();
        // Returning true tells the Fragmentation library the back press is consumed, so it is not
        // passed on.
        return true;
    }

    /**
     * Refreshes the label for the preference key just chosen; a key that matches none of the three
     * leaves everything unchanged. For text size it also re-applies the current browser's web
     * settings to its WebView and reloads the page, so the new zoom shows at once. This path casts
     * the context to MainActivity.
     */
    public void updateChecked(String key, String title) {
        if (key.equals(getString(R.string.pref_key_user_agent))) {
            txtUserAgent.setText(title);
        } else if (key.equals(getString(R.string.pref_key_search_engine))) {
            txtSearchEngine.setText(title);
        } else if (key.equals(getString(R.string.pref_key_text_zoom_size))) {
            txtTextSize.setText(title);
            // Each check skips the refresh: no context after detach, no current browser fragment,
            // or a fragment without an AgentWeb.
            if (mCtx != null) {
                MainActivity mainActivity = (MainActivity) mCtx;
                if (mainActivity.getCurrentBrowserFragment() != null) {
                    if (mainActivity.getCurrentBrowserFragment().getAgentWeb() != null) {
                        mainActivity.getCurrentBrowserFragment().getAgentWeb().getAgentWebSettings().toSetting(mainActivity.getCurrentBrowserFragment().getAgentWeb().getWebCreator().getWebView());
                        mainActivity.getCurrentBrowserFragment().getAgentWeb().getWebCreator().getWebView().reload();
                    }
                }
            }
        }

    }

    private void updateSharedPreference(String key, String value) {
        SharedPreferences.Editor spEdit = mCtx.getSharedPreferences(getString(R.string.pref_file_name), Context.MODE_PRIVATE).edit();
        spEdit.putString(key, value).apply();
    }


    private void updateSharedPreference(String key, Boolean value) {
        // Opens the same preferences file through mCtx; apply writes to disk asynchronously, but
        // the new value is visible to readers of the file's preferences at once.
        SharedPreferences.Editor spEdit = mCtx.getSharedPreferences(getString(R.string.pref_file_name), Context.MODE_PRIVATE).edit();
        spEdit.putBoolean(key, value).apply();
    }


}
