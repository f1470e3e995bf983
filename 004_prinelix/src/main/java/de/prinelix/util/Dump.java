/*
 * Writes properties and byte arrays to the debug log through one lazily created instance. Nothing
 * appears unless debug is enabled for this logger.
 */
package de.prinelix.util;

import java.util.Iterator;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Dump {

    private static Dump theInstance = null;

    private static Logger _logger = LogManager.getLogger(Dump.class);

    private Dump() {
        super();
    }

    public static synchronized Dump getInstance() {
        if (theInstance == null) {
            theInstance = new Dump();
        }
        return theInstance;
    }

    public void dumpSystemProperties() {
        dumpProperties(System.getProperties());
    }

    public void dumpProperties(Properties props) {
        // Copying into a TreeMap puts the output in key order.
        TreeMap<Object, Object> map = new TreeMap<Object, Object>(props);
        Iterator<Object> iter = map.keySet().iterator();
        while (iter.hasNext()) {
            Object key = iter.next();
            Object val = map.get(key);
            debug(key + ": " + val);
        }
    }

    public void dumpBytes(String context, byte[] data) {
        debug(context);
        if (data != null) {
            StringBuffer buff = new StringBuffer(data.length);
            for (int i = 0; i < data.length; i++) {
                // A control byte is shown as its hex value in brackets; for example, byte 10
                // becomes "(a)". Any other byte is appended as a single char.
                if (Character.isISOControl((char) data[i])) {
                    buff.append('(' + Integer.toHexString(data[i]) + ')');
                } else {
                    buff.append((char) data[i]);
                }
            }
            debug(buff.toString());
        }
    }

    private void debug(String msg) {
        _logger.debug(msg);
    }

}
