/*
 * Runs short scripts through the runner of ScriptRunnerTest, with input given as alternating
 * key/value strings, to check three operations: a profile read from a properties file in the data
 * folder, OAuth settings that are validated, given defaults and have their token stored, and
 * static helpers that build connector XML headers and format markup messages. Each check compares
 * the whole captured UTF-8 output, or a part of it, with the expected text.
 */
package CaltaRia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class OperationsTest
{
	@TempDir
	Path dir;

	/**
	 * Uses a fresh ScriptRunnerTest, which writes the script to test.rsb in this test's own temp
	 * folder. Its dir must be set by hand because JUnit injects the TempDir only into the test
	 * class it runs.
	 */
	String run(String script, String... input) throws Exception
	{
		ScriptRunnerTest runner = new ScriptRunnerTest();
		runner.dir = dir;
		return runner.run(script, ScriptRunnerTest.map(input));
	}

	@Test
	void profileFromTheDataFolder() throws Exception
	{
		// The runner takes the temp folder as its data folder, so this file is where the profile
		// operation finds its entries.
		Files.write(dir.resolve("profile.properties"), "name=Ada\nrole=admin\n".getBytes("UTF-8"));
		String script = "<rsb:call op=\"CaltaRia.ProfileOperation\">[profile:name] ([profile:role])</rsb:call>";
		assertEquals("Ada (admin)", run(script, "action", "GET"));
		// With action "refresh" no row is written, so the call body never runs and the output is
		// empty. With "update" an error text is written instead.
		assertEquals("", run(script, "action", "refresh"));
		assertTrue(run(script, "action", "update").contains("Sample profile entries cannot be modified."));
	}

	@Test
	void oauthConfigIsValidatedDefaultedAndItsTokenStored() throws Exception
	{
		String script = "<rsb:call op=\"CaltaRia.OAuthConfigValidator\">[version] [grant_type] [proxy_auto] [proxy_authscheme] [proxy_ssltype] [firewall_type] [authmode] [access_token]</rsb:call>";
		// A missing access_token_url is reported first, as an rsb:validate error element followed
		// by a newline, before any other setting is looked at.
		assertEquals("<error code=\"rsb:validate\">access_token_url is required</error>\n", run(script, "version", "2.0"));
		assertEquals("<error code=\"rsb:validate\">grant_type should be set to one of these values: CODE,PASSWORD,CLIENT,REFRESH</error>\n",
			run(script, "access_token_url", "http://127.0.0.1/token", "grant_type", "implicit"));
		String tokenFile = dir.resolve("token.txt").toString();
		// The unset settings get their defaults: version 1.0, grant CODE, no automatic proxy,
		// BASIC, AUTO, NONE and authmode APP. The given token is written to the token file.
		assertEquals("1.0 CODE FALSE BASIC AUTO NONE APP abc", run(script, "access_token_url", "http://127.0.0.1/token", "access_token", "abc", "token_location", tokenFile));
		// No access_token is given here, so "abc" can only have come back from the file written by
		// the previous run. grant_type is kept as typed, while authmode "user" comes out as USER.
		assertEquals("2.0 client FALSE BASIC AUTO NONE USER abc", run(script, "access_token_url", "u", "version", "2.0", "grant_type", "client", "authmode", "user", "token_location", tokenFile));
		run(script, "access_token_url", "u", "access_token", "xyz", "token_location", "memory://one");
		assertTrue(run(script, "access_token_url", "u", "token_location", "memory://one").endsWith(" xyz"));
		assertTrue(run(script, "access_token_url", "u", "token_location", "externalToken://x").contains("externalToken:// indicates external token store, but none was configured"));
	}

	@Test
	void connectorHeadersAndMarkupMessagesFromStaticCalls() throws Exception
	{
		// Static methods are called from inside bracket expressions. The doubled backslashes
		// become \[ and \] in the script, so the brackets around {0} are written literally.
		String out = run("[CaltaRia.ConnectorXml.buildConnectorHeader('AzureSynapse')]|[CaltaRia.ConnectorXml.buildOperationHeader('Get <People>', 'people', 'PeopleOps')]|"
			+ "[CaltaRia.MarkupMessages.format('Invalid JSON markup. Expected json, but instead found \\[{0}\\].', '<html>')]");
		// The vendor and jar names come from DriverInfo. The provider 'AzureSynapse' is written as
		// the product "Azure Synapse".
		assertTrue(out.startsWith("<rsb:connector xmlns:rsb=\"http://www.rssbus.com/ns?RsbOps/v2/\" company=\"" + DriverInfo.vendorName + "\""), out);
		assertTrue(out.contains(" product=\"Azure Synapse\"") && out.contains(" jar=\"" + DriverInfo.jarFileName + "\" keywords="), out);
		// The operation name is XML-escaped and the module name is lower-cased. The message gets
		// '<html>' put in for {0} without escaping.
		assertTrue(out.endsWith(">\n|<rsb:operation name=\"Get &lt;People&gt;\" shortname=\"people\" modname=\"peopleops\">\n|Invalid JSON markup. Expected json, but instead found [<html>]."), out);
		// An unknown provider writes its error into the output instead of a header.
		out = run("[CaltaRia.ConnectorXml.buildConnectorHeader('Nothing')]");
		assertTrue(out.contains("Unknown provider Nothing."), out);
	}
}
