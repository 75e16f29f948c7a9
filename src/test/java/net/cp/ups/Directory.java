package net.cp.ups;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

/**
 * The sample directory, stubs/directory.ldif, in an in-memory LDAP server
 * on a free loopback port, with its DSA connections pointing at that port.
 */
public class Directory implements AutoCloseable
{
    public static final String SERVICES = "cn=services,cn=ped,cn=platform,cn=cproot";

    public final InMemoryDirectoryServer server;
    public final int port;

    public Directory(InMemoryOperationInterceptor... interceptors) throws Exception
    {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("cn=cproot");
        for (InMemoryOperationInterceptor interceptor : interceptors) {
            config.addInMemoryOperationInterceptor(interceptor);
        }
        // With no schema, the server accepts the cp* object classes and attributes in the LDIF
        // without defining them.
        config.setSchema(null);
        // Port 0 lets the system pick a free port, so parallel runs do not collide. The listener
        // is bound to loopback only.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                InetAddress.getLoopbackAddress(), 0, null));
        server = new InMemoryDirectoryServer(config);
        // True clears the directory before the import. The path is relative to the working
        // directory.
        server.importFromLDIF(true, "stubs/directory.ldif");
        server.startListening();
        // The port is only known once the server listens, so this must follow startListening.
        port = server.getListenPort();
        // The LDIF's DSA entries hold a fixed port. They are rewritten here so the library
        // connects to this server.
        for (String dsa : new String[] {"UPS1", "LOC1"}) {
            server.modify("cn=" + dsa + "," + SERVICES,
                    new Modification(ModificationType.REPLACE, "cpPEDLDAPPort", String.valueOf(port)));
        }
    }

    /** The properties a caller hands to UPSFactory for this directory. */
    public Properties props()
    {
        Properties props = new Properties();
        props.setProperty("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
        // "localhost" must resolve to the loopback address the listener is bound to.
        props.setProperty("java.naming.provider.url", "ldap://localhost:" + port);
        props.setProperty("net.cp.ups.MappingFile", "ups-attr-map.properties");
        return props;
    }

    public UPSIntf ups() throws UPSException
    {
        return UPSFactory.getInstance(props(), null);
    }

    /** The users container of the domain default, found as the tool finds it. */
    public static EntryIntf users(UPSIntf ups) throws UPSException
    {
        Map<String, String> filter = new HashMap<String, String>();
        filter.put("attr.ObjectClass", "oc.user.data");
        EntryIntf users = ups.readDomain("default").search(filter, false).get(0);
        users.setName("default");
        return users;
    }

    /** Adds a user without the mail service to the domain default through the library. */
    public static void addUser(UPSIntf ups, String name) throws UPSException
    {
        EntryIntf users = users(ups);
        // Modifications queued before addUserSubentry become attributes of the new user. UPSTest
        // reads EnabledFlag back as "true".
        users.addModification(EntryIntf.AttributeModificationType.ADD, "attr.user.EnabledFlag", "true");
        users.addUserSubentry(name);
    }

    public void close()
    {
        // True also closes open client connections, so later calls through those connections fail.
        server.shutDown(true);
    }
}
