/*
 * Checks the OAuth connection settings held in a ProcessContext and then passes them on to
 * connection setup. The required and enumerated properties are checked first, each read straight
 * from the context, and the first failing check throws ValidationException before any
 * Configuration is built. The Configuration made from the context then gets defaults for its unset
 * fields. ConnectionSetup.configure receives it with a final argument chosen from the authmode
 * property. getName returns an empty string.
 */
package CaltaRia;

public  class OAuthConfigValidator implements FileOperation{

    @Override
    public void validateConfig(ProcessContext processContext) throws ExecException {

        // access_token_url is the only property that must be present; every later check lets an
        // unset or empty value pass.
        if (Platform.isNullOrEmpty(processContext.getProperty("access_token_url"))) {
            throw new ValidationException("access_token_url is required");
        }

        // Each enumerated check below has the same shape: an unset value passes, and a set value
        // must match one of the listed texts through Platform.isEqual, so version "1.5" throws
        // while "2.0" passes.
        if (!Platform.isNullOrEmpty(processContext.getProperty("version")) && !Platform.isEqual(processContext.getProperty("version"), "1.0") && !Platform.isEqual(processContext.getProperty("version"), "2.0")) {
            throw new ValidationException("version should be set to one of these values: 1.0,2.0");
        }

        // sign_method is validated here but gets no default further down, so it may stay unset
        // after this method.
        if (!Platform.isNullOrEmpty(processContext.getProperty("sign_method")) && !Platform.isEqual(processContext.getProperty("sign_method"), "HMAC-SHA1") && !Platform.isEqual(processContext.getProperty("sign_method"), "PLAINTEXT")) {
            throw new ValidationException("sign_method should be set to one of these values: HMAC-SHA1,PLAINTEXT");
        }

        if (!Platform.isNullOrEmpty(processContext.getProperty("grant_type")) && !Platform.isEqual(processContext.getProperty("grant_type"), "CODE") && !Platform.isEqual(processContext.getProperty("grant_type"), "PASSWORD") && !Platform.isEqual(processContext.getProperty("grant_type"), "CLIENT") && !Platform.isEqual(processContext.getProperty("grant_type"), "REFRESH")) {
            throw new ValidationException("grant_type should be set to one of these values: CODE,PASSWORD,CLIENT,REFRESH");
        }

        if (!Platform.isNullOrEmpty(processContext.getProperty("proxy_auto")) && !Platform.isEqual(processContext.getProperty("proxy_auto"), "TRUE") && !Platform.isEqual(processContext.getProperty("proxy_auto"), "FALSE")) {
            throw new ValidationException("proxy_auto should be set to one of these values: TRUE,FALSE");
        }

        if (!Platform.isNullOrEmpty(processContext.getProperty("proxy_authscheme")) && !Platform.isEqual(processContext.getProperty("proxy_authscheme"), "BASIC") && !Platform.isEqual(processContext.getProperty("proxy_authscheme"), "DIGEST") && !Platform.isEqual(processContext.getProperty("proxy_authscheme"), "PROPRIETARY") && !Platform.isEqual(processContext.getProperty("proxy_authscheme"), "NONE") && !Platform.isEqual(processContext.getProperty("proxy_authscheme"), "NTLM") && !Platform.isEqual(processContext.getProperty("proxy_authscheme"), "NEGOTIATE")) {
            throw new ValidationException("proxy_authscheme should be set to one of these values: BASIC,DIGEST,PROPRIETARY,NONE,NTLM,NEGOTIATE");
        }

        if (!Platform.isNullOrEmpty(processContext.getProperty("proxy_ssltype")) && !Platform.isEqual(processContext.getProperty("proxy_ssltype"), "AUTO") && !Platform.isEqual(processContext.getProperty("proxy_ssltype"), "ALWAYS") && !Platform.isEqual(processContext.getProperty("proxy_ssltype"), "NEVER") && !Platform.isEqual(processContext.getProperty("proxy_ssltype"), "TUNNEL")) {
            throw new ValidationException("proxy_ssltype should be set to one of these values: AUTO, ALWAYS, NEVER, TUNNEL");
        }

        if (!Platform.isNullOrEmpty(processContext.getProperty("firewall_type")) && !Platform.isEqual(processContext.getProperty("firewall_type"), "NONE") && !Platform.isEqual(processContext.getProperty("firewall_type"), "TUNNEL") && !Platform.isEqual(processContext.getProperty("firewall_type"), "SOCKS4") && !Platform.isEqual(processContext.getProperty("firewall_type"), "SOCKS5")) {
            throw new ValidationException("firewall_type should be set to one of these values: NONE,TUNNEL,SOCKS4,SOCKS5");
        }




        // Defaults go onto the Configuration only after validation has passed; with none of these
        // settings given, the result is version 1.0, grant type CODE, proxy_auto FALSE, auth
        // scheme BASIC, SSL type AUTO and firewall NONE.
        Configuration configuration = Configuration.from(processContext);

        if (Platform.isNullOrEmpty(configuration.getVersion()))
            configuration.setVersion("1.0");

        if (Platform.isNullOrEmpty(configuration.getGrantType()))
            configuration.setGrantType("CODE");

        if (Platform.isNullOrEmpty(configuration.getProxyAuto()))
            configuration.setProxyAuto("FALSE");

        if (Platform.isNullOrEmpty(configuration.getProxyAuthScheme()))
            configuration.setProxyAuthScheme("BASIC");

        if (Platform.isNullOrEmpty(configuration.getProxySslType()))
            configuration.setProxySslType("AUTO");

        if (Platform.isNullOrEmpty(configuration.getFirewallType()))
            configuration.setFirewallType("NONE");

       // authmode falls back to "APP" and is upper-cased before the comparison, so "app" or an
       // absent value gives a final argument of 1, and any other value, such as "USER", gives 0.
       if(Platform.valueOrDefault(processContext.getProperty("authmode"), "APP").toUpperCase().equals("APP"))
           ConnectionSetup.configure(configuration, processContext, false, 1);
       else
           ConnectionSetup.configure(configuration, processContext, false, 0);
    }


    @Override
    public String getName() {
        return "";
    }
}
