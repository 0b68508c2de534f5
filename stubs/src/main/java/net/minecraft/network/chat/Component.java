// Stand-in for Minecraft's Component: literal or translated text, resolved from every assets/*/lang/en_us.json on the class path.
package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public final class Component {
    private static Map<String, String> language;

    private final String text;
    private final Object[] args;
    private final boolean literal;

    private Component(String text, Object[] args, boolean literal) {
        this.text = text;
        this.args = args;
        this.literal = literal;
    }

    public static Component literal(String text) { return new Component(text, new Object[0], true); }

    public static Component translatable(String key, Object... args) { return new Component(key, args, false); }

    public String getString() {
        if (literal) {
            return text;
        }
        // Every en_us.json found under assets on the class path feeds one shared map, so a key
        // defined twice keeps whichever file was read last.
        String pattern = language().get(text);
        if (pattern == null) {
            return text;
        }
        Object[] resolved = new Object[args.length];
        for (int index = 0; index < args.length; index++) {
            resolved[index] = args[index] instanceof Component component ? component.getString() : String.valueOf(args[index]);
        }
        // Patterns go through String.format here, so a placeholder Minecraft does not use, such as
        // %d with a text argument, throws. Minecraft parses only %s and %n$s itself and falls back
        // to plain text on a bad pattern.
        return String.format(Locale.ROOT, pattern, resolved);
    }

    @Override
    public String toString() { return getString(); }

    private static synchronized Map<String, String> language() {
        if (language == null) {
            language = new HashMap<>();
            try {
                for (URL root : Collections.list(Component.class.getClassLoader().getResources("assets/"))) {
                    for (Path langFile : langFiles(root)) {
                        try (Reader reader = Files.newBufferedReader(langFile, StandardCharsets.UTF_8)) {
                            language.putAll(new Gson().<Map<String, String>>fromJson(reader, new TypeToken<Map<String, String>>() { }.getType()));
                        }
                    }
                }
            } catch (Exception failure) {
                throw new IllegalStateException("Cannot read the language files", failure);
            }
        }
        return language;
    }

    private static List<Path> langFiles(URL assets) throws Exception {
        if (assets.getProtocol().equals("jar")) {
            JarFile jar = ((JarURLConnection) assets.openConnection()).getJarFile();
            var fileSystem = java.nio.file.FileSystems.newFileSystem(Path.of(jar.getName()));
            return langFiles(fileSystem.getPath("assets"));
        }
        return langFiles(Path.of(assets.toURI()));
    }

    private static List<Path> langFiles(Path assets) throws Exception {
        try (Stream<Path> namespaces = Files.list(assets)) {
            return namespaces.map(namespace -> namespace.resolve("lang/en_us.json")).filter(Files::exists).toList();
        }
    }
}
