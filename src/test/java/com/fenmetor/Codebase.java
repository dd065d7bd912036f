package com.fenmetor;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * The tests' codebase: a temporary folder served over HTTP on this machine, an install folder under
 * a temporary user.home, and the application the descriptors name. Load it before any class of
 * the program, since their paths and the codebase URL are read once.
 */
public final class Codebase {

    public static final Path HOME;
    public static final Path ROOT;
    public static final String URL;
    public static final Map<String, Integer> HITS = new ConcurrentHashMap<>();

    static {
        try {
            HOME = Files.createTempDirectory("home");
            ROOT = Files.createTempDirectory("codebase");
            // Port 0 lets the system pick a free port. The server listens on loopback only.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                // The leading slash is dropped, so the path resolves inside ROOT and matches the
                // HITS keys, for example "lib/app.jar".
                String path = exchange.getRequestURI().getPath().substring(1);
                // Every request is counted, 404s included, so tests can count retries and see jars
                // that were never fetched.
                HITS.merge(path, 1, Integer::sum);
                Path file = ROOT.resolve(path);
                byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
                // A length of -1 sends a 404 with no body.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    if (body != null) {
                        out.write(body);
                    }
                }
            });
            server.start();
            URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            System.setProperty("user.home", HOME.toString());
            // This must happen before SharedMethods loads, because it copies codebase.location
            // into a constant only once.
            System.setProperty("codebase.location", URL);
        } catch (IOException e) {
            // A static initializer cannot throw checked exceptions, so the failure is wrapped.
            throw new ExceptionInInitializerError(e);
        }
    }

    /** The application that the descriptors name; it records each call it gets. */
    public static class App {
        /**
         * Synchronized, since the application may be called from background threads.
         */
        public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());

        public static void main(String[] args) {
            record("main " + Arrays.toString(args));
        }

        public void fireSingleInstance() {
            record("fireSingleInstance");
        }

        public void notifyBackgroundUpdateCompleted() {
            record("notifyBackgroundUpdateCompleted");
        }

        private static void record(String call) {
            CALLS.add(call);
            System.out.println("App " + call);
        }
    }

    /** Empties the codebase and the install folder. */
    public static void reset() throws IOException {
        delete(ROOT.toFile(), false);
        // ROOT itself is kept because the server resolves against it, while the install folder
        // goes entirely.
        delete(install().toFile(), true);
        HITS.clear();
        App.CALLS.clear();
    }

    private static void delete(File folder, boolean self) throws IOException {
        if (folder.exists()) {
            try (Stream<Path> paths = Files.walk(folder.toPath())) {
                // Reverse order visits children before their parents, so each folder is empty when
                // it is deleted.
                paths.sorted(Comparator.reverseOrder()).filter(p -> self || !p.equals(folder.toPath())).forEach(p -> p.toFile().delete());
            }
        }
    }

    public static Path install() {
        // The same per-user folder that SharedMethods builds from user.home and the product name.
        return HOME.resolve(".Fenmetor");
    }

    /** Writes a jar at the codebase path href holding the named entries, each with its name as text. */
    public static Path jar(String href, String... entries) throws IOException {
        Path file = ROOT.resolve(href);
        Files.createDirectories(file.getParent());
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new JarEntry(entry));
                // Names ending in / are directory entries and get no content.
                if (!entry.endsWith("/")) {
                    out.write(entry.getBytes());
                }
            }
        }
        return file;
    }

    /** A resource element for href with the MD5 of the file served for it, and extra attributes. */
    public static String resource(String href, String extra) throws Exception {
        Path file = ROOT.resolve(href);
        // When only the packed file is served, the hash is of href.pack.gz, the bytes actually
        // downloaded.
        return "<jar href=\"" + href + "\" hash=\"" + md5(Files.exists(file) ? file : ROOT.resolve(href + ".pack.gz")) + "\" " + extra + "/>";
    }

    /** Publishes descriptor.xml with the given resource elements and the recording application. */
    public static void descriptor(String resources) throws IOException {
        Files.writeString(ROOT.resolve("descriptor.xml"), "<dnlp><resources>" + resources + "</resources>"
                + "<application main-class=\"" + App.class.getName() + "\"><argument>AUTHENTICATION_KEY</argument>"
                + "<argument>LANGUAGE_ID</argument><argument>TRADING_TOKEN</argument><argument>MODE=test</argument>"
                + "</application></dnlp>");
    }

    public static String md5(Path file) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** Starts a JVM of the test class path in dir, pointed at this codebase and install folder. */
    public static Process java(Path dir, String... mainAndArgs) throws IOException {
        // The --add-opens matches JAVA_ARGUMENTS, so addToClasspath works in the child. Surefire's
        // class path is preferred, since java.class.path may name only its booter jar.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "--add-opens", "java.base/jdk.internal.loader=ALL-UNNAMED", "-Duser.home=" + HOME, "-Dcodebase.location=" + URL,
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))));
        command.addAll(List.of(mainAndArgs));
        // Stderr is merged, so await also sees error lines and stack traces.
        return new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
    }

    /** Reads a process's output until a line holds text, or until the process ends. */
    public static String await(Process process, ByteArrayOutputStream seen, String text) throws IOException {
        StringBuilder line = new StringBuilder();
        int b;
        while (line.indexOf(text) < 0 && (b = process.getInputStream().read()) >= 0) {
            seen.write(b);
            // Matches are sought within the current line only, since the buffer restarts at each
            // newline.
            line = b == '\n' ? new StringBuilder() : line.append((char) b);
        }
        return seen.toString();
    }

    /**
     * Runs Loader.main after starting a watcher that prints and closes each message dialog, for
     * the foreground paths that end in a dialog and System.exit.
     */
    public static class DialogCloser {
        public static void main(String[] args) {
            Thread watcher = new Thread(() -> {
                while (true) {
                    for (java.awt.Window window : java.awt.Window.getWindows()) {
                        // Only JOptionPane dialogs count. The message is printed for tests to
                        // assert on, and disposing lets the blocked dialog call return.
                        if (window instanceof JDialog && window.isShowing() && ((JDialog) window).getContentPane().getComponent(0) instanceof JOptionPane) {
                            System.out.println("DIALOG " + ((JOptionPane) ((JDialog) window).getContentPane().getComponent(0)).getMessage());
                            window.dispose();
                        }
                    }
                    try {
                        // Polls ten times a second.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            });
            // Daemon, so this watcher does not keep the JVM alive after Loader's own threads end.
            watcher.setDaemon(true);
            watcher.start();
            com.fenmetor.dnlp.Loader.main(args);
        }
    }
}
