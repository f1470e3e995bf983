package de.prinelix.xmlsec;

import de.braravel.bmu.rule.xmlsec.XmlSecFassade;
import de.braravel.bmu.rule.xpath.XPathFassade;
import de.prinelix.xml.DateToXsdDatetimeFormatter;
import de.prinelix.xml.XmlUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.crypto.dsig.DigestMethod;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.keys.content.X509Data;
import org.apache.xml.security.signature.ObjectContainer;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.transforms.params.XPath2FilterContainer;
import org.apache.xml.security.utils.Constants;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlSecSignFassade {

	/** Instanz von Logger */
	private static final Logger _logger = LogManager.getLogger(XmlSecSignFassade.class);

	/**
	 * Prefix for ds elements created by hand inside XAdES content; the namespace comes from
	 * Constants.SignatureSpecNS.
	 */
	private static final String DSIG_PREFIX = "ds";
	private static final String XAdES_NS = "http://uri.etsi.org/01903/v1.3.2#";
	private static final String XAdES_NS_PREFIX = "xades";
	private static final String XAdES_QualProps = XAdES_NS_PREFIX + ":" + "QualifyingProperties";
	private static final String XAdES_Target = "Target";
	private static final String XAdES_SignedProps = XAdES_NS_PREFIX + ":" + "SignedProperties";
	private static final String XAdES_SignedSigProps = XAdES_NS_PREFIX + ":" + "SignedSignatureProperties";
	private static final String XAdES_SigningTime = XAdES_NS_PREFIX + ":" + "SigningTime";
	private static final String XAdES_SigningCert = XAdES_NS_PREFIX + ":" + "SigningCertificate";
	private static final String XAdES_SigningCertV2 = XAdES_NS_PREFIX + ":" + "SigningCertificateV2";
	private static final String XAdES_SignedDataObjectProperties = XAdES_NS_PREFIX + ":" + "SignedDataObjectProperties";
	private static final String XAdES_DataObjectFormat = XAdES_NS_PREFIX + ":" + "DataObjectFormat";
	private static final String XAdES_IssuerSerial = XAdES_NS_PREFIX + ":" + "IssuerSerial";
	private static final String XAdES_IssuerSerialV2 = XAdES_NS_PREFIX + ":" + "IssuerSerialV2";
	private static final String XAdES_REFERENCE_TYPE = "http://uri.etsi.org/01903#SignedProperties";

	/**
	 * here() is the XPath node of the transform itself; ancestor::*[6] climbs from it through
	 * XPath, Transform, Transforms, Reference, SignedInfo and Signature to the element the
	 * signature was appended to. Nesting the signature deeper or shallower changes which element
	 * is covered.
	 */
	public static final String SIGNATURE_XPATH_INTERSECT = "here()/ancestor::*[6]";
	/**
	 * Removes every direct child ds:Signature of the signed element, so signatures already present
	 * (and this one) are left out of the digest and further signatures can be appended later.
	 */
	public static final String SIGNATURE_XPATH_SUBTRACT = SIGNATURE_XPATH_INTERSECT
			+ "/*[namespace-uri()='http://www.w3.org/2000/09/xmldsig#' and local-name()='Signature']";
	public static final String SIGNATURE_XPATH_SUBTRACT_INCLUDE_FIRSTSIG = "here()/ancestor::*[5]/following-sibling::"
			+ "*[namespace-uri()='http://www.w3.org/2000/09/xmldsig#' and local-name()='Signature']";

	public static final byte[] HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>".getBytes();

	private static XmlSecSignFassade _theInstance = null;

	// ISSUE: wieso ist das hier nicht statisch ??
	// Zertifikat für tSysAdapter-Signaturen
	private X509Certificate _cert = null;

	// Privater Key für tSysAdapter-Signaturen
	private PrivateKey _pk = null;

	// Privater Key für tSysAdapter-Signaturen (ITU erstellte Signatur)
	private KeyStore.PrivateKeyEntry _pke = null;

	// wenn true wird Signatur nach eIDAS-Richtlinie erzeugt
	private boolean _eIDASFormat = true;

	// Referenz auf XmlSec ErzeugungsSingleton
	private XmlSecFassade _xmlSecFassade = null;

	/**
	 * Singleton, private Konstruktor
	 */
	private XmlSecSignFassade()
	{
	}

	/**
	 * Singleton static getInstance()
	 */
	public static synchronized XmlSecSignFassade getInstance()
	{
		// A failed init resets to null, so the next call retries.
		if (_theInstance == null)
		{
			_theInstance = new XmlSecSignFassade();
			if (_theInstance.init() == false)
			{
				_logger.error("Fehler beim Initialisieren von XmlSec");
				_theInstance = null;
			}
		}

		return _theInstance;
	}

	/**
	 * 
	 * Liefert true zurück, wenn mit _eIDASFormat gesetzt wurde, dass Signaturen
	 * nach eIDAS-Richtlinie erzeugt werden.
	 * 
	 * @return Wahrheitswert
	 */
	public boolean isUsingEIDASFormat()
	{
		return _eIDASFormat;
	}

	/**
	 * Benutze mit Signatur-Erzeugung eIDAS oder ursprüngliche ITU-Signatur
	 *
	 * @param eIDASFormat
	 */
	public void setUseEIDASFormat(boolean eIDASFormat)
	{
		_eIDASFormat = eIDASFormat;
	}

	/**
	 * Initialisiert die Klasse XmlSecSignFassade und nutzt dabei XmlSecFassade.
	 * Ladet auch Zertifikat und ist vorbereitet für das Signieren von Daten.
	 */
	public synchronized boolean init()
	{
		boolean binitialized = true;

		// Default
		System.setProperty("org.apache.xml.security.ignoreLineBreaks", "true");
	    //Init XMLSec
		_xmlSecFassade = XmlSecFassade.getInstance();
		
		// Signatur-Infos laden
		try
		{
			loadSignInfos();
		}
		catch (XmlSecException e)
		{
			_logger.error("Fehler beim Laden der Zertifikatsinformationen");
			binitialized = false;
		}

		return binitialized;
	}

	/**
	 * Ladet Zertifikat, mit dem Daten signiert werden sollen.
	 */
	protected synchronized void loadSignInfos() throws XmlSecException
	{
		// A missing keystore file is not an error: init still succeeds and signing fails later
		// with "Kein Zertifikat" until sign infos are set.
		File ksFile = new File(System.getProperty("user.home"), "Asys/mbs.jks");
		if (ksFile.exists()) {
			KeyStoreAdapter ksa = KeyStoreAdapter.getInstance(ksFile, "<keystore-password>".toCharArray());
			if (ksa == null) {
				_logger.error("Fehler beim laden der Zertifikate");
				throw new XmlSecException("Fehler beim Laden des Keystore");
			}

			_cert = ksa.getCertificate("asys");
			_pke = ksa.getPrivateKeyEntry("asys", "<key-password>".toCharArray());

			// Initialisierung OK. Jetzt Signieren möglich.
			_logger.debug("Zertifikat und PrivateKey geladen.");
		}
		else {
			_logger.debug("Datei nicht gefunden: " + ksFile.getAbsolutePath());
		}
	}

	/**
	 * 
	 * Ladet Informationen für Signatur aus den Übergabeparameter.<br>
	 * 
	 * @param ksFile
	 *            , die Keystore-Datei.
	 * @param pw
	 *            , das Password für den Zugriff auf den Keystore.
	 * @return Wahrheitswert
	 * @throws XmlSecException
	 * @throws FileNotFoundException
	 */
	public boolean loadSignInfos(File ksFile, char[] pw) throws XmlSecException, FileNotFoundException
	{
		boolean retVal = false;

		if (ksFile.exists()) {
			// The stream opened here is handed to KeyStoreAdapter and not closed in this method.
			retVal = loadSignInfos(ksFile.getAbsolutePath().toLowerCase(), new FileInputStream(ksFile), pw);
		}

		return retVal;
	}

	/**
	 * 
	 * Ladet Informationen für Signatur aus den Übergabeparameter.<br>
	 * 
	 * @param ksName
	 *            , der Name des Keystores (Endung .p12/.pfx ergibt PKCS12, sonst JKS)
	 * @param in
	 *            , der Eingabestrom des Keystores
	 * @param pw
	 *            , das Password für den Zugriff auf den Keystore
	 * @return Wahrheitswert
	 * @throws XmlSecException
	 */
	public boolean loadSignInfos(String ksName, InputStream in, char[] pw) throws XmlSecException
	{
		String ksType = "JKS";
		String provider = "SUN";
		String alias = "asys";

		// Type is chosen from the name's suffix; the File overload lowercases the path first, so
		// ".P12" also counts. PKCS12 uses the BC provider and the keystore's own key alias, JKS
		// keeps the fixed alias "asys".
		if (ksName.endsWith(".p12") || ksName.endsWith(".pfx")) {
			ksType = "PKCS12";
			provider = "BC";
		}

		KeyStoreAdapter ksa = KeyStoreAdapter.getInstance(ksName, in, pw, ksType,
				provider);

		if ("PKCS12".equals(ksType)) {
			alias = ksa.getKeyAlias();
		}

		_cert = ksa.getCertificate(alias);
		_pke = ksa.getPrivateKeyEntry(alias, pw);

		return true;
	}

	/**
	 * Setzt das Zertifikat/privaten Schlüssel, mit dem die Daten signiert werden.
	 *
	 * @param cert Das zu setzende Zertifikat.
	 * @param pk   Der privater Schlüssel für das StartDocument.
	 */
	public void setSignInfos(X509Certificate cert, PrivateKey pk)
	{
		if ((cert == null) || (pk == null))
		{
			_logger.warn("Zertifikat und/oder privater Schlüssel sind ungültig!");
			return;
		}

		_logger.info("Setze Zertifikat und privaten Schlüssel zum signieren: "
				+ cert.getSubjectDN().getName());
		_cert = cert;
		_pk = pk;
		// Exactly one of _pk/_pke stays set so signApache picks the intended key; null arguments
		// leave the current state unchanged.
		_pke = null;
	}

	/**
	 * Setzt das Zertifikat/privaten Schlüssel, mit dem die Daten signiert werden.
	 *
	 * @param cert Das zu setzende Zertifikat.
	 * @param pk   Der privater Schlüssel für das StartDocument in einem PrivateKeyEntry.
	 */
	public void setSignInfos(X509Certificate cert, KeyStore.PrivateKeyEntry pk)
	{
		if ((cert == null) || (pk == null))
		{
			_logger.warn("Zertifikat und/oder privater Schlüssel sind ungültig!");
			return;
		}

		_logger.info("Setze Zertifikat und privaten Schlüssel zum signieren: "
				+ cert.getSubjectDN().getName());
		_cert = cert;
		_pke = pk;
		_pk = null;
	}

	/**
	 * Signiert ein Document (siehe XmlSecApache EnvelopedSignatureTransformation)
	 */
	public Document signiere(Document doc, String xPath, String xPathIntersect, String sigID) throws XmlSecException
	{

		if (doc == null) {
			throw new IllegalArgumentException("Document must not be null");
		}

		Document signedDoc = null;

		try {

			signedDoc = signApache(doc, xPath, sigID);
		}
		catch (Exception e) {
			_logger.error("error signing document", e);
			throw new XmlSecException("<signiere> Unerwarteter Fehler: " + e.getMessage(), e);
		}

		return signedDoc;
	}

	/**
	 * Signiert ein Document (siehe XmlSecApache Enveloped-Signatur)
	 */
	public Document signiere(Document doc, String xPath, String xPathIntersect, String sigID,
			X509Certificate cert, PrivateKey pk) throws XmlSecException
	{

		if (doc == null) {
			throw new IllegalArgumentException("Document must not be null");
		}

		Document signedDoc = null;

		// Verwendete Zertifikate / private Schlüssel sichern
		X509Certificate certOrg = _cert;
		// Both keys are saved, since setSignInfos(cert, pk) clears _pke.
		PrivateKey pkOrg = _pk;
		KeyStore.PrivateKeyEntry pkeOrg = _pke;

		// Signatur-Infos setzen
		if ((cert != null) && (pk != null)) {
			setSignInfos(cert, pk);
		}

		try {
			signedDoc = signApache(doc, xPath, sigID);

		}
		catch (Exception e) {
			_logger.error("error signing document", e);
			throw new XmlSecException("<signiere> Unerwarteter Fehler: " + e.getMessage(), e);
		}
		finally {
			// Ursprungszustand wiederherstellen
			if (certOrg != null) {
				_cert = certOrg;
				_pk = pkOrg;
				_pke = pkeOrg;
			}
		}

		return signedDoc;
	}

	/**
	 * Signiert ein Document (siehe XmlSecApache EnvelopedSignatureTransformation)
	 */
	public Document signiere(Document doc, String xPath, String xPathIntersect, String sigID,
			X509Certificate cert, KeyStore.PrivateKeyEntry pk) throws XmlSecException
	{

		if (doc == null) {
			throw new IllegalArgumentException("Document must not be null");
		}

		Document signedDoc = null;

		// Verwendete Zertifikate / private Schlüssel sichern
		X509Certificate certOrg = _cert;
		// Mirror case: setSignInfos with a PrivateKeyEntry clears _pk, so both keys are saved.
		PrivateKey pkOrg = _pk;
		KeyStore.PrivateKeyEntry pkeOrg = _pke;

		// Signatur-Infos setzen
		if ((cert != null) && (pk != null)) {
			setSignInfos(cert, pk);
		}

		try {
			signedDoc = signApache(doc, xPath, sigID);

		}
		catch (Exception e) {
			_logger.error("error signing document", e);
			throw new XmlSecException("<signiere> Unerwarteter Fehler: " + e.getMessage(), e);
		}
		finally {
			// Ursprungszustand wiederherstellen
			if (certOrg != null) {
				_cert = certOrg;
				_pk = pkOrg;
				_pke = pkeOrg;
			}
		}

		return signedDoc;
	}

	/**
	 * Erzeugt das <xades:Cert> XML Element mit der Struktur:
	 * <br>
	 * <code>
	 * <pre>
	 * <xades:Cert>
	 * 	<xades:CertDigest>
	 * 		<ds:DigestMethod Algorithm="http://www.w3.org/2001/04/xmlenc#sha256" />
	 * 		<ds:DigestValue>DigestOfTheCertificate</ds:DigestValue>
	 * 	</xades:CertDigest>
	 * 	<xades:IssuerSerialV2>Base64(DER(IssuerSerial))</xades:IssuerSerialV2> (eIDAS)
	 * 	| <xades:IssuerSerial>
	 * 		<ds:X509IssuerName>...</ds:X509IssuerName>
	 * 		<ds:X509SerialNumber>...</ds:X509SerialNumber>
	 * 	</xades:IssuerSerial>
	 * </xades:Cert>
	 * </pre>
	 * </code>
	 */
	private Element createXadesSigningCert(final Document doc) throws NoSuchAlgorithmException, CertificateEncodingException, NoSuchProviderException
	{
		Element cert = doc.createElementNS(XAdES_NS, XAdES_NS_PREFIX + ":" + "Cert");

		// <xades:CertDigest>
		Element certDigest = doc.createElementNS(XAdES_NS, XAdES_NS_PREFIX + ":" + "CertDigest");

		// <ds:DigestMethod Algorithm="..."/>
		Element digestMethod = doc.createElementNS(Constants.SignatureSpecNS, DSIG_PREFIX + ":" + "DigestMethod");
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		digestMethod.setAttributeNS(null, "Algorithm", DigestMethod.SHA256);

		// <ds:DigestValue> mit Base64-Text-Inhalt
		Element digestValue = doc.createElementNS(Constants.SignatureSpecNS, DSIG_PREFIX + ":" + "DigestValue");
		// CertDigest is SHA-256 over the DER encoding of _cert, matching the DigestMethod
		// attribute set above; changing one requires changing the other.
		String digest = Base64.encodeBase64String(md.digest(_cert.getEncoded()));
		digestValue.setTextContent(digest);

		certDigest.appendChild(digestMethod);
		certDigest.appendChild(digestValue);

		cert.appendChild(certDigest);

		// <xades:IssuerSerial>
		if (_eIDASFormat) {
			// (eIDAS)V2
			Element issuerSerialV2 = doc.createElementNS(XAdES_NS,
					XAdES_NS_PREFIX + ":" + "IssuerSerialV2");

			try {
				// In eIDAS format the issuer and serial go as a Base64 DER IssuerSerial structure
				// instead of separate text elements. On an encoding IOException the element is
				// only logged and omitted, leaving xades:Cert without issuer data.
				X500Name issuerX500Name = X500Name.getInstance(_cert.getIssuerX500Principal().getEncoded());

				GeneralName generalName = new GeneralName(issuerX500Name);
				GeneralNames generalNames = new GeneralNames(generalName);

				BigInteger serialNumber = _cert.getSerialNumber();

				IssuerSerial issuerSerial = new IssuerSerial(generalNames, serialNumber);

				String issuerBase64 = Base64.encodeBase64String(issuerSerial.toASN1Primitive().getEncoded("DER"));
				issuerSerialV2.setTextContent(issuerBase64);

				cert.appendChild(issuerSerialV2);
			} catch (IOException e) {
				_logger.error("Fehler", e);
			}
		}
		else {
			Element issuerSerial = doc.createElementNS(XAdES_NS,
					XAdES_NS_PREFIX + ":" + "IssuerSerial");

			// <ds:X509IssuerName> mit Inhalt
			Element x509IssuerName = doc.createElementNS(Constants.SignatureSpecNS, DSIG_PREFIX + ":" + "X509IssuerName");
			x509IssuerName.setTextContent(_cert.getIssuerDN().getName());

			// <ds:X509SerialNumber> mit Inhalt
			Element x509SerialNumber = doc.createElementNS(Constants.SignatureSpecNS, DSIG_PREFIX + ":" + "X509SerialNumber");
			x509SerialNumber.setTextContent(_cert.getSerialNumber().toString());

			issuerSerial.appendChild(x509IssuerName);
			issuerSerial.appendChild(x509SerialNumber);

			cert.appendChild(issuerSerial);
		}

		return cert;
	}

	/**
	 * <xades:QualifyingProperties Target="#ID">
	 */
	private Element createXadesQualProps(final Document doc, final String sigID, final String spID, final String refID)
			throws CertificateEncodingException, DOMException, NoSuchAlgorithmException, NoSuchProviderException
	{
		Element qpElement = doc.createElementNS(XAdES_NS, XAdES_QualProps);
		qpElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + XAdES_NS_PREFIX, XAdES_NS);
		// Target must point to the ds:Signature Id set via sig.setId, so sigID is expected to be
		// non-null and match.
		qpElement.setAttributeNS(null, XAdES_Target, "#" + sigID);

		// <xades:SignedProperties Id="xyz">
		Element spElement = doc.createElementNS(XAdES_NS, XAdES_SignedProps);
		spElement.setAttributeNS(null, "Id", spID);
		// Marks Id as a DOM ID so "#spID" can be resolved when the reference is digested; without
		// it dereferencing the fragment fails.
		spElement.setIdAttribute("Id", true);

		// <xades:SignedSignatureProperties>
		Element sspElement = doc.createElementNS(XAdES_NS, XAdES_SignedSigProps);

		// <xades:SigningTime>
		Element stElement = doc.createElementNS(XAdES_NS, XAdES_SigningTime);
		// Signing time is taken in the default time zone at the moment the properties are built,
		// so each call yields a fresh value.
		String st = new DateToXsdDatetimeFormatter(TimeZone.getDefault()).format(new Date());
		stElement.setTextContent(st);

		// Element name follows the format flag: SigningCertificateV2 pairs with IssuerSerialV2,
		// SigningCertificate with IssuerSerial, both chosen from the same _eIDASFormat value.
		Element scElement = doc.createElementNS(XAdES_NS, _eIDASFormat ? XAdES_SigningCertV2 : XAdES_SigningCert);
		scElement.appendChild(createXadesSigningCert(doc));

		// Zusammenbauen
		sspElement.appendChild(stElement);
		sspElement.appendChild(scElement);

		spElement.appendChild(sspElement);

		// DataObjectFormat is written only in eIDAS format and declares the first reference
		// (refID) as text/xml.
		if (_eIDASFormat) {
			Element signedDataObjectProperties = doc.createElementNS(XAdES_NS, XAdES_SignedDataObjectProperties);
			Element dataObjectFormat = doc.createElementNS(XAdES_NS, XAdES_DataObjectFormat);
			Element mimeType = doc.createElementNS(XAdES_NS, XAdES_NS_PREFIX + ":" + "MimeType");
			mimeType.setTextContent("text/xml");
			dataObjectFormat.setAttributeNS(null, "ObjectReference", "#" + refID);
			dataObjectFormat.appendChild(mimeType);

			signedDataObjectProperties.appendChild(dataObjectFormat);

			spElement.appendChild(signedDataObjectProperties);
		}

		qpElement.appendChild(spElement);

		return qpElement;
	}

	/**
	 * Signiert ein Dokument mit Apache-XmlSec.
	 *
	 * @param doc   Das Dokument
	 * @param xPath der XPath Ausdruck für die Signatur-Anbringung
	 * @param sigID die ID der Signatur
	 * @throws XmlSecException
	 */
	public Document signApache(final Document doc, final String xPath, String sigID) throws XmlSecException
	{
		String spID = XmlUtil.generateID();
		String refID = XmlUtil.generateID();

		// Erzeugen
		try {
			// Signatur erzeugen
			XMLSignature sig = new XMLSignature(doc, null, XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256_MGF1,
					Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);

			sig.setId(sigID);

			// Transformationen
			Transforms transforms = new Transforms(doc);

			// Order matters: intersect first limits the node set to the parent element, subtract
			// then drops its Signature children.
			String[][] filters = {{"intersect", SIGNATURE_XPATH_INTERSECT}, {"subtract", SIGNATURE_XPATH_SUBTRACT}};

			// Enveloped transform first, then the XPath filter 2.0, then exclusive C14N; the
			// digest of the first reference depends on this exact chain.
			transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
			transforms.addTransform("http://www.w3.org/2002/06/xmldsig-filter2", XPath2FilterContainer.newInstances(doc, filters));
			transforms.addTransform(Transforms.TRANSFORM_C14N_EXCL_OMIT_COMMENTS);

			// Empty URI references the whole document; the filters above narrow it. refID is
			// reused by xades:DataObjectFormat ObjectReference, so both must carry the same
			// generated ID.
			sig.addDocument("", transforms, DigestMethod.SHA256, refID, "text/xml");

			Transforms transformsXades = new Transforms(doc);
			transformsXades.addTransform(Transforms.TRANSFORM_C14N_EXCL_OMIT_COMMENTS);

			// Second reference covers xades:SignedProperties by its Id; this works only because
			// createXadesQualProps registers "Id" as an ID attribute and the element ends up
			// inside this document.
			sig.addDocument("#" + spID, transformsXades, DigestMethod.SHA256, null, XAdES_REFERENCE_TYPE);

			// Checked after the references are built but before any KeyInfo or XAdES content reads
			// _cert, which is dereferenced in createXadesSigningCert.
			if (_cert == null) {
				throw new XmlSecException("Kein Zertifikat zum Signieren.", new IllegalStateException("Kein Zertifikat zum Signieren."));
			}

			// X509 Cert als KeyInfo
			if (_eIDASFormat && (_pke != null)) {
				// Zertifikatskette als KeyInfo in die Signatur aufnehmen.
				// Das Zertifikat ist durch <xades:SignedProperties> geschützt.
				X509Data x509Data = new X509Data(doc);
				for (Certificate cert : _pke.getCertificateChain()) {
					x509Data.addCertificate((X509Certificate) cert);
				}

				KeyInfo keyInfo = new KeyInfo(doc);
				keyInfo.add(x509Data);

				sig.getElement().appendChild(keyInfo.getElement());
			}
			else {
				sig.addKeyInfo(_cert);
				sig.addKeyInfo(_cert.getPublicKey());
			}

			// <ds:Object>
			ObjectContainer oc = new ObjectContainer(doc);

			// <ds:Object><QualifyingPropertes>
			oc.appendChild(createXadesQualProps(doc, sigID, spID, refID));

			sig.appendObject(oc);

			// Signatur anbringen
			Node parentNode = null;
			// Null or empty xPath appends the signature to the document element; an xPath matching
			// no node leaves parentNode null and fails on appendChild, which is rethrown as
			// XmlSecException.
			if ((xPath != null) && (xPath.length() > 0)) {
				parentNode = XPathFassade.getInstance().evaluateNode(doc, xPath);
			}
			else {
				parentNode = doc.getDocumentElement();
			}

			// The signature element must be in the document before sign() runs: the
			// enveloped-signature and here()-based XPath filters resolve relative to the
			// signature's position in the tree, so signing a detached signature would digest the
			// wrong node set.
			parentNode.appendChild(sig.getElement());

			// Signieren
			if (_pke != null) {
				sig.sign(_pke.getPrivateKey());
			}
			else if (_pk != null) {
				sig.sign(_pk);
			}

			_logger.debug("Signatur mit ID=" + sig.getId() + " erzeugt");

			return doc;

		}
		catch (Exception e) {
			_logger.error("Signieren eines Dokuments mit Apache-XmlSec", e);
			throw new XmlSecException("Fehler beim Signieren eines Dokuments mit Apache-XmlSec", e);
		}
	}

}
