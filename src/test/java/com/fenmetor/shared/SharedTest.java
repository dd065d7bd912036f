/*
 * Checks XMLElement and ProxyConnection. The XML test parses a descriptor, changes an attribute,
 * writes it out with toString and parses that again, so escaping, entity decoding and
 * case-insensitive attribute names must all survive the round trip. The proxy test first expects
 * configureProxy to do nothing without a saved file, then writes proxy.properties and expects the
 * JVM proxy properties to be set so a request to an unresolvable host is served through the test
 * codebase.
 */
package com.fenmetor.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenmetor.Codebase;
import com.fenmetor.shared.proxy.ProxyConnection;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class SharedTest {

    @Test
    void xmlElementReadsBackWhatItWritesWithAttributeNamesInAnyCase() throws Exception {
        XMLElement root = new XMLElement();
        root.parseString("<?xml version=\"1.0\"?><dnlp><resources OS=\"linux\"><jar href=\"a &amp; b.jar\" hash=\"1\"/></resources>"
                + "<application main-class=\"M\"><argument> X=&lt;1&gt; </argument></application></dnlp>");
        // Set under HASH but read back as hash below, which passes only if attribute names ignore
        // case.
        root.getChildren().get(0).getChildren().get(0).setAttribute("HASH", "2");

        XMLElement copy = new XMLElement();
        copy.parseString(root.toString());

        XMLElement jar = copy.getChildren().get(0).getChildren().get(0);
        assertEquals("linux", copy.getChildren().get(0).getAttribute("os"));
        assertEquals("a & b.jar", jar.getStringAttribute("HREF"));
        assertEquals("2", jar.getStringAttribute("hash"));
        // An attribute never written reads as null, not as an empty string.
        assertNull(jar.getAttribute("extract"));
        // The surrounding spaces are dropped and &lt; and &gt; are decoded, so the content is
        // X=<1>.
        assertEquals("X=<1>", copy.getChildren().get(1).getChildren().get(0).getContent());
        assertEquals("application", copy.getChildren().get(1).getName());
    }

    @Test
    void savedProxyIsAppliedToConnectionsAndNoneChangesNothing() throws Exception {
        Codebase.reset();
        Files.writeString(Codebase.ROOT.resolve("through-proxy.txt"), "served");
        // With no proxy.properties in the install folder, configureProxy returns false and sets no
        // proxy property.
        assertFalse(ProxyConnection.getInstance().configureProxy());
        assertNull(System.getProperty("http.proxyHost"));

        Path proxy = Files.createDirectories(Codebase.install().resolve("proxy")).resolve("proxy.properties");
        URL codebase = new URL(Codebase.URL);
        // The codebase's own host and port act as the proxy, so any request sent through the proxy
        // reaches it.
        Files.writeString(proxy, "host=" + codebase.getHost() + "\nport=" + codebase.getPort() + "\n");
        try {
            assertTrue(ProxyConnection.getInstance().configureProxy());
            // The https properties are set from the same file as the http ones.
            assertEquals(String.valueOf(codebase.getPort()), System.getProperty("https.proxyPort"));
            // a host that does not exist is reached through the proxy, which is the test codebase
            try (InputStream in = new URL("http://codebase.invalid/through-proxy.txt").openStream()) {
                assertEquals("served", new String(in.readAllBytes()));
            }
        } finally {
            // Cleared even on failure, because these JVM-wide properties would otherwise route
            // later tests through the proxy.
            for (String property : new String[]{"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"}) {
                System.clearProperty(property);
            }
        }
    }
}
