/*
 * Boots Loader by adding downloader.jar to the classpath and constructing Loader by name, which
 * loads and launches; main is skipped, so no lock is taken, and failures show a dialog.
 */
package com.fenmetor.dnlp;

import com.fenmetor.shared.SharedMethods;

import java.io.File;

import javax.swing.JOptionPane;

public class MacApp {
    public static void main(String[] args) {
        try {
            File downloader = new File(SharedMethods.getLibPath() + "downloader.jar");
            SharedMethods.addToClasspath(downloader.toURI().toURL());
            Class cls = Class.forName("com.fenmetor.dnlp.Loader");
            cls.newInstance();
        }
        catch (Exception e) {
            JOptionPane.showMessageDialog(null, e.toString());
        }
    }
}
