/*
 * Loads a native library packaged inside the jar under a per-platform resource folder. load maps
 * the running OS and CPU to a folder name and a library file name, extracts the resource to disk,
 * then passes its absolute path to System.load. Extraction first reuses or writes a file in a
 * fixed folder under java.io.tmpdir. That file is kept only if both the file and its folder belong
 * to the current user and lack group or world write permission. Otherwise it writes a copy into a
 * new private temporary directory.
 */
package com.melberen.optimizer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.util.Locale;
import java.util.Set;

/**
 * Static-only helper; the private constructor keeps it from being instantiated.
 */
final class NativeJarLibraryLoader {
    private NativeJarLibraryLoader() {
    }

    /**
     * For example, base name "opt" on Linux with os.arch "amd64" resolves to
     * META-INF/native/linux-x86_64/libopt.so. The file is extracted first because System.load
     * needs an absolute file path, not a jar entry.
     */
    public static void load(String libraryBaseName) {
        String platform = detectPlatform();
        String fileName = mapLibraryFileName(libraryBaseName);
        String resourcePath = "META-INF/native/" + platform + "/" + fileName;
        Path libraryPath = extractResource(resourcePath, fileName);
        System.load(libraryPath.toAbsolutePath().toString());
    }

    private static String detectPlatform() {
        String os = normalizeOs(System.getProperty("os.name"));
        String arch = normalizeArch(System.getProperty("os.arch"));
        return os + "-" + arch;
    }

    /**
     * Matches substrings of the lower-cased name in a fixed order; "Mac OS X" gives "osx" and
     * "Linux" gives "linux". A null or unmatched name throws instead of guessing.
     */
    private static String normalizeOs(String osName) {
        if (osName == null) {
            throw new UnsupportedOperationException("Cannot detect operating system: os.name is null.");
        }

        String normalized = osName.toLowerCase(Locale.ROOT);
        if (normalized.contains("win")) {
            return "windows";
        }
        if (normalized.contains("mac") || normalized.contains("darwin")) {
            return "osx";
        }
        if (normalized.contains("linux")) {
            return "linux";
        }
        throw new UnsupportedOperationException("Unsupported operating system: " + osName + ".");
    }

    /**
     * Matches exact names: "amd64" and "x86_64" both give x86_64, while names such as "x86" throw.
     */
    private static String normalizeArch(String archName) {
        if (archName == null) {
            throw new UnsupportedOperationException("Cannot detect architecture: os.arch is null.");
        }

        String normalized = archName.toLowerCase(Locale.ROOT);
        if (normalized.equals("x86_64") || normalized.equals("amd64")) {
            return "x86_64";
        }
        if (normalized.equals("aarch64") || normalized.equals("arm64")) {
            return "aarch64";
        }
        throw new UnsupportedOperationException("Unsupported architecture: " + archName + ".");
    }

    /**
     * Calls normalizeOs again instead of reusing detectPlatform's result; the same function gives
     * the same answer. For base "opt" this yields opt.dll, libopt.so or libopt.dylib.
     */
    private static String mapLibraryFileName(String baseName) {
        String os = normalizeOs(System.getProperty("os.name"));
        if ("windows".equals(os)) {
            return baseName + ".dll";
        }
        if ("linux".equals(os)) {
            return "lib" + baseName + ".so";
        }
        if ("osx".equals(os)) {
            return "lib" + baseName + ".dylib";
        }
        throw new UnsupportedOperationException("Unsupported operating system: " + os + ".");
    }

    private static Path extractResource(String resourcePath, String fileName) {
        String version = "155";

        Path destination = Paths.get(System.getProperty("java.io.tmpdir"),
                "melberen-java-native-libs-" + version + "-20260902",
                fileName);

        Path sharedDir = destination.getParent();
        // The existing file is reused only when it is readable and both it and its folder pass the
        // ownership check; otherwise it is rewritten.
        if (Files.isReadable(destination) && isPrivateToCurrentUser(sharedDir) && isPrivateToCurrentUser(destination)) {
            return destination;
        }

        // A missing resource throws UnsatisfiedLinkError, which is an Error, so neither
        // IOException handler catches it and no fallback runs.
        try (InputStream inputStream = NativeJarLibraryLoader.class.getClassLoader().getResourceAsStream(resourcePath)) {
            if (inputStream == null) {
                throw new UnsatisfiedLinkError("Native library resource not found: " + resourcePath + ".");
            }

            try {
                Files.createDirectories(sharedDir);
                // The check runs after createDirectories because the folder may already exist
                // under another owner; failing it jumps to the temporary-directory fallback.
                if (!isPrivateToCurrentUser(sharedDir)) {
                    throw new IOException("Shared location not owned by current user: " + sharedDir + ".");
                }
                try {
                    Files.copy(inputStream, destination, StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    // A partial copy would pass the cache check above on the next load.
                    Files.deleteIfExists(destination);
                    throw e;
                }
                return destination;
            } catch (IOException ignored) {
                // Shared location not usable: fall back to a private temporary directory, reading
                // the resource again since the failed copy may have consumed part of it.
                Path tempDir = Files.createTempDirectory("melberen-java-native-libs");
                Path tempLibrary = tempDir.resolve(fileName);

                // deleteOnExit removes entries in reverse order of registration, so the library
                // goes first and its directory is empty when it is deleted.
                tempDir.toFile().deleteOnExit();
                tempLibrary.toFile().deleteOnExit();

                try (InputStream freshStream = NativeJarLibraryLoader.class.getClassLoader().getResourceAsStream(resourcePath)) {
                    Files.copy(freshStream, tempLibrary, StandardCopyOption.REPLACE_EXISTING);
                }
                return tempLibrary;
            }
        } catch (IOException e) {
            UnsatisfiedLinkError error = new UnsatisfiedLinkError("Failed to extract native library: " + resourcePath + ".");
            error.initCause(e);
            throw error;
        }
    }

    /**
     * Compares the owner with the principal named by user.name, using NOFOLLOW_LINKS so a symbolic
     * link is judged by itself rather than its target. With a POSIX view, the group and other
     * write bits must also be clear; without one, ownership alone decides. Any failure yields
     * false, which skips reuse of the existing file.
     */
    private static boolean isPrivateToCurrentUser(Path path) {
        try {
            UserPrincipal currentUser = path.getFileSystem().getUserPrincipalLookupService()
                    .lookupPrincipalByName(System.getProperty("user.name"));
            if (!currentUser.equals(Files.getOwner(path, LinkOption.NOFOLLOW_LINKS))) {
                return false;
            }
            PosixFileAttributeView view = Files.getFileAttributeView(path, PosixFileAttributeView.class,
                    LinkOption.NOFOLLOW_LINKS);
            if (view != null) {
                Set<PosixFilePermission> permissions = view.readAttributes().permissions();
                return !permissions.contains(PosixFilePermission.GROUP_WRITE)
                        && !permissions.contains(PosixFilePermission.OTHERS_WRITE);
            }
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }
}
