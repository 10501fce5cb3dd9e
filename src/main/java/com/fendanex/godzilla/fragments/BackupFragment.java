/*
 * Backs up and restores bookmark and history rows through one JSON file, started from two
 * clickable rows in the layout. backup() pulls both tables through the controllers, turns each row
 * into an object with toJson and writes the file in one go. restore() parses the same shape and
 * hands every row back to the controllers' add method. mCtx and mListener exist only between
 * onAttach and onDetach, so the click handlers and goBack rely on the fragment being attached. IO
 * and JSON failures become toasts instead of propagating.
 */
package com.fendanex.godzilla.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fendanex.godzilla.R;
import com.fendanex.godzilla.controllers.BookmarkController;
import com.fendanex.godzilla.controllers.HistoryController;
import com.fendanex.godzilla.interfaces.OnFragmentInteractionListener;
import com.fendanex.godzilla.models.Bookmark;
import com.fendanex.godzilla.models.History;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import me.yokeyword.fragmentation.SupportFragment;

/**
 * A simple {@link SupportFragment} subclass that backs up bookmarks and history to a JSON file
 * in the app's external files folder, and restores them from it with their ids and dates.
 * Use the {@link BackupFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class BackupFragment extends SupportFragment {
    /**
     * One fixed name: every backup replaces the same file, and restore reads only that file.
     */
    private static final String BACKUP_FILE_NAME = "backup.json";

    /**
     * Both are set together in onAttach and cleared in onDetach; getBackupFile and every toast
     * dereference mCtx.
     */
    private Context mCtx;
    private OnFragmentInteractionListener mListener;

    public BackupFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment BackupFragment.
     */
    public static BackupFragment newInstance() {
        return new BackupFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_backup, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The top-bar back button and the system back key both go through goBack.
        view.findViewById(R.id.common_topbar_back).setOnClickListener(v -> {
            goBack();
        });
        TextView topBarTitle = view.findViewById(R.id.common_toolbar_title);
        topBarTitle.setText(getString(R.string.settings_backup));

        TextView filePath = view.findViewById(R.id.backup_file_path);
        // The path is shown even before any backup exists, since it depends only on the context
        // and the fixed name.
        filePath.setText(getString(R.string.backup_file_path, getBackupFile().getAbsolutePath()));

        view.findViewById(R.id.backup_save_layout).setOnClickListener(v -> {
            try {
                // counts[0] is the bookmark count and counts[1] the history count, filling the
                // message's two placeholders in that order.
                int[] counts = backup();
                Toast.makeText(mCtx, getString(R.string.backup_success, counts[0], counts[1]), Toast.LENGTH_SHORT).show();
            } catch (IOException | JSONException e) {
                Toast.makeText(mCtx, getString(R.string.backup_failed), Toast.LENGTH_SHORT).show();
            }
        });

        view.findViewById(R.id.backup_restore_layout).setOnClickListener(v -> {
            // Checked first so a missing file gets its own message, rather than the generic
            // restore failure its IOException would bring.
            if (!getBackupFile().exists()) {
                Toast.makeText(mCtx, getString(R.string.backup_no_file), Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                int[] counts = restore();
                Toast.makeText(mCtx, getString(R.string.restore_success, counts[0], counts[1]), Toast.LENGTH_SHORT).show();
            } catch (IOException | JSONException e) {
                Toast.makeText(mCtx, getString(R.string.restore_failed), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private File getBackupFile() {
        // Built fresh on each call from the attached context, so it can't be called after onDetach
        // has cleared mCtx.
        return new File(mCtx.getExternalFilesDir(null), BACKUP_FILE_NAME);
    }

    /**
     * Writes every bookmark and history row, newest first, to the backup file, replacing the
     * previous backup. Returns the numbers of bookmarks and history rows written.
     */
    private int[] backup() throws IOException, JSONException {
        // Both arrays are filled before anything is written, so a JSONException here leaves the
        // previous backup file untouched.
        JSONArray bookmarks = new JSONArray();
        List<Bookmark> bookmarkList = new BookmarkController().queryAll();
        for (Bookmark b : bookmarkList) {
            bookmarks.put(toJson(b.getId(), b.getTitle(), b.getUrl(), b.getCreatedAt(), b.getIcon()));
        }
        JSONArray history = new JSONArray();
        List<History> historyList = new HistoryController().queryAll();
        for (History h : historyList) {
            history.put(toJson(h.getId(), h.getTitle(), h.getUrl(), h.getCreatedAt(), h.getIcon()));
        }
        JSONObject backup = new JSONObject();
        backup.put("bookmarks", bookmarks);
        backup.put("history", history);
        // Files.write with no options creates the file or truncates it first, so the old backup is
        // replaced rather than appended to. UTF-8 matches what restore decodes.
        Files.write(getBackupFile().toPath(), backup.toString().getBytes(StandardCharsets.UTF_8));
        // The counts are the lengths of the arrays just written, one entry per queried row.
        return new int[]{bookmarks.length(), history.length()};
    }

    /**
     * Shared by both row kinds, which expose the same five fields. createdAt goes out as epoch
     * milliseconds so restore can rebuild the Date with new Date(long).
     */
    private JSONObject toJson(long id, String title, String url, Date createdAt, byte[] icon) throws JSONException {
        JSONObject item = new JSONObject();
        item.put("id", id);
        item.put("title", title);
        item.put("url", url);
        item.put("createdAt", createdAt.getTime());
        // A null icon leaves the key out entirely, and getIcon turns the missing key back into
        // null.
        if (icon != null) {
            // NO_WRAP keeps the Base64 text on a single line; getIcon decodes with the same flag.
            item.put("icon", Base64.encodeToString(icon, Base64.NO_WRAP));
        }
        return item;
    }

    /**
     * Saves every row of the backup file under its own id: a row with the same id is
     * overwritten, others are added. Returns the numbers of bookmarks and history rows restored.
     */
    private int[] restore() throws IOException, JSONException {
        // The whole file is read into memory and decoded as UTF-8, the charset backup writes.
        String text = new String(Files.readAllBytes(getBackupFile().toPath()), StandardCharsets.UTF_8);
        JSONObject backup = new JSONObject(text);
        // getJSONArray throws JSONException for a missing key, so a file lacking either array
        // fails. All bookmarks are handed to add before history is looked up.
        JSONArray bookmarks = backup.getJSONArray("bookmarks");
        BookmarkController bookmarkController = new BookmarkController();
        for (int i = 0; i < bookmarks.length(); i++) {
            JSONObject item = bookmarks.getJSONObject(i);
            // getString coerces the stored number, so an id written as 42 reaches add as "42".
            // getLong brings createdAt back to the exact millisecond that toJson wrote.
            bookmarkController.add(item.getString("id"), item.getString("title"), item.getString("url"),
                    new Date(item.getLong("createdAt")), getIcon(item));
        }
        JSONArray history = backup.getJSONArray("history");
        HistoryController historyController = new HistoryController();
        for (int i = 0; i < history.length(); i++) {
            JSONObject item = history.getJSONObject(i);
            historyController.add(item.getString("id"), item.getString("title"), item.getString("url"),
                    new Date(item.getLong("createdAt")), getIcon(item));
        }
        // The counts are the array lengths, that is, the rows handed to add, whether each one
        // overwrote a row or added a new one.
        return new int[]{bookmarks.length(), history.length()};
    }

    private byte[] getIcon(JSONObject item) throws JSONException {
        // has() covers rows written without an icon, which come back with a null icon instead of
        // throwing.
        return item.has("icon") ? Base64.decode(item.getString("icon"), Base64.NO_WRAP) : null;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must implement OnFragmentInteractionListener, because goBack always calls it.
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
        // Cleared so the fragment keeps no reference to the host once it is detached.
        mListener = null;
        mCtx = null;
    }

    /**
     * Returning true stops the default back handling. The host closes this fragment through the
     * close_backup_fragment request instead.
     */
    @Override
    public boolean onBackPressedSupport() {
        goBack();
        return true;
    }

    private void goBack() {
        Bundle bundle = new Bundle();
        // The host receives only this Bundle, keyed by from and action; the fragment does not
        // remove itself.
        bundle.putString("from", "settings_fragment");
        bundle.putString("action", "close_backup_fragment");
        mListener.onFragmentInteraction(bundle);
    }
}
