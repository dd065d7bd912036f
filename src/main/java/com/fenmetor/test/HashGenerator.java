/*
 * Reads the descriptor template, parses it as XML and, when the root is named "dnlp", gives each
 * child of every "resources"-prefixed element a HASH attribute holding the MD5 of the file its
 * href names. The updated XML is then written to descriptor.xml beside the template. Any exception
 * prints its trace and ends the process with status 1.
 */
package com.fenmetor.test;

import com.fenmetor.shared.SharedMethods;
import com.fenmetor.shared.XMLElement;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class HashGenerator {
    public static void main (String[] args) {

        String href = "";

        try {

            File f = new File("descriptor_build/descriptor.xml.template");
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f));
            byte[] buff = new byte[1000];
            StringBuilder sb = new StringBuilder();
            int len;
            // The loop ends when read returns -1 at end of stream, and each chunk is decoded with
            // the platform default charset.
            while ((len = bis.read(buff)) > 0) {
                sb.append(new String(buff, 0, len));
            }
            bis.close();
            XMLElement xml = new XMLElement();
            xml.parseString(sb.toString());



            // Any other root name skips hashing, so the template is written back with no HASH
            // attributes.
            if (xml.getName().equals("dnlp")) {
                ArrayList<XMLElement> children = xml.getChildren();
                for (XMLElement child : children) {
                    if (child.getName().startsWith("resources")) {
                        ArrayList<XMLElement> resources = child.getChildren();
                        for (XMLElement resource : resources) {
                            href = resource.getStringAttribute("href");
                            // The href is resolved against the working directory, so the tool must
                            // run from the folder that holds descriptor_build.
                            File file = new File(href);
                            // fall back to the packed variant when the plain file is absent
                            if (!file.exists()) {
                                // Only the file that gets hashed changes here; the href attribute
                                // keeps the plain name.
                                file = new File(href + ".pack.gz");
                            }
                            String hash = SharedMethods.getFileMD5(file);
                            resource.setAttribute("HASH", hash);
                            System.out.println(".......file and hash.............." + file + "-" + hash);
                        }
                    }
                }

            }

            System.out.println("..........descriptor.xml................");
            FileOutputStream fos = new FileOutputStream("descriptor_build/descriptor.xml");
            // The serialized XML is encoded with the platform default charset.
            fos.write(xml.toString().getBytes());
            fos.close();
            System.out.println("................complete write to the file...........................");

        }catch (Exception e){
            e.printStackTrace();
            System.out.println(".................Error writing file.........................");
            System.exit(1);
        }
    }
}
