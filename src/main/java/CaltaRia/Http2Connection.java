package CaltaRia;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The HPACK state of one HTTP/2 connection: the encoder and decoder header tables, the names that
 * are never indexed and the header table size.
 */
class Http2Connection
{
	private final HeaderTable encoderTable = new HeaderTable();
	private final HeaderTable decoderTable = new HeaderTable();
	private String neverIndexedHeaders = "";
	private int maxHeaderTableSize = 4096;
	private int headerTableSize = 4096;

	public HeaderTable getEncoderTable()
	{
		return encoderTable;
	}

	public HeaderTable getDecoderTable()
	{
		return decoderTable;
	}

	/**
	 * Comma-separated header names sent as never indexed, such as "authorization,cookie".
	 */
	public String getNeverIndexedHeaders()
	{
		return neverIndexedHeaders;
	}

	public void setNeverIndexedHeaders(String names)
	{
		this.neverIndexedHeaders = names;
	}

	/**
	 * SETTINGS_HEADER_TABLE_SIZE: the largest table the peer's encoder may use.
	 */
	public int getMaxHeaderTableSize()
	{
		return maxHeaderTableSize;
	}

	public void setHeaderTableSize(int size)
	{
		this.headerTableSize = size;
	}

	public void log(String message, String level)
	{
		Logger.getLogger("CaltaRia.Http2").log(Level.parse(level.toUpperCase()), message);
	}
}
