/*
 * Wraps a java.security.KeyStore behind a static cache keyed by resource name or absolute file
 * path, so each keystore is loaded once and shared. The getInstance overloads create an adapter
 * and load it through init and loadKeyStore. They return it even if loading failed, so callers
 * test isLoaded before using the instance lookups, which throw when nothing is loaded. Separate
 * static helpers load and save JKS files, parse X.509 certificates, register the BouncyCastle
 * provider and extract a certificate or private key from a PKCS#12 stream through that provider.
 */
package de.prinelix.xmlsec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Wrapper auf keystore
 */
public class KeyStoreAdapter {
	private static Logger	_logger	= LogManager.getLogger(KeyStoreAdapter.class);
	
	public static final String SYSCONF_KSFILENAME = "KeyStoreAdapter.fileName";
	public static final String SYSCONF_KSPW = "KeyStoreAdapter.pw";

	/**
	 * Used by the resource and file overloads of getInstance; the five-argument overload takes its
	 * own type and provider.
	 */
	public static final String DEFAULT_TYPE = "JKS";
	public static final String DEFAULT_PROVIDER = "SUN";
	
	/**
	 * Entries are never removed, so the first call for a name fixes the adapter for that name. In
	 * the stream overload an adapter whose load failed is cached as well and stays unloaded.
	 * Access goes through the synchronized getInstance methods.
	 */
	private static Map<String, KeyStoreAdapter> _theInstanceMap = new HashMap<String, KeyStoreAdapter>();
	
	private InputStream _ksStream = null;
	private char[] _ksPW = null;
	private KeyStore _ks = null;
	private String _type = null;
	private String _provider = null;

	/**
	 * Only the getInstance factories construct adapters; the keystore itself is loaded afterwards
	 * by init.
	 */
	private KeyStoreAdapter(String type, String provider) {
		_type = type;
		_provider = provider;
	}
	
	/**
	 * Reports failure by logging and returning false. The getInstance overloads discard this
	 * result, so isLoaded is the way to learn whether loading worked.
	 */
	private boolean init(String name, InputStream is, char[] pw) {
		_ksPW = pw;		
		_ksStream = is;
		
		try {
			loadKeyStore(_ksStream, _ksPW);
			_logger.info("KeyStoreAdapter '" + name + "' initialized.");
			return true;
		} 
		catch (Exception ex) {
			_logger.error("failed to load keystore " + name, ex);
			return false;
		}
	}
	
	/**
	 * The name is resolved like any Class.getResourceAsStream lookup: relative to this class's
	 * package unless it starts with a slash. If the resource is missing the stream is null, and
	 * KeyStore.load with a null stream yields an empty but loaded keystore. For a cached name the
	 * stream is opened and closed without being read.
	 */
	public static synchronized KeyStoreAdapter getInstance(String name, char[] pw) {
		_logger.debug("keystore name=" + name);
		try (InputStream is = KeyStoreAdapter.class.getResourceAsStream(name)) {
			return getInstance(name, is, pw, DEFAULT_TYPE, DEFAULT_PROVIDER);
		}
		catch (IOException ioe) {
			// only closing the stream failed; the instance is made
			return _theInstanceMap.get(name);
		}
	}
	
	public static synchronized KeyStoreAdapter getInstance(String name, InputStream is, char[] pw, String type, String provider) {
		// When the name is already cached, the stream, password, type and provider passed here are
		// ignored and the earlier adapter is returned.
		KeyStoreAdapter ksa = _theInstanceMap.get(name);
		
		if (ksa == null) {
			 ksa = new KeyStoreAdapter(type, provider);
			 ksa.init(name, is, pw);
			 _theInstanceMap.put(name, ksa);
		}
		return ksa;
	}
	
	public static synchronized KeyStoreAdapter getInstance(File file, char[] pw) {
		// The absolute path is the cache key, so a relative and an absolute path to the same file
		// share one adapter.
		String name = file.getAbsolutePath();
		KeyStoreAdapter ksa = _theInstanceMap.get(name);
		
		if (ksa == null) {
			 ksa = new KeyStoreAdapter(DEFAULT_TYPE, DEFAULT_PROVIDER);
			 try (FileInputStream is = new FileInputStream(file)) {
				 ksa.init(name, is, pw);
				 _theInstanceMap.put(name, ksa);
			 }
			 catch (IOException ioe) {
				 // Opening the file failed, for example because it is missing, so nothing is
				 // cached and the returned adapter is unloaded. A later call with the same path
				 // tries again.
				 _logger.error("Fehler beim Laden des Keystore: " + name);
			 }
		}
		return ksa;
	}	
	
	public boolean isLoaded() {
		return _ks != null;
	}
	
	//----------------------------------------------------------------------
	private void loadKeyStore(InputStream is, char[] password) throws XmlSecException {
		// Loading happens once per adapter; a second call keeps the existing keystore and does not
		// read the stream.
		if (_ks != null) {
			return;
		}
		KeyStore ks = null;
		try {
			// Covers both an unknown type and an unknown provider, which are reported together.
			ks = KeyStore.getInstance(_type, _provider);
		} 
		catch (Exception ex) {
			throw new XmlSecException("error loading keystore, type=" + _type + ", provider=" + _provider, ex); 
		}
		
		try {
			ks.load(is, password);
			// Assigned only after load succeeds, so a wrong password or a corrupt stream leaves
			// the adapter unloaded.
			_ks = ks;
		} 
		catch (CertificateException ce) {
			throw new XmlSecException("CertificateException", ce);
		} 
		catch (NoSuchAlgorithmException nsae) {
			throw new XmlSecException("NoSuchAlgorithmException", nsae);
		} 
		catch (IOException ioe) {
			throw new XmlSecException("IOException", ioe);
		} 
		finally {
			// Reassigning the parameter changes only the local reference; the caller's array and
			// _ksPW still hold the characters.
			password = null;
		}
	}
	
	public X509Certificate getCertificate(String alias) throws XmlSecException {
		// Throws the unchecked IllegalStateException, unlike getEntry, getKeyAlias and
		// getCertificateChain, which report the same condition as XmlSecException.
		checkState0("getCertificate");
		X509Certificate retVal = null;
		
		try {
			// KeyStore returns null for an unknown alias. A non-X.509 certificate would make the
			// cast throw ClassCastException, which is not wrapped.
			retVal = (X509Certificate) _ks.getCertificate(alias);
		} 
		catch (KeyStoreException kse) {
			throw new XmlSecException("KeyStoreException", kse);
		} 
		if (_logger.isDebugEnabled()) {
		}
		return retVal;
	}
	
	public PrivateKey getPrivateKey(String alias, 
			char[] password) throws XmlSecException {
		
		checkState0("getPrivateKey");
		PrivateKey retVal = null;
		
		try {
			// The password here protects the key entry and may differ from the store password
			// given to getInstance. The result is null for an unknown alias, and a secret-key
			// entry fails the cast.
			retVal = (PrivateKey)_ks.getKey(alias, password);
		} 
		catch (UnrecoverableKeyException uke) {
			throw new XmlSecException("UnrecoverableKeyException", uke);
		} 
		catch (NoSuchAlgorithmException nsae) {
			throw new XmlSecException("NoSuchAlgorithmException", nsae);
		} 
		catch (KeyStoreException kse) {
			throw new XmlSecException("KeyStoreException", kse);
		} 
		finally {
			password = null;
		}		
		return retVal;
	}
	
	public KeyStore.PrivateKeyEntry getPrivateKeyEntry(String alias, 
			char[] password) throws XmlSecException {
		
		checkState0("getPrivateKeyEntry");
		KeyStore.PrivateKeyEntry retVal = null;
		
		try {
			KeyStore.PasswordProtection pp = new KeyStore.PasswordProtection(password);			
			// getEntry returns null for an unknown alias. An entry of another kind, such as a
			// trusted certificate or a secret key, fails the cast with an unwrapped
			// ClassCastException.
			retVal = (KeyStore.PrivateKeyEntry)_ks.getEntry(alias, pp);
		} 
		catch (UnrecoverableEntryException uke) {
			throw new XmlSecException("UnrecoverableKeyException", uke);
		} 
		catch (NoSuchAlgorithmException nsae) {
			throw new XmlSecException("NoSuchAlgorithmException", nsae);
		} 
		catch (KeyStoreException kse) {
			throw new XmlSecException("KeyStoreException", kse);
		} 
		finally {
			password = null;
		}		
		return retVal;
	}
	
	public KeyStore.Entry getEntry(String alias, char[] pw) throws XmlSecException {
		KeyStore.Entry entry = null;
		
		if (_ks == null)
			throw new XmlSecException("keystore not loaded");

		try {
			// Every failure, including runtime exceptions, is logged and rethrown as
			// XmlSecException.
			entry = _ks.getEntry(alias, new KeyStore.PasswordProtection(pw));
		}
		catch (Exception ex) {
			_logger.error("getEntry", ex); 
			throw new XmlSecException("getEntry", ex);
		}
		return entry;
	}
	
	public String getKeyAlias() throws XmlSecException {
		String keyAlias = null;
		if (_ks == null)
			throw new XmlSecException("keystore not loaded");

		try {
			Enumeration<String> e = _ks.aliases();
			// Walks all aliases and keeps overwriting, so the result is the last key entry in
			// enumeration order. For aliases ca (certificate), a (key) and b (key) it returns b.
			// It returns null when the store holds no key entry.
			while (e.hasMoreElements()) {
				String alias = e.nextElement();
				if (_ks.isKeyEntry(alias)) {
					keyAlias = alias;
					_logger.debug("<getKeyAlias> keyAlias=" + alias);
				}
			}
		}
		catch (Exception ex) {
			_logger.error("getKeyAlias", ex); 
			throw new XmlSecException("getKeyAlias", ex);
		}
		return keyAlias;
	}
	
	public Certificate[] getCertificateChain(String alias) throws XmlSecException {
		Certificate[] retVal = null;
		if (_ks == null)
			throw new XmlSecException("keystore not loaded");
		
		try {
			// KeyStore returns null when the alias is unknown or does not name a key entry with a
			// chain.
			retVal = _ks.getCertificateChain(alias);
		}
		catch (Exception ex) {
			_logger.error("getCertificateChain", ex); 
			throw new XmlSecException("getCertificateChain", ex);
		}
		return retVal;
	}
	
	//----------------------------------------------------------------------
	/**
	 * Check if the keystore is loaded.
	 * 
	 * @param context
	 *            the method name
	 */
	private void checkState0(String context) {
		
		if (_ks == null)
			throw new IllegalStateException("Keystore not initialized (action "
					+ context + ")");
	}
	
	
	//----------------------------------------------------------------------
	
	public static KeyStore getKeyStore(String filename, char[] pw) throws XmlSecException {
		KeyStore ks = null;
    // The filename is resolved against the user's home directory, so "ks.jks" becomes ks.jks
    // inside it. The result is not cached and always uses JKS from the SUN provider, independent
    // of any instance settings.
    String userHome = System.getProperty("user.home");
    File keystorefile = new File(userHome, filename);
    // A missing file is only logged; the method then returns null instead of throwing.
    if (!keystorefile.exists()) {
    	_logger.error("keystore file not found: " + keystorefile.getAbsolutePath());
    }
    else {
      //Laden
    	try (FileInputStream in = new FileInputStream(keystorefile)) {
        ks = KeyStore.getInstance("JKS", "SUN");
        ks.load(in, pw);
        _logger.debug("<getJKSKeyStore> keystore loaded..");
      
    	} 
    	catch (Exception ex) {
    		_logger.error("getJKSKeyStore", ex); 
    		throw new XmlSecException("Fehler beim laden des Zertifikatspeichers", ex);
      }
    }
    return ks;
	}
	
	public static void storeKeyStore(KeyStore store, String filename, char[] pw) throws XmlSecException {
    // Unlike getKeyStore, the filename is taken as given, so a relative name resolves against the
    // working directory.
    File keystorefile = new File(filename);        
    // The backup name appends a timestamp in the pattern .yyyy-MM-dd-HH-mm-ss to the original
    // name. Backups therefore sort by time and only collide when two saves fall within the same
    // second.
    if (keystorefile.exists()) {
      //backup
      String backupFileName = filename + new SimpleDateFormat(".yyyy-MM-dd-HH-mm-ss").format(new Date());
      File backupFile = new File(backupFileName);
        
      // A failed rename is only logged. The store is then written over the existing file, so no
      // backup remains for that save.
      if (!keystorefile.renameTo(backupFile)) {
      	_logger.error("<storeKeyStore> failed to rename KeyStore-File: "+
        backupFile.getAbsolutePath());
      }
    }

    keystorefile = new File(filename); 
    
    try {
      // Returns false when the file still exists; FileOutputStream truncates it anyway, so the
      // outcome is the same.
      keystorefile.createNewFile();
      try (FileOutputStream fout = new FileOutputStream(keystorefile)) {
        store.store(fout, pw);
      }
    }
    catch (Exception ex) {
    	_logger.error("storeKeyStore", ex); 
    	throw new XmlSecException("Fehler beim speichern des Zertifikatspeichers",ex);
    }
    return;
	}

	/**
	 * Liest ein X.509-Zertifikat aus einem Inputstream.
	 * @param is
	 * @return kodiertes X.509-Zertifikat
	 * @throws XmlSecException
	 */
	
	public static byte[] getCertificateFromStream(InputStream is) throws XmlSecException {
        // Zertifikat korrekt laden
        CertificateFactory fact;
        // Reads one certificate from the stream's current position and returns its encoded form,
        // DER for X.509; the stream is not closed here.
        Certificate cert;
        try {
            fact = CertificateFactory.getInstance("X.509");
            cert = fact.generateCertificate(is);
            return cert.getEncoded();
        } catch (CertificateException e) {
            throw new XmlSecException("Fehler beim Laden des X509Certificate", e);
        }
    }
	
	public static byte[] getCertificateFromResource(String name) throws XmlSecException {
    // Resolved like the resource overload of getInstance; the stream is passed on without being
    // closed.
    InputStream is = KeyStoreAdapter.class.getResourceAsStream(name);
    return getCertificateFromStream(is);
  }
	
	public static boolean loadBouncyCastle() {
		// Returns true at once when a provider named BC is already registered, so repeated calls
		// do no work.
		if (Security.getProvider("BC") == null) {
			try {
				// Loaded by reflection so this class does not need BouncyCastle at compile time;
				// its absence at runtime is reported as false.
				Class<?> bcProvClass = 
						Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider");
				Provider bcProv = (Provider)bcProvClass.newInstance();
				// insertProviderAt returns -1 when a provider of that name is already installed,
				// which is mapped here to false.
				if (Security.insertProviderAt(bcProv, 0) <= -1) 
					return false;
				return true;
			} 
			catch (ClassNotFoundException e) {
				_logger.error("BouncyCastle nicht gefunden!", e);
				return false;
			} 
			catch (IllegalAccessException e) {
				_logger.error("Kann BouncyCastle nicht instantiieren!", e);
				return false;
			} 
			catch (InstantiationException e) {
				_logger.error("Kann BouncyCastle nicht instantiieren!", e);
				return false;
			}
		}
		else return true; //bereits geladen
	}
	
  public static X509Certificate extractCertFromP12(java.io.InputStream is, char[] password) throws XmlSecException {
    X509Certificate retVal = null;
    
    String alias = "";
     
    try {
      // Needs the provider named BC to be registered, for example by calling loadBouncyCastle
      // beforehand; otherwise NoSuchProviderException is wrapped and thrown.
      KeyStore ks = KeyStore.getInstance("PKCS12", "BC" );
      
      ks.load(is, password);
      // With one entry, its alias is used whatever its kind. With several, the last key entry
      // wins: aliases root (certificate) and me (key) give me. If none is a key entry, the initial
      // alias is used for the lookup.
      if (ks.size() == 1) {
      	alias = ks.aliases().nextElement().toString();
      }
      else {
      	String temp = null;
      	Enumeration<String> e = ks.aliases();
      	while (e.hasMoreElements()) {
      		temp = e.nextElement();
      		if (ks.isKeyEntry(temp)) {
            _logger.debug("<extractCertFromP12> keyAlias=" + temp);
      			alias = temp;
      		}
      		else if (ks.isCertificateEntry(temp)) {
            _logger.debug("<extractCertFromP12> certAlias=" + temp);
      		}
      		else {
            _logger.debug("<extractCertFromP12> ???Alias=" + temp);
      		}
      	}
      }
      // For a key entry KeyStore returns the first certificate of its chain.
      retVal = (X509Certificate)ks.getCertificate(alias);
    } 
    catch (java.security.KeyStoreException e) {
      throw new XmlSecException(
          "<extractCertFromP12> KeyStoreException " + e.getMessage(), e);
    }
    catch (java.security.cert.CertificateException e) {
      throw new XmlSecException(
          "<extractCertFromP12> CertificateException " + e.getMessage(), e);
    }
    catch (java.security.NoSuchProviderException e) {
      throw new XmlSecException(
          "<extractCertFromP12> NoSuchProviderException " + e.getMessage(), e);
    }
    catch (java.security.NoSuchAlgorithmException e) {
      throw new XmlSecException(
          "<extractCertFromP12> NoSuchAlgorithmException " + e.getMessage(), e);
    }
    catch (java.io.IOException e) {
      throw new XmlSecException(
          "<extractCertFromP12> IOException: " + e.getMessage(), e);
    }

    return retVal;
  }

  public static PrivateKey extractPrivateKeyFromP12(InputStream is, char[] password) throws XmlSecException {
    PrivateKey retVal = null;
    String alias = "";
    
    try {
      KeyStore ks = KeyStore.getInstance("PKCS12", "BC" );
      
      // Alias selection follows the same rule as extractCertFromP12.
      ks.load(is, password);
      if (ks.size() == 1) {
      	alias = ks.aliases().nextElement().toString();
      }
      else {
      	String temp = null;
      	Enumeration<String> e = ks.aliases();
      	while (e.hasMoreElements()) {
      		temp = e.nextElement();
      		if (ks.isKeyEntry(temp)) {
            _logger.debug("<extractPrivateKeyFromP12> keyAlias=" + temp);
            alias = temp;      			
      		}
      		else if (ks.isCertificateEntry(temp)) {
            _logger.debug("<extractPrivateKeyFromP12> certAlias=" + temp);
      		}
      		else {
            _logger.debug("<extractPrivateKeyFromP12> ???Alias=" + temp);
      		}
      	}
      }
      // The store password also serves as the key password, so a PKCS#12 file whose key has a
      // different password fails with UnrecoverableKeyException.
      retVal = (PrivateKey)ks.getKey(alias, password);
    } 
    catch (KeyStoreException kse) {
      throw new XmlSecException("<extractPrivateKeyFromP12> KeyStoreException", kse);
    }
    catch (UnrecoverableKeyException kse) {
      throw new XmlSecException("<extractPrivateKeyFromP12> UnrecoverableKeyException", kse);
    }
    catch (java.security.cert.CertificateException e) {
    throw new XmlSecException("<extractPrivateKeyFromP12> CertificateException", e);
    }
    catch (java.security.NoSuchProviderException e) {
      throw new XmlSecException("<extractPrivateKeyFromP12> NoSuchProviderException", e);
    }
    catch (java.security.NoSuchAlgorithmException e) {
      throw new XmlSecException("<extractPrivateKeyFromP12> NoSuchAlgorithmException", e);
    }
    catch (java.io.IOException e) {
      throw new XmlSecException("<extractPrivateKeyFromP12> IOException", e);
    }

    return retVal;
  }
  
  public static KeyStore.PrivateKeyEntry extractPrivateKeyEntryFromP12(InputStream is, char[] password) throws XmlSecException {
    KeyStore.PrivateKeyEntry retVal = null;
    String alias = "";
    
    try {
      // Same BC provider requirement and alias selection as extractCertFromP12; the debug and
      // exception messages carry the label extractPrivateKeyFromP12.
      KeyStore ks = KeyStore.getInstance("PKCS12", "BC" );
      
      ks.load(is, password);
      if (ks.size() == 1) {
      	alias = ks.aliases().nextElement().toString();
      }
      else {
      	String temp = null;
      	Enumeration<String> e = ks.aliases();
      	while (e.hasMoreElements()) {
      		temp = e.nextElement();
      		if (ks.isKeyEntry(temp)) {
            _logger.debug("<extractPrivateKeyFromP12> keyAlias=" + temp);
            alias = temp;      			
      		}
      		else if (ks.isCertificateEntry(temp)) {
            _logger.debug("<extractPrivateKeyFromP12> certAlias=" + temp);
      		}
      		else {
            _logger.debug("<extractPrivateKeyFromP12> ???Alias=" + temp);
      		}
      	}
      }
      KeyStore.PasswordProtection pp = new KeyStore.PasswordProtection(password);			
      // The store password protects the entry as well. An entry that is not a private key entry
      // fails the cast with an unwrapped ClassCastException.
      retVal = (KeyStore.PrivateKeyEntry)ks.getEntry(alias, pp);
    } 
    catch (KeyStoreException kse) {
      throw new XmlSecException("<extractPrivateKeyFromP12> KeyStoreException", kse);
    }
    catch (UnrecoverableEntryException kse) {
      throw new XmlSecException("<extractPrivateKeyFromP12> UnrecoverableKeyException", kse);
    }
    catch (java.security.cert.CertificateException e) {
    throw new XmlSecException("<extractPrivateKeyFromP12> CertificateException", e);
    }
    catch (java.security.NoSuchProviderException e) {
      throw new XmlSecException("<extractPrivateKeyFromP12> NoSuchProviderException", e);
    }
    catch (java.security.NoSuchAlgorithmException e) {
      throw new XmlSecException("<extractPrivateKeyFromP12> NoSuchAlgorithmException", e);
    }
    catch (java.io.IOException e) {
      throw new XmlSecException("<extractPrivateKeyFromP12> IOException", e);
    }

    return retVal;
  }

}
