/*
 * Helper of the codebase stand-in: packs a jar into NAME.jar.pack.gz with commons-compress's
 * Pack200, so the codebase can serve a resource only in packed form.
 * Usage: java -cp COMMONS_COMPRESS_AND_ASM_JARS stubs/PackJar.java IN.jar OUT.jar.pack.gz
 */
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.jar.JarFile;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.java.util.jar.Pack200;

public class PackJar {

    public static void main(String[] args) throws Exception {
        try (JarFile in = new JarFile(args[0]); OutputStream out = new GZIPOutputStream(new FileOutputStream(args[1]))) {
            Pack200.newPacker().pack(in, out);
        }
    }
}
