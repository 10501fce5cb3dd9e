/*
 * Called once per process: after the framework's own setup, hands the application context to
 * LitePal and then to FileDownloader, ahead of every other component.
 */
package com.fendanex.godzilla;

import android.app.Application;

import com.liulishuo.filedownloader.FileDownloader;

import org.litepal.LitePal;

/**
 * The application: sets up the database used by the row models and the download engine
 * before any activity starts.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        LitePal.initialize(this);
        FileDownloader.setup(this);
    }
}
