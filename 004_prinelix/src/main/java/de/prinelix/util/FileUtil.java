package de.prinelix.util;

import de.prinelix.error.ITUException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Util method related to file handling.
 */
public class FileUtil {

	/**
	 * logger
	 */
	private static final Logger _logger = LogManager.getLogger(FileUtil.class);

	/**
	 * Reads all data from the inputStream to a byte array.
	 * @param is InputStream
	 * @return byte[]
	 * @throws IOException
	 */
	public static byte[] readByteArray(final InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] data = new byte[32];
		int len = 0;

		try {
			while ((len = is.read(data)) != -1) {
				bos.write(data, 0, len);
			}
		} finally {
			// Closes the stream it was given, even though the caller opened it.
			is.close();
		}

		return bos.toByteArray();
	}

	/**
	 * Reads all data from a file to a byte array.
	 * @param file File
	 * @return byte[]
	 * @throws IOException
	 */
	public static byte[] readByteArray(final File file) throws IOException {
		return readByteArray(new FileInputStream(file));
	}

	/**
	 * Reads all data from a path to a byte array.
	 * @param path String
	 * @return byte[]
	 * @throws IOException
	 */
	public static byte[] readByteArray(final String path) throws IOException {
		// The path is resolved against this class's package; a missing resource yields null and
		// fails on read.
		return readByteArray(FileUtil.class.getResourceAsStream(path));

	}

	/**
	 * Copies file source to file dest.
	 * @param source File
	 * @param dest File
	 * @param deleteSource delete after copy
	 * @return boolean coded more for legacy than for beauty
	 * @throws ITUException
	 */
	public static boolean copyfile(final File source, final File dest, final boolean deleteSource) throws ITUException {
		return copyfile(source, dest, deleteSource, false /* force overwrite */);
	}

	/**
	 * Copies file source to file dest.
	 * @param source File
	 * @param dest File
	 * @param deleteSource delete after copy
	 * @param overwrite forces overwrite of file if it already exists
	 * @return boolean coded more for legacy than for beauty
	 * @throws ITUException
	 */
	public static boolean copyfile(final File source, final File dest, final boolean deleteSource, final boolean overwrite)
			throws ITUException {
		boolean retVal = false;

		try {
			// Problems before the copy are only logged and give false; only exceptions during the
			// work throw ITUException.
			if (!source.exists()) {
				_logger.error("Datei nicht gefunden: " + source.getAbsolutePath());
			} else if (!source.canRead()) {
				_logger.error("Datei kann nicht gelesen werden: " + source.getAbsolutePath());
			} else if (dest.exists() && !overwrite) {
				_logger.debug("Datei gibt es schon: " + dest.getAbsolutePath());
			} else if (!dest.exists()
					&& !dest.createNewFile()) {
				_logger.error("Datei kann nicht erzeugt werden: " + dest.getAbsolutePath());

			} else {
				try (FileInputStream in = new FileInputStream(source);
						FileOutputStream out = new FileOutputStream(dest);
						FileChannel inChannel = in.getChannel();
						FileChannel outChannel = out.getChannel()) {
					// transferTo copies at most 2 GiB a call, so it is called until the whole file is copied
					long size = inChannel.size();
					for (long pos = 0, n = 1; pos < size && n > 0; pos += n) {
						n = inChannel.transferTo(pos, size - pos, outChannel);
					}
				}

				_logger.debug("Successfully copied " + source.length() + " bytes.");
				if (deleteSource) {
					if (!deleteFile(source)) {
						_logger.error("Datei kann nicht gelöscht werden: " + source.getAbsolutePath());
					} else {
						retVal = true;
					}
				} else {
					retVal = true;
				}
			}
			return retVal;
		} catch (Throwable ex) {
			_logger.error("Fehler beim kopieren von " + source.getAbsolutePath() + " nach " + dest.getAbsolutePath(), ex);
			// Every Throwable, Errors included, is wrapped with the original attached as previous.
			throw new ITUException(ex, "copyfile");
		}
	} // copyfile

	/**
	 * Tries to delete the given file, retrying a few times if it is still locked.
	 * @param f File
	 * @return deleted
	 */
	public static boolean deleteFile(final File f) {
		boolean deleted = false;

		// Null or a file that does not exist returns false without an error.
		_logger.debug("<deleteFile> deleting file: " + (f != null ? f.getAbsolutePath() : "null"));

		if (f != null
				&& f.exists()) {
			// A first failed delete triggers an open-and-close of the file and a GC, then up to 10
			// more tries 10 ms apart, about 100 ms in all.
			deleted = f.delete();
			int retryCount = 0;
			if (!deleted) {
				try {
					// lade evntl. ressource, um datei freizugeben;
					FileInputStream is = new FileInputStream(f);
					is.close();
					is = null;
					// garbage collection um verlinkungen auf datei zu brechen
					System.gc();
					while (!deleted && retryCount < 10) {
						_logger.debug("<deleteFile> failed to delete, retry " + (retryCount++));
						Thread.sleep(10);
						deleted = f.delete();
					}
				} catch (Exception e) {
					_logger.error("Fehler beim Zugriff auf Datei: " + f.getAbsolutePath(), e);
				}
			}

			if (deleted) {
				_logger.debug("<deleteFile> file was deleted.");
			} else {
				_logger.warn("Datei kann nicht gelöscht werden: " + f.getAbsolutePath());
			}
		}
		return deleted;
	}

	/**
	 * Change an existing files extension.
	 * 
	 * @param filename String
	 * @param newExtension String
	 * @return String
	 */
	public static String changeFileExtension(final String filename, final String newExtension) {
		String newFilename;
		int index;
		// Only the last dot counts, so "a.tar.gz" with "zip" gives "a.tar.zip". A dot in a
		// directory name with no dot in the file part is replaced too.
		if ((index = filename.lastIndexOf('.')) != -1) {
			newFilename = filename.substring(0, index) + "." + newExtension;
		} else {
			newFilename = filename + "." + newExtension;
		}

		return newFilename;
	}

	/**
	 * Checks that a file or directory exists, optionally creating the directory.
	 * 
	 * @param file File
	 * @param create boolean
	 * @param throwError boolean
	 * @param isDir boolean
	 * @return boolean
	 * @throws ITUException
	 */
	public static boolean checkFile(final File file, final boolean create, final boolean throwError, final boolean isDir)
			throws ITUException {
		boolean retVal = false;

		try {
			if (!file.exists()) {
				// Only a missing directory with create set is made; a missing file returns false,
				// or throws if throwError is set.
				if (!(isDir && create)) {
					if (throwError) {
						throw new ITUException("file not found: " + file.getAbsolutePath());
					}
				} else {
					try {
						if (!file.mkdirs()) {
							throw new ITUException("failed to create directory: " + file.getAbsolutePath());
						}
						retVal = true;
					} catch (Throwable ex) {
						throw new ITUException(ex, "failed to create directory: " + file.getAbsolutePath());
					}
				}
			} else {
				if (isDir) {
					// A file that exists where a directory is expected always throws, whatever
					// throwError says.
					if (!file.isDirectory()) {
						throw new ITUException("not a directory: " + file.getAbsolutePath());
					}
				}
				retVal = true;
			}
		} catch (SecurityException e) {
			_logger.error("Fehler beim Zugriff auf " + file.getAbsolutePath(), e);
			if (throwError) {
				throw new ITUException(e, "Fehler beim Zugriff auf " + file.getAbsolutePath());
			}
		}
		return retVal;
	} // checkFile

	/**
	 * Computes a directory name consisting of rootDir and the given date.
	 * @param rootDir File
	 * @param date Date
	 * @return File pointing to rootDir/yyyy/MM/dd
	 * @throws ITUException
	 */
	public static File getDateDir(final File rootDir, final Date date) throws ITUException {
		// Each level is created on demand and any failure throws, because throwError is set.
		String yearPath = new SimpleDateFormat("yyyy").format(date);
		File yearDir = new File(rootDir, yearPath);
		checkFile(yearDir, true, true, true);

		String monthPath = new SimpleDateFormat("MM").format(date);
		File monthDir = new File(yearDir, monthPath);
		checkFile(monthDir, true, true, true);

		String dayPath = new SimpleDateFormat("dd").format(date);
		File dayDir = new File(monthDir, dayPath);
		checkFile(dayDir, true, true, true);
		return dayDir;
	}

	/**
	 * Computes an file name consisting of prefix and the given date.
	 * @param dir File
	 * @param prefix String
	 * @param ext String file name extension
	 * @param date Date
	 * @return File pointing to dir/prefix-HH_mm_ss followed by ext
	 * @throws ITUException
	 */
	public static File getTimeFile(final File dir, final String prefix, final String ext, final Date date) throws ITUException {
		StringBuffer buf = new StringBuffer();
		buf.append(prefix);
		buf.append("-");
		String timeString = null;
		// "HH" is the 24-hour clock, so 01:05:09 and 13:05:09 give different names.
		timeString = new SimpleDateFormat("HH").format(date);
		buf.append(timeString);
		buf.append("_");
		timeString = new SimpleDateFormat("mm").format(date);
		buf.append(timeString);
		buf.append("_");
		timeString = new SimpleDateFormat("ss").format(date);
		buf.append(timeString);
		// ext is appended as is, so it must contain its own dot.
		buf.append(ext);
		File retVal = new File(dir, buf.toString());
		_logger.debug("getTimeFileName: " + retVal.getAbsolutePath());
		return retVal;
	}
}
