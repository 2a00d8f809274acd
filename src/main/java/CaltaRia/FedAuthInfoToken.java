/*
 * Carries the server's SPN and tenant as final fields and passes 238 to Base's constructor.
 */
package CaltaRia;

/**
 * FEDAUTHINFO (238): where a federated login gets its token, the STS URL (whose end is the tenant)
 * and the SPN of the server.
 */
class FedAuthInfoToken extends Base
{
    public final String spn;
    public final String tenant;

    public FedAuthInfoToken(String spn, String tenant)
    {
        super(238);
        this.spn = spn;
        this.tenant = tenant;
    }
}
