/*
 * Holds the namespace URIs of the BMU interface and related standards, and maps each to a short
 * XPath prefix in one shared GenericNamespaceContext. The static block at the end installs that
 * context in XPathFacade when the class initializes, and later calls to getNamespaceContext return
 * the same instance.
 */
package de.prinelix.bmu;

import de.prinelix.xml.GenericNamespaceContext;
import de.prinelix.xml.XPathFacade;

import javax.xml.namespace.NamespaceContext;

public class BmuNamespaceContext
{

    /**
     * The lib, ntz and reg URIs here are the targets of the prefixes used in the BMUUtils XPath
     * expressions.
     */
    public static final String URI_LIB = "uri:BMU_Waste_Interface/Bibliothek";
    public static final String URI_CAT = "uri:BMU_Waste_Interface/Kataloge"; // Codelisten
    public static final String URI_MSG = "uri:BMU_Waste_Interface/Message";
    public static final String URI_BGS = "uri:BMU_Waste_Interface/BGS";
    public static final String URI_EN = "uri:BMU_Waste_Interface/EN";
    public static final String URI_NTZ = "uri:BMU_Waste_Interface/Ntz";  // Begleitformular
    public static final String URI_REG = "uri:BMU_Waste_Interface/Reg"; // Registerauszug
    public static final String URI_AGS = "uri:BMU_Waste_Interface/AGS";
    public static final String URI_ZKS = "uri:BMU_Waste_Interface/ZKS";
    public static final String URI_DS = "http://www.w3.org/2000/09/xmldsig#";
    public static final String URI_XADES = "http://uri.etsi.org/01903/v1.3.2#";
    public static final String URI_OSCI = "http://www.osci.de/2002/04/osci";
    public static final String URI_ABFAEV = "uri:AnzeigeErlaubnis/AbfAEV";
    public static final String URI_WMSG = "Waste-WG-2018-Message";
    
    /**
     * Created lazily and then reused. It is declared before the static block, so its null
     * initializer runs first, and the instance the block creates is the one that stays.
     */
    private static GenericNamespaceContext _ctx = null; 
    
    /**
     * Synchronized so that concurrent first calls build only one context. Later calls skip the
     * setup and return the existing instance.
     */
    public static synchronized NamespaceContext getNamespaceContext()
    {
        if(_ctx == null)
        {
            _ctx = new GenericNamespaceContext();
            _ctx.setNamespace("msg", BmuNamespaceContext.URI_MSG);
            _ctx.setNamespace("bgs", BmuNamespaceContext.URI_BGS);
            _ctx.setNamespace("en", BmuNamespaceContext.URI_EN);
            _ctx.setNamespace("ntz", BmuNamespaceContext.URI_NTZ);
            _ctx.setNamespace("reg", BmuNamespaceContext.URI_REG);
            _ctx.setNamespace("zks", BmuNamespaceContext.URI_ZKS);
            _ctx.setNamespace("ags", BmuNamespaceContext.URI_AGS);
            _ctx.setNamespace("lib", BmuNamespaceContext.URI_LIB);
            _ctx.setNamespace("cat", BmuNamespaceContext.URI_CAT);
            _ctx.setNamespace("ds", BmuNamespaceContext.URI_DS);
            _ctx.setNamespace("xades", BmuNamespaceContext.URI_XADES);
            _ctx.setNamespace("osci", BmuNamespaceContext.URI_OSCI);
            _ctx.setNamespace("abfaev", BmuNamespaceContext.URI_ABFAEV);
            _ctx.setNamespace("wmsg", BmuNamespaceContext.URI_WMSG);
        }
        return _ctx;
    }

    /**
     * Runs when the class is loaded. Every BMU class that evaluates XPath touches this class in its
     * own static initializer, so the prefixes are active in XPathFacade before its first
     * expression.
     */
    static
    {
        // install namespace config in XPathFacade
        XPathFacade.getInstance().setNamespaceContext(BmuNamespaceContext.getNamespaceContext());
    }
}
