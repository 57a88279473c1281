// Stand-in for FML's mod file discovery: a jar or folder on the classpath with a META-INF/mods.toml, its manifest and classes.
package net.minecraftforge.fml.loading;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

public record ModFile(Path root, List<String> modIds, List<String> mixinConfigs, List<String> classNames) {

    /** The mod files on the classpath; a mod found again later on the classpath (a second copy) is left out. */
    public static List<ModFile> discover(ClassLoader loader) {
        List<ModFile> files = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        try {
            for (URL url : Collections.list(loader.getResources("META-INF/mods.toml"))) {
                ModFile file = read(url);
                if (seen.addAll(file.modIds())) {
                    files.add(file);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return files;
    }

    private static ModFile read(URL modsToml) throws IOException {
        List<String> modIds = new ArrayList<>();
        try (InputStream in = modsToml.openStream()) {
            List<Config> mods = new TomlParser().parse(in).get("mods");
            mods.forEach(mod -> modIds.add(mod.get("modId")));
        }
        Manifest manifest;
        List<String> classNames;
        Path root;
        if (modsToml.openConnection() instanceof JarURLConnection connection) {
            try (JarFile jar = new JarFile(Paths.get(connection.getJarFileURL().getPath()).toFile())) {
                root = Path.of(jar.getName());
                manifest = jar.getManifest();
                classNames = jar.stream().map(entry -> entry.getName()).filter(name -> name.endsWith(".class")).toList();
            }
        } else {
            root = Paths.get(filePath(modsToml)).getParent().getParent();
            Path manifestFile = root.resolve("META-INF/MANIFEST.MF");
            manifest = Files.exists(manifestFile) ? new Manifest(Files.newInputStream(manifestFile)) : new Manifest();
            try (Stream<Path> walk = Files.walk(root)) {
                classNames = walk.map(path -> root.relativize(path).toString().replace('\\', '/'))
                        .filter(name -> name.endsWith(".class")).toList();
            }
        }
        String configs = manifest == null ? null : manifest.getMainAttributes().getValue("MixinConfigs");
        return new ModFile(root, modIds,
                configs == null ? List.of() : Arrays.stream(configs.split(",")).map(String::trim).toList(),
                classNames.stream().map(name -> name.substring(0, name.length() - 6).replace('/', '.')).toList());
    }

    private static String filePath(URL url) {
        try {
            return url.toURI().getPath();
        } catch (java.net.URISyntaxException e) {
            return url.getPath();
        }
    }
}
