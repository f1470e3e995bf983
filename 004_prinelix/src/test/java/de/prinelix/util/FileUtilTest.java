/*
 * Tests FileUtil copying with and without overwrite, moving by copy-and-delete, and replacing an
 * extension. It also covers creating dated directories, time-stamped file names, and the answers
 * of checkFile and deleteFile for a missing file and for a plain file.
 */
package de.prinelix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinelix.error.ITUException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilTest {

  @Test
  void copiesMovesAndNamesFiles(@TempDir Path dir) throws Exception {
    File src = Files.writeString(dir.resolve("a.txt"), "abc").toFile();
    File dest = dir.resolve("b.txt").toFile();
    assertTrue(FileUtil.copyfile(src, dest, false));
    Files.writeString(src.toPath(), "new");
    // The target now exists, so with overwrite false the copy is refused and false comes back.
    assertFalse(FileUtil.copyfile(src, dest, false));
    // The four-argument form with both flags true overwrites the target and then removes the
    // source.
    assertTrue(FileUtil.copyfile(src, dest, true, true));
    assertFalse(src.exists());
    assertEquals("new", new String(FileUtil.readByteArray(dest)));

    // Only the last extension is replaced: a.tar.gz becomes a.tar.zip.
    assertEquals("a.tar.zip", FileUtil.changeFileExtension("a.tar.gz", "zip"));
    // GregorianCalendar counts months from zero, so month 1 lands in folder 02; the year/month/day
    // folders are created as needed.
    File day = FileUtil.getDateDir(dir.toFile(), new GregorianCalendar(2024, 1, 3, 9, 4, 5).getTime());
    assertEquals(dir.resolve("2024/02/03").toFile(), day);
    assertTrue(day.isDirectory());
    assertEquals(new File(day, "log-09_04_05.txt"),
        FileUtil.getTimeFile(day, "log", ".txt", new GregorianCalendar(2024, 1, 3, 9, 4, 5).getTime()));
    // Hours are written in 24-hour form, so 21 stays 21 rather than wrapping to 09.
    assertEquals(new File(day, "log-21_04_05.txt"),
        FileUtil.getTimeFile(day, "log", ".txt", new GregorianCalendar(2024, 1, 3, 21, 4, 5).getTime()));
  }

  @Test
  void checkFileRefusesMissingFilesAndFilesInPlaceOfDirectories(@TempDir Path dir) throws Exception {
    File missing = dir.resolve("none").toFile();
    // A missing file gives false with the first flag set and an ITUException with the second; a
    // plain file throws with the third flag set.
    assertFalse(FileUtil.checkFile(missing, true, false, false));
    assertThrows(ITUException.class, () -> FileUtil.checkFile(missing, false, true, false));
    File file = Files.createFile(dir.resolve("f")).toFile();
    assertThrows(ITUException.class, () -> FileUtil.checkFile(file, false, false, true));
    // deleteFile answers false for a file that is not there.
    assertFalse(FileUtil.deleteFile(missing));
  }
}
