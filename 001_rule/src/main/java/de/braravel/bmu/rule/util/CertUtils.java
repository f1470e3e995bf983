/*
 * Parses X.509 certificates from bytes, streams or Base64 text through the Bouncy Castle provider.
 * It reads the common name of a certificate's subject or issuer, extracts an OCSP URL from the
 * Authority Information Access extension, and copies key entries from a PKCS12 keystore into a new
 * JKS file. The byte and Base64 parsers both end in the stream parser. The subject and issuer
 * readers share one name parser that tries two string forms of the distinguished name. All methods
 * are static and keep no state besides the logger.
 */
package de.braravel.bmu.rule.util;

import de.braravel.bmu.rule.error.BMUException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;

/**
 * Hilfsklasse für Zertifikate
 */
public final class CertUtils {
	private static final Log LOGGER = LogFactory
			.getLog(CertUtils.class);

	private CertUtils() {
	}

	/**
	 * Wraps the bytes in a stream for the stream overload, so an empty Base64 decode also ends in
	 * the IllegalArgumentException here.
	 */
	public static X509Certificate getX509Certificate(byte[] certData)
			throws CertificateException, NoSuchProviderException {
		if (certData == null || certData.length == 0) {
			throw new IllegalArgumentException(
					"certData must not be null or empty");
		}
		return getX509Certificate(new ByteArrayInputStream(certData));
	}

	public static X509Certificate getX509Certificate(InputStream inStream)
			throws CertificateException, NoSuchProviderException {
		if (inStream == null) {
			throw new IllegalArgumentException("inStream must not be null");
		}
		X509Certificate x509Cert = null;
		// Asks for the provider named "BC", so a NoSuchProviderException follows when Bouncy
		// Castle is not registered.
		Certificate cert = CertificateFactory.getInstance("X.509",
				"BC").generateCertificate(inStream);
		// A parsed certificate of another type yields null with a warning, not an exception, so
		// callers must check for null.
		if (cert instanceof X509Certificate) {
			x509Cert = (X509Certificate) cert;
		} else {
			LOGGER.warn("Certificate is not of type 'X509Certificate'.");
		}
		return x509Cert;
	}

	public static X509Certificate getX509CertificateFromBase64(String certBase64)
			throws CertificateException, NoSuchProviderException {
		if (certBase64 == null || certBase64.equals("")) {
			throw new IllegalArgumentException(
					"certBase64 must not be null or empty");
		}
		return getX509Certificate(Base64.decodeBase64(certBase64));
	}

	/**
	 * Returns the value of the first CN in the name, or null when neither string form parses or
	 * neither holds a CN.
	 */
	private static String getCN(X500Principal x500Principal) {
		String cn = null;
		String nameRFC1779 = x500Principal.getName(X500Principal.RFC1779);
		String nameRFC2253 = x500Principal.getName(X500Principal.RFC2253);

		LOGGER.debug("RFC1779 formatted distinguished name: " + nameRFC1779);
		LOGGER.debug("RFC2253 formatted distinguished name: " + nameRFC2253);
		
		// first use RFC1779
		X500Name x500Name = null;
		try {
			LOGGER.debug("trying RFC1779 formatted distinguished name");
			x500Name = new X500Name(nameRFC1779);
		} catch (Exception e) {
			LOGGER.debug("Error initializing X500Name with RFC1779 formatted name", e);
		} 
		// The RFC2253 form is tried both when the RFC1779 form fails to parse and when it parses
		// but shows no CN.
		if (x500Name == null || x500Name.getRDNs(BCStyle.CN).length == 0) {
			//if that failed use RFC2253
			try {
				LOGGER.debug("trying RFC2253 formatted distinguished name");
				x500Name = new X500Name(nameRFC2253);
			} catch (Exception e) {
				LOGGER.error("Error initializing X500Name with RFC2253 formatted name", e);
				return null;
			}
		} 
		// CN found? Take first CN.
		RDN[] rdn = x500Name.getRDNs(BCStyle.CN);
		if (rdn.length == 0) {
			LOGGER.error("No CN found in X.500 distinguished name");
			return null;
		}
		else {
			// Only the first attribute of the first CN RDN is taken, so a multi-valued or repeated
			// CN gives just that one value.
			cn = rdn[0].getFirst().getValue().toString();
		}
		LOGGER.debug("CN="+cn);
		return cn;
	}

	/**
	 * Returns null, not an exception, when the subject has no CN.
	 */
	public static String getSubjectCN(X509Certificate x509Cert) throws BMUException {
		if (x509Cert == null) {
			throw new IllegalArgumentException(
					"x509Cert must not be null or empty");
		}
		X500Principal x500Principal = x509Cert.getSubjectX500Principal();
		String cn = getCN(x500Principal);
		LOGGER.debug("<getSubjectCN> cn="+cn);
		return cn;
	}

	public static String getIssuerCN(X509Certificate x509Cert) throws BMUException {
		if (x509Cert == null) {
			throw new IllegalArgumentException(
					"x509Cert must not be null or empty");
		}
		X500Principal x500Principal = x509Cert.getIssuerX500Principal();
		String cn = getCN(x500Principal);
		LOGGER.debug("<getIssuerCN> cn="+cn);
		return cn;
	}
	
	/**
	 * Reads the Authority Information Access extension. Only its first AccessDescription with the
	 * OCSP access method is examined, and within it the first tagged object. Any other shape
	 * yields null.
	 */
	public static String getOcspUrl(X509Certificate certificate) throws Exception {
		// The extension value is DER octets wrapping the AIA sequence, which parseExtensionValue
		// unwraps before the sequence is inspected.
		byte[] octetBytes = certificate.getExtensionValue(Extension.authorityInfoAccess.getId());
		DLSequence dlSequence = null;
		ASN1Encodable asn1Encodable = null;
		try {
			ASN1Primitive fromExtensionValue = JcaX509ExtensionUtils.parseExtensionValue(octetBytes);
			if (fromExtensionValue instanceof DLSequence) {
				dlSequence = (DLSequence) fromExtensionValue;
			} else {
				return null;
			}
			for (int i = 0; i < dlSequence.size(); i++) {
				asn1Encodable = dlSequence.getObjectAt(i);
				if (asn1Encodable instanceof DLSequence
						&& AccessDescription.id_ad_ocsp.equals(((DLSequence) asn1Encodable).getObjectAt(0))) {
					break;
				}
				// Clearing the candidate after each miss means it is non-null after the loop only
				// when the break found an OCSP AccessDescription.
				asn1Encodable = null;
			}
			if (asn1Encodable instanceof DLSequence) {
				dlSequence = (DLSequence) asn1Encodable;
			} else {
				return null;
			}
			// If no element is tagged, the candidate stays as the last element, so the check below
			// yields null.
			for (int i = 0; i < dlSequence.size(); i++) {
				asn1Encodable = dlSequence.getObjectAt(i);
				if (asn1Encodable instanceof ASN1TaggedObject) {
					break;
				}
			}
			if (asn1Encodable instanceof ASN1TaggedObject) {
				ASN1TaggedObject taggedObject = (ASN1TaggedObject) asn1Encodable;
				byte[] encoded = taggedObject.getEncoded();
				if (taggedObject.getTagNo() == GeneralName.uniformResourceIdentifier) {
					// The encoding is one tag byte, one length byte, then the URI bytes. For
					// example, 0x86 0x05 followed by five bytes gives tag number 6 and a
					// five-character string.
					int len = encoded[1];
					return new String(encoded, 2, len);
				}
				return null;
			} else {
				return null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Convert a keystore from .p12 to .jks.
	 * @param jksFile new jks-format KeyStore File
	 * @param p12File old p12-format Keystore File
	 * @param pw password for both key stores
	 */
	public static void convertP12ToJks(File jksFile, File p12File, char [] pw) throws BMUException {
		try {
			KeyStore p12 = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(p12File)) {
				p12.load(in, pw);
			}
			KeyStore jks = KeyStore.getInstance("JKS");
			// Loading with null creates an empty keystore, which setKeyEntry needs before any
			// entry can be added.
			jks.load(null, null);
			for (String alias: Collections.list(p12.aliases())) {
    			// Only key entries are copied. Trusted-certificate-only entries of the PKCS12 file
    			// are left out of the JKS file.
    			if (p12.isKeyEntry(alias)) {
	    			Key key  		= p12.getKey(alias, pw);
	    			Certificate[] chain = p12.getCertificateChain(alias);
	    			// The same password protects each copied key and the stored JKS file, just as
	    			// it opened the PKCS12 file.
	    			jks.setKeyEntry(alias, key, pw, chain);
    			}
			}
			// Any failure in loading, copying or writing is logged and wrapped in a BMUException
			// naming the target JKS path.
			try (FileOutputStream out = new FileOutputStream(jksFile)) {
				jks.store(out, pw);
			}
		} catch (Exception e) {
			LOGGER.error("Fehler beim Umwandeln des KeyStore " + jksFile.getAbsolutePath(), e);
			throw new BMUException("Fehler beim Umwandeln des KeyStore " + jksFile.getAbsolutePath(), e);
		}
	}
}
