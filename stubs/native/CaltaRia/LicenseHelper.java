// Stand-in for the licence library's Java side behind DriverInfo ("License", "SNO",
// getTelemetry). It always refuses: there is no licence, no serial number and no telemetry.
package CaltaRia;

final class LicenseHelper
{
    public static String getLicenseDesc()
    {
        return null;
    }

    public static String getSerialNumber(boolean[] trial, boolean[] expired, int[] days) throws Exception
    {
        throw new Exception("No licence: the licence library is not available.");
    }

    public static TelemetryLogger getTelemetryInstance()
    {
        return null;
    }
}
