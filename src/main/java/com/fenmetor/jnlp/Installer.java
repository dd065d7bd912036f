/*
 * Bootstraps the desktop application. main reads the command-line arguments into static fields,
 * installs an Installer as the JVM-wide security Policy and creates the local folders, then shows
 * a splash while proxy setup and downloads run. It fetches downloader.jar and uninstaller.jar from
 * SharedMethods.CODEBASE_LOCATION; when no auth key was given it also unpacks the Mac apps and
 * adds a desktop alias, or writes and runs the Windows shortcut scripts. Finally it adds
 * downloader.jar to the classpath and calls Loader.main reflectively with the original arguments.
 * Errors that reach main's outer catch, such as those from download, downloadMacApp or launch, end
 * the process with a dialog and exit code -1.
 */
package com.fenmetor.jnlp;

import com.fenmetor.dnlp.Loader;
import com.fenmetor.dnlp.SplashUI;
import com.fenmetor.shared.InstallLogger;
import com.fenmetor.shared.Permissions;
import com.fenmetor.shared.SharedMethods;
import com.fenmetor.shared.proxy.ProxyConnection;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.SocketPermission;
import java.net.URL;
import java.net.URLConnection;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Policy;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Extends Policy so that the object driving installation can itself be installed with
 * Policy.setPolicy; its one override returns the shared static perms.
 */
public class Installer extends Policy {

    /**
     * Built once, on first construction, and returned for every CodeSource; it is static so later
     * Installer instances reuse it instead of rebuilding it.
     */
    private static PermissionCollection perms;
    /**
     * The raw argument array, kept for launch, which passes it unchanged to Loader.main; it stays
     * null when main got no arguments.
     */
    private static Object[] params;
    private static String authKey;
    /**
     * Used when no arguments are passed; otherwise args[1] replaces it before
     * SharedMethods.setLanguage is called.
     */
    private static String language = "EN";
    private static boolean needLock = true;
    private static boolean isSSOModeEnable = true;
    /**
     * Set only when a fourth argument is present.
     */
    private static String tradeKey;
    private static boolean isTradeEnable = false;

    /** 
     * Arguments: auth key, language, lock flag and an optional trading key
     */
    public static void main(String[] args) {
        try {
            try {
                // With one or two arguments, the earlier values are stored before the index error
                // jumps to the "Read Params" catch, so a partial set still takes effect. Example:
                // {"k1"} sets params and authKey, then args[1] throws and language stays "EN".
                if (args.length > 0) {
                    params = args;
                    authKey = args[0];
                    language = args[1];
                    // Boolean.valueOf gives true only for "true" in any letter case; "yes", "1" or
                    // null give false.
                    needLock = Boolean.valueOf(args[2]);
                    // With exactly three arguments, args[3] throws ArrayIndexOutOfBoundsException,
                    // caught here, so the trading key is logged as absent and startup goes on.
                    try {
                        if (args[3] != null) {
                            tradeKey = args[3];
                            if (!SharedMethods.isNullOrEmptyString(tradeKey)) {
                                isTradeEnable = true;
                                InstallLogger.log(Loader.class, "....Trading key........." + tradeKey);
                                InstallLogger.log(Loader.class, "....Trade enable........." + isTradeEnable);
                            }
                        }
                    } catch (Exception e) {
                        InstallLogger.error(Installer.class, "Trading key not recevied", e);
                    }
                }
            } catch (Exception e) {
                InstallLogger.error(Installer.class, "Read Params", e);
            }

            if (!SharedMethods.isNullOrEmptyString(authKey)) {
                isSSOModeEnable = true;
            }

            SharedMethods.setLanguage(language);
            InstallLogger.log(Installer.class, "Instantiating Installer");
            // Construction installs this object as the Policy before any jar is downloaded, so it
            // is in place before launch loads the classes from downloader.jar.
            new Installer();

            // The folders are created first because the downloads below open FileOutputStreams
            // inside them, and those fail when the parent directory is missing. mkdirs also
            // creates missing parent folders, and its result is not checked.
            File libPath = new File(SharedMethods.getLibPath());
            if (!libPath.exists()) {
                libPath.mkdirs();
            }

            File downloadPath = new File(SharedMethods.getDownloadPath());
            if (!downloadPath.exists()) {
                downloadPath.mkdirs();
            }

            File proxyPath = new File(SharedMethods.getProxyFolderPath());
            if (!proxyPath.exists()) {
                proxyPath.mkdirs();
            }

            File tempFilePath = new File(SharedMethods.getTempFilePath());
            if (!tempFilePath.exists()) {
                tempFilePath.mkdirs();
            }
            File installFilePath = new File(SharedMethods.getUnInstallerFolder());
            if (!installFilePath.exists()) {
                installFilePath.mkdirs();
            }

            // Posted to the Swing event thread. The removal further down is posted the same way,
            // and invokeLater runs tasks in order, so display always runs before remove.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    try {
                        SplashUI.getSharedInstance().display();
                    } catch (Exception e) {
                        InstallLogger.error(Installer.class, "Error-", e);
                    }
                }
            });

            InstallLogger.log(Loader.class, ".............System is entrusting proxy configuration to proxy connection utility...........................");

            long t1 = System.currentTimeMillis();
            // Runs before any download, so the URL connections below are opened only after
            // configureProxy has returned. The result is only logged, so false does not stop
            // installation.
            boolean isProxyConfigured = ProxyConnection.getInstance().configureProxy();
            InstallLogger.log(Installer.class, "After " + (System.currentTimeMillis() - t1) + " time # [Main # Installer] Proxy Configured " + isProxyConfigured);

            InstallLogger.log(Installer.class, "[Main] Downloading downloader jar");
            // download rethrows its failures and so ends installation through the outer catch.
            // downloadUninstallJar logs and swallows its failures, so a missing uninstaller does
            // not stop the launch.
            download();
            downloadUninstallJar();
            InstallLogger.log(Installer.class, "End Downloading downloader jar");

            // Shortcuts are only created when no auth key was passed
            if (SharedMethods.isNullOrEmptyString(authKey)) {
                // downloadMacApp reads unzip's output to end of stream, so it returns only after
                // unzip closes its output, which is before the alias thread starts.
                if (SharedMethods.isMacOSX()) {
                    downloadMacApp();
                    downloadMacUninstallApp();
                    // Alias creation runs on its own thread after a 10000 ms pause, so the main
                    // thread goes on to remove the splash and launch without waiting for it.
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(10000);
                            } catch (Exception e) {
                            }
                            createMacShortcuts(SharedMethods.SHORTCUT_NAME);
                        }
                    };

                    new Thread(runnable).start();
                } else if (SharedMethods.isWindows()) {
                    InstallLogger.log(Installer.class, "Starting image downloading and ShortCut Creation");
                    // The icon is downloaded first because both shortcut scripts refer to icon.ico
                    // in the user profile path.
                    downloadImageIcon();
                    createWindowsShortcuts();
                    createWindowsUninstallShortCut();
                    InstallLogger.log(Installer.class, "End image downloading and ShortCut Creation");
                }
            }

            // Queued after the earlier display task, and only after the downloads and Windows
            // shortcut work have finished on this thread.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    try {
                        SplashUI.getSharedInstance().remove();
                    } catch (Exception e) {
                        InstallLogger.error(Installer.class, "Error-", e);
                    }
                }
            });
            InstallLogger.log(Installer.class, "Launch Downloader");

            // Runs on the main thread; an exception from Loader.main propagates to the outer catch
            // and ends the process.
            launch();
        } catch (Exception e) {
            InstallLogger.error(Installer.class, "Error-", e);
            JOptionPane.showMessageDialog(null, SharedMethods.getString("ERROR_INSTALLING_APPLICATION") + " " + e.toString());
            System.exit(-1);
        }
    }

    /**
     * Only the first construction fills perms, but every construction calls Policy.setPolicy, so
     * the last Installer created is the active policy.
     */
    public Installer() {
        if (perms == null) {
            perms = new Permissions();
            addPermissions();
        }
        Policy.setPolicy(this);
    }

    /**
     * Fetches lib/downloader.jar into the lib path with caching disabled, a 10000 ms connect
     * timeout and a 60000 ms read timeout. Any failure is logged and rethrown to main.
     */
    private static void download() throws Exception {
        try {
            URL url = new URL(SharedMethods.CODEBASE_LOCATION + "lib/" + "downloader.jar");

            BufferedInputStream in = null;
            // openConnection is declared to return URLConnection, so this test holds whenever the
            // call returns a connection; a second connection is then opened for the actual read.
            if (url.openConnection() instanceof URLConnection) {
                try {
                    URLConnection urlConnection = url.openConnection();
                    InstallLogger.log(Installer.class, "......................Url Cache clearing.........................");
                    urlConnection.setUseCaches(false);
                    urlConnection.setConnectTimeout(10000);
                    urlConnection.setReadTimeout(60000);
                    in = new BufferedInputStream(urlConnection.getInputStream());
                } catch (Exception e) {
                    InstallLogger.error(Installer.class, "Error- Downloading downloader jar", e);
                    throw e;
                }
            }

            File localFilePath = new File(SharedMethods.getLibPath() + "downloader.jar");
            InstallLogger.log(Installer.class, "Lib Path " + SharedMethods.getLibPath());
            FileOutputStream out = new FileOutputStream(localFilePath);
            // Copies in 100000-byte blocks. read returns -1 at end of stream, which ends the loop,
            // and only the first len bytes of each block are written.
            byte data[] = new byte[100000];
            int len = 0;
            while ((len = in.read(data)) > 0) {
                out.write(data, 0, len);
                out.flush();
            }
            out.flush();
            out.close();
            in.close();
            InstallLogger.log(Installer.class, "downloaded Downloader.jar");


        } catch (Exception e) {
            InstallLogger.error(Installer.class, "Error-", e);
            throw e;
        }
    }

    /**
     * Same fetch as download, but for lib/uninstaller.jar, saved at getUninstallJarPath; errors
     * are logged and not rethrown.
     */
    private static void downloadUninstallJar() {
        try {
            URL url = new URL(SharedMethods.CODEBASE_LOCATION + "lib/" + "uninstaller.jar");

            BufferedInputStream in = null;
            if (url.openConnection() instanceof URLConnection) {
                URLConnection urlConnection = url.openConnection();
                System.out.println("......................Cache clear.........................");
                urlConnection.setUseCaches(false);
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(60000);
                in = new BufferedInputStream(urlConnection.getInputStream());
            } else {
                in = new BufferedInputStream(url.openStream());
            }

            File localFilePath = new File(SharedMethods.getUninstallJarPath());
            FileOutputStream out = new FileOutputStream(localFilePath);
            byte data[] = new byte[100000];
            int len = 0;
            while ((len = in.read(data)) > 0) {
                out.write(data, 0, len);
                out.flush();
            }
            out.flush();
            out.close();
            in.close();

        } catch (Exception e) {
            InstallLogger.error(Installer.class, "Error--", e);
        }
    }

    /**
     * Downloads macapp.zip into the download folder and unzips it into ~/Applications. The -o
     * option overwrites an existing copy without prompting, so a reinstall does not stop at a
     * question. Exceptions propagate to main.
     */
    private static void downloadMacApp() throws Exception {
        URL url = new URL(SharedMethods.CODEBASE_LOCATION + "macapp.zip");
        BufferedInputStream in = null;
        if (url.openConnection() instanceof URLConnection) {
            URLConnection urlConnection = url.openConnection();
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(60000);
            in = new BufferedInputStream(urlConnection.getInputStream());
        } else {
            in = new BufferedInputStream(url.openStream());
        }

        File localFilePath = new File(SharedMethods.getDownloadPath() + "macapp.zip");
        FileOutputStream out = new FileOutputStream(localFilePath);
        byte data[] = new byte[100000];
        int len = 0;
        while ((len = in.read(data)) > 0) {
            out.write(data, 0, len);
            out.flush();
        }
        out.flush();
        out.close();
        in.close();

        // unzip the app into ~/Applications and echo its output and errors, read as one stream so
        // that no pipe fills and blocks unzip
        Process process = new ProcessBuilder("unzip", "-o", localFilePath.toString(), "-d", System.getProperty("user.home") + "/Applications/").redirectErrorStream(true).start();
        InputStream pin = process.getInputStream();

        byte pdata[] = new byte[1000];
        len = 0;
        while ((len = pin.read(pdata)) > 0) {
            System.out.println(new String(pdata, 0, len));
        }
    }

    /**
     * Same steps as downloadMacApp but for macappuninstall.zip; here errors are logged and
     * swallowed.
     */
    private static void downloadMacUninstallApp() {
        try {
            URL url = new URL(SharedMethods.CODEBASE_LOCATION + "macappuninstall.zip");
            BufferedInputStream in = null;
            if (url.openConnection() instanceof URLConnection) {
                URLConnection urlConnection = url.openConnection();
                urlConnection.setUseCaches(false);
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(60000);
                in = new BufferedInputStream(urlConnection.getInputStream());
            } else {
                in = new BufferedInputStream(url.openStream());
            }

            File localFilePath = new File(SharedMethods.getDownloadPath() + "macappuninstall.zip");
            FileOutputStream out = new FileOutputStream(localFilePath);
            byte data[] = new byte[100000];
            int len = 0;
            while ((len = in.read(data)) > 0) {
                out.write(data, 0, len);
                out.flush();
            }
            out.flush();
            out.close();
            in.close();

            // unzip the uninstaller app into ~/Applications and echo its output and errors
            Process process = new ProcessBuilder("unzip", "-o", localFilePath.toString(), "-d", System.getProperty("user.home") + "/Applications/").redirectErrorStream(true).start();
            InputStream pin = process.getInputStream();

            byte pdata[] = new byte[1000];
            len = 0;
            while ((len = pin.read(pdata)) > 0) {
                System.out.println(new String(pdata, 0, len));
            }
        } catch (Exception e) {
            InstallLogger.error(Installer.class, "Error downloading MAC uninstaller", e);
        }
    }

    /**
     * Builds two AppleScript snippets around appName: one deletes a desktop alias of that name,
     * the other makes a new desktop alias to the item of that name in the user's Applications
     * folder.
     */
    private static void createMacShortcuts(String appName) {
        try {
            String addNewAlias = " tell application \"Finder\" to make new alias at (path to desktop folder) to file (((path to applications folder from user domain) as string) & \"" + appName + "\")";
            String deleteOldAlias = " tell application \"Finder\"\n   set the file_to_delete to alias (((path to desktop folder from user domain) as string) & \"" + appName + "\")\n   delete the file_to_delete\n end tell";

            ScriptEngineManager mgr = new ScriptEngineManager();
            // getEngineByName returns null when no AppleScript engine is registered; each eval
            // then throws NullPointerException, which its inner catch logs.
            ScriptEngine engine = mgr.getEngineByName("AppleScript");

            InstallLogger.log(Installer.class, ".....deleteOldAlias..........." + deleteOldAlias);
            InstallLogger.log(Installer.class, ".....addNewAlias..........." + addNewAlias);

            // The old alias is deleted first so the new one does not meet an existing alias of the
            // same name. On a first install there is nothing to delete, and that error is logged
            // and ignored.
            try {
                engine.eval(deleteOldAlias);
            } catch (Exception e) {
                InstallLogger.error(Installer.class, "Error-", e);
            }

            try {
                engine.eval(addNewAlias);
            } catch (Exception e) {
                InstallLogger.error(Installer.class, "Error-", e);
            }
        } catch (Exception e) {
            InstallLogger.error(Installer.class, "Error-", e);
        }
    }

    /**
     * Puts downloader.jar on the classpath, then loads the Loader class by name and calls its
     * static main with params.
     */
    private static void launch() throws Exception {
        File downloader = new File(SharedMethods.getLibPath() + "downloader.jar");
        SharedMethods.addToClasspath(downloader.toURI().toURL());
        Class cls = Class.forName("com.fenmetor.dnlp.Loader");
        InstallLogger.log(Installer.class, "Going to create loader");
        try {
            // The String[] is wrapped in an Object[] so invoke passes it as main's single argument
            // instead of spreading its elements as separate arguments. When params is null, main
            // receives null.
            Method mainMethod = cls.getMethod("main", new Class<?>[]{String[].class});
            mainMethod.invoke(null, new Object[]{params});
        } catch (Exception e) {
            InstallLogger.error(Installer.class, "Error--", e);
            throw e;
        }
        InstallLogger.log(Installer.class, "end  create loader");
    }

    @Override
    public PermissionCollection getPermissions(CodeSource codesource) {
        return perms;
    }

    /**
     * AllPermission implies every other permission, so the grant for any host with accept,
     * connect, listen and resolve is already covered by it.
     */
    private static void addPermissions() {

        SocketPermission socketPermission = new SocketPermission("*", "accept, connect, listen, resolve");
        AllPermission allPermission = new AllPermission();
        perms.add(socketPermission);
        perms.add(allPermission);
    }

    /**
     * Fills two VBScript templates from the classpath. desktop.vbs becomes script.vbs in the
     * download temp folder, and app.vbs is written to the user profile; only script.vbs is then
     * run through cscript. Returns at once when not on Windows, and errors are logged.
     */
    private static void createWindowsShortcuts() {
        if (!SharedMethods.isWindows()) {
            return;
        }
        try {
            InputStream in = Loader.class.getClassLoader().getResourceAsStream("com/fenmetor/shared/desktop.vbs");
            byte data[] = new byte[1000];
            int len = 0;
            StringBuilder builder = new StringBuilder();
            // The template is read in 1000-byte chunks, and each chunk is turned into text with
            // the platform default charset.
            while ((len = in.read(data)) > 0) {
                builder.append(new String(data, 0, len));
            }
            in.close();
            String script = builder.toString();
            script = script.replace("$SHORTCUT$", SharedMethods.SHORTCUT_NAME);

            String iconPath = SharedMethods.getUserProfilePath() + "icon.ico";
            iconPath = iconPath.replaceAll("/", "\\\\");
            script = script.replace("$ICON$", iconPath);

            String scriptPath = SharedMethods.getVBScriptPath();

            scriptPath = scriptPath.replaceAll("/", "\\\\");

            script = script.replace("$SCRIPTPATH$", scriptPath);

            String applicationPath = SharedMethods.getApplicationPath();
            applicationPath = applicationPath.replaceAll("/", "\\\\");

            script = script.replace("$WORKINGDIR$", applicationPath);
            InstallLogger.log(Installer.class, "...script...." + script);
            File path = new File(SharedMethods.getDownloadPath() + "temp/");
            path.mkdirs();
            File vbsOutPath = new File(path.getAbsoluteFile() + "/script.vbs");
            System.out.println(vbsOutPath.getAbsoluteFile());
            FileOutputStream out = new FileOutputStream(vbsOutPath);
            out.write(script.getBytes());
            out.flush();
            out.close();

            InputStream in1 = Loader.class.getClassLoader().getResourceAsStream("com/fenmetor/shared/app.vbs");

            byte data1[] = new byte[1000];
            int len1 = 0;

            StringBuilder builder1 = new StringBuilder();
            while ((len1 = in1.read(data1)) > 0) {
                builder1.append(new String(data1, 0, len1));
            }
            in1.close();
            String script1 = builder1.toString();

            String jarPath = SharedMethods.getPathString();
            jarPath = jarPath.replaceAll("/", "\\\\");

            script1 = script1.replace("$PATH$", jarPath);

            String javaPath = SharedMethods.getJavaPath();
            javaPath = javaPath.replaceAll("/", "\\\\");
            script1 = script1.replace("$JAVAPATH$", javaPath);
            script1 = script1.replace("$ARGUMENTS$", SharedMethods.JAVA_ARGUMENTS);

            InstallLogger.log(Installer.class, "...script...." + script1);

            File path1 = new File(SharedMethods.getUserProfilePath());
            File vbsOutPath1 = new File(path1.getAbsoluteFile() + "/app.vbs");
            InstallLogger.log(Installer.class, "vbsOutPath1.getAbsoluteFile()" + vbsOutPath1.getAbsoluteFile());
            FileOutputStream out1 = new FileOutputStream(vbsOutPath1);
            out1.write(script1.getBytes());
            out1.flush();
            out1.close();
            InstallLogger.log(Installer.class, ".......................cmd /C cscript \"" + vbsOutPath + "\"");
            // exec starts cscript and returns without waiting, so the shortcut may appear after
            // this method ends, and errors inside the script are not seen here.
            Runtime.getRuntime().exec("cmd /C cscript \"" + vbsOutPath + "\"");

        } catch (Exception e) {
            InstallLogger.error(Installer.class, "Error-", e);
        }

    }

    /**
     * Same two-template flow as createWindowsShortcuts, using uninstall.vbs and appuninstall.vbs.
     * The second script is saved under SharedMethods.REMOVE_VBS and receives the uninstaller jar
     * path as $PATH$.
     */
    private static void createWindowsUninstallShortCut() {
        if (!SharedMethods.isWindows()) {
            return;
        }
        try {
            InputStream in = Loader.class.getClassLoader().getResourceAsStream("com/fenmetor/shared/uninstall.vbs");
            byte data[] = new byte[1000];
            int len = 0;
            StringBuilder builder = new StringBuilder();
            while ((len = in.read(data)) > 0) {
                builder.append(new String(data, 0, len));
            }
            in.close();
            String script = builder.toString();
            // Example: with a profile path "C:/Users/u/" and SHORTCUT_NAME "App",
            // $UNINSTALLLINKPATH$ becomes "C:/Users/u/App-Uninstall.lnk".
            script = script.replace("$UNINSTALLLINKPATH$", SharedMethods.getUserProfilePath() + SharedMethods.SHORTCUT_NAME + "-Uninstall.lnk");
            String iconPath = SharedMethods.getUserProfilePath() + "icon.ico";
            iconPath = iconPath.replaceAll("/", "\\\\");

            script = script.replace("$ICON$", iconPath);

            script = script.replace("$UNISTALLSHORTCUT$", SharedMethods.SHORTCUT_NAME + "-Uninstall");

            String scriptPath = SharedMethods.getRemoveVBScriptPath();

            scriptPath = scriptPath.replaceAll("/", "\\\\");

            script = script.replace("$SCRIPTPATH$", scriptPath);

            String applicationPath = SharedMethods.getUserProfilePath();
            applicationPath = applicationPath.replaceAll("/", "\\\\");

            script = script.replace("$WORKINGDIR$", applicationPath);
            InstallLogger.log(Installer.class, "...script...." + script);
            File path = new File(SharedMethods.getDownloadPath() + "temp/");
            path.mkdirs();
            File vbsOutPath = new File(path.getAbsoluteFile() + "/uninstall.vbs");
            System.out.println(vbsOutPath.getAbsoluteFile());
            FileOutputStream out = new FileOutputStream(vbsOutPath);
            out.write(script.getBytes());
            out.flush();
            out.close();

            InputStream in1 = Loader.class.getClassLoader().getResourceAsStream("com/fenmetor/shared/appuninstall.vbs");

            byte data1[] = new byte[1000];
            int len1 = 0;

            StringBuilder builder1 = new StringBuilder();
            while ((len1 = in1.read(data1)) > 0) {
                builder1.append(new String(data1, 0, len1));
            }
            in1.close();
            String script1 = builder1.toString();

            String jarPath = SharedMethods.getUninstallJarPath();
            jarPath = jarPath.replaceAll("/", "\\\\");

            script1 = script1.replace("$PATH$", jarPath);

            String javaPath = SharedMethods.getJavaPath();
            javaPath = javaPath.replaceAll("/", "\\\\");
            script1 = script1.replace("$JAVAPATH$", javaPath);
            script1 = script1.replace("$ARGUMENTS$", SharedMethods.JAVA_ARGUMENTS);

            InstallLogger.log(Installer.class, "...script...." + script1);

            File path1 = new File(SharedMethods.getUserProfilePath());
            File vbsOutPath1 = new File(path1.getAbsoluteFile() + "/" + SharedMethods.REMOVE_VBS);
            InstallLogger.log(Installer.class, "vbsOutPath1.getAbsoluteFile()" + vbsOutPath1.getAbsoluteFile());
            FileOutputStream out1 = new FileOutputStream(vbsOutPath1);
            out1.write(script1.getBytes());
            out1.flush();
            out1.close();
            InstallLogger.log(Installer.class, ".......................cmd /C cscript \"" + vbsOutPath + "\"");
            Runtime.getRuntime().exec("cmd /C cscript \"" + vbsOutPath + "\"");

        } catch (Exception e) {
            InstallLogger.error(Installer.class, "Error-", e);
        }

    }

    /**
     * Downloads images/icon.ico into the user profile with url.openStream, so the cache and
     * timeout settings used by the other downloads are not applied. On failure a dialog is shown,
     * but the caller still goes on to create the shortcuts.
     */
    private static void downloadImageIcon() {
        try {
            URL url = new URL(SharedMethods.CODEBASE_LOCATION + "images/icon.ico");//downloading icon file
            BufferedInputStream in = new BufferedInputStream(url.openStream());
            File localFilePath = new File(SharedMethods.getUserProfilePath() + "icon.ico");
            FileOutputStream out = new FileOutputStream(localFilePath);
            byte data[] = new byte[100000];
            int len = 0;
            while ((len = in.read(data)) > 0) {
                out.write(data, 0, len);
                out.flush();
            }
            out.flush();
            out.close();
            in.close();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, SharedMethods.getString("UNABLE_TO_DOWNLOAD_SHORTCUT"));
        }
    }

}
