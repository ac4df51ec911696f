/*
 * Prepares the Android inputs for a plain Java build: it unpacks the classes of every AAR into the
 * main or test class folder, and gathers resources only from compile-scope AARs. It then runs aapt
 * once over the app's manifest, resources and assets together with those AAR resource folders, to
 * generate R sources and a packaged resource file. The two AAR lists come from classpath files
 * read by readList, and an AAR counts as compile scope when it appears in the compile list as
 * well. copy and unjar are the helpers for extracting zip entries.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * The Android part of the build, run by Maven in generate-sources (see pom.xml):
 * puts each AAR's classes.jar (and libs/*.jar) into target/classes (compile scope) or
 * target/test-classes (test scope), and runs aapt once over the app's and the AARs'
 * resources, making R into target/generated-sources/r and target/android/resources.ap_.
 *
 * Arguments: project folder, build folder, the compile-scope AAR list, the all-scopes AAR list
 * (both as written by dependency:build-classpath).
 */
public class AndroidBuild {
    /**
     * A fixed path to the framework resource apk, which aapt uses as the -I include so that
     * android: references resolve.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Captures the package attribute of a manifest, for example com.example.lib from
     * package="com.example.lib".
     */
    static final Pattern PACKAGE = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]);
        Path target = Path.of(args[1]);
        List<String> compileAars = readList(Path.of(args[2]));
        List<String> allAars = readList(Path.of(args[3]));
        Path aarDir = target.resolve("android/aars");

        List<String> resDirs = new ArrayList<>();
        Set<String> packages = new LinkedHashSet<>();
        int index = 0;
        for (String aar : allAars) {
            boolean compile = compileAars.contains(aar);
            Path classes = target.resolve(compile ? "classes" : "test-classes");
            // The running index goes in front of the file name, so two AARs with the same file
            // name, such as 0-core.aar and 1-core.aar, get separate folders.
            Path out = aarDir.resolve((index++) + "-" + Path.of(aar).getFileName());
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    String name = entry.getName();
                    // Class jars are unpacked in every scope, while resources, R.txt and the
                    // manifest are copied only for compile-scope AARs.
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(entry)) {
                            unjar(in, classes);
                        }
                    }
                    else if (compile && !entry.isDirectory()
                            && (name.startsWith("res/") || name.equals("R.txt") || name.equals("AndroidManifest.xml"))) {
                        copy(zip, entry, out.resolve(name));
                    }
                }
            }
            // Test-scope AARs add only classes; their resources never reach aapt.
            if (!compile) {
                continue;
            }
            if (Files.isDirectory(out.resolve("res"))) {
                resDirs.add(out.resolve("res").toString());
            }
            Path rTxt = out.resolve("R.txt");
            // A non-empty R.txt means the library declares resources, so its package needs its own
            // R class, which comes from --extra-packages.
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                Matcher m = PACKAGE.matcher(Files.readString(out.resolve("AndroidManifest.xml")));
                if (m.find()) {
                    packages.add(m.group(1));
                }
            }
        }

        Path rDir = target.resolve("generated-sources/r");
        Files.createDirectories(rDir);
        // Passing -f and -m overwrites earlier output and creates package folders under -J; the
        // app's own res comes first in the command and the AAR folders follow it as overlays.
        List<String> command = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m",
                "--auto-add-overlay", "--no-version-vectors",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", FRAMEWORK,
                "-J", rDir.toString(),
                "-F", target.resolve("android/resources.ap_").toString(),
                "--min-sdk-version", "16", "--target-sdk-version", "34",
                "-S", base.resolve("src/main/res").toString()));
        for (String res : resDirs) {
            command.add("-S");
            command.add(res);
        }
        command.add("-A");
        command.add(base.resolve("src/main/assets").toString());
        // The packages are joined with ':', as in a:b; the option is left out when no AAR has
        // resources.
        if (!packages.isEmpty()) {
            command.add("--extra-packages");
            command.add(String.join(":", packages));
        }
        // inheritIO lets aapt's own messages show in the build log; on failure the whole command
        // is printed and the build exits with aapt's code.
        int code = new ProcessBuilder(command).inheritIO().start().waitFor();
        if (code != 0) {
            System.err.println("aapt failed (" + code + "): " + String.join(" ", command));
            System.exit(code);
        }
    }

    static List<String> readList(Path file) throws IOException {
        List<String> list = new ArrayList<>();
        // The file holds one line of paths joined by the platform path separator; an empty file
        // splits into a single blank string, which is skipped, giving an empty list.
        for (String path : Files.readString(file).trim().split(File.pathSeparator)) {
            if (!path.isBlank()) {
                list.add(path.trim());
            }
        }
        return list;
    }

    static void copy(ZipFile zip, ZipEntry entry, Path to) throws IOException {
        Files.createDirectories(to.getParent());
        try (InputStream in = zip.getInputStream(entry)) {
            Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Unpacks a jar's files, less META-INF, into a class folder. */
    static void unjar(InputStream jar, Path into) throws IOException {
        // The stream is not closed here, because closing it would also close the caller's entry
        // stream.
        ZipInputStream zin = new ZipInputStream(jar, StandardCharsets.UTF_8);
        for (ZipEntry entry; (entry = zin.getNextEntry()) != null; ) {
            String name = entry.getName();
            if (entry.isDirectory() || name.startsWith("META-INF/")) {
                continue;
            }
            // Entries whose normalized path would lie outside the target folder, such as ones
            // using ../, are skipped.
            Path to = into.resolve(name).normalize();
            if (!to.startsWith(into)) {
                continue;
            }
            Files.createDirectories(to.getParent());
            // Later jars overwrite earlier ones where a class file appears in more than one.
            Files.copy(zin, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
