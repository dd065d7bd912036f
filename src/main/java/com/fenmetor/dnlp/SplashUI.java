/*
 * Shared borderless modal dialog that shows a bundled splash image centred on screen;
 * getSharedInstance creates it lazily, display builds and shows it, and remove hides and disposes
 * it.
 */
package com.fenmetor.dnlp;

import com.fenmetor.shared.InstallLogger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;

public class SplashUI
extends JDialog {
    private static SplashUI self;

    public SplashUI() {
        this.setUndecorated(true);
        // Being modal, setVisible(true) in display blocks the calling thread until the dialog is
        // hidden.
        this.setModal(true);
    }

    public static synchronized SplashUI getSharedInstance() {
        if (self == null) {
            self = new SplashUI();
        }
        return self;
    }

    public void display() {
        InstallLogger.log(SplashUI.class, "Inside SplashUI display method");
        Container content = this.getContentPane();
        content.setLayout(new BorderLayout());
        ImageIcon icon = new ImageIcon(this.getClass().getClassLoader().getResource("com/fenmetor/img/Splash_dfni_new.png"));
        InstallLogger.log(SplashUI.class, "Inside SplashUI display method | icon = " + (icon != null));
        int width = icon.getIconWidth();
        int height = icon.getIconHeight();
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // Centred from the image size: a 600x400 image on a 1920x1080 screen gives x 660 and y
        // 340; the bounds add 20 pixels of height.
        int x = (screen.width - width) / 2;
        int y = (screen.height - height) / 2;
        this.setBounds(x, y, width, height + 20);
        content.add(new JLabel(icon));
        this.setBackground(new Color(0, 0, 0, 0));
        this.setVisible(true);
        InstallLogger.log(SplashUI.class, "Display Splash icon not null " + (icon != null));
    }

    public void remove() {
        this.setVisible(false);
        this.dispose();
    }
}
