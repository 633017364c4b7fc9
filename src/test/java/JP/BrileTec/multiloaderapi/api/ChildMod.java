/*
 * Builds the jars the tests load, once, when the class initialises. jar compiles Java sources with
 * the system compiler into a per-name classes folder and packs those classes plus extra file
 * entries into name.jar under a temporary DIRECTORY. The static block builds from the inside out,
 * lib.jar before runtime.jar before child.jar, because each outer jar copies the finished inner
 * jar files in as entries. descriptor and variant give tests a Fabric descriptor preset to variant
 * v1 for 1.20 versions, which each test adjusts.
 */
package JP.BrileTec.multiloaderapi.api;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import javax.tools.ToolProvider;

/**
 * A child Mod built once per run, as a mod author would ship it: child.jar holds the class child.Mod
 * and runtimes/v1/runtime.jar; the runtime jar holds the child.runtime entrypoints and
 * META-INF/jars/lib.jar, which holds lib.Helper. runtimes/escaping/runtime.jar nests a jar whose
 * name leaves its folder.
 */
final class ChildMod {
    static final String ENTRY = "child.runtime.Entry";
    static final Path DIRECTORY;
    static final Path RUNTIME_JAR;
    static final Class<?> OWNER;

    static {
        try {
            // DIRECTORY must be assigned first, since jar and text resolve every path against it.
            DIRECTORY = Files.createTempDirectory("child-mod");
            Path lib = jar("lib", Map.of("lib.Helper", "package lib; public class Helper {}"), Map.of());
            // Entry has two constructors, so a call with ("a", 5) must choose the exact (String,
            // Integer) one over the widening (Object, Number); constructed counts its runs.
            // Failing throws a checked IOException for "checked" and an unchecked one otherwise.
            // For a String argument Ambiguous offers CharSequence and Comparable, neither more
            // specific than the other.
            RUNTIME_JAR = jar("runtime", Map.of(
                    ENTRY, """
                            package child.runtime;
                            public class Entry {
                                public static int constructed;
                                public static String received;
                                public Entry(String name, Integer count) { constructed++; received = name + count; }
                                public Entry(Object name, Number count) { received = "widened"; }
                            }""",
                    "child.runtime.Failing", """
                            package child.runtime;
                            public class Failing {
                                public Failing(String mode) throws Exception {
                                    if (mode.equals("checked")) throw new java.io.IOException(mode);
                                    throw new IllegalArgumentException(mode);
                                }
                            }""",
                    "child.runtime.Ambiguous", """
                            package child.runtime;
                            public class Ambiguous {
                                public Ambiguous(CharSequence value) {}
                                public Ambiguous(Comparable<?> value) {}
                            }"""
            ), Map.of("META-INF/jars/lib.jar", lib, "child/runtime/data.txt", text("runtime")));
            // escaping holds no classes, only lib.jar stored under the name ../../escaped.jar,
            // which the extractor has to refuse.
            Path escaping = jar("escaping", Map.of(), Map.of("../../escaped.jar", lib));
            Path child = jar("child", Map.of("child.Mod", "package child; public class Mod {}"),
                    Map.of("runtimes/v1/runtime.jar", RUNTIME_JAR, "runtimes/escaping/runtime.jar", escaping));
            // A null parent leaves child.jar plus the bootstrap classes as all this loader sees,
            // so OWNER's resources come from child.jar and not the test class path.
            OWNER = new URLClassLoader(new URL[]{child.toUri().toURL()}, null).loadClass("child.Mod");
        } catch (IOException | ClassNotFoundException exception) {
            throw new ExceptionInInitializerError(exception);
        }
    }

    private ChildMod() {
    }

    static BootstrapDescriptor.Builder descriptor(String entrypoint) {
        return BootstrapDescriptor.builder()
                .modId("childmod")
                .loader(LoaderKind.FABRIC)
                .entrypointClassName(entrypoint)
                .ownerClass(OWNER)
                .runtimeVariants(variant("v1", "runtimes/v1/runtime.jar", MinecraftVersionSelector.prefix("1.20")));
    }

    static RuntimeVariant variant(String id, String resourcePath, MinecraftVersionSelector... selectors) {
        return new RuntimeVariant(id, id, resourcePath, List.of(selectors));
    }

    static Path text(String content) throws IOException {
        // Writes the content to a new temporary file and returns its path, so it can be packed as
        // a jar entry.
        return Files.writeString(Files.createTempFile(DIRECTORY, "text", ".txt"), content);
    }

    /** Compiles the sources (class name to source) and writes their classes and the extra entries to name.jar. */
    static Path jar(String name, Map<String, String> sources, Map<String, Path> entries) throws IOException {
        // Each jar gets its own classes and source folders, so for example lib's classes never end
        // up in runtime.jar.
        Path classes = Files.createDirectories(DIRECTORY.resolve(name + "-classes"));
        List<String> arguments = new ArrayList<>(List.of("-d", classes.toString()));
        for (Map.Entry<String, String> source : sources.entrySet()) {
            Path file = DIRECTORY.resolve(name + "-src").resolve(source.getKey().replace('.', '/') + ".java");
            Files.createDirectories(file.getParent());
            arguments.add(Files.writeString(file, source.getValue()).toString());
        }
        // The compiler is skipped when there are no sources, as for escaping; a non-zero exit
        // status becomes an IOException, which the static block wraps in
        // ExceptionInInitializerError.
        if (!sources.isEmpty() && ToolProvider.getSystemJavaCompiler().run(null, null, null, arguments.toArray(String[]::new)) != 0)
            throw new IOException("Cannot compile " + name);
        Path jar = DIRECTORY.resolve(name + ".jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)); Stream<Path> files = Files.walk(classes)) {
            for (Path file : files.filter(Files::isRegularFile).toList())
                put(out, classes.relativize(file).toString().replace('\\', '/'), file);
            for (Map.Entry<String, Path> entry : entries.entrySet())
                put(out, entry.getKey(), entry.getValue());
        }
        return jar;
    }

    private static void put(JarOutputStream out, String name, Path file) throws IOException {
        // Each file becomes one entry; closeEntry finishes it but leaves out open for the next
        // one.
        out.putNextEntry(new JarEntry(name));
        Files.copy(file, (OutputStream) out);
        out.closeEntry();
    }
}
