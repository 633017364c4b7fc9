/*
 * Immutable description of the game process a runtime runs in: game directory, Minecraft version,
 * bridge class loader, process id and side. The compact constructor normalizes and validates each
 * component. Sessions and cache paths built from it can therefore count on an absolute, normalized
 * directory, a non-null loader and side, and a positive pid. The factory methods fill in the
 * current JVM's pid, and the four-argument forms default the side to CLIENT.
 */
package JP.BrileTec.multiloaderapi.api;

import java.nio.file.Path;
import java.util.Objects;

public record RuntimeEnvironment(
    Path gameDirectory,
    String minecraftVersion,
    ClassLoader bridgeClassLoader,
    long processId,
    PhysicalSide physicalSide
) {
    public RuntimeEnvironment {
        // Normalizing to an absolute path makes "game" and "./game", resolved from the same
        // working directory, compare equal, so both map to one session key and one cache path.
        gameDirectory = Objects.requireNonNull(
            gameDirectory,
            "Game directory must not be null."
        ).toAbsolutePath()
            .normalize();
        minecraftVersion = MinecraftVersionSelector.normalize(
            minecraftVersion,
            "Minecraft version"
        );
        bridgeClassLoader = Objects.requireNonNull(
            bridgeClassLoader,
            "Bridge class loader must not be null."
        );
        physicalSide = Objects.requireNonNull(
            physicalSide,
            "Physical side must not be null."
        );
        // Zero and negative values are rejected because the pid becomes part of the "process-N"
        // cache folder name and of the session key.
        if (processId <= 0L)
            throw new IllegalArgumentException(
                "Process id must be positive."
            );
    }

    /**
     * Always selects CLIENT; a dedicated-server environment must use the five-argument constructor
     * or the factory that takes a side.
     */
    public RuntimeEnvironment(
        Path gameDirectory,
        String minecraftVersion,
        ClassLoader bridgeClassLoader,
        long processId
    ) {
        this(
            gameDirectory,
            minecraftVersion,
            bridgeClassLoader,
            processId,
            PhysicalSide.CLIENT
        );
    }

    public static RuntimeEnvironment forCurrentProcess(
        Path gameDirectory,
        String minecraftVersion,
        ClassLoader bridgeClassLoader,
        PhysicalSide physicalSide
    ) {
        return new RuntimeEnvironment(
            gameDirectory,
            minecraftVersion,
            bridgeClassLoader,
            ProcessHandle.current().pid(),
            physicalSide
        );
    }

    public static RuntimeEnvironment forCurrentProcess(
        Path gameDirectory,
        String minecraftVersion,
        ClassLoader bridgeClassLoader
    ) {
        return new RuntimeEnvironment(
            gameDirectory,
            minecraftVersion,
            bridgeClassLoader,
            ProcessHandle.current().pid()
        );
    }
}
