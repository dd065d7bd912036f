/*
 * Stand-in for the uninstaller that the codebase serves as lib/uninstaller.jar; the real one is
 * not part of this source. It only says what it was given.
 */
package stubs;

public class Uninstaller {

    public static void main(String[] args) {
        System.out.println("Uninstaller stand-in: nothing removed " + String.join(" ", args));
    }
}
