/*
 * Turns the stored identifier string into DER bytes with the JGSS Oid class, and reports any
 * failure as BaseException 1032.
 */
package CaltaRia;

import org.ietf.jgss.Oid;

/**
 * The DER encoding of an object identifier.
 */
class OidEncoder
{
	private String oid;

	public void setOid(String oid)
	{
		this.oid = oid;
	}

	public byte[] getEncoded()
	{
		try {
			return new Oid(oid).getDER();
		} catch (Exception e) {
			throw new BaseException(e, 1032, "Invalid OID: " + oid);
		}
	}
}
