/*
 * Shows a borderless splash dialog with a progress bar under the image, usually reached through
 * one lazily created shared instance. The constructor builds and shows the dialog. Callers then
 * set the bar's maximum through one of the setLimit overloads and move it with setProgress or
 * setStatus. setStatus sets the bar to the running total before adding its own step, so each
 * status text appears with the progress from earlier calls.
 */
package com.fenmetor.dnlp;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

public class DownloaderUI extends JDialog {

    private JProgressBar progress;

    private static DownloaderUI self;

    private JPanel progressPanel;
    private int noOfTimes = 0;
    private int[] eachProgress;
    /**
     * Running total of the step values passed to setStatus.
     */
    private int progressValue = 0;

    /**
     * Synchronized so concurrent first calls cannot create two dialogs.
     */
    public static synchronized DownloaderUI getSharedInstance() {
        if (self == null) {
            self = new DownloaderUI();
        }
        return self;
    }

    private DownloaderUI() {
        createUI();
        setVisible(true);


    }

    public void setLimit(int[] dur) {
        int max = 0;
        // The maximum is the sum of the step durations: {10, 20, 30} gives 60.
        for (int value : dur) {
            max += value;
        }
        eachProgress = dur;
        progress.setMaximum(max);

    }

    /**
     * Creates UI
     */
    private void createUI() {
        setUndecorated(true);
        progressPanel = new JPanel(new GridLayout(1, 1));
        progressPanel.setPreferredSize(new Dimension(1, 20));
        Container content = getContentPane();


        ImageIcon icon = new ImageIcon(getClass().getClassLoader().getResource("com/fenmetor/img/Splash_dfni.png"));
        int width = icon.getIconWidth(), height = icon.getIconHeight();
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        int x = (screen.width - width) / 2;
        int y = (screen.height - height) / 2;
        content.setLayout(new BorderLayout());
        // Centers the image on screen, with 20 extra pixels of height for the progress panel below
        // it.
        setBounds(x, y, width, height + 20);
        content.add(new JLabel(icon));
        // Zero alpha makes the dialog background transparent around the image.
        setBackground(new Color(0, 0, 0, 0));


        // The range 0 to 81 with value 2 holds only until a setLimit call replaces the maximum.
        progress = new JProgressBar(0, 81);
        progress.setValue(2);
        progress.setStringPainted(true);
        progress.setBorderPainted(false);
        progressPanel.add(progress);
        content.add(progressPanel, BorderLayout.SOUTH);
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    }

    /**
     * Sets the maximum possible progress value
     *
     * @param value maximum possible value
     */
    public void setLimit(int value) {
        progress.setMaximum(value);
    }

    /**
     * Sets the progress to the indicated value
     *
     * @param value new value. Can't be greater than the limit
     */
    public void setProgress(int value) {

        progress.setValue(value);

    }

    public void setStatus(String status, int value) {

        try {
            // Applies the total from before this call: calls with 5 then 3 show 0 then 5.
            progress.setValue(progressValue);
            progress.setString(status);
            progressValue += value;

        } catch (Exception e) {

        }

    }   // test method


    /**
     * Creates a dialog directly rather than through getSharedInstance, then posts one status.
     */
    public static void main(String[] args) {
        DownloaderUI ui = new DownloaderUI();
        ui.setVisible(true);

        ui.setStatus("MSMSM", 5);


    }
}
