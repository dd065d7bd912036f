package com.fenmetor.dnlp;

import static com.fenmetor.Codebase.App.CALLS;
import static com.fenmetor.Codebase.descriptor;
import static com.fenmetor.Codebase.install;
import static com.fenmetor.Codebase.jar;
import static com.fenmetor.Codebase.resource;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenmetor.Codebase;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.java.util.jar.Pack200;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoaderTest {

    @BeforeEach
    void setUp() throws Exception {
        Codebase.reset();
    }

    private static Path lib(String name) {
        return install().resolve("lib").resolve(name);
    }

    @Test
    void firstRunDownloadsCheckedJarsAndStartsAppWithDescriptorArguments() throws Exception {
        jar("lib/app.jar", "app.txt");
        descriptor(resource("lib/app.jar", "") + "</resources><resources os=\"windows\"><jar href=\"lib/windows-only.jar\" hash=\"0\"/>");

        Loader.main(new String[]{"KEY", "EN", "false"});

        assertEquals(Codebase.md5(Codebase.ROOT.resolve("lib/app.jar")), Codebase.md5(lib("app.jar")));
        assertFalse(Files.exists(lib("windows-only.jar")), "a resource for another OS is skipped");
        assertEquals(Files.readString(Codebase.ROOT.resolve("descriptor.xml")), Files.readString(install().resolve("descriptor.xml")));
        assertEquals(0, install().resolve("download").toFile().list().length);
        // the trading key was not given, so its slot stays empty
        assertEquals(List.of("main [AUTHENTICATION_KEY=KEY, LANGUAGE_ID=EN, null, MODE=test, APP_INSTALL_FOLDER=Fenmetor]"), CALLS);
    }

    @Test
    void laterRunUpdatesChangedJarsInBackgroundAndNextRunAppliesThem() throws Exception {
        jar("lib/app.jar", "v1.txt");
        jar("lib/old.jar", "old.txt");
        jar("lib/same.jar", "same.txt");
        descriptor(resource("lib/app.jar", "") + resource("lib/old.jar", "") + resource("lib/same.jar", ""));
        Loader.load();

        jar("lib/app.jar", "v2.txt");
        descriptor(resource("lib/app.jar", "") + resource("lib/same.jar", ""));
        Codebase.HITS.clear();
        Loader.load();
        assertEquals("main", CALLS.get(1).substring(0, 4), "the application starts before the update");
        assertEquals("complete", Files.readString(install().resolve("download/complete.txt")));
        assertTrue(Files.exists(install().resolve("download/app.jar")));
        assertEquals(null, Codebase.HITS.get("lib/same.jar"), "an unchanged jar is not fetched again");
        assertEquals("notifyBackgroundUpdateCompleted", CALLS.get(2));
        assertTrue(Files.exists(lib("old.jar")), "lib is left alone until the next run");

        Loader.load();
        try (JarFile updated = new JarFile(lib("app.jar").toFile())) {
            assertTrue(updated.getJarEntry("v2.txt") != null);
        }
        assertFalse(Files.exists(lib("old.jar")), "a jar no longer listed is deleted");
        assertFalse(Files.exists(install().resolve("download/app.jar")));
        assertEquals(Files.readString(Codebase.ROOT.resolve("descriptor.xml")), Files.readString(install().resolve("descriptor.xml")));
        assertEquals(4, CALLS.size());
    }

    @Test
    void packedOnlyJarIsFetchedCheckedAndUnpacked() throws Exception {
        Path plain = jar("lib/plain/packed.jar", "packed.txt");
        try (JarFile in = new JarFile(plain.toFile());
             OutputStream out = new GZIPOutputStream(new FileOutputStream(Codebase.ROOT.resolve("lib/packed.jar.pack.gz").toFile()))) {
            Pack200.newPacker().pack(in, out);
        }
        descriptor(resource("lib/packed.jar", ""));

        Loader.load();

        try (JarFile unpacked = new JarFile(lib("packed.jar").toFile())) {
            assertEquals("packed.txt", new String(unpacked.getInputStream(unpacked.getJarEntry("packed.txt")).readAllBytes()));
        }
    }

    @Test
    void extractJarWidgetsAreCopiedToWidgetPath() throws Exception {
        jar("lib/widgets.jar", "widgets/", "widgets/clock/", "widgets/clock/face.txt");
        descriptor(resource("lib/widgets.jar", "extract=\"true\""));

        Loader.load();

        assertEquals("widgets/clock/face.txt", Files.readString(install().resolve("widgets/clock/face.txt")));
        assertFalse(Files.exists(install().resolve("extract")));

        // when one extract jar fails, the widget folder is not replaced by what the others gave
        Codebase.reset();
        jar("lib/widgets.jar", "widgets/", "widgets/clock/", "widgets/clock/face.txt");
        Files.writeString(Codebase.ROOT.resolve("lib/broken.jar"), "not a jar");
        descriptor(resource("lib/widgets.jar", "extract=\"true\"") + resource("lib/broken.jar", "extract=\"true\""));
        Files.createDirectories(install().resolve("widgets")).resolve("kept.txt").toFile().createNewFile();

        Loader.load();

        assertTrue(Files.exists(install().resolve("widgets/kept.txt")));
    }

    @Test
    void nativeJarFilesLandInAppPath() throws Exception {
        jar("lib/native.jar", "META-INF/", "META-INF/MANIFEST.MF", "libdemo.so");
        descriptor(resource("lib/native.jar", ""));

        Loader.load();

        assertEquals("libdemo.so", Files.readString(install().resolve("libdemo.so")));
        assertFalse(Files.exists(install().resolve("META-INF")));
        assertEquals(1, CALLS.size());
    }

    @Test
    void corruptDownloadInBackgroundIsRetriedAndLeavesNoCompleteMarker() throws Exception {
        jar("lib/app.jar", "app.txt");
        descriptor(resource("lib/app.jar", ""));
        Loader.load();
        jar("lib/app.jar", "v2.txt");
        descriptor("<jar href=\"lib/app.jar\" hash=\"00000000000000000000000000000000\"/>");
        Codebase.HITS.clear();

        Downloader.getServerDescriptor();
        Downloader.downloadFiles(true);

        assertEquals(4, Codebase.HITS.get("lib/app.jar"), "one download and three retries");
        assertFalse(Downloader.isDownloadCompleted());
        assertFalse(Files.exists(install().resolve("download/complete.txt")));
    }

    @Test
    void corruptOrMissingDownloadInForegroundShowsMessageAndStops(@TempDir Path dir) throws Exception {
        jar("lib/app.jar", "app.txt");
        descriptor("<jar href=\"lib/app.jar\" hash=\"00000000000000000000000000000000\"/>");

        Process loader = Codebase.java(dir, Codebase.DialogCloser.class.getName(), "KEY", "EN", "false");
        String output = Codebase.await(loader, new ByteArrayOutputStream(), "\u0000");

        assertTrue(loader.waitFor(60, TimeUnit.SECONDS));
        assertEquals(255, loader.exitValue());
        assertTrue(output.contains("DIALOG The downloaded file is corrupted: app.jar"), output);
        assertTrue(output.contains("DIALOG Unable to install the application."), output);
        assertFalse(output.contains("App main"), output);

        Files.delete(Codebase.ROOT.resolve("lib/app.jar"));
        loader = Codebase.java(dir, Codebase.DialogCloser.class.getName(), "KEY", "EN", "false");
        output = Codebase.await(loader, new ByteArrayOutputStream(), "\u0000");
        assertTrue(output.contains("DIALOG Failed to download: app.jar"), output);

        // a packed jar cut short does not unpack: the install stops before the local descriptor is written
        Codebase.reset();
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        try (JarFile in = new JarFile(jar("lib/plain/packed.jar", "packed.txt").toFile())) {
            Pack200.newPacker().pack(in, pack);
        }
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(Codebase.ROOT.resolve("lib/packed.jar.pack.gz")))) {
            out.write(pack.toByteArray(), 0, pack.size() / 2);
        }
        descriptor(resource("lib/packed.jar", ""));
        loader = Codebase.java(dir, Codebase.DialogCloser.class.getName(), "KEY", "EN", "false");
        output = Codebase.await(loader, new ByteArrayOutputStream(), "\u0000");
        assertTrue(loader.waitFor(60, TimeUnit.SECONDS));
        assertEquals(255, loader.exitValue(), output);
        assertTrue(output.contains("DIALOG Error installing the application:"), output);
        assertFalse(output.contains("App main") || Files.exists(install().resolve("descriptor.xml")), output);
    }

    @Test
    void secondInstanceExitsAndRunningAppIsBroughtForward(@TempDir Path dir) throws Exception {
        jar("lib/app.jar", "app.txt");
        descriptor(resource("lib/app.jar", ""));
        Files.createDirectories(install().resolve("temp")); // made by the Installer, watched by the first instance
        ByteArrayOutputStream firstOutput = new ByteArrayOutputStream();
        Process first = Codebase.java(dir, Loader.class.getName(), "KEY", "EN", "true");
        try {
            Codebase.await(first, firstOutput, "App main");

            Process second = Codebase.java(dir, Loader.class.getName(), "KEY", "EN", "true");
            assertTrue(second.waitFor(60, TimeUnit.SECONDS));
            assertEquals(255, second.exitValue());
            assertTrue(Codebase.await(first, firstOutput, "App fireSingleInstance").contains("App fireSingleInstance"));
        } finally {
            first.destroyForcibly().waitFor();
        }

        // the lock file of a process that was killed does not block the next start
        Process next = Codebase.java(dir, Loader.class.getName(), "KEY", "EN", "true");
        try {
            assertTrue(Codebase.await(next, new ByteArrayOutputStream(), "App main").contains("App main"));
        } finally {
            next.destroyForcibly().waitFor();
        }
    }

    @Test
    void macAppRunsTheWholeLoad() throws Exception {
        jar("lib/app.jar", "app.txt");
        descriptor(resource("lib/app.jar", ""));

        MacApp.main(new String[0]);

        assertTrue(Files.exists(lib("app.jar")));
        assertEquals(1, CALLS.size());
        assertTrue(CALLS.get(0).startsWith("main "), CALLS.toString());
    }
}
