/*
 * Runs the Android steps of a Maven build from one source file, with main choosing a command by
 * its first argument. prepare reads target/aars.txt and unpacks each listed AAR once, marking it
 * with a .done file. On every run it copies the AAR's classes into a class-output tree. It relinks
 * resources with aapt only when a SHA-256 stamp of the app's resources, manifest and assets, plus
 * the AAR list, has changed, and then writes Robolectric's test config. errors compiles the whole
 * tree with the in-process javac and writes a per-file report. rjava regenerates R.java from the
 * directories that prepare unpacked under target/aars, so prepare must run first.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.*;

/**
 * The build's one helper, run by Maven (see pom.xml) with the JDK's single-file source launcher.
 *
 *   prepare BASEDIR FRAMEWORK_RES  unpacks the AARs listed in target/aars.txt (jetifying the support-library
 *                                  ones), puts their classes on the class path (target/classes, or
 *                                  target/test-classes for test scope), links the resources with aapt into
 *                                  target/resources.ap_ and R.java, and writes Robolectric's test_config.
 *   errors BASEDIR CLASSPATH [R_DIR OUT_DIR ERRORS_FILE]
 *                                  compiles src/main/java and stubs/ with no excludes and writes every
 *                                  error, grouped by file, to target/whole-tree-errors.txt.
 *   rjava BASEDIR FRAMEWORK_RES R_DIR  writes only the app's R.java into R_DIR (for a quick errors run).
 */
public class AarTool {
    /**
     * Package of the app's own R class: prepare moves that R.java out of the aapt output into
     * generated-sources/r and writes it as the custom package in the test config.
     */
    static final String APP_PACKAGE = "com.lordaria.tabatatimer";
    /**
     * Matches a dependency list line of the form group:artifact:aar:version:scope:path, where path
     * ends in .aar, and captures those five fields. For example, "  g:a:aar:1.0:test:/x/a-1.0.aar"
     * gives group g, artifact a, version 1.0, scope test and file /x/a-1.0.aar. Lines that do not
     * match, such as headers, are skipped.
     */
    static final Pattern LIST_LINE =
            Pattern.compile("^\\s*([^:\\s]+):([^:]+):aar:([^:]+):(\\w+):(\\S+\\.aar)");

    /**
     * args[0] is the command and args[1] the project base directory, made absolute; the other
     * arguments are positional per command, and an unknown command throws
     * IllegalArgumentException.
     */
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[1]).toAbsolutePath();
        switch (args[0]) {
            case "prepare": prepare(base, args[2]); break;
            case "errors":
                Path target = base.resolve("target");
                // The last three errors arguments are optional, and each missing one falls back to
                // a path under target, so a call with only BASEDIR and CLASSPATH reads R from
                // generated-sources/r and writes target/whole-tree-errors.txt.
                errors(base, args[2],
                        args.length > 3 ? Paths.get(args[3]) : target.resolve("generated-sources/r"),
                        args.length > 4 ? Paths.get(args[4]) : target.resolve("whole-classes"),
                        args.length > 5 ? Paths.get(args[5]) : target.resolve("whole-tree-errors.txt"));
                break;
            case "rjava": rJava(base, args[2], Paths.get(args[3])); break;
            default: throw new IllegalArgumentException(args[0]);
        }
    }

    /**
     * One parsed list line; name() is the unpack directory name, so group g, artifact a, version
     * 1.0 unpack to target/aars/g-a-1.0.
     */
    record Aar(String group, String artifact, String version, String scope, Path file) {
        String name() { return group + "-" + artifact + "-" + version; }
        /**
         * Support-library AARs and the robototextview artifact are run through Jetifier before
         * they are unpacked.
         */
        boolean needsJetifier() { return group.equals("com.android.support") || artifact.equals("robototextview"); }
        /**
         * Test-scope AARs only feed test-classes; prepare skips their resources, assets and R
         * packages.
         */
        boolean test() { return scope.equals("test"); }
    }

    static void prepare(Path base, String frameworkRes) throws Exception {
        Path target = base.resolve("target");
        List<Aar> aars = new ArrayList<>();
        // The list file must exist; readAllLines throws if it does not.
        for (String line : Files.readAllLines(target.resolve("aars.txt"))) {
            Matcher m = LIST_LINE.matcher(line);
            // find rather than matches, so text after the .aar path does not stop a line from
            // counting.
            if (m.find()) aars.add(new Aar(m.group(1), m.group(2), m.group(3), m.group(4), Paths.get(m.group(5))));
        }
        Path unpacked = target.resolve("aars");
        List<Path> libRes = new ArrayList<>();
        List<Path> libAssets = new ArrayList<>();
        // A TreeSet keeps the --extra-packages value sorted and free of duplicates, so the aapt
        // command is the same from run to run.
        Set<String> libPackages = new TreeSet<>();
        for (Aar aar : aars) {
            Path dir = unpacked.resolve(aar.name());
            // .done is written only after unpacking and fixing succeed, so an AAR that failed
            // midway is unpacked again on the next run.
            if (!Files.exists(dir.resolve(".done"))) {
                Path file = aar.file();
                // The jetified copy is kept under target/aars/jetified, and jetify returns at once
                // when that copy exists.
                if (aar.needsJetifier()) file = jetify(file, unpacked.resolve("jetified").resolve(aar.name() + ".aar"));
                unzip(file, dir, e -> true);
                // Runs once per unpack, before .done is written, so the files fixed here are never
                // rewritten on later runs.
                fixLibraryValues(dir.resolve("res"));
                Files.writeString(dir.resolve(".done"), "");
            }
            // Classes are extracted on every run, even for AARs already unpacked, so a cleaned
            // class-output directory is filled again.
            Path classesOut = target.resolve(aar.test() ? "test-classes" : "classes");
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            if (Files.isDirectory(dir.resolve("libs"))) try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
            }
            for (Path jar : jars) {
                // Only .class entries outside META-INF are taken, minus the classes that stubs/
                // replaces; unzip overwrites files already there.
                unzip(jar, classesOut, e -> e.endsWith(".class") && !e.startsWith("META-INF/") && !replacedByStub(base, e));
            }
            // Test-scope AARs stop here: their classes are on the test class path, but nothing of
            // theirs is linked.
            if (aar.test()) continue;
            if (Files.isDirectory(dir.resolve("res"))) libRes.add(dir.resolve("res"));
            if (Files.isDirectory(dir.resolve("assets"))) libAssets.add(dir.resolve("assets"));
            Path rTxt = dir.resolve("R.txt");
            // Only a library with a non-empty R.txt needs its own R class, named by the package in
            // its manifest.
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) libPackages.add(manifestPackage(dir.resolve("AndroidManifest.xml")));
        }

        Path appRes = base.resolve("src/main/res");
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path appAssets = base.resolve("src/main/assets");
        Path apk = target.resolve("resources.ap_");
        Path rDir = target.resolve("generated-sources/r");
        Path stampFile = target.resolve("aapt.stamp");
        // The stamp is the content digest followed by the record list's toString, so a change of
        // version, scope or path in the AAR list also forces a relink.
        String stamp = digest(Stream.of(appRes, manifest, appAssets).toList()) + aars;
        // The link is skipped only when the apk exists and the stored stamp equals the new one
        // exactly.
        if (Files.exists(apk) && Files.exists(stampFile) && Files.readString(stampFile).equals(stamp)) {
            System.out.println("AarTool: resources unchanged");
        } else {
            Path assets = target.resolve("merged-assets");
            // Merged assets are rebuilt from empty, libraries first and the app last, so an app
            // asset replaces a library asset at the same path.
            deleteTree(assets);
            Files.createDirectories(assets);
            for (Path a : libAssets) copyTree(a, assets);
            if (Files.isDirectory(appAssets)) copyTree(appAssets, assets);
            Path idsRes = writeIds(target.resolve("generated-res"), appRes, libRes);
            Path rAll = target.resolve("r-all");
            // r-all is emptied so that R.java files from a library no longer listed are not
            // compiled again.
            deleteTree(rAll);
            Files.createDirectories(rAll);
            List<String> cmd = aaptCommand(frameworkRes, manifest, appRes, libRes, idsRes);
            // -J receives the R.java sources, -F the linked resource apk and -A the merged assets.
            cmd.addAll(List.of("-J", rAll.toString(), "-F", apk.toString(), "-A", assets.toString()));
            // --extra-packages makes aapt also write an R class for each library package, joined
            // with colons.
            if (!libPackages.isEmpty()) cmd.addAll(List.of("--extra-packages", String.join(":", libPackages)));
            run(cmd);
            // The app's R is compiled with the app; the libraries' R classes are compiled here once.
            deleteTree(rDir);
            // Dots of APP_PACKAGE become directories, giving the relative path of the app's R.java
            // as aapt writes it under r-all.
            Path appR = Paths.get(APP_PACKAGE.replace('.', '/'), "R.java");
            Files.createDirectories(rDir.resolve(appR).getParent());
            Files.copy(rAll.resolve(appR), rDir.resolve(appR));
            // Deleted from r-all so the walk below finds only the libraries' R classes.
            Files.delete(rAll.resolve(appR));
            List<File> libR;
            try (Stream<Path> s = Files.walk(rAll)) {
                libR = s.filter(p -> p.toString().endsWith(".java")).map(Path::toFile).toList();
            }
            // Library R classes go straight into target/classes; compile is called without a
            // collector, so a compile error throws.
            if (!libR.isEmpty()) compile(libR, List.of("-d", target.resolve("classes").toString(), "-nowarn"), null);
            // The stamp is written last, so a failed link or compile leaves the old stamp behind
            // and the next run relinks.
            Files.writeString(stampFile, stamp);
        }

        // Written on every run, even when resources are unchanged, under test-classes, where
        // Robolectric looks it up on the test class path.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    /** A library class that stubs/ writes anew (with its nested classes) is left out of the class path. */
    static boolean replacedByStub(Path base, String classEntry) {
        // Strips an inner-class suffix and .class, so a/b/C$D.class and a/b/C.class both map to
        // a/b/C and are checked against stubs/a/b/C.java.
        String topLevel = classEntry.replaceAll("(\\$[^/]*)?\\.class$", "");
        return Files.exists(base.resolve("stubs").resolve(topLevel + ".java"));
    }

    /**
     * Builds the aapt package command shared by prepare and rjava: -m creates package directories
     * under the -J output, --auto-add-overlay lets the later -S directories add new resources, and
     * -I links against the framework resources. -S is added for the app's res only when it exists,
     * then for each library, then for the generated ids. The list is mutable so callers can append
     * their output options.
     */
    static List<String> aaptCommand(String frameworkRes, Path manifest, Path appRes, List<Path> libRes, Path idsRes) {
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--max-res-version", "29", "-M", manifest.toString(), "-I", frameworkRes));
        if (Files.isDirectory(appRes)) cmd.addAll(List.of("-S", appRes.toString()));
        for (Path r : libRes) cmd.addAll(List.of("-S", r.toString()));
        cmd.addAll(List.of("-S", idsRes.toString()));
        return cmd;
    }

    /**
     * Lists every unpacked AAR directory with res, sorted by path, without reading aars.txt, so
     * test-scope AARs count here too. With no --extra-packages and no -F, the run writes only the
     * app's R.java under R_DIR/java.
     */
    static void rJava(Path base, String frameworkRes, Path rDir) throws Exception {
        Path target = base.resolve("target");
        List<Path> libRes = new ArrayList<>();
        try (Stream<Path> s = Files.list(target.resolve("aars"))) {
            s.filter(p -> Files.isDirectory(p.resolve("res"))).map(p -> p.resolve("res")).sorted().forEach(libRes::add);
        }
        // The ids resource goes under R_DIR/ids-res, apart from the one prepare writes in
        // target/generated-res.
        Path idsRes = writeIds(rDir.resolve("ids-res"), base.resolve("src/main/res"), libRes);
        Path java = rDir.resolve("java");
        deleteTree(java);
        Files.createDirectories(java);
        List<String> cmd = aaptCommand(frameworkRes, base.resolve("src/main/AndroidManifest.xml"),
                base.resolve("src/main/res"), libRes, idsRes);
        cmd.addAll(List.of("-J", java.toString()));
        run(cmd);
    }

    /**
     * Compiles src/main/java, stubs/ and the R sources together into an emptied OUT_DIR and turns
     * the collected errors into a report sorted by file.
     */
    static void errors(Path base, String classpath, Path rDir, Path outDir, Path errorsFile) throws Exception {
        List<File> sources = new ArrayList<>();
        // A root that does not exist is skipped, so the run works without stubs/ or without
        // generated R sources.
        for (Path root : List.of(base.resolve("src/main/java"), base.resolve("stubs"), rDir)) {
            if (!Files.isDirectory(root)) continue;
            try (Stream<Path> s = Files.walk(root)) {
                s.filter(p -> p.toString().endsWith(".java")).map(Path::toFile).forEach(sources::add);
            }
        }
        deleteTree(outDir);
        Files.createDirectories(outDir);
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        // -proc:none skips annotation processing, -XDshould-stop.ifError=FLOW lets javac carry on
        // through flow analysis despite errors, and the large -Xmaxerrs keeps javac from cutting
        // the error list short.
        compile(sources, List.of("-d", outDir.toString(), "-cp", classpath, "-proc:none", "-nowarn", "-XDshould-stop.ifError=FLOW",
                "-Xmaxerrs", "1000000", "-encoding", "UTF-8"), diagnostics);
        // A TreeMap orders the report by relative file path.
        Map<String, List<String>> byFile = new TreeMap<>();
        for (Diagnostic<? extends JavaFileObject> d : diagnostics.getDiagnostics()) {
            // Only errors are reported; warnings and notes are dropped.
            if (d.getKind() != Diagnostic.Kind.ERROR) continue;
            // Paths are made relative to the base directory; errors without a source file are
            // grouped under "(no file)".
            String file = d.getSource() == null ? "(no file)" : base.relativize(Paths.get(d.getSource().toUri())).toString();
            byFile.computeIfAbsent(file, k -> new ArrayList<>())
                    .add(file + ":" + d.getLineNumber() + ": " + d.getMessage(Locale.ROOT).replace("\n", "\n    "));
        }
        StringBuilder out = new StringBuilder();
        // The total is the sum of the per-file counts, so a report of 3 and 2 errors reads "5
        // errors in 2 files".
        int total = byFile.values().stream().mapToInt(List::size).sum();
        out.append(total).append(" errors in ").append(byFile.size()).append(" files\n\n");
        // Summary table first: each file's count right-aligned in six columns.
        byFile.forEach((f, l) -> out.append(String.format("%6d  %s%n", l.size(), f)));
        // Then each file's errors under a "== path" header.
        byFile.forEach((f, l) -> out.append("\n== ").append(f).append('\n').append(String.join("\n", l)).append('\n'));
        // toAbsolutePath gives a bare file name a parent directory to create.
        Files.createDirectories(errorsFile.toAbsolutePath().getParent());
        Files.writeString(errorsFile, out);
        System.out.println("AarTool: " + total + " errors in " + byFile.size() + " files, listed in " + errorsFile);
    }

    /**
     * Runs the JDK's in-process compiler on the given files with UTF-8 and the root locale. With a
     * collector, errors go to it and the caller handles them. Without one, javac prints them, and
     * a failed compile throws.
     */
    static void compile(List<File> sources, List<String> options, DiagnosticCollector<JavaFileObject> diagnostics)
            throws IOException {
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        try (StandardJavaFileManager fm = javac.getStandardFileManager(diagnostics, Locale.ROOT, StandardCharsets.UTF_8)) {
            boolean ok = javac.getTask(null, fm, diagnostics, options, null, fm.getJavaFileObjectsFromFiles(sources)).call();
            if (!ok && diagnostics == null) throw new IOException("javac failed");
        }
    }

    /**
     * Returns at once when the output exists, so each AAR is jetified once per clean build.
     */
    static Path jetify(Path in, Path out) throws Exception {
        if (Files.exists(out)) return out;
        Files.createDirectories(out.getParent());
        // Jetifier comes on the plug-in's class path (pom.xml); called by reflection so that this file needs only the JDK.
        String pkg = "com.android.tools.build.jetifier.";
        // ConfigParser is reached through its static INSTANCE field, and loadDefaultConfig yields
        // the default Jetifier configuration used below.
        Object config = Class.forName(pkg + "core.config.ConfigParser").getField("INSTANCE").get(null);
        config = config.getClass().getMethod("loadDefaultConfig").invoke(config);
        Class<?> processorClass = Class.forName(pkg + "processor.Processor");
        Object companion = processorClass.getField("Companion").get(null);
        // The processor is made through the Companion object; its flags are positional Jetifier
        // options, so their order must match createProcessor3's parameters.
        Object processor = companion.getClass().getMethod("createProcessor3", config.getClass(), boolean.class,
                boolean.class, boolean.class, boolean.class, boolean.class, String.class)
                .invoke(companion, config, false, false, true, false, true, null);
        Object mapping = Class.forName(pkg + "processor.FileMapping").getConstructor(File.class, File.class)
                .newInstance(in.toFile(), out.toFile());
        // transform2 processes the single in-to-out mapping, writing the jetified AAR at out.
        processorClass.getMethod("transform2", Set.class, boolean.class, boolean.class)
                .invoke(processor, Set.of(mapping), true, false);
        return out;
    }

    /** Library values that aapt v1 rejects, rewritten before linking. */
    static void fixLibraryValues(Path res) throws IOException {
        // An AAR without res has nothing to fix.
        if (!Files.isDirectory(res)) return;
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            // Only XML files whose parent directory's name starts with values, such as
            // values-v21/attrs.xml, are rewritten.
            files = s.filter(p -> p.getParent().getFileName().toString().startsWith("values") && p.toString().endsWith(".xml")).toList();
        }
        for (Path f : files) {
            String x = Files.readString(f);
            // For example, <id name="x"/> or an empty <id> element becomes <item type="id"
            // name="x"/>. A format attribute is dropped from an <attr> that redeclares an android:
            // attribute. A dimen ending in %, such as 50%, becomes a fraction item.
            String y = x.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                    .replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>")
                    .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                    .replaceAll("<attr\\s+format=\"[^\"]*\"(\\s+name=\"android:[^\"]+\")", "<attr$1")
                    .replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
            // Files that no rewrite changed are left as they are, modification times included.
            if (!x.equals(y)) Files.writeString(f, y);
        }
    }

    /** Every id that a layout or value names, declared once, so that a forward @id/ reference links. */
    static Path writeIds(Path dir, Path appRes, List<Path> libRes) throws IOException {
        // A TreeSet sorts the ids and keeps each one once, however many files name it.
        Set<String> ids = new TreeSet<>();
        // Matches both @id/name and @+id/name in any XML file under the roots, layouts and values
        // alike.
        Pattern ref = Pattern.compile("@\\+?id/([A-Za-z0-9_.]+)");
        List<Path> roots = new ArrayList<>(libRes);
        // App res is scanned only if it exists; libraries are always scanned.
        if (Files.isDirectory(appRes)) roots.add(appRes);
        for (Path root : roots) {
            try (Stream<Path> s = Files.walk(root)) {
                for (Path f : s.filter(p -> p.toString().endsWith(".xml")).toList()) {
                    Matcher m = ref.matcher(Files.readString(f));
                    while (m.find()) ids.add(m.group(1));
                }
            }
        }
        Path values = dir.resolve("values");
        Files.createDirectories(values);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String id : ids) xml.append("    <item type=\"id\" name=\"").append(id).append("\"/>\n");
        // Each id becomes one <item type="id"> line; an id named in three files still gives one
        // line.
        Files.writeString(values.resolve("ids.xml"), xml.append("</resources>\n"));
        return dir;
    }

    static String manifestPackage(Path manifest) throws IOException {
        // Takes the first package="..." attribute in the manifest text.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        // A library with resources but no package cannot get an R class, so prepare stops here.
        if (!m.find()) throw new IOException("no package in " + manifest);
        return m.group(1);
    }

    /**
     * Hashes each regular file's path and bytes under every root in sorted path order, so walk
     * order cannot change the result and a rename changes it. A missing root adds nothing.
     */
    static String digest(List<Path> roots) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        for (Path root : roots) {
            if (!Files.exists(root)) continue;
            try (Stream<Path> s = Files.walk(root)) {
                for (Path p : s.filter(Files::isRegularFile).sorted().toList()) {
                    md.update(p.toString().getBytes(StandardCharsets.UTF_8));
                    md.update(Files.readAllBytes(p));
                }
            }
        }
        // Hex form of the SHA-256, 64 characters, which prepare puts at the front of the stamp.
        return HexFormat.of().formatHex(md.digest());
    }

    /**
     * Extracts the entries that pass wanted into dir, overwriting existing files; directory
     * entries are skipped and parents are created as needed.
     */
    static void unzip(Path zip, Path dir, java.util.function.Predicate<String> wanted) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || !wanted.test(e.getName())) continue;
                Path out = dir.resolve(e.getName()).normalize();
                // An entry whose normalized path leaves dir, such as one starting with ../, is
                // skipped.
                if (!out.startsWith(dir.normalize())) continue;
                Files.createDirectories(out.getParent());
                // Files.copy reads the stream only up to the end of the current entry, so the loop
                // can go on to the next one.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : s.filter(Files::isRegularFile).toList()) {
                // The relative path is resolved as a string, so the copy also works when the two
                // trees are on different file systems.
                Path out = to.resolve(from.relativize(p).toString());
                Files.createDirectories(out.getParent());
                Files.copy(p, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse path order puts children before their parents, so each directory is empty
            // when it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }

    static void run(List<String> cmd) throws Exception {
        // inheritIO shows aapt's output in the build log; a non-zero exit throws with the exit
        // code and the full command.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IOException("failed (" + p.exitValue() + "): " + String.join(" ", cmd));
    }
}
