package de.braravel.bmu.rule.xmlsec;

import de.braravel.bmu.rule.xmlsec.xalan.TransformXPath;
import de.braravel.bmu.rule.xmlsec.xalan.TransformXPath2Filter;
import de.braravel.bmu.rule.xpath.XPathFassade;

import java.lang.reflect.Field;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xml.security.Init;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transform;
import org.apache.xml.security.transforms.TransformSpi;
import org.apache.xml.security.transforms.Transforms;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Einrichtung von Apache XML Security und Prüfung von XML-Signaturen.
 */
public final class XmlSecFassade {

	private static final Log LOGGER = LogFactory.getLog(XmlSecFassade.class);

	/**
	 * Created once on first use; access is guarded by the synchronized getInstance.
	 */
	private static XmlSecFassade _theInstance = null;

	/**
	 * Initialisiert Apache XML Security, registriert den Provider "BC" und lässt die
	 * XPath-Transformationen mit Xalan auswerten, damit here() verfügbar ist.
	 */
	private XmlSecFassade() {
		// Runs before registerXalanTransforms, which overwrites XPath entries that Init has
		// registered.
		Init.init();
		// Added only if absent, so no second BC provider is registered if another component has
		// already added one.
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		registerXalanTransforms();
	}

	public static synchronized XmlSecFassade getInstance() {
		// Synchronized, so concurrent first calls build one instance and Init runs once.
		if (_theInstance == null) {
			_theInstance = new XmlSecFassade();
		}
		return _theInstance;
	}

	/**
	 * Transform.register refuses algorithms that Init has already registered, so the two XPath
	 * transforms are replaced in the registry directly.
	 */
	@SuppressWarnings("unchecked")
	private static void registerXalanTransforms() {
		try {
			// Depends on the library's private static field transformSpiHash. If it is missing,
			// the error is logged and the library's own XPath transforms stay in use.
			Field field = Transform.class.getDeclaredField("transformSpiHash");
			field.setAccessible(true);
			Map<String, TransformSpi> transforms = (Map<String, TransformSpi>) field.get(null);
			transforms.put(Transforms.TRANSFORM_XPATH, new TransformXPath());
			transforms.put(Transforms.TRANSFORM_XPATH2FILTER, new TransformXPath2Filter());
		} catch (ReflectiveOperationException e) {
			LOGGER.error("XPath-Transformationen mit Xalan konnten nicht registriert werden", e);
		}
	}

	/**
	 * Prüft den Signaturwert einer Signatur mit dem Schlüssel aus ihrem KeyInfo.
	 *
	 * @param dsSignature Element ds:Signature
	 * @return true, wenn die Signatur gültig ist
	 * @throws XmlSecException die Signatur kann nicht verarbeitet werden
	 */
	public boolean verifySignatureApache(Element dsSignature) throws XmlSecException {
		try {
			// Without a schema the parser types no attribute as ID, so the Ids the references
			// point to (e.g. xades:SignedProperties) are marked here.
			NodeList nl = dsSignature.getOwnerDocument().getElementsByTagNameNS("*", "*");
			for (int i = 0; i < nl.getLength(); i++) {
				Element elem = (Element) nl.item(i);
				// Only an unqualified attribute named exactly Id is marked.
				if (elem.hasAttributeNS(null, "Id")) {
					elem.setIdAttributeNS(null, "Id", true);
				}
			}
			XMLSignature sig = new XMLSignature(dsSignature, "");
			KeyInfo keyInfo = sig.getKeyInfo();
			if (keyInfo == null) {
				throw new XmlSecException("Signatur " + sig.getId() + " enthält kein KeyInfo");
			}
			X509Certificate cert = keyInfo.getX509Certificate();
			boolean valid;
			// The certificate is preferred. The bare public key is used only when KeyInfo carries
			// no certificate.
			if (cert != null) {
				valid = sig.checkSignatureValue(cert);
			} else {
				PublicKey pk = keyInfo.getPublicKey();
				if (pk == null) {
					throw new XmlSecException("Signatur " + sig.getId() + " enthält keinen Schlüssel");
				}
				valid = sig.checkSignatureValue(pk);
			}
			LOGGER.debug("Signatur " + sig.getId() + " gültig: " + valid);
			return valid;
		} catch (XmlSecException e) {
			throw e;
		} catch (Exception e) {
			LOGGER.error("Fehler bei der Signaturprüfung", e);
			throw new XmlSecException("Fehler bei der Signaturprüfung: " + e.getMessage(), e);
		}
	}

	/**
	 * Prüft die Signatur mit der angegebenen Id.
	 *
	 * @param doc Dokument
	 * @param sigId Id der Signatur
	 * @return true, wenn die Signatur vorhanden und gültig ist
	 * @throws XmlSecException die Signatur kann nicht verarbeitet werden
	 */
	public boolean verifySignature(Document doc, String sigId) throws XmlSecException {
		try {
			// When several signatures share the Id, only the first in document order is checked.
			NodeList nl = XPathFassade.getInstance().evaluateNodeList(doc, "/descendant::ds:Signature[@Id='" + sigId + "']");
			if (nl.getLength() == 0) {
				LOGGER.warn("Signatur nicht gefunden: " + sigId);
				// A missing signature gives false rather than an exception, so verifySignatures
				// reports it as invalid.
				return false;
			}
			return verifySignatureApache((Element) nl.item(0));
		} catch (javax.xml.xpath.XPathExpressionException e) {
			throw new XmlSecException("Fehler beim Suchen der Signatur " + sigId, e);
		}
	}
}
