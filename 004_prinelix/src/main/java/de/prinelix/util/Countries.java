package de.prinelix.util;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Countries
 */

@XmlRootElement
public class Countries {
}
