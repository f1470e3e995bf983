package de.braravel.bmu.rule.util;

import de.braravel.bmu.rule.error.BMUException;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility-Methoden zum Lesen und Schreiben von Byte-Daten
 */
public final class ByteUtils {
	private static final Log LOGGER = LogFactory.getLog(ByteUtils.class);

	private static final int BUFFER_SIZE = 4096;

	private ByteUtils() {
	}

	/**
	 * Liest den Stream vollständig und schließt ihn.
	 *
	 * @param is InputStream
	 * @return die gelesenen Bytes
	 * @throws BMUException Lesefehler
	 */
	public static byte[] readFromStream(InputStream is) throws BMUException {
		// Also closes the caller's stream, even when reading fails.
		try (InputStream in = is) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[BUFFER_SIZE];
			int bytesRead;
			// -1 marks the end of the stream. A read may return fewer bytes than the buffer holds,
			// so only bytesRead are copied.
			while ((bytesRead = in.read(buffer)) != -1) {
				baos.write(buffer, 0, bytesRead);
			}
			return baos.toByteArray();
		} catch (IOException e) {
			LOGGER.error("error reading stream", e);
			throw new BMUException("error reading stream", e);
		}
	}

	/**
	 * Liest eine Resource aus dem Klassenpfad.
	 *
	 * @param name Resource-Name
	 * @return die gelesenen Bytes
	 * @throws BMUException Resource nicht vorhanden oder Lesefehler
	 */
	public static byte[] readFromResource(String name) throws BMUException {
		// A name starting with a slash is taken from the classpath root; any other is relative to
		// this class's package.
		InputStream is = ByteUtils.class.getResourceAsStream(name);
		if (is == null) {
			LOGGER.error("error loading resource: " + name);
			throw new BMUException("error loading resource: " + name);
		}
		return readFromStream(is);
	}

	/**
	 * Schreibt die Bytes in eine Datei; eine vorhandene Datei wird überschrieben.
	 *
	 * @param path Dateiname
	 * @param data Daten
	 * @throws BMUException Schreibfehler
	 */
	public static void writeToFile(String path, byte[] data) throws BMUException {
		// Creates the file or truncates an existing one; an empty array leaves an empty file.
		try (OutputStream os = new FileOutputStream(path)) {
			os.write(data);
		} catch (IOException e) {
			LOGGER.error("error writing file: " + path, e);
			throw new BMUException("error writing file: " + path, e);
		}
	}
}
