/*
 * Copies the classes out of every AAR archive in a folder into one class folder: main lists the
 * folder given as the first argument and opens each .aar as a zip, then hands each matching inner
 * jar to unjar, which writes that jar's files under the folder given as the second argument. If
 * two jars hold the same file, the one copied last wins.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step: Maven resolves AAR dependencies but puts none on a class path. This unzips the
 * classes.jar and libs/*.jar of every AAR in DIR into the class folder DEST.
 * Usage: java UnpackAars.java DIR DEST
 */
public class UnpackAars {
    public static void main(String[] args) throws IOException {
        Path dest = Paths.get(args[1]);
        try (Stream<Path> aars = Files.list(Paths.get(args[0]))) {
            for (Path aar : (Iterable<Path>) aars.filter(p -> p.toString().endsWith(".aar"))::iterator) {
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                        String name = e.getName();
                        if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                            unjar(zip.getInputStream(e), dest);
                        }
                    }
                }
            }
        }
    }

    private static void unjar(InputStream jar, Path dest) throws IOException {
        try (ZipInputStream in = new ZipInputStream(jar)) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                Path out = dest.resolve(e.getName()).normalize();
                // Skips directory entries and META-INF files, and also any name that normalizes
                // outside dest: with dest "out", the name "../x" becomes "x", which does not start
                // with "out".
                if (e.isDirectory() || !out.startsWith(dest) || e.getName().startsWith("META-INF/")) {
                    continue;
                }
                // Parent folders must be made here because directory entries are skipped above.
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
