/*
 * Packs files into ZIP archives, unpacks them, and opens a single entry for reading; it also
 * writes password-protected archives through zip4j. doZip writes entries with the JDK
 * ZipOutputStream, renaming entries whose names repeat and optionally making entry names relative
 * to per-file root directories. unZip streams an archive entry by entry, rejects entries that
 * would land outside the target directory, and retries opening locked output files.
 * getEntryInputStream hands the open archive stream to the caller, positioned at the requested
 * entry. zipProtect adds existing files with ZIP_STANDARD encryption and no compression.
 */
package de.prinelix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ZipUtils{
	private static final Logger _logger = LogManager.getLogger(ZipUtils.class);

	/**
	 * Writes every path in filePathes as one entry, in array order, and returns true only if all
	 * entries were written and the stream closed without an IOException. With create=true any
	 * existing archive is deleted first; with create=false the archive must already exist, but it
	 * is then overwritten rather than appended to, because the FileOutputStream truncates it.
	 */
	public static boolean doZip(String zipFilePath, String[] filePathes, String[] rootPathes, boolean create){
		_logger.debug("<doZip> start, zipFilePath=" + zipFilePath + ", filePathes=" + filePathes + ", rootPathes=" + rootPathes +", create=" + create);

		boolean retVal = false;
		// Copy buffer shared by all entries; file contents move through it in chunks of at most
		// 1024 bytes.
		byte[] buf = new byte[1024];
		File zipFile = new File(zipFilePath);
		ZipOutputStream out = null;
		FileInputStream in = null;

		try{
			// Exists and create: delete it, or fail if deletion fails. Exists and not create: fall
			// through and overwrite. Missing and not create: fail. Missing and create: fall
			// through and create.
			if (zipFile.exists()){
				if (create && !FileUtil.deleteFile(zipFile)){
					_logger.error("Datei kann nicht gelöscht werden: " + zipFile.getAbsolutePath());
					return false;
				}
			}else{
				if (!create){
					_logger.error("Datei nicht gefunden: " + zipFile.getAbsolutePath());
					return false;
				}

			}

			_logger.debug("creating zip-file: " + zipFile.getAbsolutePath());

			out = new ZipOutputStream(	new FileOutputStream(zipFile));

			String indexedName;

			String zipEntryPath;
			String zipEntryName;
			File   zipEntry;

			String baseDirPath;
			File   baseDir;

			int    num;
			int    dotPos;
			// Maps each base entry name to the highest index used for it so far, so repeated names
			// can be numbered.
			Map<String, Integer> nameMap = new HashMap<String, Integer>(); 

			for (int i = 0; i < filePathes.length; i++){
				zipEntryPath = filePathes[i];
				zipEntry = new File(zipEntryPath);

				// A missing input aborts the whole call, but entries already written stay in the
				// closed, partial archive.
				if (!zipEntry.exists()){
					_logger.error("Datei nicht gefunden: " + zipEntry.getAbsolutePath());
					out.close();
					return false;
				}

				zipEntryName = zipEntry.getName();

				baseDirPath = null;
				// When rootPathes is null or shorter than filePathes, the remaining files keep
				// only their plain file name, without directories.
				if (rootPathes != null && rootPathes.length > i){
					baseDirPath = rootPathes[i];
				}

				if (baseDirPath != null && baseDirPath.length() > 0){
					baseDir = new File(baseDirPath);
					// The prefix test uses the absolute root path, so a relative root is cut by the
					// length of its absolute form.
					if (baseDir.exists() && zipEntryPath.startsWith(baseDir.getAbsolutePath())){
						// Example: root "/data" and file "/data/sub/a.txt" give the entry name
						// "/sub/a.txt", with the leading separator kept.
						zipEntryName = zipEntryPath.substring(baseDir.isAbsolute() ? baseDirPath.length() : baseDir.getAbsolutePath().length());
					}
				}

				in = new FileInputStream(zipEntry);

				indexedName = zipEntryName;
				num = 0;
				// Example: three inputs named "a.txt" become "a.txt", "a(1).txt" and "a(2).txt". A
				// name without a dot, or one whose only dot is its first character, gets the
				// suffix at the end, as in "README(1)".
				if (nameMap.keySet().contains(zipEntryName)){
					num = nameMap.get(zipEntryName).intValue() + 1;
					dotPos = zipEntryName.lastIndexOf('.');
					if (dotPos > 0){
						indexedName = zipEntryName.substring(0, dotPos) +
								"(" + num + ")" +
								zipEntryName.substring(dotPos);
					}else{
						indexedName = zipEntryName + "(" + num + ")";
					}
				}
				// The index is stored under the base name, not the indexed one, so the next
				// duplicate counts on from it.
				nameMap.put(zipEntryName, num);

				out.putNextEntry(new ZipEntry(indexedName));

				int len;
				// Stops when read returns -1 at end of file, or 0 (which a non-empty buffer does
				// not yield for a FileInputStream).
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}

				out.closeEntry();
				in.close();
				_logger.debug("zip entry added: " + indexedName);
			}		

			out.close();
			retVal = true;
		}
		catch (IOException e){
			_logger.error("error writing zip-file: " +
					zipFile.getAbsolutePath(), e);
		}
		finally{
			// after a failure both streams are still open; closing a closed stream does nothing
			try{
				if (in != null) in.close();
				if (out != null) out.close();
			}catch (IOException e){
				_logger.error("error closing zip-file: " + zipFile.getAbsolutePath(), e);
			}
		}

		_logger.debug("<doZip> end (result=" + retVal + ").");
		return retVal;
	}


	/**
	 * Extracts every entry into outDir, or only the entry whose name equals entryName when that is
	 * not null. It returns false if any entry was rejected or could not be written, or if an
	 * exception stopped the run. Existing files are replaced only when overwrite is true;
	 * otherwise they are skipped with a warning, and that skip does not change the result.
	 */
	public static boolean unZip(File zipFile, File outDir, String entryName, boolean overwrite){
		_logger.debug("<unZip> start, zipFile=" + zipFile.getAbsolutePath() + ", outFile=" + outDir.getAbsolutePath() +", entryName=" + entryName + ", overwrite=" + overwrite);

		boolean retVal = true;
		byte[] buf = new byte[1024];

		try (ZipInputStream zis =
					new ZipInputStream(new FileInputStream(zipFile))) {
			ZipEntry entry = zis.getNextEntry();
			while (entry != null) {
				if (entryName != null && !entryName.equals(entry.getName())){
					entry = zis.getNextEntry();
					continue;
				}

				File outFile = new File(	outDir,
						entry.getName());
				// Entry names such as "../x" or absolute paths could resolve outside outDir. Such
				// entries are skipped, and the result is marked failed.
				if (!isInsideDir(outDir, outFile)){
					_logger.error("entry outside of target dir: " + entry.getName());
					retVal = false;
					entry = zis.getNextEntry();
					continue;
				}
				if (!entry.isDirectory()){
					if (outFile.exists()){
						if (overwrite){
							if(FileUtil.deleteFile(outFile)){
								_logger.debug("file deleted: " + outFile.getAbsolutePath());
							}else{
								_logger.error("error deleting file: " + outFile.getAbsolutePath());
								retVal = false;
								entry = zis.getNextEntry();
								continue;
							}
						}else{
							_logger.warn("file already exists: " + outFile.getAbsolutePath());
							entry = zis.getNextEntry();
							continue;
						}
					}

					_logger.debug("extracting '" + entry.getName() + "' to '" + outFile.getAbsolutePath());

					FileOutputStream fos = null;
					// Archives may omit explicit directory entries, so parent directories of each
					// file are created on demand.
					outFile.getParentFile().mkdirs();

					// the target file may be locked for a short time, so opening is retried
					int retryCount = 0;
					// The stream is opened at most five times. Failures on attempts 0 to 3 wait
					// 100 ms each, about 400 ms in total, and the fifth failure rethrows, so fos
					// is non-null after this loop.
					while (retryCount < 5){
						boolean ioException = false;
						try{
							fos = new FileOutputStream(outFile);
							break;
						}catch(IOException e){
							ioException = true;
							if (retryCount < 4){
								_logger.debug("failed to open output stream, retryCount: " + retryCount);
								try{
									Thread.sleep(100);
								}catch(InterruptedException e1){
									_logger.error("Interrupted !!",e1);
								}
							}else{
								_logger.error("Error opening output stream in last try");
								throw e;
							}
						}
						if (ioException){
							retryCount++;
						}
					}

					int len;
					try{
						// ZipInputStream.read returns -1 at the end of the current entry, so this
						// copies exactly one entry's bytes.
						while ((len = zis.read(buf)) > 0) {
							fos.write(buf, 0, len);
						}
					}finally{
						fos.close();
					}
				}else{
					// A directory entry succeeds if the directory already exists or can be
					// created. A plain file already at that path counts as a failure.
					if (outFile.exists()){
						if (!outFile.isDirectory()){
							_logger.error("file already exists: " + outFile.getAbsolutePath());
							retVal = false;
						}
					}else{
						if (!outFile.mkdirs()){
							retVal = false;
						}
					}
				}

				entry = zis.getNextEntry();
			}
			zis.close();
		}
		catch (Exception ex){
			_logger.error("error extracting zip file: " +
					zipFile.getAbsolutePath(), ex);
			retVal = false;
		}

		return retVal;
	}



	/**
	 * Compares canonical paths, which resolve "..", "." and symbolic links, so a name like
	 * "a/../../x" is judged by where it really points.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException{
		String dirPath = dir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// Appending the separator keeps a sibling such as "/out2/f" from passing for dir "/out". A
		// root path like "/" already ends with it.
		String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
		return filePath.equals(dirPath) || filePath.startsWith(prefix);
	}

	/**
	 * Convenience form that extracts all entries.
	 */
	public static boolean unZip(File zipFile, File outDir, boolean overwrite){
		_logger.debug("<unZip> start (" +
				zipFile.getAbsolutePath() + ", " +
				outDir.getAbsolutePath() + ", " +
				overwrite + ")..");
		return unZip(zipFile, outDir, null, overwrite);
	}

	/**
	 * Returns the archive's ZipInputStream positioned at the first entry named entryName, so reads
	 * return only that entry's bytes. The caller must close it. Returns null if no entry matches
	 * or an error occurs, in which case the stream is already closed.
	 */
	public static InputStream getEntryInputStream(File zipFile, String entryName){
		_logger.debug("<hasEntry> zipFile=" + zipFile.getAbsolutePath() + ", entryName=" + entryName);

		InputStream is = null;

		ZipInputStream zis = null;
		try {
			zis =
					new ZipInputStream(new FileInputStream(zipFile));
			ZipEntry entry = zis.getNextEntry();
			while (entry != null) {
				// Exact, case-sensitive match on the full entry path.
				if (entry.getName().equals(entryName)){
					is = zis;
					break;
				}
				entry = zis.getNextEntry();
			}
		} catch (Exception ex) {
			_logger.error("error extracting zip file: " +
					zipFile.getAbsolutePath(), ex);
		}
		// the archive stays open only when it is handed to the caller
		if (is == null && zis != null) {
			try {
				zis.close();
			} catch (IOException e) {
				_logger.error("error closing zip file: " + zipFile.getAbsolutePath(), e);
			}
		}

		return is;
	}


	/**
	 * Erzeugt ein passwortgeschütztes ZIP-Archiv
	 * mit mehreren Dateien.
	 *
	 * @param zipFileName
	 *            Name des zu erstellenden Archivs
	 * @param files
	 *            Dateien, die hinzugefügt werden sollen
	 * @param password
	 *            Passwort für das Archiv
	 */
	public static boolean zipProtect(String zipFileName, List<File> files,
                                     char[] password) {
    	boolean retVal = false;
    	try{
            //ZipParameters erzeugen
            ZipParameters zipParameters = new ZipParameters();

            //Verschluesselung aktivieren
            //pw wird zum verschluesseln benötigt
            zipParameters.setEncryptFiles(true);
            //Keine Komprimierung
            zipParameters.setCompressionLevel(CompressionLevel.NO_COMPRESSION);
            zipParameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);

            //ZIP-Datei erzeugen
            //pw wird bei der Erzeugung benötigt
            ZipFile zipFile = new ZipFile(zipFileName, password);

    		//Dateien dem Archiv hinzufügen
            for (File f : files) {
                // Missing files are only logged and skipped; the archive is still written and the
                // method still returns true.
                if (f.exists()) {
                	zipFile.addFile(f, zipParameters);
    				_logger.debug("File added: "+ f.getAbsolutePath());

                } else {
    				_logger.warn("Datei nicht vorhanden: "+ f.getAbsolutePath());
                }
            }
            zipFile.close();
            // Reached only if every addFile call and the close succeeded. Any exception leaves
            // false.
            retVal = true;
    	}catch(Exception e){
    		_logger.error("Fehler beim Erstellen des passwortgeschützten Archivs: "+ zipFileName, e);
    	}

		return retVal;
    }
}
