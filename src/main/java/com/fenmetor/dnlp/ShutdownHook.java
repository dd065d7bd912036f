/*
 * Runs at JVM shutdown and releases and deletes the single-instance lock through
 * Loader.unlockFile.
 */
package com.fenmetor.dnlp;

public class ShutdownHook
extends Thread {
    @Override
    public void run() {
        Loader.unlockFile();
    }
}
