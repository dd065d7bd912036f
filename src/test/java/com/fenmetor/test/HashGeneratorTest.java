package com.fenmetor.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenmetor.Codebase;
import com.fenmetor.shared.XMLElement;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HashGeneratorTest {

    @Test
    void stampsEachResourceWithMd5OfFileOrItsPackedForm(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("descriptor_build"));
        Files.createDirectories(dir.resolve("lib"));
        Files.writeString(dir.resolve("lib/app.jar"), "plain jar");
        Files.writeString(dir.resolve("lib/packed.jar.pack.gz"), "packed jar");
        Files.writeString(dir.resolve("descriptor_build/descriptor.xml.template"), "<dnlp><information><vendor>V</vendor></information>"
                + "<resources><jar href=\"lib/app.jar\" hash=\"old\"/><jar href=\"lib/packed.jar\"/></resources></dnlp>");

        Process generator = Codebase.java(dir, HashGenerator.class.getName());
        Codebase.await(generator, new ByteArrayOutputStream(), "\u0000");
        assertTrue(generator.waitFor(60, TimeUnit.SECONDS));

        XMLElement descriptor = new XMLElement();
        descriptor.parseString(Files.readString(dir.resolve("descriptor_build/descriptor.xml")));
        XMLElement resources = descriptor.getChildren().get(1);
        assertEquals(Codebase.md5(dir.resolve("lib/app.jar")), resources.getChildren().get(0).getStringAttribute("hash"));
        assertEquals(Codebase.md5(dir.resolve("lib/packed.jar.pack.gz")), resources.getChildren().get(1).getStringAttribute("hash"));
        assertEquals("V", descriptor.getChildren().get(0).getChildren().get(0).getContent());
    }
}
