/*
 * Fragment for the address and search input screen. When its view is created it fills the field,
 * raises the keyboard and loads saved input history newest first from LitePal. Each edit calls
 * switchComplete, which shows either that history or a completion list built from local History
 * matches plus Google suggestions fetched on a background thread. Every way of submitting (Search
 * button, Enter, tapping a history or completion row) sets mUrl and calls goUrl, which builds the
 * target URL, records it through addToSearchHistory on a worker thread and posts a Bundle to the
 * host activity. onAttach must run first because it sets mCtx, sp and mListener, which the view
 * setup and the submit path rely on.
 */
package com.fendanex.godzilla.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fendanex.godzilla.MainActivity;
import com.fendanex.godzilla.R;
import com.fendanex.godzilla.adapters.InputCompleteAdapter;
import com.fendanex.godzilla.adapters.InputHistoryAdapter;
import com.fendanex.godzilla.adapters.SearchEnginesAdapter;
import com.fendanex.godzilla.controllers.InputHistoryController;
import com.fendanex.godzilla.interfaces.OnFragmentInteractionListener;
import com.fendanex.godzilla.interfaces.OnImageClickListener;
import com.fendanex.godzilla.models.History;
import com.fendanex.godzilla.models.InputComplete;
import com.fendanex.godzilla.models.InputHistory;
import com.fendanex.godzilla.models.SearchEngineItem;
import com.fendanex.godzilla.utils.DensityUtils;
import com.fendanex.godzilla.utils.SuggestGoogle;
import com.fendanex.godzilla.utils.UrlUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import me.yokeyword.fragmentation.SupportFragment;

import org.litepal.LitePal;

public class InputUrlFragment extends SupportFragment {

	/**
	 * Argument key for the second parameter; the URL argument uses the literal key "url", which
	 * newInstance and onCreate must both spell the same way.
	 */
	private static final String ARG_PARAM2 = "param2";

	private String mUrl;
	private String mParam2;

	private LinearLayout parent;
	private LinearLayout mRightContainer;
	private LinearLayout mCancel;
	private LinearLayout mSearch;
	private LinearLayout inputSearchLinear;
	private EditText mEdtUrl;
	private ImageView mClear;
	private ImageView mLine;

	private RelativeLayout clearLayout;
	private ListView mCompleteListView;
	private ListView lvHistory;
	private ImageView imgSearchIcon;
	private ImageView imgSearch;
	private ImageView imgBack;
    private ImageView imgClearHistory;
	private TextView searchHistory;
	private LinearLayout linearInputSearchIcon;

	/**
	 * Used only from worker threads started in switchComplete.
	 */
	private SuggestGoogle suggestGoogle = new SuggestGoogle();

	private OnFragmentInteractionListener mListener;
	/**
	 * The same list instance is handed to mInputHistoryAdapter, so it is cleared and refilled in
	 * place instead of being reassigned.
	 */
	private List<InputHistory> historyList;
	private InputCompleteAdapter mInputCompleteAdapter;
	private InputHistoryAdapter mInputHistoryAdapter;
	private InputHistoryController inputHistoryController;
	private Context mCtx;
	private SharedPreferences sp;
	private LinearLayout topBarLayout;
	/**
	 * Kept so a second tap while the popup is still showing does not open another one.
	 */
	private PopupWindow mSearchPopupWindow;
	private PopupWindow mDelPopupWindow;
	/**
	 * Shared with mInputCompleteAdapter and with the row click handler, whose positions index into
	 * it.
	 */
	private ArrayList<InputComplete> completeList;

	public InputUrlFragment() {
	}

	/**
	 * Stores both values in the arguments bundle; onCreate reads them back into mUrl and mParam2.
	 */
	public static InputUrlFragment newInstance(String url, String param2) {
		InputUrlFragment fragment = new InputUrlFragment();
		Bundle args = new Bundle();
		args.putString("url", url);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mUrl = getArguments().getString("url");
			mParam2 = getArguments().getString(ARG_PARAM2);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_input_url, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		parent = view.findViewById(R.id.parent);
		mCancel = view.findViewById(R.id.ll_back);
		mSearch = view.findViewById(R.id.ll_search);
		mEdtUrl = view.findViewById(R.id.edt_url);
		mClear = view.findViewById(R.id.img_clear);
		mLine = view.findViewById(R.id.img_line);
		inputHistoryController = new InputHistoryController();
		mRightContainer = view.findViewById(R.id.ly_url_r_container);
		clearLayout = view.findViewById(R.id.input_url_clear_layout);
		mCompleteListView = view.findViewById(R.id.complete_list);
		lvHistory = view.findViewById(R.id.input_url_history);
		imgSearchIcon = view.findViewById(R.id.input_search_icon);
		linearInputSearchIcon = view.findViewById(R.id.linear_input_search_icon);
		searchHistory = view.findViewById(R.id.searchHistory);
		imgSearch = view.findViewById(R.id.img_search);
		imgBack = view.findViewById(R.id.img_back);
		completeList = new ArrayList<>();
		// mCtx is already set here because onAttach runs before onViewCreated. Tapping a row's
		// image copies its URL into the field, which fires afterTextChanged and rebuilds the
		// suggestions.
		mInputCompleteAdapter = new InputCompleteAdapter(mCtx, completeList, new OnImageClickListener() {
			@Override
			public void onImageClick(String url) {
				mEdtUrl.setText(url);
			}
		});
		inputSearchLinear = view.findViewById(R.id.input_search_lin);
		imgClearHistory = view.findViewById(R.id.input_url_clear_history);
		mCompleteListView.setAdapter(mInputCompleteAdapter);
		mCancel.setOnClickListener(v -> {
			closeInputFragment();
		});
		mClear.setOnClickListener(v -> {
			mEdtUrl.setText("");
		});
		// goUrl reads mUrl rather than the field, so the current text must be copied into it
		// first.
		mSearch.setOnClickListener((v -> {
			mUrl = mEdtUrl.getText().toString();

			goUrl();

		}));
		// sp is only set in onAttach; the default of false keeps the light colours.
		boolean isNightMode = sp.getBoolean(getString(R.string.pref_key_night_mode), false);
		if (isNightMode){
			parent.setBackgroundResource(R.color.main_bg_dark);
			inputSearchLinear.setBackgroundResource(R.drawable.search_background_grey_night);
			mEdtUrl.setTextColor(mCtx.getResources().getColor(R.color.white));
			mEdtUrl.setHintTextColor(mCtx.getResources().getColor(R.color.white));
			searchHistory.setTextColor(mCtx.getResources().getColor(R.color.white));
			mClear.setColorFilter(mCtx.getResources().getColor(R.color.white));
			imgSearch.setColorFilter(mCtx.getResources().getColor(R.color.white));
			imgBack.setColorFilter(mCtx.getResources().getColor(R.color.white));
			imgClearHistory.setImageResource(R.drawable.ic_trash_night);
		}
		// Only ACTION_DOWN of Enter submits, so a single key press does not navigate twice on its
		// up event. Returning false lets the event carry on to normal handling.
		mEdtUrl.setOnKeyListener((v,keyCode,event) -> {
			if (event != null) {
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					mUrl = mEdtUrl.getText().toString();
					goUrl();
				}
			}
			return false;
		});
		mEdtUrl.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// An empty field shows only Cancel; any text shows clear, the divider and Search
				// and hides Cancel, so just one of Cancel and Search is visible at a time.
				if (TextUtils.isEmpty(editable.toString())) {
					mClear.setVisibility(View.GONE);
					mLine.setVisibility(View.GONE);
					mCancel.setVisibility(View.VISIBLE);
					mSearch.setVisibility(View.GONE);
				} else {
					mClear.setVisibility(View.VISIBLE);
					mLine.setVisibility(View.VISIBLE);
					mSearch.setVisibility(View.VISIBLE);
					mCancel.setVisibility(View.GONE);
				}
				// Runs for programmatic setText calls as well as typing.
				switchComplete(mEdtUrl.getText().toString());
			}
		});
		// The cast requires the host to be a MainActivity.
		setUrl(((MainActivity) mCtx).getCurrentBrowserFragment().getUrl());
		// This replaces the text that setUrl just put in the field; a non-empty mUrl is then
		// selected so the first key typed replaces it.
		mEdtUrl.setText(mUrl);
		if (!TextUtils.isEmpty(mUrl)) {
			mEdtUrl.selectAll();
		}
		mEdtUrl.setFocusable(true);
		mEdtUrl.setFocusableInTouchMode(true);
		mEdtUrl.requestFocus();
		InputMethodManager imm = (InputMethodManager) mCtx.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(mEdtUrl, 0);

		// Sorted on the createdat column, newest first; the reload in onHiddenChanged uses the
		// same order.
		historyList = LitePal.order("createdat desc").find(InputHistory.class);

		mInputHistoryAdapter = new InputHistoryAdapter(mCtx, historyList, new OnImageClickListener() {
			@Override
			public void onImageClick(String url) {
				mEdtUrl.setText(url);
			}
		});
		lvHistory.setAdapter(mInputHistoryAdapter);
		if (historyList.size() > 0) {
			clearLayout.setVisibility(View.VISIBLE);
		}
		// The stored URL goes back through goUrl, which again decides between direct URL and
		// search.
		lvHistory.setOnItemClickListener((parent, view1, position, id) -> {
			mUrl = historyList.get(position).getUrl();
			goUrl();
		});

		lvHistory.setOnItemLongClickListener(((parent, itemView, position, id) -> {
			int[] location = new int[2];
			itemView.getLocationInWindow(location);
			int viewX = location[0];
			int viewY = location[1];
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			int height = metrics.heightPixels; // get screen height
			// Example, if dip2px gives 330 for 110 and 150 for 50 on a 2000 px screen: an item at
			// viewY 1700 gives 1700 + 330 + 50 = 2080 > 2000, so the popup y becomes 1700 - 330 -
			// 150 = 1220; an item at viewY 500 gives 880 and keeps y = 500. offsetY is raw pixels,
			// not dp.
			int distanceHeight = DensityUtils.dip2px(mCtx, 110);
			int offsetX = DensityUtils.dip2px(mCtx, 50);
			int offsetY = 50;
			// show the popup above the item when it would run off the bottom of the screen
			showDelPopupWindow(position, viewX, viewY + distanceHeight + offsetY > height ? viewY - distanceHeight - offsetX : viewY);
			// Consuming the long press stops the row's click listener from also navigating.
			return true;
		}));
		// Valid only while completeList still holds the rows the adapter drew.
		mCompleteListView.setOnItemClickListener((parent, view1, position, id) -> {
			mUrl = completeList.get(position).getUrl();
			goUrl();
		});

		topBarLayout = view.findViewById(R.id.input_top_bar_layout);
		// Deletes every InputHistory row, then empties the adapter's list in place and hides the
		// clear row.
		imgClearHistory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LitePal.deleteAll(InputHistory.class);
				if (historyList != null) {
					historyList.clear();
				}
				mInputHistoryAdapter.notifyDataSetChanged();
				clearLayout.setVisibility(View.GONE);
			}
		});

		// The drawable is found by the stored engine title lowercased, for example "DuckDuckGo"
		// becomes duckduckgo; getIdentifier returns 0 when no drawable has that name.
		imgSearchIcon.setImageResource(mCtx.getResources().getIdentifier(sp.getString(getString(R.string.pref_key_search_engine), "google").toLowerCase(), "drawable", mCtx.getPackageName()));
		imgSearchIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSearchEnginesPopupWindow(DensityUtils.dip2px(mCtx, 15), DensityUtils.dip2px(mCtx, 70));
			}
		});
		// The wrapper opens the same chooser with the same offsets as the icon itself.
		linearInputSearchIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSearchEnginesPopupWindow(DensityUtils.dip2px(mCtx, 15), DensityUtils.dip2px(mCtx, 70));
			}
		});
	}

	/**
	 * Empty input shows the saved input history (the clear button only when there is history); any
	 * other input rebuilds completeList. Google suggestions load on a background thread and are
	 * appended on the UI thread, so they usually land after the local matches; an answer whose
	 * query is no longer the field's text is dropped (later keys cleared the list). Queries starting
	 * with "http" get no suggestions, and queries of 100 characters or more get no local matches.
	 */
	private void switchComplete(String query) {


		if (TextUtils.isEmpty(query)) {
			if (historyList != null && historyList.size() > 0) {
				clearLayout.setVisibility(View.VISIBLE);
			}
			lvHistory.setVisibility(View.VISIBLE);
			mCompleteListView.setVisibility(View.GONE);
		} else {
			clearLayout.setVisibility(View.GONE);
			lvHistory.setVisibility(View.GONE);
			mCompleteListView.setVisibility(View.VISIBLE);
			// Local matches are added synchronously below, so they show before any suggestions
			// that the worker thread appends.
			if (completeList != null) completeList.clear();
			int n = 0;
			// Holds every URL added so far, so an entry that matches on both title and URL appears
			// once.
			HashSet<String> set = new HashSet<>();

			// google suggestion
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					try {

						// Queries that begin with "http" skip the network call but still get local
						// matches.
						if (!query.startsWith("http")) {
							List<String> searchList = suggestGoogle.getSuggestions(query);
							requireActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Drops an answer that arrives after the field has changed,
									// since a later call has already cleared and rebuilt the list.
									if (!query.equals(mEdtUrl.getText().toString())) return;
									for (String str : searchList) {
										completeList.add(new InputComplete(str, "", 1));
									}
									mInputCompleteAdapter.notifyDataSetChanged();
								}
							});

						}
					} catch (Exception e) {
						e.printStackTrace();
					}


				}
			};
			// A new thread starts for every edit; older answers are discarded by the check above.
			new Thread(runnable).start();
			// search history
			if(query.length()<100){
				n=0;
				// The query sits between % wildcards, so a % or _ that the user types also acts as
				// a wildcard. Duplicates are skipped, and the loop stops after four new rows.
				for (History history : LitePal.where("title like ?", "%" + query + "%").find(History.class)) {
					if (set.add(history.getUrl()) && n < 4) {
						completeList.add(new InputComplete(history.getUrl(), history.getTitle(), 2));
						n++;
					} else {
						if (n >= 4) {
							break;
						}
					}
				}
				n=0;
				// A second batch of up to four rows matched on URL, so at most eight local rows in
				// total; URLs already taken by title matches are skipped.
				for (History history : LitePal.where("url like ?", "%" + query + "%").find(History.class)) {
					if (set.add(history.getUrl()) && n < 4) {
						completeList.add(new InputComplete(history.getUrl(), history.getTitle(), 2));
						n++;
					} else {
						if (n >= 4) {
							break;
						}
					}
				}
			}

			mInputCompleteAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Hides the keyboard and sends a "go_url" message to the host. Input that UrlUtils accepts as
	 * a URL is normalised and saved to history by URL. Anything else becomes the engine's search
	 * URL followed by the URL-encoded input, saved to history by the query text. History writes
	 * run on background threads.
	 */
	private void goUrl() {
		((InputMethodManager) mCtx.getSystemService(Context.INPUT_METHOD_SERVICE)).
				hideSoftInputFromWindow(((MainActivity) mCtx).getWindow().getDecorView().getWindowToken(), 0);
		// The host tells messages apart by their "from" and "action" values.
		Bundle msg = new Bundle();
		msg.putString("from", "input_url_fragment");
		msg.putString("action", "go_url");
		if (UrlUtils.isUrl(mUrl)) {
			// The host receives the URL as returned by checkUrl, but history stores the raw input
			// captured below.
			msg.putString("url", UrlUtils.checkUrl(mUrl));
			// Copied into a local because the anonymous Runnable needs an effectively final value
			// and mUrl can change before the thread runs.
			String urlFin = mUrl;
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					try {
						// An empty query selects the direct URL branch of addToSearchHistory; any
						// exception there is swallowed.
						addToSearchHistory("", urlFin);
					} catch (Exception e) {

					}
				}
			};
			new Thread(runnable).start();


		} else {
			// Same key and "google" default that set the engine icon.
			String searchEngine = sp.getString(getString(R.string.pref_key_search_engine), "google");
			Log.i("search",searchEngine+"||"+ UrlUtils.getSearchUrl(searchEngine));
			StringBuilder sb = new StringBuilder();
			sb.append(UrlUtils.getSearchUrl(searchEngine));
			// The input is URL-encoded before it is appended, so "a b" becomes "a%20b".
			sb.append(Uri.encode(mUrl));
			String queryFin = mUrl;
			String urlFin = sb.toString();
			Runnable runnable2 = new Runnable() {
				@Override
				public void run() {
					addToSearchHistory(queryFin, urlFin);
				}
			};
			new Thread(runnable2).start();
			msg.putString("url", sb.toString());
		}
		// mListener is null after onDetach, so this must only run while attached.
		mListener.onFragmentInteraction(msg);

	}


	/**
	 * Hides the keyboard using the field's window token, then asks the host to close the input
	 * screen.
	 */
	public void closeInputFragment() {
		Bundle msg = new Bundle();
		msg.putString("from", "input_url_fragment");
		msg.putString("action", "close_input_url");
		InputMethodManager imm = (InputMethodManager) mCtx.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(mEdtUrl.getWindowToken(), 0);
		}
		mListener.onFragmentInteraction(msg);
	}

	/**
	 * null and "about:blank" both leave the field empty; "about:blank" still counts as non-empty
	 * below, so the empty text is selected and the keyboard shown.
	 */
	public void setUrl(String url) {
		if (url == null) {
			mEdtUrl.setText("");
		} else if (url.equals("about:blank")) {
			mEdtUrl.setText("");
		} else {
			mEdtUrl.setText(url);
		}
		if (!TextUtils.isEmpty(url)) {
			mEdtUrl.selectAll();
			InputMethodManager imm = (InputMethodManager) mCtx.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mEdtUrl, 0);
		}

	}

	/**
	 * Clearing the text when hidden fires afterTextChanged, so the history list is the view shown
	 * the next time the fragment appears.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (hidden) {
			mEdtUrl.setText("");

		} else {
			mEdtUrl.setFocusable(true);
			mEdtUrl.setFocusableInTouchMode(true);
			mEdtUrl.requestFocus();
			InputMethodManager imm = (InputMethodManager) mCtx.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mEdtUrl, 0);
			Log.i("history", "show hidden");
			if (historyList != null) {
				historyList.clear();
			}
			// Reloaded newest first, the same order used on first display, into the list that the
			// adapter shows.
			historyList.addAll(LitePal.order("createdat desc").find(InputHistory.class));
			mInputHistoryAdapter.notifyDataSetChanged();
			if (historyList.size() > 0) {
				clearLayout.setVisibility(View.VISIBLE);
			}

		}
	}

	/**
	 * Builds a new popup only when none is showing. The 5 dp and 12.5 dp margins are converted to
	 * pixels and, with TOP and END gravity, x counts from the right edge.
	 */
	private void showSearchEnginesPopupWindow(int offsetX, int offsetY) {
		if (mSearchPopupWindow == null || !mSearchPopupWindow.isShowing()) {
			float xoff = 5;
			float yoff = 12.5f;
			xoff = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,xoff,getResources().getDisplayMetrics());
			yoff = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,yoff,getResources().getDisplayMetrics());
			LayoutInflater inflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.search_engines_popup_window, null, false);
			View rootView = LayoutInflater.from(mCtx).inflate(R.layout.fragment_browser, null);
			mSearchPopupWindow = new PopupWindow(view, DensityUtils.dip2px(mCtx, 150), LinearLayout.LayoutParams.WRAP_CONTENT);
			mSearchPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			mSearchPopupWindow.setOutsideTouchable(true);
			mSearchPopupWindow.setFocusable(true);
			mSearchPopupWindow.showAtLocation(rootView, Gravity.TOP | Gravity.END, (int) xoff, offsetY + (int) yoff);
			ListView listView = view.findViewById(R.id.search_engine_list);
			ArrayList<SearchEngineItem> searchEngineList = new ArrayList<>();
			// These titles are what the preference stores, and they are lowercased to find the
			// icon drawables.
			searchEngineList.add(new SearchEngineItem("Google",R.drawable.google));
			searchEngineList.add(new SearchEngineItem("Bing",R.drawable.bing));
			searchEngineList.add(new SearchEngineItem("Yahoo",R.drawable.yahoo));
			searchEngineList.add(new SearchEngineItem("DuckDuckGo",R.drawable.duckduckgo));
			searchEngineList.add(new SearchEngineItem("Baidu",R.drawable.baidu));
			searchEngineList.add(new SearchEngineItem("Yandex",R.drawable.yandex));
			SearchEnginesAdapter adapter = new SearchEnginesAdapter(mCtx,searchEngineList);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					SearchEngineItem engine = searchEngineList.get(position);
					imgSearchIcon.setImageResource(engine.getIcon());
					// Opens the same preferences file as sp; apply writes asynchronously, and
					// goUrl reads the new engine on its next search.
					SharedPreferences sp = mCtx.getSharedPreferences(getString(R.string.pref_file_name), Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					editor.putString(getString(R.string.pref_key_search_engine), engine.getTitle());
					editor.apply();
					mSearchPopupWindow.dismiss();
				}
			});
		}
	}

	/**
	 * A 110 by 80 dp popup placed with TOP and CENTER_HORIZONTAL gravity, so x is measured from
	 * the screen centre and y gets an extra 50 dp.
	 */
	private void showDelPopupWindow(int position, int offsetX, int offsetY) {
		if (mDelPopupWindow == null || !mDelPopupWindow.isShowing()) {
			LayoutInflater inflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.delete_popup_window, null, false);
			View rootView = LayoutInflater.from(mCtx).inflate(R.layout.fragment_input_url, null);
			mDelPopupWindow = new PopupWindow(view, DensityUtils.dip2px(mCtx, 110), DensityUtils.dip2px(mCtx, 80));
			mDelPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			mDelPopupWindow.setOutsideTouchable(true);
			mDelPopupWindow.setFocusable(true);
			mDelPopupWindow.showAtLocation(rootView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, offsetX, offsetY + DensityUtils.dip2px(mCtx, 50));
			TextView popupDelete = view.findViewById(R.id.popup_delete);
			popupDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removes the database row by id and then the same position from the adapter's
					// list, so both stay in step.
					LitePal.delete(InputHistory.class, historyList.get(position).getId());
					historyList.remove(position);
					mInputHistoryAdapter.notifyDataSetChanged();
					mDelPopupWindow.dismiss();
				}
			});

		// The copy row uses the same captured position as delete.
		TextView popupCopy = view.findViewById(R.id.popup_copy_link);
		popupCopy.setOnClickListener(v -> {
			copyHistoryUrl(position, v);
		});
		}
	}

	/**
	 * Nothing is saved for the new-tab label or in incognito mode. A non-empty query is a search,
	 * saved only if no entry already has that title. An empty query means a direct URL, and an
	 * existing entry for that URL (a tapped search row too) keeps its title and moves to the top
	 * instead of being duplicated.
	 */
	private void addToSearchHistory(String query, String url) {
		// The view's context, since the fragment may be detached before this thread runs.
		Context context = mEdtUrl.getContext();
		// Runs on a worker thread and reads sp from there; incognito mode defaults to off.
		if (!context.getString(R.string.new_tab).equals(query) && !sp.getBoolean(context.getString(R.string.pref_key_incognito_mode), false)) {
			if (!query.isEmpty()) {
				// A search is matched by title only, so repeating it with another engine keeps the
				// URL saved first.
				if (inputHistoryController.queryByTitle(query) == null) {
					InputHistory history = new InputHistory();
					history.setTitle(query);
					history.setUrl(url);
					inputHistoryController.add(history);
				}
			} else {
				InputHistory existing = inputHistoryController.queryByUrl(url);
				if (existing == null) {
					InputHistory history = new InputHistory();
					history.setTitle(url);
					history.setUrl(url);
					inputHistoryController.add(history);
				} else {
					inputHistoryController.update(existing);
				}

			}
		}
	}

	/**
	 * The URL is both the clip label and the raw URI. The delete popup must exist, since this is
	 * only reached from its copy row.
	 */
	public void copyHistoryUrl(int position, View v) {
		InputHistory history = historyList.get(position);
		ClipboardManager cm = (ClipboardManager) mCtx.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newRawUri(history.getUrl(), Uri.parse(history.getUrl())));
		Toast.makeText(mCtx, getString(R.string.copy_link_success), Toast.LENGTH_SHORT).show();
		mDelPopupWindow.dismiss();
	}

	/**
	 * A host that does not implement the listener fails at once; mCtx and sp set here are used by
	 * almost every other method.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof OnFragmentInteractionListener) {
			mListener = (OnFragmentInteractionListener) context;
			mCtx = context;
			sp = mCtx.getSharedPreferences(getString(R.string.pref_file_name), Context.MODE_PRIVATE);
		} else {
			throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	/**
	 * After this, mCtx and mListener are null, which is why addToSearchHistory takes its context
	 * from the view.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
		mCtx = null;
	}

	/**
	 * Closing goes through the host message, and returning true consumes the back press.
	 */
	@Override
	public boolean onBackPressedSupport() {
		closeInputFragment();
		return true;
	}


}
