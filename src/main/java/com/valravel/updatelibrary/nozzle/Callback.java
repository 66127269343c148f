/*
 * Download lifecycle hooks, each given the DownloadThreadImpl doing the work: before it starts,
 * for progress with a completion flag, when the file is done, and on error.
 */
package com.valravel.updatelibrary.nozzle;

import com.valravel.updatelibrary.download.DownloadThreadImpl;

import java.io.File;

public interface Callback {
    void beforeDownload(DownloadThreadImpl threadImpl);
    void updateDownload(DownloadThreadImpl threadImpl, float progress, boolean isComplete);
    void afterDownload(DownloadThreadImpl threadImpl, File file);
    void errorDownload(DownloadThreadImpl threadImpl);
}
