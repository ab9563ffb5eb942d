/*
 * Copies a file bundled as a classpath resource out to a directory on disk, keeping the same file
 * name. The resource path is this class's package with dots turned into slashes, followed by the
 * given file name.
 */
package app.shell;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class NativeLibExtractor {
    public static void extractResource(String targetDir, String fileName) throws IOException {

        String pkgName = NativeLibExtractor.class.getPackage().getName();
        // For a fileName of libx.so, this gives app/shell/libx.so.
        String name = pkgName.replace(".", "/") + "/" + fileName;
        System.out.println("---curr file :" + name);

        File tempFile = File.createTempFile(System.currentTimeMillis() + "", "");
        String temFile = targetDir + File.separator + fileName;
        System.out.println("----tmpFIle :" + temFile);
        tempFile.delete();

        InputStream resourceAsStream = NativeLibExtractor.class.getClassLoader().getResourceAsStream(name);
        // Class.getResourceAsStream resolves a name without a leading slash relative to this
        // class's package, so this fallback looks one package path deeper.
        if (resourceAsStream == null) {
            resourceAsStream = NativeLibExtractor.class.getResourceAsStream(name);
        }
        if (resourceAsStream == null) {
            // A missing resource surfaces as an UnsatisfiedLinkError, an Error, rather than as the
            // declared IOException.
            throw new UnsatisfiedLinkError("load resource error! name : " + name);
        }
        FileOutputStream fileOutputStream = new FileOutputStream(temFile);
        byte[] buffer = new byte[8192];
        while (true) {
            int read = resourceAsStream.read(buffer);
            if (read != -1) {
                fileOutputStream.write(buffer, 0, read);
            } else {
                fileOutputStream.flush();
                fileOutputStream.close();
                resourceAsStream.close();
                return;
            }
        }
    }

}
