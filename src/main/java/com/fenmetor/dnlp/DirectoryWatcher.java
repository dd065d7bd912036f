/*
 * Runs a daemon thread that blocks on a watch service for files created in one folder, and calls
 * focusWindows on the given Loader each time a file named temp.log appears. Any failure, including
 * an interruption while waiting, ends the thread and is logged with the folder.
 */
package com.fenmetor.dnlp;

import com.fenmetor.shared.InstallLogger;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

/**
 * Watches the temp folder; a second instance creates temp.log there, and the running Loader then
 * brings its application forward.
 */
public class DirectoryWatcher extends Thread {

    private final Path folder;
    private final Loader loader;

    public DirectoryWatcher(String path, Loader loader) {
        super("Directory Watcher");
        this.folder = Paths.get(path);
        this.loader = loader;
        setDaemon(true);
    }

    @Override
    public void run() {
        try (WatchService watcher = FileSystems.getDefault().newWatchService()) {
            folder.register(watcher, StandardWatchEventKinds.ENTRY_CREATE);
            while (true) {
                WatchKey key = watcher.take();
                for (WatchEvent<?> event : key.pollEvents()) {
                    if ("temp.log".equals(String.valueOf(event.context()))) {
                        loader.focusWindows();
                    }
                }
                // Re-arms the key; without this, take would never return it again and later
                // creations would be missed.
                key.reset();
            }
        } catch (Exception e) {
            InstallLogger.error(DirectoryWatcher.class, "Watching " + folder, e);
        }
    }
}
