/*
 * Runs Installer.main against a codebase built with the Codebase helper, holding three jars and a
 * descriptor, and checks what ends up in the install folder. One test passes an authentication key
 * and expects folders, copied jars and exactly one recorded launch. The other passes an empty key,
 * fakes os.name as Windows and then Mac, and checks the generated VBScript files and an unzipped
 * application bundle.
 */
package com.fenmetor.jnlp;

import static com.fenmetor.Codebase.App.CALLS;
import static com.fenmetor.Codebase.ROOT;
import static com.fenmetor.Codebase.install;
import static com.fenmetor.Codebase.jar;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenmetor.Codebase;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class InstallerTest {

    @BeforeEach
    void setUp() throws Exception {
        // Runs before the jars and descriptor are created for every test.
        Codebase.reset();
        jar("lib/downloader.jar", "downloader.txt");
        jar("lib/uninstaller.jar", "uninstaller.txt");
        jar("lib/app.jar", "app.txt");
        Codebase.descriptor(Codebase.resource("lib/app.jar", ""));
    }

    @Test
    void firstInstallFetchesJarsAndLaunchesLoaderWithSameArguments() throws Exception {
        Installer.main(new String[]{"KEY", "EN", "false"});

        // All five folders must exist after a first install, including those the test never reads
        // from.
        for (String folder : List.of("lib", "download", "proxy", "temp", "uninstaller")) {
            assertTrue(Files.isDirectory(install().resolve(folder)), folder);
        }
        // Equal MD5 sums show each jar was copied byte for byte; the uninstaller goes to the
        // uninstaller folder, not lib.
        assertEquals(Codebase.md5(ROOT.resolve("lib/downloader.jar")), Codebase.md5(install().resolve("lib/downloader.jar")));
        assertEquals(Codebase.md5(ROOT.resolve("lib/uninstaller.jar")), Codebase.md5(install().resolve("uninstaller/uninstaller.jar")));
        // CALLS must hold exactly one entry: key, language, a null, the mode and the folder name;
        // the third argument does not appear in it.
        assertEquals(List.of("main [AUTHENTICATION_KEY=KEY, LANGUAGE_ID=EN, null, MODE=test, APP_INSTALL_FOLDER=Fenmetor]"), CALLS);
        assertFalse(Files.exists(install().resolve("app.vbs")), "no shortcuts when an auth key is given");
    }

    @Test
    void shortcutsWithoutAuthKeyOnWindowsAndMac() throws Exception {
        Files.createDirectories(ROOT.resolve("images"));
        Files.write(ROOT.resolve("images/icon.ico"), new byte[]{0, 0, 1, 0});
        // AWT, fonts, sockets and processes pick their native parts by os.name: load them for this machine first
        new javax.swing.JLabel("warm-up").getPreferredSize();
        new java.net.URL(Codebase.URL + "descriptor.xml").openStream().close();
        new ProcessBuilder("true").start().waitFor();
        // os.name is restored in finally, so a failing install does not leave the faked value for
        // later tests.
        String osName = System.getProperty("os.name");
        try {
            System.setProperty("os.name", "Windows 10");
            Installer.main(new String[]{"", "EN", "false"});
        } finally {
            System.setProperty("os.name", osName);
        }
        assertTrue(Files.exists(install().resolve("icon.ico")));
        String profile = install().toString().replace('/', '\\') + "\\";
        String desktop = Files.readString(install().resolve("download/temp/script.vbs"));
        assertTrue(desktop.contains("\\Fenmetor.lnk") && desktop.contains(profile + "app.vbs") && desktop.contains(profile + "icon.ico"), desktop);
        String app = Files.readString(install().resolve("app.vbs"));
        assertTrue(app.contains("javaw.exe\"\" --add-opens java.base/jdk.internal.loader=ALL-UNNAMED -jar \"\"" + profile + "lib\\downloader.jar"), app);
        String uninstall = Files.readString(install().resolve("download/temp/uninstall.vbs"));
        assertTrue(uninstall.contains("Fenmetor-Uninstall") && uninstall.contains(profile + "remove.vbs"), uninstall);
        String remove = Files.readString(install().resolve("remove.vbs"));
        assertTrue(remove.contains(profile + "uninstaller\\uninstaller.jar"), remove);
        // No $NAME$ placeholder may remain in any script; (?s) lets .* match across line breaks.
        for (String script : List.of(desktop, app, uninstall, remove)) {
            assertFalse(script.matches("(?s).*\\$[A-Z]+\\$.*"), script);
        }

        // 2001 entries in total: the Info.plist plus file0 to file1999, so file1999 below proves
        // the whole archive was unpacked.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(ROOT.resolve("macapp.zip")))) {
            zip.putNextEntry(new ZipEntry("Fenmetor.app/Contents/Info.plist"));
            // unzip prints a line per file: more than a pipe holds, so its output must be drained
            for (int i = 0; i < 2000; i++) {
                zip.putNextEntry(new ZipEntry("Fenmetor.app/Contents/Resources/file" + i));
            }
        }
        try {
            System.setProperty("os.name", "Mac OS X");
            Installer.main(new String[]{"", "EN", "false"});
        } finally {
            System.setProperty("os.name", osName);
        }
        assertTrue(new File(Codebase.HOME.toFile(), "Applications/Fenmetor.app/Contents/Info.plist").exists());
        assertTrue(new File(Codebase.HOME.toFile(), "Applications/Fenmetor.app/Contents/Resources/file1999").exists());
        // Counts two fetches of the downloader jar, one for each install run in this test.
        assertEquals(2, Codebase.HITS.get("lib/downloader.jar"));
    }
}
