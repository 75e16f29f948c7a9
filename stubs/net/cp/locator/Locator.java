/*
 * Stand-in for the maker's locator library (net.cp.locator), which cannot
 * be had. It keeps its entries in the LDAP directory that the properties
 * handed to the factory point at:
 *   cn=locator,cn=cproot                             the platform
 *   cn=<domain>,cn=locator,cn=cproot                 a domain
 *   uid=<account>,cn=<domain>,cn=locator,cn=cproot   a user
 * with cpLocSID, cpLocService ("SERVICE=VALUE") and cpLocAlias values.
 * It keeps no cache.
 */
package net.cp.locator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Tells which service holds a user or a domain, and resolves their aliases.
 */
public class Locator
{
    private static final String BASE = "cn=locator,cn=cproot";
    private static final String SID = "cpLocSID";
    private static final String SERVICE = "cpLocService";
    private static final String ALIAS = "cpLocAlias";

    private final Properties props;
    private final Log log;

    /** A request on the directory. */
    private interface Request<T>
    {
        T run(DirContext ctx) throws NamingException;
    }

    Locator(Properties props, Log log)
    {
        this.props = props;
        this.log = log;
    }

    /**
     * Adds the user's entry with a new SID.
     *
     * @return the new SID, or the SID of the entry that is already there
     */
    public String createUser(String account, String domain) throws LocatorException
    {
        String dn = userDN(account, domain);
        return call(dn, ctx -> {
            try {
                return (String) ctx.getAttributes(dn, new String[] {SID}).get(SID).get();
            } catch (NameNotFoundException e) {
                String sid = UUID.randomUUID().toString();
                BasicAttributes attrs = new BasicAttributes(true);
                attrs.put("objectClass", "cpLocEntry");
                attrs.put("uid", account);
                attrs.put(SID, sid);
                ctx.createSubcontext(dn, attrs).close();
                if (log.logDebug()) {
                    log.debug("created " + dn + " with SID " + sid);
                }
                return sid;
            }
        });
    }

    /** Sets the user's value for the service, replacing an old one. */
    public void setEntryServiceString(String account, String domain, String service, String value)
            throws LocatorException
    {
        putService(userDN(account, domain), service, value);
    }

    /** @return the user's value for the service that was removed, or null */
    public String removeEntryServiceString(String account, String domain, String service)
            throws LocatorException
    {
        return putService(userDN(account, domain), service, null);
    }

    /** Deletes the user's entry. */
    public void removeEntry(String account, String domain) throws LocatorException
    {
        String dn = userDN(account, domain);
        call(dn, ctx -> {
            ctx.destroySubcontext(dn);
            return null;
        });
    }

    /** @return the user in the real domain that has the alias, else the alias */
    public String getRealEntryName(String alias, String domain) throws LocatorException
    {
        String name = find(domainDN(getRealDomain(domain)), ALIAS, alias, "uid");
        return name != null ? name : alias;
    }

    /** @return the real domain of the user's domain */
    public String getRealEntryDomainName(String alias, String domain) throws LocatorException
    {
        return getRealDomain(domain);
    }

    /** @return the domain that has the alias, else the alias */
    public String getRealDomain(String alias) throws LocatorException
    {
        String name = find(BASE, ALIAS, alias, "cn");
        return name != null ? name : alias;
    }

    /** @return the user's value for the service, or null */
    public String getEntryServiceString(String account, String domain, String service)
            throws LocatorException
    {
        return getEntryServiceStrings(account, domain).get(service);
    }

    /** @return the user's values by service */
    public Map<String, String> getEntryServiceStrings(String account, String domain)
            throws LocatorException
    {
        return services(userDN(account, domain));
    }

    /** @return the domain's value for the service, or null */
    public String getDomainServiceString(String domain, String service) throws LocatorException
    {
        return getDomainServiceStrings(domain).get(service);
    }

    /** @return the domain's values by service */
    public Map<String, String> getDomainServiceStrings(String domain) throws LocatorException
    {
        return services(domainDN(domain));
    }

    /** @return the platform's value for the service, or null */
    public String getPlatformServiceString(String service) throws LocatorException
    {
        return services(BASE).get(service);
    }

    /** @return the user's SID */
    public String getEntrySID(String account, String domain) throws LocatorException
    {
        List<String> sids = values(userDN(account, domain), SID);
        return sids.isEmpty() ? null : sids.get(0);
    }

    /** @return the domain's SID */
    public String getDomainSID(String domain) throws LocatorException
    {
        List<String> sids = values(domainDN(domain), SID);
        return sids.isEmpty() ? null : sids.get(0);
    }

    /** @return the user's other names in the domain */
    public Set<String> getEntryAliases(String account, String domain) throws LocatorException
    {
        return new HashSet<String>(values(userDN(account, domain), ALIAS));
    }

    /** @return the domain's other names */
    public Set<String> getDomainAliases(String domain) throws LocatorException
    {
        return new HashSet<String>(values(domainDN(domain), ALIAS));
    }

    /** @return the domain with the SID */
    public String getDomainBySID(String sid) throws LocatorException
    {
        String name = find(BASE, SID, sid, "cn");
        if (name == null) {
            throw new LocatorException("no locator domain with SID " + sid);
        }
        return name;
    }

    /** Nothing to clear: no cache is kept. */
    public void clearCache() throws LocatorException
    {
    }

    private static String domainDN(String domain)
    {
        return "cn=" + domain + "," + BASE;
    }

    private static String userDN(String account, String domain)
    {
        return "uid=" + account + "," + domainDN(domain);
    }

    /** Runs the request on a new context to the directory. */
    private <T> T call(String dn, Request<T> request) throws LocatorException
    {
        DirContext ctx = null;
        try {
            ctx = new InitialDirContext(props);
            return request.run(ctx);
        } catch (NameNotFoundException e) {
            throw new LocatorException("no locator entry " + dn, e);
        } catch (NamingException e) {
            throw new LocatorException("locator request on " + dn + " failed", e);
        } finally {
            if (ctx != null) {
                try {
                    ctx.close();
                } catch (NamingException e) {}
            }
        }
    }

    private List<String> values(String dn, String type) throws LocatorException
    {
        return call(dn, ctx -> {
            List<String> list = new ArrayList<String>();
            Attribute attr = ctx.getAttributes(dn, new String[] {type}).get(type);
            if (attr != null) {
                for (NamingEnumeration<?> e = attr.getAll(); e.hasMore();) {
                    list.add((String) e.next());
                }
            }
            return list;
        });
    }

    private Map<String, String> services(String dn) throws LocatorException
    {
        Map<String, String> map = new HashMap<String, String>();
        for (String s : values(dn, SERVICE)) {
            int eq = s.indexOf('=');
            map.put(s.substring(0, eq), s.substring(eq + 1));
        }
        return map;
    }

    /**
     * Replaces the entry's value for the service, or removes it where value is null.
     *
     * @return the old value, or null
     */
    private String putService(String dn, String service, String value) throws LocatorException
    {
        List<String> list = values(dn, SERVICE);
        String old = null;
        for (String s : list) {
            if (s.startsWith(service + "=")) {
                old = s.substring(service.length() + 1);
            }
        }
        list.removeIf(s -> s.startsWith(service + "="));
        if (value != null) {
            list.add(service + "=" + value);
        }
        BasicAttribute attr = new BasicAttribute(SERVICE);
        list.forEach(attr::add);
        call(dn, ctx -> {
            ctx.modifyAttributes(dn, new ModificationItem[] {new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attr)});
            return null;
        });
        return old;
    }

    /** @return the value of idType of the entry below base whose type holds value, or null */
    private String find(String base, String type, String value, String idType) throws LocatorException
    {
        SearchControls ctrls = new SearchControls();
        ctrls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
        ctrls.setReturningAttributes(new String[] {idType});
        return call(base, ctx -> {
            NamingEnumeration<SearchResult> results = ctx.search(base, "(" + type + "={0})", new Object[] {value}, ctrls);
            return results.hasMore() ? (String) results.next().getAttributes().get(idType).get() : null;
        });
    }
}
