/*
 * Stand-in for the application that the descriptor's <application main-class> names; the real
 * application is not part of this source. It prints what it is given and each call it gets, and
 * keeps running until its window is closed.
 */
package stubs;

import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class StubApp {

    public static void main(String[] args) {
        System.out.println("StubApp main " + Arrays.toString(args));
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("StubApp");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.add(new JLabel("StubApp " + Arrays.toString(args)));
            frame.pack();
            frame.setVisible(true);
        });
    }

    public void fireSingleInstance() {
        System.out.println("StubApp fireSingleInstance");
    }

    public void notifyBackgroundUpdateCompleted() {
        System.out.println("StubApp notifyBackgroundUpdateCompleted");
    }
}
