package com.fenmetor.shared.proxy;

import com.fenmetor.shared.InstallLogger;
import com.fenmetor.shared.SharedMethods;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * Applies the proxy saved in the proxy folder, a properties file with host and port, to the HTTP
 * and HTTPS connections of this JVM.
 */
public class ProxyConnection {

    public static final String PROXY_FILE = "proxy.properties";
    private static ProxyConnection instance;

    /**
     * Synchronized, so concurrent first calls share one instance.
     */
    public static synchronized ProxyConnection getInstance() {
        if (instance == null) {
            instance = new ProxyConnection();
        }
        return instance;
    }

    /** Returns false, changing nothing, when no proxy is saved. */
    public boolean configureProxy() {
        File file = new File(SharedMethods.getProxyFolderPath() + PROXY_FILE);
        if (!file.exists()) {
            return false;
        }
        Properties proxy = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            proxy.load(in);
        } catch (Exception e) {
            InstallLogger.error(ProxyConnection.class, "Reading " + file, e);
            return false;
        }
        String host = proxy.getProperty("host");
        String port = proxy.getProperty("port");
        // Both values are required. If either is blank, the JVM's proxy settings stay as they
        // were.
        if (SharedMethods.isNullOrEmptyString(host) || SharedMethods.isNullOrEmptyString(port)) {
            return false;
        }
        for (String scheme : new String[]{"http", "https"}) {
            // System properties apply JVM-wide to connections opened after this call. Both schemes
            // get the same proxy.
            System.setProperty(scheme + ".proxyHost", host.trim());
            System.setProperty(scheme + ".proxyPort", port.trim());
        }
        InstallLogger.log(ProxyConnection.class, "Proxy " + host.trim() + ":" + port.trim());
        return true;
    }
}
