package de.prinelix.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helper methods for certificates, byte arrays and ASYS subjects.
 */
public class Helper {

	/**
	 * Logger.
	 */
	private static final Logger _logger = LogManager.getLogger(Helper.class);

	/**
	 * subject entries in fixed positions.
	 */
	public static enum SubjectEntry {
		/**
		 * Receipient.
		 */
		Empfaenger(0, 10),
		/**
		 * Receipient role.
		 */
		EmpfRolle(10, 6),
		/**
		 * Sender.
		 */
		Absender(16, 10),
		/**
		 * Sender role.
		 */
		AbsRolle(26, 6),
		/**
		 * Document type.
		 */
		DokTyp(32, 3),
		/**
		 * Document number.
		 */
		DokNummer(35, 15),
		/**
		 * License Plate.
		 */
		KFZ(50, 10),
		/**
		 * AsysFileName.
		 */
		AsysFileName(60, 70);

		/**
		 * Fixed columns: entries join with no gaps from 0 to 130, matching the padding in
		 * createSubject.
		 */
		private final int _startPos;
		private final int _length;

		private SubjectEntry(final int startPos, final int length) {
			_startPos = startPos;
			_length = length;
		}

		/**
		 * returns the entry from given subject.
		 * @param subject String
		 * @return entry
		 */
		public String getEntry(final String subject) {
			String entry = null;
			// Returns null when the subject is shorter than the start; a short last field is cut
			// off and trimmed rather than rejected.
			if (subject != null && subject.length() > _startPos) {
				entry = subject.substring(_startPos, Math.min(_startPos + _length, subject.length())).trim();
			}
			_logger.debug("<getEntry> " + this.toString() + ": subject=" + subject + ", entry=" + entry + ", start=" + _startPos
					+ ", length=" + _length);
			return entry;
		}

	}

	/**
	 * Reads a X509Certificate from an inputStream.
	 * @param is InputStream (e.g new FileInputStream("path/to/file");)
	 * @return X509Certificate
	 * @throws Exception
	 */
	public static X509Certificate readCert(final InputStream is) throws Exception {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		return (X509Certificate) cf.generateCertificate(is);
	}

	/**
	 * Reads a X509Certificate from a File.
	 * @param file File
	 * @return X509Certificate
	 * @throws Exception
	 */
	public static X509Certificate readCert(final File file) throws Exception {
		try (FileInputStream fis = new FileInputStream(file)) {
			return readCert(fis);
		}
	}

	/**
	 * @param path String path relative to the current package
	 * @return X509Certificate
	 * @throws Exception
	 */
	public static X509Certificate readCert(final String path) throws Exception {
		return readCert(Helper.class.getResourceAsStream(path));
	}

	/**
	 * Reads all data from the inputStream to a byte array.
	 * @param is InputStream
	 * @return byte[]
	 * @throws Exception
	 */
	public static byte[] readByteArray(final InputStream is) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] data = new byte[32];
		int len = 0;

		while ((len = is.read(data)) != -1) {
			bos.write(data, 0, len);
		}
		is.close();

		return bos.toByteArray();
	}

	/**
	 * Reads all data from a file to a byte array.
	 * @param file File
	 * @return byte[]
	 * @throws Exception
	 */
	public static byte[] readByteArray(final File file) throws Exception {
		return readByteArray(new FileInputStream(file));
	}

	/**
	 * Reads all data from a path to a byte array.
	 * @param path String
	 * @return byte[]
	 * @throws Exception
	 */
	public static byte[] readByteArray(final String path) throws Exception {
		return readByteArray(Helper.class.getResourceAsStream(path));
	}

	/**
	 * Creates subject for receiving ASYS answer.
	 * @param empfaenger String
	 * @param nummer String
	 * @param sender String
	 * @param filename String
	 * @return String
	 */
	public static String createSubject(final String empfaenger, final String nummer, final String sender,
			final String filename) {
		StringBuffer buf = new StringBuffer();
		buf.append(empfaenger);
		// Pads out to the Absender column at 16, which skips the 6-character EmpfRolle slot. A
		// recipient longer than 16 shifts every later field.
		while (buf.length() < 16) {
			buf.append(' ');
		}
		buf.append(sender);
		while (buf.length() < 32) {
			buf.append(' ');
		}
		// "ASY" fills the DokTyp field at 32..34, and nummer starts at the DokNummer column 35.
		buf.append("ASY");
		buf.append(nummer);
		if (filename != null) {
			// Padding to 60 lines the name up with AsysFileName. A number longer than 25
			// characters shifts it.
			while (buf.length() < 60) {
				buf.append(' ');
			}
			buf.append(filename);
		}

		return buf.toString();
	}

	/**
	 * Returns the new file name for a given subject of an ASYS bmu file.
	 * @param subject String
	 * @return file name
	 */
	public static String getFileName(final String subject) {
		StringBuffer fileNameBuf = new StringBuffer();
		String asysFileName = SubjectEntry.AsysFileName.getEntry(subject);
		// A subject of 60 characters or fewer has no AsysFileName, so the name is built from the
		// fixed fields; missing ones appear as "null".
		if (asysFileName != null) {
			fileNameBuf.append(asysFileName);
		} else {
			fileNameBuf.append(Helper.SubjectEntry.DokTyp.getEntry(subject));
			fileNameBuf.append("_");
			fileNameBuf.append(Helper.SubjectEntry.Absender.getEntry(subject));
			fileNameBuf.append("_");
			fileNameBuf.append(Helper.SubjectEntry.AbsRolle.getEntry(subject));
			fileNameBuf.append("_");
			fileNameBuf.append(Helper.SubjectEntry.Empfaenger.getEntry(subject));
			fileNameBuf.append("_");
			fileNameBuf.append(Helper.SubjectEntry.EmpfRolle.getEntry(subject));
			fileNameBuf.append("_");
			fileNameBuf.append(Helper.SubjectEntry.DokNummer.getEntry(subject));
		}
		fileNameBuf.append("_");
		// A millisecond timestamp is appended to make names unique. Two calls within the same
		// millisecond for one subject still collide.
		fileNameBuf.append((new Date().getTime()));

		return fileNameBuf.toString();
	}

}
