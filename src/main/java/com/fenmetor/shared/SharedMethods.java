/*
 * Holds the constants and static state that the installer and loader share: folders under one
 * install root, OS checks, a swappable string bundle and small helpers. Every path getter builds
 * on getUserProfilePath. That method uses the InstallShield path once it is set, and otherwise a
 * hidden folder named after the product in user.home. So setInstallShieldInstallPath must run
 * before paths are read for them to point there. CODEBASE_LOCATION and SHORTCUT_NAME are computed
 * only once, when the class loads.
 */
package com.fenmetor.shared;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Constants, install folder paths, localized strings and helpers shared by the installer and the
 * loader. The codebase comes from the system property codebase.location.
 */
public class SharedMethods {

    public static final String CODEBASE_LOCATION = withSlash(System.getProperty("codebase.location", "http://localhost:8000/"));
    public static final String DESCRIPTOR = "descriptor.xml";
    public static final String COMPLETE_TXT = "complete.txt";
    public static final String WIDGETS_PATH = "widgets";
    public static final String EXTRACT_FILE_STATUS = "extract_status.txt";
    public static final String PRODUCT = "Fenmetor";
    /**
     * On macOS the shortcut is an application bundle, so the name gains .app.
     */
    public static final String SHORTCUT_NAME = isMacOSX() ? PRODUCT + ".app" : PRODUCT;
    public static final String REMOVE_VBS = "remove.vbs";
    public static final String JAVA_ARGUMENTS = "--add-opens java.base/jdk.internal.loader=ALL-UNNAMED";

    public static String vendor;
    public static String description;
    public static String productCode;
    public static String iconPath;
    public static boolean hasDesktopShortcut;
    public static boolean hasMenuShortcut;

    private static String installShieldInstallPath;
    /**
     * Starts as the English bundle until setLanguage replaces it.
     */
    private static ResourceBundle strings = ResourceBundle.getBundle("com.fenmetor.shared.strings", Locale.ENGLISH);
    private static Class cls;
    private static Object obj;

    private static String withSlash(String path) {
        return path.endsWith("/") ? path : path + "/";
    }

    /**
     * Adds the platform separator only when it is missing, so a path that already ends in it is
     * not doubled.
     */
    private static String withSeparator(String path) {
        return path.endsWith(File.separator) ? path : path + File.separator;
    }

    public static void setInstallShieldInstallPath(String path) {
        installShieldInstallPath = path;
    }

    public static String getUserProfilePath() {
        // A set InstallShield path replaces the user-home folder for every derived path; without
        // it, a home of /home/u gives /home/u/.Fenmetor/.
        if (installShieldInstallPath != null) {
            return withSeparator(installShieldInstallPath);
        }
        return withSeparator(System.getProperty("user.home")) + "." + PRODUCT + File.separator;
    }

    public static String getLibPath() {
        return getUserProfilePath() + "lib" + File.separator;
    }

    public static String getDownloadPath() {
        return getUserProfilePath() + "download" + File.separator;
    }

    public static String getTempFilePath() {
        return getUserProfilePath() + "temp" + File.separator;
    }

    public static String getProxyFolderPath() {
        return getUserProfilePath() + "proxy" + File.separator;
    }

    public static String getUnInstallerFolder() {
        return getUserProfilePath() + "uninstaller" + File.separator;
    }

    public static String getWidgetPath() {
        return getUserProfilePath() + WIDGETS_PATH + File.separator;
    }

    /** Native files land here, in the folder the shortcuts start the application in. */
    public static String getAppPath() {
        return getUserProfilePath();
    }

    public static String getTempExtractJarPath() {
        // Unlike the other folder getters, this path has no trailing separator.
        return getUserProfilePath() + "extract";
    }

    public static String getUninstallJarPath() {
        return getUnInstallerFolder() + "uninstaller.jar";
    }

    public static String getVBScriptPath() {
        return getUserProfilePath() + "app.vbs";
    }

    public static String getRemoveVBScriptPath() {
        return getUserProfilePath() + REMOVE_VBS;
    }

    public static String getApplicationPath() {
        return getUserProfilePath();
    }

    public static String getPathString() {
        return getLibPath() + "downloader.jar";
    }

    public static String getJavaPath() {
        // Picks javaw.exe on Windows, which runs without a console window, and java elsewhere.
        return System.getProperty("java.home") + File.separator + "bin" + File.separator + (isWindows() ? "javaw.exe" : "java");
    }

    public static boolean isWindows() {
        // os.name is lower-cased and matched by prefix, so values such as Windows 10 or Mac OS X
        // match.
        return System.getProperty("os.name").toLowerCase().startsWith("windows");
    }

    public static boolean isMacOSX() {
        return System.getProperty("os.name").toLowerCase().startsWith("mac");
    }

    public static boolean isLinux() {
        return System.getProperty("os.name").toLowerCase().startsWith("linux");
    }

    /** Set with -Dinstallshield=true when an InstallShield setup starts the loader with its path. */
    public static boolean isInstallShieldVersion() {
        // Boolean.getBoolean is true only when the property equals true, ignoring case; unset or
        // any other value gives false.
        return Boolean.getBoolean("installshield");
    }

    public static boolean isNullOrEmptyString(String value) {
        // Whitespace-only text counts as empty.
        return value == null || value.trim().isEmpty();
    }

    public static void setLanguage(String code) {
        // The code is lower-cased, e.g. EN becomes en; ResourceBundle falls back to the default
        // locale and then the base bundle when no bundle matches.
        strings = ResourceBundle.getBundle("com.fenmetor.shared.strings", new Locale(code.toLowerCase()));
    }

    public static String getString(String key) {
        // Throws MissingResourceException for a key the current bundle lacks.
        return strings.getString(key);
    }

    /** Appends the URL to the application class loader, so Class.forName finds its classes. */
    public static void addToClasspath(URL url) throws Exception {
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        // The method is looked up on the runtime class of the system loader; setAccessible on it
        // relies on the jdk.internal.loader package being opened, as the option in JAVA_ARGUMENTS
        // does.
        Method append = loader.getClass().getDeclaredMethod("appendToClassPathForInstrumentation", String.class);
        append.setAccessible(true);
        // The URL is turned into a file path through its URI, so only file URLs are accepted;
        // other schemes make the File constructor throw IllegalArgumentException.
        append.invoke(loader, new File(url.toURI()).getPath());
    }

    public static String getFileMD5(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[8192];
            int len;
            // Reads in 8 KB blocks so a large jar is never held in memory at once.
            while ((len = in.read(data)) > 0) {
                digest.update(data, 0, len);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // Two zero-padded lowercase hex digits per byte, e.g. byte 0x0a becomes 0a, giving 32
            // characters for an MD5 digest.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static String getJarFileNameFromPath(String href) {
        // Keeps the text after the last slash, e.g. lib/app.jar gives app.jar; with no slash,
        // lastIndexOf returns -1 and the whole string is returned.
        return href.substring(href.lastIndexOf('/') + 1);
    }

    public static Class getCls() {
        return cls;
    }

    public static void setCls(Class cls) {
        SharedMethods.cls = cls;
    }

    public static Object getObj() {
        return obj;
    }

    public static void setObj(Object obj) {
        SharedMethods.obj = obj;
    }
}
