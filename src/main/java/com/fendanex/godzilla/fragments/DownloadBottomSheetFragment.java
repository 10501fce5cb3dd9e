/*
 * Shows a bottom sheet with the name of a file the page offered for download, and lets the user
 * save it to the public Downloads folder or dismiss the sheet. newInstance stores the URL, content
 * disposition, MIME type and length as arguments; onCreate reads them, and onViewCreated derives
 * the file name and wires the save, cancel and close buttons. Saving picks a name not yet used by
 * a DownloadFile record or by an existing file, then hands the name, URL and MIME type to
 * MainActivity's current browser fragment, which runs the download.
 */
package com.fendanex.godzilla.fragments;

import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.fendanex.godzilla.MainActivity;
import com.fendanex.godzilla.R;
import com.fendanex.godzilla.models.DownloadFile;

import java.io.File;
import java.io.UnsupportedEncodingException;

import org.litepal.LitePal;

public class DownloadBottomSheetFragment extends BottomSheetDialogFragment {

    private static final String DOWNLOAD_URL = "url";
    private static final String CONTENT_DISPOSITION = "contentDisposition";
    private static final String MIME_TYPE = "mimetype";
    private static final String CONTENT_LENGTH = "contentLength";
    /**
     * These fields are filled from the arguments in onCreate. fileName is first set in
     * onViewCreated and may then be changed by download() to avoid a clash.
     */
    private String url;
    private String fileName;
    private String contentDisposition;
    private String mimetype;
    private String userAgent;
    private long contentLength;

    public DownloadBottomSheetFragment() {
    }

    public static DownloadBottomSheetFragment newInstance(String url, String contentDisposition, String mimetype, long contentLength) {
        DownloadBottomSheetFragment fragment = new DownloadBottomSheetFragment();
        Bundle args = new Bundle();
        args.putString(DOWNLOAD_URL, url);
        args.putString(CONTENT_DISPOSITION, contentDisposition);
        args.putString(MIME_TYPE, mimetype);
        args.putLong(CONTENT_LENGTH, contentLength);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bottom sheet style must be set here in onCreate, before the dialog is created.
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.BottomSheetDialogStyle);
        if (getArguments() != null) {
            url = getArguments().getString(DOWNLOAD_URL);
            contentDisposition = getArguments().getString(CONTENT_DISPOSITION);
            mimetype = getArguments().getString(MIME_TYPE);
            contentLength = getArguments().getLong(CONTENT_LENGTH);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_download_bottom_sheet, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView txtName = view.findViewById(R.id.download_name);
        LinearLayout downloadLayout = view.findViewById(R.id.save_to_downloads_layout);
        LinearLayout cancelLayout = view.findViewById(R.id.cancel_layout);
        ImageView imgClose = view.findViewById(R.id.close_button);

        // fileName must be set here, before it is shown and before the save button can call
        // download().
        setFileName();

        txtName.setText(fileName);

        downloadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An encoding error is only printed, and the sheet is dismissed either way.
                try {
                    download();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                dismiss();
            }
        });

        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void setFileName() {
        // guessFileName combines the URL, the Content-Disposition header and the MIME type into a
        // file name.
        fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
    }

    private void download() throws UnsupportedEncodingException {
        // Finds a name that neither a stored DownloadFile record nor a file in Downloads uses yet.
        // If "report.pdf" is taken, it tries "report (1).pdf", then "report (2).pdf", and so on
        // until one is free.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // A stored record with the same name counts as taken even if its file is no longer on
        // disk.
        DownloadFile download = LitePal.where("fileName=?", fileName).findFirst(DownloadFile.class);
        if (download != null || new File(dir, fileName).exists()) {
            // The name is split at the last dot, so the counter goes before the final extension;
            // "a.tar.gz" becomes "a.tar (1).gz".
            String name = fileName.substring(0, fileName.lastIndexOf('.'));
            String ext = fileName.substring(fileName.lastIndexOf('.'));
            // The counter starts at 1 and rises once per taken candidate.
            int i = 1;
            while (download != null || new File(dir, fileName).exists()) {
                // Each candidate is built from the original base, not from the previous try, so
                // suffixes never stack as "x (1) (2)".
                fileName = name + " (" + i + ")" + ext;
                download = LitePal.where("fileName=?", fileName).findFirst(DownloadFile.class);
                i++;
            }
        }

        ((MainActivity) requireContext()).getCurrentBrowserFragment().downloadFile(fileName, url, mimetype, 0L);
    }

}
