/*
 * Holds one attachment's identifier, file name, size, type, layer, section, checksum and checksum
 * method, all set in the constructor; there are no setters, so the values stay as given.
 */
package de.prinelix.bmu;

public class BMUAttachment {

    private String _id;
    private String _fileName;
    /**
     * Stored as an int, so sizes above Integer.MAX_VALUE cannot be held.
     */
    private int _size;
    private String _type;
    private String _layer;
    private String _section;
    private String _checksum;
    private String _checksumMethod;


    /**
     * Every argument is stored as given, with no null or range checks.
     */
    public BMUAttachment(String id, String fileName, int size, String type, String layer, String section, String checksum,
            String checkSumMethod) {
        _id = id;
        _fileName = fileName;
        _size = size;
        _type = type;
        _layer = layer;
        _section = section;
        _checksum = checksum;
        _checksumMethod = checkSumMethod;
    }


    public String getId() {
        return _id;
    }


    public String getFileName() {
        return _fileName;
    }

    
    public int getSize() {
        return _size;
    }

    
    public String getType() {
        return _type;
    }

    
    public String getLayer() {
        return _layer;
    }

    
    public String getSection() {
        return _section;
    }

    
    public String getChecksum() {
        return _checksum;
    }

    
    public String getChecksumMethod() {
        return _checksumMethod;
    }

}
