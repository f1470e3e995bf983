/*
 * Gathers, for one signed file, its name, absolute path, size and MD5 checksum with the signature
 * data: ID, value, signer CN, validity and a signing time formatted as dd.MM.yyyy HH:mm:ss. Each
 * constructor fills these fields once, and the getters and toString only read them. The first
 * constructor reads everything from a signature element and verifies it. The second takes ID,
 * value and CN, verifies by ID against a DOM document and stamps the current time. The third
 * records a PDF signature whose validity and date are supplied. When the file is missing, only the
 * type and passed-in values are set, and a failure inside a try block leaves the later fields at
 * their defaults.
 */
package de.prinelix.xmlsec;

import de.braravel.bmu.rule.BMUDokument;
import de.braravel.bmu.rule.util.CertUtils;
import de.braravel.bmu.rule.xmlsec.XmlSecFassade;
import de.prinelix.bmu.BmuNamespaceContext;
import de.prinelix.util.MD5Helper;
import de.prinelix.xml.XPathFacade;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.xml.bind.DatatypeConverter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Informationen zu Signatur und Datei
 */
public class FileSignInfo {
	static { BmuNamespaceContext.getNamespaceContext(); } // installs the ds and xades prefixes in XPathFacade
	private static final Logger _logger = LogManager.getLogger(FileSignInfo.class);
	
	/**
	 * Only reported by getChecksumMethod. Each constructor computes the checksum with MD5Helper,
	 * so the two must change together.
	 */
	private static final String CHECKSUM_METHOD = "MD5";
	
	/**
	 * XML is set by the two constructors that take signature data, PDF by the one that takes a
	 * ready validity flag and date.
	 */
	public enum FileType {
		XML, PDF
	};
	
	private String _sigID;
	private String _sigValue;
	private String _sigSubjectName;
	private String _fileName;
	private String _filePath;
	private long _fileSize;
	private String _checksum;
	/**
	 * Defaults to false, which is also what remains when verification is skipped or throws.
	 */
	private boolean _sigValid;
	/**
	 * Set only by the element-based constructor, and only when the file exists.
	 */
	private String _sigNodeName;
	/**
	 * Text in the pattern dd.MM.yyyy HH:mm:ss, rendered in the JVM default time zone; null when no
	 * time could be determined.
	 */
	private String _signingTime;
	
	private FileType _fileType;
	
	/**
	 * 
	 * @param xmlFile
	 * @param doc BMUDokument-Instanz der Datei
	 * @param sigElem Signature-XML-Element
	 */
	public FileSignInfo(File xmlFile, BMUDokument doc, Element sigElem, String sigNodeName) {
		_fileType = FileType.XML;
		if (xmlFile.exists()) {
			_fileName = xmlFile.getName();
			_filePath = xmlFile.getAbsolutePath();
			_fileSize = xmlFile.length();
			
			_sigNodeName = sigNodeName;
			_sigID = sigElem.getAttribute("Id");
			// These two lookups sit outside the try block, so an element without SignatureValue or
			// X509Certificate makes item(0) null and the constructor throws instead of logging.
			_sigValue = sigElem.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "SignatureValue").item(0).getTextContent();
			String x509Cert = sigElem.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "X509Certificate").item(0).getTextContent();
			
			try {
				//Ermitteln des Signaturzeitpunktes
				String sts = XPathFacade.getInstance().evaluate(sigElem,
						"ds:Object/xades:QualifyingProperties/xades:SignedProperties/xades:SignedSignatureProperties/xades:SigningTime");

				if (sts != null) {
					// parseDateTime accepts the xs:dateTime lexical form including an offset, and
					// formatting then converts the instant to the local zone. A null XPath result
					// leaves _signingTime null.
					Calendar cal = DatatypeConverter.parseDateTime(sts);
			    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
					_signingTime = sdf.format(cal.getTime());
				}
				
				// The steps run in order inside one try: if decoding the certificate fails, the
				// checksum and validity are never computed and stay null and false.
				_sigSubjectName = CertUtils.getSubjectCN( CertUtils.getX509CertificateFromBase64(x509Cert));
				_checksum = MD5Helper.getMD5FromFile(xmlFile.getAbsolutePath());
				_sigValid = XmlSecFassade.getInstance().verifySignatureApache(sigElem);
			} catch (Exception e) {
				_logger.error("Fehler beim Verarbeiten der Signatur: " + _sigID, e);
			}
		} else {
			_logger.error("Datei exisitiert nicht: " + xmlFile.getAbsolutePath());
		}		
	}
	
	/**
	 * 
	 * @param sigID Signature-ID
	 * @param sigValue SignatureValue-Wert (optional)
	 * @param sigSubjectName Subject-CN
	 * @param signedFile signierte Datei
	 * @param doc
	 */
	public FileSignInfo(String sigID, String sigValue, String sigSubjectName, File signedFile, Document doc) {
		_fileType = FileType.XML;
		_sigID = sigID;
		_sigValue = sigValue;
		_sigSubjectName = sigSubjectName;
		if (signedFile.exists()) {
			_fileName = signedFile.getName();
			_filePath = signedFile.getAbsolutePath();
			_fileSize = signedFile.length();
			try {
				_checksum = MD5Helper.getMD5FromFile(signedFile.getAbsolutePath());
				// Without an ID no verification is attempted and _sigValid stays false.
				if (_sigID != null)
					_sigValid = XmlSecFassade.getInstance().verifySignature(doc, _sigID);
				//Ermitteln des Signaturzeitpunktes
			  SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
				// The recorded time is when this object is built, not a time read from the
				// document.
				_signingTime = sdf.format(new Date());
			} catch (Exception ex) {
				_logger.error("Fehler beim Verarbeiten der Signatur: " + _sigID, ex);
			}
		} else {
			_logger.error("Datei exisitiert nicht: " + signedFile.getAbsolutePath());
		}
	}
	
	public FileSignInfo(String sigID, boolean sigValid, String sigSubjectName, 
			File signedFile, Date signDate) { 
		// Validity comes from the caller and nothing is verified here; no signature value or node
		// name exists for this type.
		_fileType = FileType.PDF;
		_sigID = sigID;
		_sigSubjectName = sigSubjectName;
		_sigValid = sigValid;
		_sigValue = null;
		_sigNodeName = null;
		if (signedFile.exists()) {
			_fileName = signedFile.getName();
			_filePath = signedFile.getAbsolutePath();
			_fileSize = signedFile.length();
			try {
				_checksum = MD5Helper.getMD5FromFile(signedFile.getAbsolutePath());
				SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
				_signingTime = sdf.format(signDate);
			} catch (Exception ex) {
				_logger.error("Fehler beim Verarbeiten der Signatur: " + _sigID, ex);
			}
		}
		else {
			_logger.error("Datei exisitiert nicht: " + signedFile.getAbsolutePath());
		}
	}
	
	/**
	 * Returns the enum constant name, "XML" or "PDF".
	 */
	public String getType() {
		return _fileType.toString();
	}
	public String getSigID() {
		return _sigID;
	}
	public String getSigValue() {
		return _sigValue;
	}
	public String getSigSubjectName() {
		return _sigSubjectName;
	}
	public String getFileName() {
		return _fileName;
	}
	public String getFilePath() {
		return _filePath;
	}
	public long getFileSize() {
		return _fileSize;
	}
	public String getChecksum() {
		return _checksum;
	}
	
	public String getChecksumMethod() {
		return CHECKSUM_METHOD;
		
	}
	
	public boolean getSigValid() {
		return _sigValid;
	}
	public String getSigNodeName() {
		return _sigNodeName;
	}
	
	public String getSigningTime() {
		return _signingTime;
	}
	
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("\n<FileSignInfo>");
		buf.append("\nDocument-Typ: ");buf.append(_fileType);
		buf.append("\nSignature-ID: ");buf.append(_sigID);
		// The value line is left out when no signature value is held, which is always the case for
		// PDF entries.
		if (_sigValue != null) {
			buf.append("\nSignature-Value: \n");buf.append(_sigValue);
		}
		buf.append("\nFile-Name: ");buf.append(_fileName);
		buf.append("\nFile-Path: ");buf.append(_filePath);
		buf.append("\nFile-Size: ");buf.append(_fileSize);				
		buf.append("\nPrüfsumme (MD5): ");buf.append(_checksum);	
		buf.append("\nSignatur ist gültig: ");buf.append(_sigValid);	
		buf.append("\nSignaturzeitpunkt: ");buf.append(_signingTime);	
		buf.append("\nName des Unterzeichners: ");buf.append(_sigSubjectName);
		return buf.toString();
	}

}
