/*
 * Runs in the background until Downloader reports completion, refreshing the server descriptor and
 * downloading files once an hour, then sends the completion notice.
 */
package com.fenmetor.dnlp;

public class BackgroundUpdater implements Runnable {

    public void run() {
        try {
            while (!Downloader.isDownloadCompleted()) {

                    try {
                        Thread.sleep(3600000);
                    } catch (InterruptedException e) {
                        // An interrupt ends the loop without sending the completion notice.
                        return;
                    }
                
                Downloader.getServerDescriptor();
                Downloader.downloadFiles(true);
            }
            Downloader.notifyDownloadComplete();

        } catch (Exception e) {

        }
    }
}
