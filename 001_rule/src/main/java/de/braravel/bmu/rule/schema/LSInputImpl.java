package de.braravel.bmu.rule.schema;

import java.io.InputStream;
import java.io.Reader;

import org.w3c.dom.ls.LSInput;

/**
 * Implementierung von {@link LSInput}.
 *
 */
public class LSInputImpl implements LSInput
{
	/** Eingabestream */
	private InputStream _inputStream;
	/** Basis-URI */
	private String _baseURI;

	///////////////////   Get-Methoden   ///////////////////////

	/**
	 * @see org.w3c.dom.ls.LSInput#getBaseURI()
	 */
	@Override
	public final String getBaseURI()
	{
		return _baseURI;
	}

	/**
	 * @see org.w3c.dom.ls.LSInput#getByteStream()
	 * @return _inputStream
	 */
	@Override
	public final InputStream getByteStream()
	{
		// This returns the stream as it was set. The stream is neither copied nor closed here, so
		// whoever reads it owns closing it.
		return _inputStream;
	}

	/**
	 * @see org.w3c.dom.ls.LSInput#getCertifiedText()
	 * @return false
	 */
	@Override
	public final boolean getCertifiedText()
	{
		// Always false, because setCertifiedText ignores its argument.
		return false;
	}

	/**
	 * @see org.w3c.dom.ls.LSInput#getCharacterStream()
	 * @return NULL
	 */
	@Override
	public final Reader getCharacterStream()
	{
		// Only a byte stream and a base URI are kept. All the other input forms always report
		// null, because their setters discard what they are given.
		return null;
	}

	/**
	 * @see org.w3c.dom.ls.LSInput#getEncoding()
	 * @return NULL
	 */
	@Override
	public final String getEncoding()
	{
		return null;
	}

	/**
	 * @see org.w3c.dom.ls.LSInput#getPublicId()
	 * @return NULL
	 */
	@Override
	public final String getPublicId()
	{
		return null;
	}

	/**
	 * @see org.w3c.dom.ls.LSInput#getStringData()
	 * @return NULL
	 */
	@Override
	public final String getStringData()
	{
		return null;
	}

	/**
	 * @see org.w3c.dom.ls.LSInput#getSystemId()
	 * @return NULL
	 */
	@Override
	public final String getSystemId()
	{
		return null;
	}

	///////////////////   Set-Methoden   ///////////////////////

	/**
	 * @see org.w3c.dom.ls.LSInput#setBaseURI(java.lang.String)
	 */
	@Override
	public final void setBaseURI(final String baseURI)
	{
		this._baseURI = baseURI;
	}

	/**
	 * @see org.w3c.dom.ls.LSInput#setByteStream(java.io.InputStream)
	 */
	@Override
	public final void setByteStream(final InputStream inputStream)
	{
		// A later call replaces the earlier stream without closing it.
		_inputStream = inputStream;
	}

	/**
	 * not supported.
	 * @see org.w3c.dom.ls.LSInput#setCertifiedText(boolean)
	 */
	@Override
	public void setCertifiedText(final boolean certifiedText)
	{
	}

	/**
	 * not supported.
	 * @see org.w3c.dom.ls.LSInput#setCharacterStream(java.io.Reader)
	 */
	@Override
	public void setCharacterStream(final Reader characterStream)
	{
	}

	/**
	 * not supported.
	 * @see org.w3c.dom.ls.LSInput#setEncoding(java.lang.String)
	 */
	@Override
	public void setEncoding(final String encoding)
	{
	}

	/**
	 * not supported.
	 * @see org.w3c.dom.ls.LSInput#setPublicId(java.lang.String)
	 */
	@Override
	public void setPublicId(final String publicId)
	{
	}

	/**
	 * not supported.
	 * @see org.w3c.dom.ls.LSInput#setStringData(java.lang.String)
	 */
	@Override
	public void setStringData(final String stringData)
	{
	}

	/**
	 * not supported.
	 * @see org.w3c.dom.ls.LSInput#setSystemId(java.lang.String)
	 */
	@Override
	public void setSystemId(final String systemId)
	{
	}
}
