package de.prinelix.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/** Tells whether this process still holds a file open (Linux: the links in /proc/self/fd). */
public final class OpenFiles {

  private OpenFiles() {
  }

  public static boolean isOpen(Path file) throws IOException {
    // The real path resolves symbolic links in the temp directory, so it can equal the fd link
    // targets.
    Path real = file.toRealPath();
    try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
      return fds.anyMatch(fd -> {
        try {
          return Files.readSymbolicLink(fd).equals(real);
        } catch (IOException e) {
          // A descriptor that closed after listing, or cannot be read, counts as no match.
          return false;
        }
      });
    }
  }
}
