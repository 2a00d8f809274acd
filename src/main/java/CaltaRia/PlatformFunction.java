/*
 * Implements the platform([detail]) formatter, which returns runtime details read from JVM system
 * properties, or java when no detail is asked for.
 */
package CaltaRia;

import java.util.Properties;

public class PlatformFunction extends FormatterBase {
    @Override
    public String getDescription() {
        return "<rsb:info title='platform([detail])' desc='Returns various aspects of the current runtime.'>" +
                "<input name='detail' desc='The optional information sought about the platform. If detail is not specified, Java or .NET is returned. The allowed values are osname, osversion, version, username.' values='osname, osversion, version, username'/>" +
                "<output desc='The platform information.'/>" +
                "</rsb:info>";
    }

    @Override
    public String formatValue(String value, String[] parameters) throws FeedException 
    {
        String retVal = "";
        // The formatted value is ignored and only the first parameter matters; a missing or empty
        // one gives java.
        if(parameters.length < 1) {
            return "java";
        } else {
            String infoCode = parameters[0];
            if(Platform.isEmpty(infoCode)) {
                return "java";
            }
            Properties properties = System.getProperties();
            // Detail names match case-insensitively. majorversion is accepted besides the four
            // documented names, and any other name gives java.
            if(infoCode.toLowerCase().equals("version")) {
                // getProperty returns null for an unset property, so the result can be null.
                retVal = properties.getProperty("java.version");
            } else if(infoCode.toLowerCase().equals("osversion")) {
                retVal = properties.getProperty("os.version");
            } else if(infoCode.toLowerCase().equals("osname")) {
                retVal = properties.getProperty("os.name");
            } else if(infoCode.toLowerCase().equals("username")) {
                retVal = properties.getProperty("user.name");
            } else if(infoCode.toLowerCase().equals("majorversion")) {
                retVal = properties.getProperty("java.specification.version");
            } else {
                retVal = "java";
            }
        }
        return retVal;
    }
}
