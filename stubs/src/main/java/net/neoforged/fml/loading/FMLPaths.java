// Stand-in for FML's FMLPaths (the loader is not served here): null until loadAbsolutePaths.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    /**
     * Only the config folder here; the real enum lists game, mods and more.
     */
    CONFIGDIR("config");

    private final String[] relativeParts;
    private Path absolutePath;

    FMLPaths(String... relativeParts) {
        this.relativeParts = relativeParts;
    }

    public static void loadAbsolutePaths(Path rootPath) {
        for (FMLPaths path : values()) {
            path.absolutePath = rootPath.resolve(String.join("/", path.relativeParts)).toAbsolutePath().normalize();
            try {
                Files.createDirectories(path.absolutePath);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
    }

    public Path get() {
        return absolutePath;
    }
}
