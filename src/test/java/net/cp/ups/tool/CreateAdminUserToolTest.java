/*
 * Runs CreateAdminUserTool against a fresh in-memory directory. It then checks, straight on the
 * server, the user entry the tool writes under the domain default and that user's locator entry.
 * The tool takes its settings from the parameter table and only the provider URL from the
 * properties.
 */
package net.cp.ups.tool;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.unboundid.ldap.sdk.Entry;

import net.cp.ups.Directory;

public class CreateAdminUserToolTest
{
    @Test
    public void addsTheAdminUserAndItsLocatorEntry() throws Exception
    {
        try (Directory dir = new Directory()) {
            Hashtable<String, String> params = new Hashtable<String, String>();
            params.put("adminUserName", "admin2");
            params.put("adminPassword", "secret");
            params.put("adminDomains", "default,example.com");
            params.put("mappingFilePath", "ups-attr-map.properties");
            Properties props = new Properties();
            props.setProperty("java.naming.provider.url", "ldap://localhost:" + dir.port);

            // The constructor does all the work, and no method is called on the tool.
            new CreateAdminUserTool(params, props);

            Entry user = dir.server.getEntry("uid=admin2,cn=users,cn=default,cn=domains,cn=cproot");
            String[] classes = user.getObjectClassValues();
            // Sorted because the server returns object classes in no fixed order; they are
            // compared in lower case, as stored.
            Arrays.sort(classes);
            assertArrayEquals(new String[] {"cpadmprefs", "cppsmprefs", "cpsecurityprincipal", "cpuser", "cpuserabs"},
                    classes);
            // The password is stored with a {PLAIN} prefix.
            assertEquals("{PLAIN}secret", user.getAttributeValue("cpPassword"));
            // The comma-separated adminDomains parameter becomes one value per domain, in the
            // given order.
            assertArrayEquals(new String[] {"default", "example.com"}, user.getAttributeValues("cpAdminDomains"));
            assertEquals("true", user.getAttributeValue("cpEnabledFlag"));
            Entry loc = dir.server.getEntry("uid=admin2,cn=default,cn=locator,cn=cproot");
            assertEquals("CpUPSLoc=UPS1", loc.getAttributeValue("cpLocService"));
            // The user's SID is copied from the SID on the locator entry.
            assertEquals(loc.getAttributeValue("cpLocSID"), user.getAttributeValue("cpSID"));
        }
    }
}
