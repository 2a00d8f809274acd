// Stand-in for the native licence library behind DriverInfo.getProviderInfo("NodeId"). That
// library cannot be had here; this one always refuses: it gives no machine id.
package CaltaRia;

final class LicenseNative
{
    public static String LIC_GETNODEID()
    {
        return null;
    }
}
