/*
 * Runs the library end to end. Each test gets a fresh in-memory directory loaded from the sample
 * LDIF and a UPSIntf that UPSFactory builds from that directory's properties. The tests then read,
 * search and change users, domains, classes of service and subentries. They check results through
 * the library and also straight on the server entries. Helpers pull a first attribute value, build
 * a one-pair attribute map, collect entry names and compose filter terms. start and stop run
 * around every test, so no directory change or cached entry carries over to the next one.
 */
package net.cp.ups;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedAddRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedDeleteRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyDNRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ResultCode;

import net.cp.ups.EntryIntf.AttributeModificationType;

/**
 * The library's jobs, run through UPSFactory against the sample directory.
 */
public class UPSTest
{
    /**
     * DN of the sample user on the server, used to check that subentries are created directly
     * below it.
     */
    private static final String ALICE_DN = "uid=alice,cn=users,cn=default,cn=domains,cn=cproot";
    /**
     * Service list for reads and searches; rolling up only mail brings in class-of-service values
     * such as the mail quota.
     */
    private static final String[] MAIL = {ServiceTypes.MAIL};

    /**
     * Both fields are replaced before every test, so each test works on its own server and library
     * instance.
     */
    private Directory dir;
    private UPSIntf ups;

    @BeforeEach
    public void start() throws Exception
    {
        dir = new Directory();
        ups = dir.ups();
    }

    @AfterEach
    public void stop()
    {
        dir.close();
    }

    /**
     * Returns only the first value, or null where the entry has no such attribute.
     */
    private static Object value(EntryIntf entry, String name) throws UPSException
    {
        AttributeIntf attr = entry.getAttribute(name);
        return attr == null ? null : attr.getValues().get(0);
    }

    /**
     * Single-pair attribute map, the filter form that searchUsers and searchUserSubentries take.
     */
    private static Map<String, String> filter(String name, String value)
    {
        Map<String, String> filter = new HashMap<String, String>();
        filter.put(name, value);
        return filter;
    }

    /**
     * A sorted set makes assertions ignore the order of search results, and duplicate names
     * collapse into one.
     */
    private static TreeSet<String> names(List<? extends EntryIntf> entries)
    {
        TreeSet<String> names = new TreeSet<String>();
        for (EntryIntf entry : entries) {
            names.add(entry.getName());
        }
        return names;
    }

    /**
     * Leaf term comparing type with value, made from FILTER_STRING.
     */
    private FilterTermIntf term(String type, String value)
    {
        FilterTermIntf term = ups.getFilterTerm(FilterTermIntf.FILTER_STRING);
        term.setType(type);
        term.setValue(value);
        return term;
    }

    /**
     * Composite term of the given kind, such as FILTER_AND or FILTER_OR, holding the terms in the
     * order given.
     */
    private FilterTermIntf term(int filterType, FilterTermIntf... terms)
    {
        FilterTermIntf term = ups.getFilterTerm(filterType);
        for (FilterTermIntf t : terms) {
            term.addFilterTerm(t);
        }
        return term;
    }

    @Test
    public void initialisesTheImplementationThePropertiesName() throws Exception
    {
        // The default properties name no implementation class, and the test expects the UPS class.
        assertInstanceOf(UPS.class, ups);
        assertEquals("default", ups.readDomain("default").getName());

        Properties props = dir.props();
        // A class that is no implementation must be reported as UPSException.
        props.setProperty("net.cp.ups.UPSFactory.UPSImpl", "java.lang.String");
        assertThrows(UPSException.class, () -> UPSFactory.getInstance(props, null));
        assertThrows(UPSException.class, () -> UPSFactory.getInstance(null, null));

        Properties noMapping = dir.props();
        noMapping.setProperty("net.cp.ups.MappingFile", "no-such-map.properties");
        // A mapping file that cannot be found also fails when the instance is created.
        assertThrows(UPSException.class, () -> UPSFactory.getInstance(noMapping, null));
        dir.close();
        // Once the server is shut down, getting an instance fails, so creation reaches the
        // directory.
        assertThrows(UPSException.class, () -> dir.ups());
    }

    @Test
    public void readsAUserWithRolledUpAndLocatorAttributes() throws Exception
    {
        // The read rolls up mail: the quota matches the gold class of service and the language
        // matches the domain's value.
        UserEntryIntf user = ups.readUser("alice", "default", true, MAIL);
        assertEquals("alice", user.getName());
        assertEquals("default", user.getDomainName());
        assertEquals("Alice Smith", value(user, "cn"));
        assertEquals("gold", value(user, "attr.user.mail.class"));
        assertEquals("1024", value(user, "attr.user.mail.Quota"));
        assertEquals("en", value(user, "attr.user.Language"));
        // The service location, SID and aliases are locator values, not values of the user entry.
        assertEquals("CpUPSLoc=UPS1", value(user, "attr.loc.ServiceLocation"));
        assertEquals("100-1", value(user, "attr.sid"));
        assertEquals("asmith", value(user, "attr.loc.Aliases"));
    }

    @Test
    public void readsAUserThroughAliasesAndRollsUpOnlyTheServicesAsked() throws Exception
    {
        // The alias asmith in the alias domain example.com resolves to alice in default.
        UserEntryIntf user = ups.readUser("asmith", "example.com", true, MAIL);
        assertEquals("alice", user.getName());
        assertEquals("default", user.getDomainName());

        // Rolling up only calendar leaves out the mail quota but still brings in the domain's
        // language.
        user = ups.readUser("alice", "default", true, new String[] {ServiceTypes.CAL});
        assertNull(user.getAttribute("attr.user.mail.Quota"));
        assertEquals("en", value(user, "attr.user.Language"));
        // Without roll-up the language is absent, so the user's own entry does not hold it.
        assertNull(ups.readUser("alice", "default", false, null).getAttribute("attr.user.Language"));

        // The two-argument read of an unknown user throws rather than returning null.
        assertThrows(UPSException.class, () -> ups.readUser("nobody", "default"));
    }

    @Test
    public void searchesUsersByAttributeMap() throws Exception
    {
        // bob is added without the mail service, so searches limited to mail leave him out.
        Directory.addUser(ups, "bob");
        // An empty map matches every user of the domain before the service restriction applies.
        assertEquals(new TreeSet<String>(List.of("alice")),
                names(ups.searchUsers("default", new HashMap<String, String>(), ServiceTypes.MAIL)));
        // A null domain and a null service lift both restrictions, and both users come back.
        assertEquals(new TreeSet<String>(List.of("alice", "bob")),
                names(ups.searchUsers(null, filter("attr.uid", "*"), (String) null)));

        // Asking for attr.uid alone returns entries that carry just that one attribute, and its
        // value equals the entry name.
        List<UserEntryIntf> users = ups.searchUsers("default", filter("attr.uid", "*"), new String[] {"attr.uid"}, 10);
        assertEquals(2, users.size());
        for (UserEntryIntf user : users) {
            assertEquals(1, user.getAttributes().size());
            assertEquals(user.getName(), value(user, "attr.uid"));
        }
        // A null attribute list returns full entries, including cn.
        users = ups.searchUsers("default", filter("attr.uid", "alice"), (String[]) null, 10);
        assertEquals("Alice Smith", value(users.get(0), "cn"));
    }

    @Test
    public void searchesUsersByFilterTerm() throws Exception
    {
        Directory.addUser(ups, "bob");
        FilterTermIntf either = term(FilterTermIntf.FILTER_OR, term("attr.uid", "alice"), term("attr.uid", "bob"));
        assertEquals(new TreeSet<String>(List.of("alice", "bob")), names(ups.searchUsers("default", either, (String) null)));

        // The same OR restricted to mail leaves bob out.
        either = term(FilterTermIntf.FILTER_OR, term("attr.uid", "alice"), term("attr.uid", "bob"));
        assertEquals(new TreeSet<String>(List.of("alice")), names(ups.searchUsers("default", either, ServiceTypes.MAIL)));
        // An AND holding a single wildcard term is accepted and, with mail, finds only alice.
        FilterTermIntf all = term(FilterTermIntf.FILTER_AND, term("attr.uid", "*"));
        assertEquals(new TreeSet<String>(List.of("alice")), names(ups.searchUsers("default", all, ServiceTypes.MAIL)));
    }

    @Test
    public void filterTermsEscapeValuesAndRemapTypes()
    {
        // Parentheses and the backslash are hex-escaped as in LDAP filter syntax, but the asterisk
        // stays a wildcard: a(b)\* becomes a\28b\29\5c*.
        FilterTermIntf term = term(FilterTermIntf.FILTER_AND, term("attr.uid", "a(b)\\*"),
                term(FilterTermIntf.FILTER_OR, term("attr.sid", "1")));
        // AND and OR wrap their children in (& ...) and (| ...), even when the OR has a single
        // child.
        assertEquals("(&(attr.uid=a\\28b\\29\\5c*)(|(attr.sid=1)))", term.getFilter());
        Map<String, String> remap = new HashMap<String, String>();
        remap.put("attr.uid", "uid");
        remap.put("attr.sid", "cpsid");
        // remapTypes rewrites types in place through the whole tree, nested terms included, and
        // leaves escaped values as they were.
        term.remapTypes(remap);
        assertEquals("(&(uid=a\\28b\\29\\5c*)(|(cpsid=1)))", term.getFilter());
    }

    private void addSignature(String text, String name) throws UPSException
    {
        UserEntryIntf alice = ups.readUser("alice", "default");
        // The values are queued on the entry first, then written together with the new subentry by
        // addSubentry.
        alice.addModification(AttributeModificationType.ADD, "attr.user.mail.signature.Sig", text);
        alice.addModification(AttributeModificationType.ADD, "attr.user.mail.signature.Name", name);
        alice.addSubentry(EntryIntf.TYPE_MAIL_SIGNATURE, text);
    }

    @Test
    public void searchesAUsersSubentries() throws Exception
    {
        addSignature("Regards", "work");
        addSignature("Cheers", "home");

        // The search matches here by the mapped class name, and in the filter-term searches below
        // by the directory's own class name.
        assertEquals(2, ups.searchUserSubentries("alice", "default",
                filter("attr.ObjectClass", "oc.user.mail.signature")).size());
        // Looking the user up by alias and alias domain reaches the same two subentries.
        assertEquals(2, ups.searchUserSubentries("asmith", "example.com",
                filter("attr.ObjectClass", "oc.user.mail.signature")).size());
        assertEquals(2, ups.searchUserSubentries("alice", "default",
                term("attr.ObjectClass", "cpEmlSignature")).size());
        assertEquals(2, ups.searchUserSubentries("asmith", "example.com",
                term("attr.ObjectClass", "cpEmlSignature")).size());

        List<EntryIntf> found = ups.searchUserSubentries("alice", "default",
                filter("attr.user.mail.signature.Sig", "*home"));
        // The wildcard filter narrows the two signatures to one.
        assertEquals(1, found.size());
        assertEquals("Cheers", value(found.get(0), "attr.user.mail.signature.Sig"));
    }

    @Test
    public void deletesAUserAndItsLocatorEntry() throws Exception
    {
        Directory.addUser(ups, "bob");
        // This read puts bob in the cache, so the final read also proves deleteUser removes the
        // cached entry.
        ups.readUser("bob", "default");
        ups.deleteUser("bob", "default");
        // Both the user entry and its locator entry must be gone from the server.
        assertFalse(dir.server.entryExists("uid=bob,cn=users,cn=default,cn=domains,cn=cproot"));
        assertFalse(dir.server.entryExists("uid=bob,cn=default,cn=locator,cn=cproot"));
        assertThrows(UPSException.class, () -> ups.readUser("bob", "default"));
    }

    @Test
    public void readsADomainByNameAliasAndSID() throws Exception
    {
        DomainEntryIntf dom = ups.readDomain("default");
        assertEquals("UPS1", value(dom, "attr.domain.UpsList"));
        assertEquals("en", value(dom, "attr.user.Language"));
        assertEquals("100", value(dom, "attr.sid"));
        assertEquals("example.com", value(dom, "attr.loc.Aliases"));
        assertEquals("CpUPSLoc=UPS1", value(dom, "attr.loc.ServiceLocation"));
        // The alias example.com and the SID 100 both resolve to default, and an unknown SID
        // throws.
        assertEquals("default", ups.readDomain("example.com").getName());
        assertEquals("default", ups.readDomainBySID("100").getName());
        assertThrows(UPSException.class, () -> ups.readDomainBySID("999"));

        List<EntryIntf> found = dom.search(filter("attr.ObjectClass", "oc.user.data"), false);
        assertEquals(1, found.size());
        // Names of entries found below the domain come back as the relative DN.
        assertEquals("cn=users", found.get(0).getName());
    }

    @Test
    public void readsAClassOfServiceFromTheLocatorDSA() throws Exception
    {
        // Port 1 makes the UPS1 connection unusable for the instance created next, so the class of
        // service has to come through the locator DSA.
        dir.server.modify("cn=UPS1," + Directory.SERVICES, new Modification(ModificationType.REPLACE, "cpPEDLDAPPort", "1"));
        CoSEntryIntf cos = dir.ups().readCoS("gold", ServiceTypes.MAIL);
        assertEquals("gold", cos.getName());
        assertEquals("1024", value(cos, "attr.user.mail.Quota"));
        // A class of service refuses searches below it.
        assertThrows(UPSException.class, () -> cos.search(filter("attr.uid", "*"), false));
        // An unknown service type fails.
        assertThrows(UPSException.class, () -> ups.readCoS("gold", "service.unknown"));
    }

    @Test
    public void modifiesAUser() throws Exception
    {
        UserEntryIntf alice = ups.readUser("alice", "default");
        alice.addModification(AttributeModificationType.REPLACE, "attr.user.Language", "fr");
        alice.modify();
        // UPS_FLAG_NO_CACHE forces a fresh read, so the value checked is the one stored on the
        // server.
        assertEquals("fr", value(ups.readUser("alice", "default", UPSIntf.UPS_FLAG_NO_CACHE), "attr.user.Language"));
    }

    @Test
    public void addsRenamesAndDeletesSubentries() throws Exception
    {
        UserEntryIntf alice = ups.readUser("alice", "default");
        alice.addModification(AttributeModificationType.ADD, "attr.user.cal.group.Id", "g1");
        // The queued naming value becomes the calendar group's RDN directly below the user.
        alice.addSubentry(EntryIntf.TYPE_CAL_GROUP, "g1");
        alice.addModification(AttributeModificationType.ADD, "attr.user.cal.entry.Id", "e1");
        // The extra argument puts the calendar entry below the group g1 instead of directly below
        // the user.
        alice.addSubentry(EntryIntf.TYPE_CAL_ENTRY, "e1", "cpCalGroupId=g1");
        // The first stored object class is the lower-case cpcalgroup.
        assertEquals("cpcalgroup", dir.server.getEntry("cpCalGroupId=g1," + ALICE_DN).getObjectClassValues()[0]);
        assertNotNull(dir.server.getEntry("cpCalEntryId=e1,cpCalGroupId=g1," + ALICE_DN));

        alice.addModification(AttributeModificationType.ADD, "attr.user.cal.group.Id", "g2");
        // An unknown subentry type throws.
        assertThrows(UPSException.class, () -> alice.addSubentry("no.such.type", "g2"));

        EntryIntf entry = ups.searchUserSubentries("alice", "default", filter("attr.user.cal.entry.Id", "e1")).get(0);
        // Renaming changes the naming value but keeps the entry under the same group.
        entry.rename("e2");
        assertNull(dir.server.getEntry("cpCalEntryId=e1,cpCalGroupId=g1," + ALICE_DN));
        assertNotNull(dir.server.getEntry("cpCalEntryId=e2,cpCalGroupId=g1," + ALICE_DN));
        entry.delete();
        assertNull(dir.server.getEntry("cpCalEntryId=e2,cpCalGroupId=g1," + ALICE_DN));
    }

    /** Answers every change with "unavailable". */
    private static class Unavailable extends InMemoryOperationInterceptor
    {
        /**
         * Throwing here rejects the change before the in-memory server applies it, and reads are
         * not intercepted, so entries stay readable.
         */
        @Override
        public void processAddRequest(InMemoryInterceptedAddRequest request) throws LDAPException
        {
            throw new LDAPException(ResultCode.UNAVAILABLE);
        }

        @Override
        public void processModifyRequest(InMemoryInterceptedModifyRequest request) throws LDAPException
        {
            throw new LDAPException(ResultCode.UNAVAILABLE);
        }

        @Override
        public void processModifyDNRequest(InMemoryInterceptedModifyDNRequest request) throws LDAPException
        {
            throw new LDAPException(ResultCode.UNAVAILABLE);
        }

        @Override
        public void processDeleteRequest(InMemoryInterceptedDeleteRequest request) throws LDAPException
        {
            throw new LDAPException(ResultCode.UNAVAILABLE);
        }
    }

    @Test
    public void changesFailWhileTheDirectoryStaysUnavailable() throws Exception
    {
        // try-with-resources shuts this second server down even when an assertion fails; the
        // per-test directory keeps running alongside it.
        try (Directory down = new Directory(new Unavailable())) {
            UserEntryIntf alice = down.ups().readUser("alice", "default");
            alice.addModification(AttributeModificationType.ADD, "attr.user.cal.group.Id", "g1");
            // Every kind of change must surface the server's unavailable result as UPSException.
            assertThrows(UPSException.class, () -> alice.addSubentry(EntryIntf.TYPE_CAL_GROUP, "g1"));
            assertThrows(UPSException.class, () -> alice.modify());
            assertThrows(UPSException.class, () -> alice.rename("alice2"));
            assertThrows(UPSException.class, () -> alice.delete());
        }
    }

    @Test
    public void addsAUserWithItsLocatorEntryOrChangesTheOneThere() throws Exception
    {
        Directory.addUser(ups, "bob");
        UserEntryIntf bob = ups.readUser("bob", "default");
        // The EnabledFlag value that addUser queued on the users container ends up on the new
        // user.
        assertEquals("true", value(bob, "attr.user.EnabledFlag"));
        // The user's SID is the one assigned when the locator entry was created.
        assertEquals(dir.server.getEntry("uid=bob,cn=default,cn=locator,cn=cproot").getAttributeValue("cpLocSID"),
                value(bob, "attr.sid"));

        EntryIntf users = Directory.users(ups);
        users.addModification(AttributeModificationType.REPLACE, "attr.user.EnabledFlag", "false");
        // alice already has a locator entry, so adding her again keeps her SID 100-1 and applies
        // the queued REPLACE to her entry.
        users.addUserSubentry("alice");
        UserEntryIntf alice = ups.readUser("alice", "default", UPSIntf.UPS_FLAG_NO_CACHE);
        assertEquals("false", value(alice, "attr.user.EnabledFlag"));
        assertEquals("100-1", value(alice, "attr.sid"));
    }

    @Test
    public void cachesUsersUntilRemovedOrModified() throws Exception
    {
        UserEntryIntf first = ups.readUser("alice", "default");
        // A second read returns the very same object from the cache.
        assertSame(first, ups.readUser("alice", "default"));

        // After removeFromCache, the next read builds a new object.
        ups.removeFromCache("alice", "default");
        UserEntryIntf second = ups.readUser("alice", "default");
        assertNotSame(first, second);

        second.addModification(AttributeModificationType.ADD, "attr.user.EnabledFlag", "true");
        // modify also drops the cached entry, so the next read returns a new object carrying the
        // written value.
        second.modify();
        UserEntryIntf third = ups.readUser("alice", "default");
        assertNotSame(second, third);
        assertEquals("true", value(third, "attr.user.EnabledFlag"));
    }

    @Test
    public void readsFromTheSlaveAndFallsBackToTheMaster() throws Exception
    {
        // bob is added on the master only, so the slave never holds him.
        Directory.addUser(ups, "bob");
        try (Directory slave = new Directory()) {
            // alice's cn differs between the two servers, so the result shows which one answered.
            slave.server.modify(ALICE_DN, new Modification(ModificationType.REPLACE, "cn", "Alice on the slave"));
            // Registers UPS1S as a slave of UPS1 on the second server; the instances below are
            // created after this.
            dir.server.add("dn: cn=UPS1S," + Directory.SERVICES, "objectClass: CpPEDLDAPConnection", "cn: UPS1S",
                    "cpPEDServiceType: UPS", "cpPEDLDAPMaster: UPS1", "cpPEDHost: localhost",
                    "cpPEDLDAPPort: " + slave.port, "cpPEDLDAPBaseDN:");

            UPSIntf withSlave = dir.ups();
            // A plain read is answered by the slave.
            assertEquals("Alice on the slave", value(withSlave.readUser("alice", "default"), "cn"));
            // bob is missing on the slave, so he is read from the master instead.
            assertEquals("bob", withSlave.readUser("bob", "default").getName());
            // The read flag sends this one read to the master.
            assertEquals("Alice Smith",
                    value(dir.ups().readUser("alice", "default", UPSIntf.UPS_FLAG_READ_FROM_MASTER), "cn"));

            Properties props = dir.props();
            // The property sends reads of this instance to the master without any flag.
            props.setProperty("net.cp.locator.readfrommaster", "true");
            assertEquals("Alice Smith", value(UPSFactory.getInstance(props, null).readUser("alice", "default"), "cn"));
        }
    }
}
