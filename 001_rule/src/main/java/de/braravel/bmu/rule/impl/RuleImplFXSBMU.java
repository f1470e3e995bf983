/*
 * Finds every element with the local name FreieXMLStruktur, in any namespace, that has a
 * lib:NamespaceURI attribute and contains at least one descendant whose namespace URI includes the
 * text uri:BMU_Waste_Interface, and emits one rule result per match. Results are numbered from 1
 * in document order and carry the matching element's lib:id attribute as detail; an XPath error is
 * wrapped in a BMUException before any result is built.
 */
package de.braravel.bmu.rule.impl;

import de.braravel.bmu.rule.BMUDokument;
import de.braravel.bmu.rule.RuleDef;
import de.braravel.bmu.rule.RuleResult;
import de.braravel.bmu.rule.error.BMUException;
import de.braravel.bmu.rule.schema.Namespace;
import de.braravel.bmu.rule.xpath.XPathFassade;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Meldet jede FreieXMLStruktur, die Elemente aus einem BMU-Namensraum enthält.
 */
public final class RuleImplFXSBMU extends RuleImpl
{
	private static final long serialVersionUID = 1L;


	/**
	 * Konstruktor.
	 *
	 * @param ruleDef RuleDef
	 */
	public RuleImplFXSBMU(final RuleDef ruleDef)
	{
		super(ruleDef);
	}


	/**
	 * contains() rather than equality means any namespace URI with this text as a substring
	 * counts, so for example uri:BMU_Waste_Interface/DA also matches.
	 */
	public static final String XPATH_FXS_BMU = "/descendant::*[local-name()='FreieXMLStruktur' and @lib:NamespaceURI]" +
		                                           "[descendant::*[contains(namespace-uri(),'uri:BMU_Waste_Interface')]]";


	/* (non-Javadoc)
	 * @see de.braravel.bmu.rule.impl.RuleImpl#execute(de.braravel.bmu.rule.BMUDokument)
	 */
	@Override
	public List<RuleResult> execute(final BMUDokument bmuDok) throws BMUException
	{
		NodeList elemList;
		final List<RuleResult> rrList = new ArrayList<RuleResult>();
		try {
			elemList = XPathFassade.getInstance().evaluateNodeList(bmuDok.getDocument(), XPATH_FXS_BMU);
		} catch (final XPathExpressionException e) {
			throw new BMUException("Fehler beim Prüfen", e);
		}
		for (int i = 0; i < elemList.getLength(); i++) {
			// The cast to Element holds because the XPath selects only element nodes through
			// descendant::*.
			final Element elem = (Element) elemList.item(i);
			final String id = elem.getAttributeNS(Namespace.TypenBibliothek.getUri(), "id");
			final RuleResult ruleResult = new RuleResultImpl(getRuleDef(), i + 1, id);
			rrList.add(ruleResult);
		}

		return rrList;
	}


	/**
	 * Liefert Dokumentation der Prüfung.
	 * @return String
	 */
	public static String getTechDoc()
	{
		final StringBuilder builder = new StringBuilder();
		builder.append("XPath für die Prüfung: ");
		builder.append(XPATH_FXS_BMU);
		return builder.toString();
	}

}
