/*
 * Tests ZipUtils creating archives from loose files and from files below a base folder, reading
 * one entry, and extracting with and without overwrite. It also covers skipping entries that would
 * land outside the target, password protection with ZIP standard encryption, and two threads
 * zipping into separate archives at once.
 */
package de.prinelix.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipUtilsTest {

  @Test
  void zipsUnzipsAndReadsAnEntry(@TempDir Path dir) throws Exception {
    Path a = Files.writeString(Files.createDirectories(dir.resolve("x")).resolve("a.txt"), "one");
    Path a2 = Files.writeString(Files.createDirectories(dir.resolve("y")).resolve("a.txt"), "two");
    Path b = Files.writeString(dir.resolve("b"), "three");
    Path c = Files.writeString(Files.createDirectories(dir.resolve("x/sub/deep")).resolve("c.txt"), "four");
    File zip = dir.resolve("t.zip").toFile();
    // The second array gives base folders: null stores a file at the archive root under its own
    // name, while c.txt keeps its path below x as sub/deep/c.txt. The second a.txt clashes with
    // the first and is stored as a(1).txt.
    assertTrue(ZipUtils.doZip(zip.getPath(), new String[] {a.toString(), a2.toString(), b.toString(), c.toString()},
        new String[] {null, null, null, dir.resolve("x").toString()}, true));

    try (InputStream is = ZipUtils.getEntryInputStream(zip, "a(1).txt")) {
      assertEquals("two", new String(is.readAllBytes()));
    }
    // Entry names must match exactly, so c finds nothing and null comes back.
    assertNull(ZipUtils.getEntryInputStream(zip, "c"));

    File out = Files.createDirectory(dir.resolve("out")).toFile();
    Files.writeString(out.toPath().resolve("a.txt"), "old");
    // With overwrite false, the existing a.txt keeps its old text while the other entries are
    // written.
    assertTrue(ZipUtils.unZip(zip, out, false));
    assertEquals("old", Files.readString(out.toPath().resolve("a.txt")));
    assertEquals("three", Files.readString(out.toPath().resolve("b")));
    assertEquals("four", Files.readString(out.toPath().resolve("sub/deep/c.txt")));
    // This form extracts only the named entry, now with overwrite, so a.txt gets the content of
    // the first file zipped.
    assertTrue(ZipUtils.unZip(zip, out, "a.txt", true));
    assertEquals("one", Files.readString(out.toPath().resolve("a.txt")));
  }

  @Test
  void missingInputFileFailsTheZip(@TempDir Path dir) {
    // A missing input file makes doZip answer false rather than throw.
    assertFalse(ZipUtils.doZip(dir.resolve("t.zip").toString(), new String[] {dir.resolve("none").toString()}, null, true));
  }

  @Test
  void entryOutsideTheTargetIsSkipped(@TempDir Path dir) throws Exception {
    File zip = dir.resolve("evil.zip").toFile();
    try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
      // ../evil.txt would resolve to the parent of the target; ok.txt is an ordinary entry and
      // d/e/ a directory entry without data.
      zos.putNextEntry(new ZipEntry("../evil.txt"));
      zos.write(1);
      zos.putNextEntry(new ZipEntry("ok.txt"));
      zos.write(2);
      zos.putNextEntry(new ZipEntry("d/e/"));
    }
    File out = Files.createDirectory(dir.resolve("out")).toFile();
    // unZip answers false because one entry was skipped, yet it still extracts the others and
    // creates the directory.
    assertFalse(ZipUtils.unZip(zip, out, true));
    assertFalse(dir.resolve("evil.txt").toFile().exists());
    assertTrue(new File(out, "ok.txt").exists());
    assertTrue(new File(out, "d/e").isDirectory());
  }

  @Test
  void protectedZipOpensWithThePasswordOnly(@TempDir Path dir) throws Exception {
    Path a = Files.writeString(dir.resolve("a.txt"), "secret");
    String zip = dir.resolve("p.zip").toString();
    // The list includes a file that does not exist, and zipProtect still answers true.
    assertTrue(ZipUtils.zipProtect(zip, List.of(a.toFile(), dir.resolve("none").toFile()), "pw".toCharArray()));

    // zip4j throws when extraction is attempted with the wrong password.
    assertThrows(ZipException.class, () -> new ZipFile(zip, "bad".toCharArray()).extractAll(dir.resolve("bad").toString()));
    try (ZipFile zf = new ZipFile(zip, "pw".toCharArray())) {
      assertTrue(zf.isEncrypted());
      // The first header must show ZIP standard encryption rather than AES.
      assertEquals(EncryptionMethod.ZIP_STANDARD, zf.getFileHeaders().get(0).getEncryptionMethod());
      zf.extractAll(dir.resolve("good").toString());
    }
    assertArrayEquals("secret".getBytes(), Files.readAllBytes(dir.resolve("good/a.txt")));
  }

  @Test
  void parallelZipsKeepTheirOwnBytes(@TempDir Path dir) throws Exception {
    List<Callable<Boolean>> jobs = new ArrayList<>();
    for (String name : List.of("a", "b")) {
      // Each job zips its own 100,000-byte file into its own archive twenty times and compares the
      // entry with the source, so state shared between calls would show as mixed or cut-off bytes.
      Path f = Files.writeString(dir.resolve(name), name.repeat(100_000));
      String zip = dir.resolve(name + ".zip").toString();
      jobs.add(() -> {
        for (int i = 0; i < 20; i++) {
          ZipUtils.doZip(zip, new String[] {f.toString()}, null, true);
          try (InputStream is = ZipUtils.getEntryInputStream(new File(zip), name)) {
            if (!Files.readString(f).equals(new String(is.readAllBytes()))) return false;
          }
        }
        return true;
      });
    }
    ExecutorService pool = Executors.newFixedThreadPool(2);
    try {
      // get() rethrows any exception from a job, so both an error and a mismatch fail the test.
      for (Future<Boolean> result : pool.invokeAll(jobs)) assertTrue(result.get());
    } finally {
      pool.shutdown();
    }
  }
}
