/*
 * Launches a downloaded desktop application. main reads the launch arguments, keeps one running
 * instance through an OS file lock, and constructs a Loader. The constructor configures the proxy,
 * installs itself as the JVM security Policy and calls load. load picks one of three update paths,
 * each ending in updateClasspath then startApp, which reads the local descriptor XML and calls the
 * configured main class by reflection. Launch state (credentials, language, lock handles, the
 * launched class and instance) lives in static fields shared by these methods and by ShutdownHook.
 */
package com.fenmetor.dnlp;

import com.fenmetor.shared.InstallLogger;
import com.fenmetor.shared.Permissions;
import com.fenmetor.shared.SharedMethods;
import com.fenmetor.shared.XMLElement;
import com.fenmetor.shared.proxy.ProxyConnection;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.SocketPermission;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Policy;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.swing.JOptionPane;

public class Loader
extends Policy {
    /**
     * Built on the first construction only and returned by getPermissions for every code source.
     */
    private static PermissionCollection perms;
    /**
     * The launched main class and the instance made from it; they are also handed to SharedMethods
     * so focusWindows can reach them.
     */
    private static Class cls;
    private static Object obj;
    /**
     * The file, its channel and the held lock stay open for the life of the process, because
     * closing the channel would release the lock; unlockFile releases all three.
     */
    private static File lockFile;
    private static FileChannel channel;
    private static FileLock lock;
    /**
     * temp.log in the temp folder; a second instance creates and then deletes it before exiting.
     */
    private static String filePath;
    /**
     * First launch argument; a non-empty value turns on SSO mode and is put into
     * AUTHENTICATION_KEY arguments by startApp.
     */
    private static String authKey;
    private static String language = "EN";
    /**
     * False skips the lock, the shutdown hook and the DirectoryWatcher, so several instances can
     * run.
     */
    private static boolean needLock = true;
    private static boolean isSSOModeEnable = false;
    /**
     * Optional fourth argument, put into TRADING_TOKEN arguments by startApp.
     */
    private static String tradeKey;
    private static boolean isTradeEnable = false;

    public static void main(String[] args) {
        System.out.println("........In side Loader Main method.......");
        try {
            // Under an InstallShield build on Windows the only argument used is the install path;
            // otherwise the arguments are authKey, language, lock flag and an optional trading
            // token.
            if (args != null && args.length > 0) {
                if (SharedMethods.isInstallShieldVersion() && SharedMethods.isWindows()) {
                    InstallLogger.log(Loader.class, "App Path: " + args[0]);
                    System.out.println("App Path: " + args[0]);
                    SharedMethods.setInstallShieldInstallPath(args[0]);
                } else {
                    // If fewer than three arguments arrive, the index error is swallowed by the
                    // outer empty catch, leaving the fields read so far set and the rest at their
                    // defaults. For example, with only a key, language stays EN and needLock stays
                    // true.
                    authKey = args[0];
                    language = args[1];
                    // parseBoolean gives false for anything but a case-insensitive "true", so any
                    // other value turns the lock off.
                    needLock = Boolean.parseBoolean(args[2]);
                    if (!SharedMethods.isNullOrEmptyString(authKey)) {
                        isSSOModeEnable = true;
                    }
                    try {
                        // A missing fourth argument throws an index error here, which is logged
                        // and leaves trading off.
                        if (args[3] != null) {
                            tradeKey = args[3];
                            if (!SharedMethods.isNullOrEmptyString(tradeKey)) {
                                isTradeEnable = true;
                                InstallLogger.log(Loader.class, "....Trading key.........received");
                                InstallLogger.log(Loader.class, "....Trade enable........." + isTradeEnable);
                            }
                        }
                    }
                    catch (Exception e) {
                        InstallLogger.error(Loader.class, "Error Trading key not recevied--", e);
                    }
                }
            }
        }
        catch (Exception e) {
            // empty catch block
        }
        // Runs even when argument parsing failed, so the default language is still applied.
        try {
            SharedMethods.setLanguage(language);
        }
        catch (Exception e) {
            InstallLogger.error(Loader.class, "Set Languages", e);
        }
        try {
            if (needLock) {
                try {
                    filePath = SharedMethods.getTempFilePath() + "temp.log";
                    // The lock file is relative, so it lives in the working directory. It is not
                    // deleted here: on Linux and macOS that would succeed under a running
                    // instance. A file left by an ended process holds no lock, so tryLock wins.
                    lockFile = new File("RingOnRequest.lock");
                    channel = new RandomAccessFile(lockFile, "rw").getChannel();
                    // tryLock returns null without blocking when another process already holds the
                    // lock.
                    lock = channel.tryLock();
                    if (lock == null) {
                        // The duplicate instance creates and deletes temp.log in the temp folder,
                        // which the running instance watches through the DirectoryWatcher started
                        // in its constructor, then exits with -1.
                        channel.close();
                        Loader.createFile(Loader.filePath);
                        Loader.deleteFile(Loader.filePath);
                        System.exit(-1);
                    }
                }
                catch (Exception e) {
                    // If opening or locking throws, startup goes on without a lock, and unlockFile
                    // later does nothing.
                    InstallLogger.error(Loader.class, " Only 1 instance of App can run.", e);
                }
                try {
                    // Registered only in locking mode; it calls unlockFile when the JVM exits.
                    ShutdownHook shutdownHook = new ShutdownHook();
                    Runtime.getRuntime().addShutdownHook(shutdownHook);
                }
                catch (Exception e) {
                    InstallLogger.error(Loader.class, " Add shutdown hook to release lock when application shutdown", e);
                }
            }
            InstallLogger.log(Loader.class, " Going to instantiate Loader instance");
            // The constructor does all loading and launching; main only prepares the static state
            // it reads.
            new Loader();
            try {
                Thread.sleep(10000L);
            }
            catch (InterruptedException e) {
                InstallLogger.error(Loader.class, "Thread Sleep | 10000", e);
            }
        }
        catch (Exception e) {
            InstallLogger.error(Loader.class, "Try Catch for Single Instance Scope", e);
        }
    }

    public static void unlockFile() {
        // Acts only when this process holds the lock, so a process that failed to lock never
        // deletes the file a running instance is using.
        try {
            if (lock != null) {
                lock.release();
                channel.close();
                lockFile.delete();
            }
        }
        catch (IOException e) {
            InstallLogger.error(Loader.class, "unlockFile", e);
        }
    }

    public Loader() throws Exception {
        // The watcher starts only in locking mode and only if the temp folder already exists; a
        // failure to start it is printed and ignored.
        if (needLock && new File(SharedMethods.getTempFilePath()).exists()) {
            try {
                new DirectoryWatcher(SharedMethods.getTempFilePath(), this).start();
            }
            catch (Exception e) {
                System.out.println("Exception in DirectoryWatcher");
            }
        }
        InstallLogger.log(Loader.class, "[Loader].............System is entrusting proxy configuration to proxy connection utility...........................");
        long t1 = System.currentTimeMillis();
        // Runs before load, which performs the descriptor and file downloads.
        boolean isProxyConfigured = ProxyConnection.getInstance().configureProxy();
        InstallLogger.log(Loader.class, "After " + (System.currentTimeMillis() - t1) + " time # [Main # Loader] Proxy Configured " + isProxyConfigured);
        if (perms == null) {
            perms = new Permissions();
            Loader.addPermissions();
        }
        // From here getPermissions grants perms, which includes AllPermission, to every code
        // source, so the libraries added to the classpath run unrestricted when a security manager
        // checks them.
        Policy.setPolicy(this);
        Loader.load();
    }

    public static void load() throws Exception {
        System.out.println("Inside load() method");
        // Three paths. With all local libraries present and a finished download, staged files are
        // installed, the app launches, then downloadFiles(true) runs. With libraries present but
        // an unfinished download, partial files are discarded, the app launches, then
        // downloadFiles(true) runs. With libraries missing, everything is downloaded before
        // launch.
        if (Downloader.isAllLocalResourceAvailable()) {
            if (Downloader.isDownloadCompleted()) {
                // One weight per stage for the progress UI; each setStatus gets the weight of the
                // stage before it, and 0 for the first.
                int[] steps = new int[]{5, 2, 2, 2, 1};
                DownloaderUI.getSharedInstance().setLimit(steps);
                Downloader.checkForTempFolder();
                InstallLogger.log(Loader.class, ".........checkForTempFolder.........");
                DownloaderUI.getSharedInstance().setStatus(SharedMethods.getString("COPY_FILES_TO_LIB"), 0);
                Downloader.copyFilesToLib();
                InstallLogger.log(Loader.class, ".........copyFilesToLib.........");
                Downloader.updateExtractJarFolder();
                InstallLogger.log(Loader.class, ".........checkForExtractJarFolder.........");
                DownloaderUI.getSharedInstance().setStatus(SharedMethods.getString("DELETE_UNWANTED_FILES"), steps[0]);
                Downloader.deleteUnwantedLibs();
                InstallLogger.log(Loader.class, ".........deleteUnwantedLibs.........");
                DownloaderUI.getSharedInstance().setStatus(SharedMethods.getString("UPDATE_LOCAL_DESCRIPTOR"), steps[1]);
                Downloader.updateLocalDescriptor();
                InstallLogger.log(Loader.class, ".........updateLocalDescriptor.........");
                DownloaderUI.getSharedInstance().setStatus(SharedMethods.getString("DELETE_DOWNLOAD_FILES"), steps[2]);
                Downloader.deleteDownloadedFiles();
                DownloaderUI.getSharedInstance().setStatus(SharedMethods.getString("UPDATE_CLASSPATH"), steps[3]);
                // Must come before startApp, which loads the main class by name with
                // Class.forName.
                Loader.updateClasspath();
                DownloaderUI.getSharedInstance().dispose();
                Loader.startApp();
                Downloader.getServerDescriptor();
                System.out.println("having all libs # downloading completed # calling after splash dispose");
                Downloader.downloadFiles(true);
            } else {
                // Partial files from the unfinished download are deleted, and the app launches
                // from the existing lib folder.
                int[] steps = new int[]{2, 1};
                DownloaderUI.getSharedInstance().setLimit(steps);
                Downloader.checkForTempFolder();
                DownloaderUI.getSharedInstance().setStatus(SharedMethods.getString("DELETE_DOWNLOAD_FILES"), 0);
                Downloader.deleteDownloadedFiles();
                DownloaderUI.getSharedInstance().setStatus(SharedMethods.getString("UPDATE_CLASSPATH"), steps[0]);
                Loader.updateClasspath();
                DownloaderUI.getSharedInstance().dispose();
                Loader.startApp();
                Downloader.getServerDescriptor();
                System.out.println("having all libs # downloading not completed # calling after splash dispose");
                Downloader.downloadFiles(true);
                Downloader.checkForExtractJarFolder(true);
            }
        } else {
            int[] steps = new int[]{1, 1, 2, 80, 5, 2, 2, 2, 1};
            DownloaderUI.getSharedInstance().setLimit(steps);
            DownloaderUI.getSharedInstance().setStatus(SharedMethods.getString("CHECK_DOWNLOAD_FOLDER"), 0);
            Downloader.checkForDownloadFolder();
            DownloaderUI.getSharedInstance().setStatus(SharedMethods.getString("CHECK_LIB_FOLDER"), steps[0]);
            Downloader.checkForLibFolder();
            Downloader.checkForTempFolder();
            DownloaderUI.getSharedInstance().setStatus(SharedMethods.getString("DOWNLOAD_SERVER_DESCRIPTOR"), steps[1]);
            InstallLogger.log(Loader.class, "..............getServerDescriptor.............");
            Downloader.getServerDescriptor();
            DownloaderUI.getSharedInstance().setStatus(SharedMethods.getString("DOWNLOADING_FILES"), steps[2]);
            System.out.println("There are some missing local resources & stopping background update");
            // This path downloads before startApp because local resources are missing; the other
            // paths call downloadFiles(true) only after launch.
            Downloader.downloadFiles(false);
            Downloader.copyFilesToLib();
            Downloader.updateExtractJarFolder();
            DownloaderUI.getSharedInstance().setStatus(SharedMethods.getString("DELETE_UNWANTED_FILES"), steps[4]);
            Downloader.deleteUnwantedLibs();
            DownloaderUI.getSharedInstance().setStatus(SharedMethods.getString("UPDATE_LOCAL_DESCRIPTOR"), steps[5]);
            Downloader.updateLocalDescriptor();
            DownloaderUI.getSharedInstance().setStatus(SharedMethods.getString("DELETE_DOWNLOAD_FILES"), steps[6]);
            Downloader.deleteDownloadedFiles();
            DownloaderUI.getSharedInstance().setStatus(SharedMethods.getString("UPDATE_CLASSPATH"), steps[7]);
            Loader.updateClasspath();
            DownloaderUI.getSharedInstance().dispose();
            Loader.startApp();
        }
        // Checked again after the branches: an incomplete download carries on in a background
        // thread, otherwise completion is announced.
        if (!Downloader.isDownloadCompleted()) {
            new Thread(new BackgroundUpdater(), "Background Update Thread").start();
        } else {
            Downloader.notifyDownloadComplete();
        }
    }

    private static void startApp() {
        // Native files are extracted before the descriptor is read, so they are in place when the
        // app's main runs.
        Loader.extractNativeJar();
        try {
            // The descriptor needs a dnlp root with application children; each has a main-class
            // attribute and argument children, and the text of each argument becomes one main
            // parameter.
            File localDescriptor = new File(SharedMethods.getUserProfilePath() + SharedMethods.DESCRIPTOR);
            InstallLogger.log(Loader.class, "Descriptor path--" + SharedMethods.getUserProfilePath() + SharedMethods.DESCRIPTOR);
            if (localDescriptor.exists()) {
                BufferedInputStream in = new BufferedInputStream(new FileInputStream(localDescriptor));
                byte[] data = new byte[1000];
                StringBuilder builder = new StringBuilder();
                int len = 0;
                // Read in 1000-byte chunks, each decoded on its own with the platform charset.
                while ((len = in.read(data)) > 0) {
                    builder.append(new String(data, 0, len));
                }
                in.close();
                XMLElement xmlElement = new XMLElement();
                xmlElement.parseString(builder.toString());
                if (xmlElement.getName().equals("dnlp")) {
                    ArrayList<XMLElement> rootElements = xmlElement.getChildren();
                    for (XMLElement rootElement : rootElements) {
                        if (!rootElement.getName().equals("application")) continue;
                        String mainClass = rootElement.getAttribute("main-class");
                        ArrayList<XMLElement> childElements = rootElement.getChildren();
                        // One slot per child plus a final slot for APP_INSTALL_FOLDER. Slots for
                        // non-argument children, or for placeholders whose launch value is empty,
                        // stay null. Example: arguments AUTHENTICATION_KEY and X=1 with authKey
                        // abc give [AUTHENTICATION_KEY=abc, X=1, APP_INSTALL_FOLDER=<product>].
                        String[] params = new String[childElements.size() + 1];
                        for (int i = 0; i < childElements.size(); ++i) {
                            String content;
                            XMLElement childElement = childElements.get(i);
                            if (!childElement.getName().equals("argument")) continue;
                            // Placeholders match by prefix, so any descriptor text after the name
                            // is dropped and replaced by the launch value.
                            if ((content = childElement.getContent()).startsWith("AUTHENTICATION_KEY")) {
                                if (authKey == null || authKey.equals("")) continue;
                                params[i] = "AUTHENTICATION_KEY=" + authKey;
                                InstallLogger.log(Loader.class, "AUTHENTICATION_KEY=***");
                                continue;
                            }
                            if (content.startsWith("LANGUAGE_ID")) {
                                if (language == null || language.equals("")) continue;
                                params[i] = "LANGUAGE_ID=" + language;
                                InstallLogger.log(Loader.class, "LANGUAGE_ID=" + language);
                                continue;
                            }
                            if (content.startsWith("TRADING_TOKEN")) {
                                if (tradeKey == null || tradeKey.equals("")) continue;
                                params[i] = "TRADING_TOKEN=" + tradeKey;
                                InstallLogger.log(Loader.class, "TRADING_TOKEN=***");
                                continue;
                            }
                            params[i] = childElement.getContent();
                        }
                        try {
                            params[params.length - 1] = "APP_INSTALL_FOLDER=" + SharedMethods.PRODUCT;
                            InstallLogger.log(Loader.class, "APP_INSTALL_FOLDER=" + SharedMethods.PRODUCT);
                        }
                        catch (Exception e) {
                            InstallLogger.error(Loader.class, "Error setting APP_INSTALL_FOLDER", e);
                        }
                        // An application without main-class is skipped after its parameters are
                        // built.
                        if (mainClass == null) continue;
                        InstallLogger.log(Loader.class, "mainClass=" + mainClass);
                        cls = Class.forName(mainClass);
                        // newInstance needs a public no-argument constructor; main itself is
                        // called statically, and the instance is kept for focusWindows.
                        obj = cls.newInstance();
                        // Kept so focusWindows can later call fireSingleInstance on this same
                        // instance.
                        SharedMethods.setCls(cls);
                        SharedMethods.setObj(obj);
                        InstallLogger.log(Loader.class, "cls=" + cls);
                        InstallLogger.log(Loader.class, "obj=" + obj);
                        Method mainMethod = cls.getMethod("main", new Class[]{String[].class});
                        for (int i = 0; i < params.length; ++i) {
                            String param = params[i];
                            // keep credentials out of the log
                            if (param != null && (param.startsWith("AUTHENTICATION_KEY=") || param.startsWith("TRADING_TOKEN="))) {
                                param = param.substring(0, param.indexOf('=') + 1) + "***";
                            }
                            InstallLogger.log(Loader.class, "params--" + param);
                        }
                        // The target main runs on this thread, so startApp and load go on only
                        // after it returns.
                        mainMethod.invoke(null, new Object[]{params});
                        InstallLogger.log(Loader.class, "mainClass invoke finish");
                    }
                }
                // Reached once every application element is handled; only a missing descriptor
                // falls through to the dialog and exit.
                return;
            }
            JOptionPane.showMessageDialog(null, SharedMethods.getString("LOCAL_DES_NOT_AVAILABLE"));
            System.exit(-1);
        }
        catch (Exception e) {
            // Any failure, including a class that cannot be loaded, is printed and startApp
            // returns without exiting.
            e.printStackTrace();
        }
    }

    public static void extractNativeJar() {
        try {
            // Copies every entry of native.jar from the lib folder into the app folder, skipping
            // signature files and any entry whose path would land outside that folder.
            File destDir = new File(SharedMethods.getAppPath());
            JarFile jar = new JarFile(SharedMethods.getLibPath() + "native.jar");
            Enumeration<JarEntry> enumEntries = jar.entries();
            while (enumEntries.hasMoreElements()) {
                JarEntry entry = enumEntries.nextElement();
                File f = new File(destDir + File.separator + entry.getName());
                if (!Loader.isInsideFolder(destDir, f)) continue;
                if (f.getName().equals("META-INF") || f.getName().endsWith(".MF") || f.getName().endsWith(".SF") || f.getName().endsWith(".RSA")) continue;
                if (entry.isDirectory()) {
                    // mkdir makes only one level; if a file entry's parent folder is missing,
                    // opening the stream throws, and the catch ends the whole extraction.
                    f.mkdir();
                    continue;
                }
                InputStream is = jar.getInputStream(entry);
                FileOutputStream fos = new FileOutputStream(f);
                // An existing file at the target is overwritten.
                is.transferTo(fos);
                fos.close();
                is.close();
            }
            jar.close();
        }
        catch (IOException e) {
            // empty catch block
        }
    }

    private static boolean isInsideFolder(File folder, File file) throws IOException {
        // Canonical paths resolve .. and symbolic links, so an entry such as ../x resolves outside
        // the folder and is rejected. The trailing separator stops a sibling prefix from matching:
        // with folder /opt/app, /opt/app2/x fails because it doesn't start with /opt/app/.
        String folderPath = folder.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (!folderPath.endsWith(File.separator)) {
            folderPath = folderPath + File.separator;
        }
        return filePath.startsWith(folderPath);
    }

    public static void loadNativeJars() {
        File destDir = new File(SharedMethods.getTempFilePath());
        // Loads every .dll in the temp folder into this JVM; a library that fails to link is
        // printed, and the rest are still tried.
        File[] files = destDir.listFiles();
        for (int i = 0; i < files.length; ++i) {
            File file = files[i];
            if (!file.getName().endsWith(".dll")) continue;
            try {
                System.load(file.getAbsolutePath());
                continue;
            }
            catch (UnsatisfiedLinkError e) {
                System.err.println(e);
                continue;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void focusWindows() {
        // Does nothing until startApp has stored the launched class and instance. It then calls
        // that instance's public no-argument fireSingleInstance and ignores any failure, including
        // the method not existing.
        if (SharedMethods.getCls() != null && SharedMethods.getObj() != null) {
            try {
                Method method = SharedMethods.getCls().getMethod("fireSingleInstance", null);
                method.invoke(SharedMethods.getObj(), null);
            }
            catch (Exception exception) {
                // empty catch block
            }
        }
    }

    private static void updateClasspath() {
        File libFolder = new File(SharedMethods.getLibPath());
        if (libFolder.exists() && libFolder.isDirectory()) {
            // Every entry in the lib folder is added, whatever its type; a failure on one file is
            // ignored and the rest continue. Without a lib folder nothing is added.
            File[] files = libFolder.listFiles();
            for (int i = 0; i < files.length; ++i) {
                try {
                    File file = files[i];
                    InstallLogger.log(Loader.class, "adding class path " + file.getName());
                    SharedMethods.addToClasspath(file.toURI().toURL());
                }
                catch (Exception exception) {}
            }
        }
    }

    public static void createFile(String path) {
        try {
            File file = new File(path);
            // An existing file is left as it is, and any IOException is ignored.
            file.createNewFile();
        }
        catch (IOException e) {
            // empty catch block
        }
    }

    public static void deleteFile(String path) {
        try {
            File file = new File(path);
            // Failures are ignored; main calls this right after createFile on the same path.
            if (file.exists()) {
                file.delete();
            }
        }
        catch (Exception e) {
            // empty catch block
        }
    }

    /**
     * Returns the same collection for every code source, whatever its location or signers.
     */
    @Override
    public PermissionCollection getPermissions(CodeSource codesource) {
        return perms;
    }

    private static void addPermissions() {
        // AllPermission alone implies every permission, the socket one included.
        SocketPermission socketPermission = new SocketPermission("*", "accept, connect, listen, resolve");
        AllPermission allPermission = new AllPermission();
        perms.add(socketPermission);
        perms.add(allPermission);
    }
}
