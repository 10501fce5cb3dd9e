/*
 * Message object holding one DownloadFile in a final, public field.
 */
package com.fendanex.godzilla.models;

public class DownloadMessage {
    public final DownloadFile file;

    public DownloadMessage(DownloadFile file) {
        this.file = file;
    }
}
