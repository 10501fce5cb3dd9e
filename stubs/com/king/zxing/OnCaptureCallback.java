// Stand-in for ZXingLite's OnCaptureCallback (com.king.zxing), which no registry here serves.
package com.king.zxing;

/**
 * Receives the text of a scanned code.
 */
public interface OnCaptureCallback {

    /**
     * @param result the decoded text
     * @return true when the callback handled the result itself
     */
    boolean onResultCallback(String result);
}
