/*
 * Tests SchemaValidator on files and on a DOM. Valid orders pass, and invalid ones throw
 * XmlValidationException with one entry per error, while the id of the element at fault is logged.
 * A DOM that fails only answers false, and a single shared validator keeps results apart when two
 * threads check against two schema files.
 */
package de.prinelix.xml;

import static de.prinelix.xml.XercesAdapterTest.resource;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinelix.util.LogCapture;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SchemaValidatorTest {

  /**
   * One instance serves every test and, in the parallel test, both threads.
   */
  private final SchemaValidator _sv = SchemaValidator.getInstance(true);
  private final File _xsd = resource("orders.xsd");

  @Test
  void validDocumentPasses() throws Exception {
    assertTrue(_sv.validate(resource("orders-ok.xml"), _xsd));
  }

  @Test
  void invalidFileThrowsAndNamesTheOffendingId() {
    try (LogCapture log = new LogCapture()) {
      XmlValidationException e = assertThrows(XmlValidationException.class,
          () -> _sv.validateIDNode(resource("orders-bad.xml"), _xsd, "id"));
      assertEquals(2, e.getErrorList().size());
      assertTrue(log.text().contains("*** id=A2 ***"), log.text());
    }
    // the cvc-type message of an element inside a simple-typed one has too few quoted parts for an id
    assertThrows(XmlValidationException.class, () -> _sv.validateIDNode(resource("orders-nested.xml"), _xsd, "id"));
  }

  @Test
  void invalidDomDocumentOnlyAnswersFalse() throws Exception {
    // For a DOM with a null third argument, failure gives false instead of an exception.
    assertFalse(_sv.validate(XmlUtil.parse(resource("orders-bad.xml")), _xsd, null));
  }

  @Test
  void parallelValidationsWithTwoSchemasKeepTheirOwnErrors(@TempDir Path dir) throws Exception {
    // Copying the schema to another path makes the two threads use different schema files.
    File otherXsd = Files.copy(_xsd.toPath(), dir.resolve("orders.xsd")).toFile();
    ExecutorService pool = Executors.newFixedThreadPool(2);
    try {
      Future<Integer> passed = pool.submit(() -> {
        int n = 0;
        for (int i = 0; i < 50; i++) n += _sv.validate(resource("orders-ok.xml"), _xsd) ? 1 : 0;
        return n;
      });
      Future<Integer> failed = pool.submit(() -> {
        int n = 0;
        // Each of the 50 runs must throw with exactly two errors, so errors leaking in from the
        // other thread would change the count.
        for (int i = 0; i < 50; i++) n += assertThrows(XmlValidationException.class,
            () -> _sv.validate(resource("orders-bad.xml"), otherXsd)).getErrorList().size() == 2 ? 1 : 0;
        return n;
      });
      assertEquals(50, passed.get());
      assertEquals(50, failed.get());
    } finally {
      pool.shutdown();
    }
  }
}
