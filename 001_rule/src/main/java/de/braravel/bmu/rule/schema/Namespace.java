/*
 * Pairs each XML namespace URI the rule code works with with a short prefix, and turns the whole
 * table into one javax.xml NamespaceContext. Each constant carries its URI and prefix. On first
 * use, getNamespaceContext walks all constants in declaration order and registers every prefix/URI
 * pair in a GenericNamespaceContext. That context is cached in a static field and handed to every
 * later caller, so adding a constant adds its prefix to the shared context.
 */
package de.braravel.bmu.rule.schema;

import de.braravel.bmu.rule.xpath.GenericNamespaceContext;

import javax.xml.namespace.NamespaceContext;

public enum Namespace {
	TypenBibliothek("uri:BMU_Waste_Interface/Bibliothek", "lib"),
	Kataloge("uri:BMU_Waste_Interface/Kataloge", "cat"),
	Nachricht("uri:BMU_Waste_Interface/Message", "msg"),
	Begleitschein("uri:BMU_Waste_Interface/BGS", "bgs"),
	EN("uri:BMU_Waste_Interface/EN", "en"),
	Notifizierung("uri:BMU_Waste_Interface/Ntz", "ntz"),
	Register("uri:BMU_Waste_Interface/Reg", "reg"),
	AGS("uri:BMU_Waste_Interface/AGS", "ags"),
	DA("uri:BMU_Waste_Interface/DA", "da"),
	ZKS("uri:BMU_Waste_Interface/ZKS", "zks"),
	zert_pruef("uri:BMU_ServiceModul/zert_pruef", "zert_pruef"),
    /**
     * The six EUDIN constants from here on share the prefix userrsm, so registration calls
     * setNamespace with that prefix six times, each time with a different URI; which URI the
     * context keeps for it is decided by GenericNamespaceContext.
     */
    EUDINNotificationDocument("usr:EUDINNotificationDocument:2:1", "userrsm"),
    EUDINWasteMovementDocument("usr:EUDINWasteMovementDocument:2:1", "userrsm"),
    EUDINWasteTransportStatement("usr:EUDINWasteTransportStatement:2:1", "userrsm"),
    EUDINCertificateOfWasteReceiptDocument("usr:EUDINCertificateOfWasteReceiptDocument:2:1", "userrsm"),
    EUDINCertificateOfWasteRecoveryDisposalDocument("usr:EUDINCertificateOfWasteRecoveryDisposalDocument:2:1", "userrsm"),
    EUDINConfirmationOfMessageReceipt("usr:EUDINConfirmationOfMessageReceipt:2:1", "userrsm"),
    udt("urn:un:unece:uncefact:data:specification:UnqualifiedDataTypesSchemaModule:2:1", "udt"),
    qdt("urn:un:unece:uncefact:data:specification:QualifiedDataTypeSchemaModule:2:1", "qdt"),
    ram("urn:un:unece:uncefact:data:specification:ReusableAggregateBusinessInformationEntitySchemaModule:2:1", "ram"),
    userqdt("usr:QualifiedDataTypeSchemaModule:2:1", "userqdt"),
    userram("usr:ReusableAggregateBusinessInformationEntitySchemaModule:2:1", "userram"),
    xmldsig("http://www.w3.org/2000/09/xmldsig#", "ds"),
    xmldsig_filter2("http://www.w3.org/2002/06/xmldsig-filter2", "dsf"),
    xades("http://uri.etsi.org/01903/v1.3.2#", "xades"),
    osci("http://www.osci.de/2002/04/osci", "osci"),
    xmldsig_more("http://www.w3.org/2001/04/xmldsig-more#", "ecdsa"),
    xmldsig11("http://www.w3.org/2009/xmldsig11#", "dsig11"),
    abfaev("uri:AnzeigeErlaubnis/AbfAEV", "abfaev"),
    aevlib("uri:AnzeigeErlaubnis/Kopie_TypBibliothek", "aevlib"),
    aevcat("uri:AnzeigeErlaubnis/Kopie_Kataloge", "aevcat"),
    erzst("uri:ErzeugerStammdaten/ErzStamm", "erzst"),
    ezlib("uri:ErzeugerStammdaten/ErzStammTypBibliothek", "ezlib"),
    ezcat("uri:ErzeugerStammdaten/ErzStammKataloge", "ezcat"),
    entst("uri:EntsorgerStammdaten/EntStamm", "entst"),
    eslib("uri:EntsorgerStammdaten/EntStammTypBibliothek", "eslib"),
    escat("uri:EntsorgerStammdaten/EntStammKataloge", "escat"),
    befst("uri:BefoerdererStammdaten/BefStamm", "befst"),
    makst("uri:MaklerStammdaten/MakStamm", "makst"),
    btrlib("uri:BetriebStammdaten/BtrStammTypBibliothek", "btrlib"),
    btrcat("uri:BetriebStammdaten/BtrStammKataloge", "btrcat"),
    wmsg("Waste-WG-2018-Message", "wmsg"),
   	dt("http://xoev.de/latinchars/dt", "dt"),
	xs("http://www.w3.org/2001/XMLSchema", "xs"),	
	svc("urn:de:bmu:eanv:ServiceModul:0:4", "svc"),
	//Bereitstellungsportal
	anbport("uri:Bereitstellungsportal/AnBPortal", "anbport"),
	//eBNuR
	ebnur("uri:eBNuR/eBNuR", "eBNuR"),
	ebnurlib("uri:eBNuR/eBNuRlib", "eBNuRlib"),
	ebnurcat("uri:eBNuR/eBNuRcat", "eBNuRcat"),
	//DiWaSS
	DiWaSSTypenBibliothek("uri:BMU_Waste_Interface/DiWaSS", "wsr");
	
	private String _uri;
	private String _prefix;
	/**
	 * Built lazily by getNamespaceContext; that method holds the class lock, so concurrent first
	 * calls create it only once.
	 */
	private static GenericNamespaceContext _ctx;
	
	private Namespace(String uri, String prefix) {
		_uri = uri;
		_prefix = prefix;
	}

	public String getUri() {
		return _uri;
	}

	public String getPrefix() {
		return _prefix;
	}
	
	/**
	 * Only the first call runs the loop over values(); later calls return the same cached object
	 * without rebuilding it.
	 */
	public static synchronized NamespaceContext getNamespaceContext() {
		if (_ctx == null) {
			_ctx = new GenericNamespaceContext();
			for (Namespace ns : Namespace.values()) {
				_ctx.setNamespace(ns._prefix, ns._uri);
			}
		}
		return _ctx;
	}
}
