/*
 * Checks two Swing windows: the downloader window opened by DownloaderUI.main and the shared
 * SplashUI instance shown and removed on the event thread. Both tests find child components with a
 * recursive search and compare them to fixed values.
 */
package com.fenmetor.dnlp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class WindowsTest {

    /**
     * Depth-first search that checks each direct child before descending into it, returning the
     * first instance of the type or null when there is none.
     */
    private static <T> T find(java.awt.Container container, Class<T> type) {
        for (java.awt.Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                return type.cast(component);
            }
            if (component instanceof java.awt.Container && find((java.awt.Container) component, type) != null) {
                return find((java.awt.Container) component, type);
            }
        }
        return null;
    }

    @Test
    void progressDialogShowsImageAndStatus() {
        DownloaderUI.main(new String[0]);

        // main returns nothing, so the window is taken from all open windows; orElseThrow fails
        // the test if none is showing.
        DownloaderUI ui = (DownloaderUI) Arrays.stream(Window.getWindows()).filter(w -> w instanceof DownloaderUI && w.isShowing()).findFirst().orElseThrow();
        assertEquals(400, find(ui.getContentPane(), JLabel.class).getIcon().getIconWidth());
        assertEquals("MSMSM", find(ui.getContentPane(), JProgressBar.class).getString());
        assertEquals(270, ui.getHeight());
        ui.dispose();
    }

    @Test
    void splashOpensModalAndIsRemoved() throws Exception {
        SplashUI splash = SplashUI.getSharedInstance();
        SwingUtilities.invokeLater(splash::display);
        // display is queued on the event thread, so the test polls up to 100 times at 50 ms, about
        // five seconds, before asserting.
        for (int i = 0; i < 100 && !splash.isShowing(); i++) {
            Thread.sleep(50);
        }
        assertTrue(splash.isShowing());
        assertEquals(400, find(splash.getContentPane(), JLabel.class).getIcon().getIconWidth());

        // invokeAndWait blocks until remove has run, so the isShowing check below sees its effect.
        SwingUtilities.invokeAndWait(splash::remove);
        assertFalse(splash.isShowing());
    }
}
