// Stand-in for the telemetry type of the licence library (LicenseHelper.getTelemetryInstance).
// The library cannot be had here, so no instance is ever made.
package CaltaRia;

class TelemetryLogger
{
}
