package net.cp.ups;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * This class acts as a wrapper for all of the LDAP requests.
 * It performs slave reads and retry-on-failure where necessary.
 */
public class DSAHandler {
    
    /**
     * Both fields must be set before any DSA is built. DSA.init reads crypt, and the DSA methods
     * dereference log without a null check. init() assigns them first for that reason.
     */
    private LogIntf   log = null;
    private CryptIntf crypt = null;

    /**
     * A DSA represents a Directory System Agent, a server
     * holding an LDAP directory.
     */
    class DSA {

        /** if isMaster = true this DSA is a master. */
        private boolean isMaster = false;

        /** the name of the DSA. */
        private String name = null;
        
        /** properties used when initialising the context. */
        private Properties props = null;
        
        /** the DirContext. */
        private DirContext ctx = null;
        
        /** if isMaster = true, this holds a list of its slave DSAs. */
        private ArrayList<DSA> slaves = new ArrayList<DSA>();
    
        /**
         * A constructor which sets everything to default values.
         */
        DSA() {}
    
        /**
         * Main constructor for building a new DSA.
         *
         * @param attrs the attributes for this DSA
         * @param props environment properties
         * @param isMaster true if the new DSA is a master, false otherwise
         */
        DSA(Attributes attrs, Properties props, boolean isMaster) throws NamingException, UPSException {
            init(attrs, props, isMaster);
        }
    
        /**
         * Returns the name of the DSA.
         */
        public String getName() { 
            return this.name;
        }
    
        /**
         * Checks whether the DSA is a master 
         *
         * @return true if it is a master,
         * false otherwise.
         */
        public boolean getIsMaster() {
            return this.isMaster;
        }
    
        /**
         * Initialise the DSA with values
         *
         * @param attrs the attributes for this DSA
         * @param props environment properties
         * @param isMaster true if the new DSA is a master, false otherwise
         */
        private void init(Attributes attrs, Properties props, boolean isMaster) throws NamingException,
                UPSException {
            // The cn, cpPEDHost, cpPEDLDAPPort and cpPEDLDAPBaseDN attributes must all be present,
            // and cpPEDLDAPPassword and cpPEDLDAPPrincipal too when crypt is set. A missing one
            // makes attrs.get return null and the dereference fails.
            this.name = (String)attrs.get("cn").get();
            this.isMaster = isMaster;
            // Each DSA gets its own copy, so setting its URL and credentials never changes the
            // caller's properties or another DSA's.
            this.props = new Properties();
            this.props.putAll(props);
            String host = (String)attrs.get("cpPEDHost").get();
            String port = (String)attrs.get("cpPEDLDAPPort").get();
            String base = (String)attrs.get("cpPEDLDAPBaseDN").get();
            String url  = createLDAPProviderURL(host, Integer.parseInt(port), base);
            this.props.put(Context.PROVIDER_URL, url);
            // Credentials are set only when crypt is present. Otherwise the principal and
            // credentials are whatever the copied properties already held.
            if (crypt != null) {
                String pw = (String)attrs.get("cpPEDLDAPPassword").get();
                // decrypt always receives a value that starts with a brace. Untagged values get
                // "{PLAIN}", and tagged values such as "{X}abc" pass through unchanged.
                if (pw != null && !pw.startsWith("{")) {
                    pw = "{PLAIN}" + pw;
                }
                this.props.put(Context.SECURITY_PRINCIPAL, (String)attrs.get("cpPEDLDAPPrincipal").get());
                this.props.put(Context.SECURITY_CREDENTIALS, crypt.decrypt(pw));
            }
            // No connection is opened here. The shared context is created on the first
            // getTemporaryContext call.
            this.ctx  = null;
        }
    
        /**
         * Called when this object is about to be garbage collected.
         * This method is overriden to make sure that the DirContext is
         * closed properly.
         */
        @Override
        protected void finalize() {
            // Releases the shared context of a DSA that is no longer reachable. Errors on close
            // are ignored because nothing can act on them here.
            if (this.ctx != null) {
                try {
                    if (log.logDebug()) {
                        log.debug("closing context [" + ctx.hashCode() + "]");
                    }
                    this.ctx.close();    
                } catch (NamingException e) {}
            }
        }
    
        /**
         * Adds a slave to a DSA.
         */
        void addSlave(Attributes attrs) throws NamingException, UPSException {
            // A slave starts from its master's properties. Any key its own attributes do not
            // overwrite keeps the master's value.
            DSA d = new DSA(attrs, props, false);
            this.slaves.add(d);
        }
    
        /**
         * Finds the master for this DSA.
         * This simply returns a reference to the DSA it is called on.
         *
         * @return a reference to this DSA
         */
        DSA getMaster() {
            return this;
        }
    
        /**
         * Finds the slave for this DSA.
         *
         * @param flags specifies the search flags
         * (i.e. find a random slave or the master).
         * @return the master if requested by the flags or if there are no
         * slaves, otherwise a random slave
         */
        DSA getSlave(long flags) {
            // The read-from-master flag wins over slave selection. A DSA with no slaves, such as
            // one loaded with readfrommaster=true, serves its own reads.
            if ((flags & UPSIntf.UPS_FLAG_READ_FROM_MASTER) != 0) {
                return getMaster();
            }
            if (this.slaves.size() == 0) {
                return this;
            }
            // Slaves are chosen uniformly at random. The master is never chosen here once at least
            // one slave exists.
            int index = new Random().nextInt (this.slaves.size());
            return this.slaves.get(index);
        }
    
        void initContext() throws UPSException {
            try {
                // An existing context is closed before it is replaced. A failure to close is
                // ignored so the reconnect still goes ahead.
                boolean reconnect = (ctx != null);
                if (reconnect) {
                    try {
                        this.ctx.close();
                    } catch (NamingException e) {}
                }
                this.ctx = new InitialDirContext(props);
                if (log.logDebug()) {
                    log.debug((reconnect ? "Reinitialised" : "Initialised") + " context [" + ctx.hashCode()
                            + "] for [" + name + "] [" + props.getProperty(Context.PROVIDER_URL) + "] ["
                            + props.getProperty(Context.SECURITY_PRINCIPAL) + "]");
                }
            } catch (NamingException e) {
                throw new UPSException("failed to initialise context for [" + name + "] ["
                        + props.getProperty(Context.PROVIDER_URL) + "]", e);
            }

        }
    
        /**
         * Generates a temporary dir context.
         *
         * @return the temporary DirContext
         */
        synchronized DirContext getTemporaryContext(boolean forceReconnect) throws UPSException,
                UPSAvailabilityException {
            // Synchronized so that only one thread at a time creates or replaces this DSA's shared
            // context. forceReconnect discards the current connection even when it is set.
            if ((this.ctx == null) || (forceReconnect)) {
                initContext();
            }

            DirContext tmp = null;
            try {
                // Looking up the empty name returns a new instance of the same context, which the
                // caller owns and must close. The shared context stays open.
                tmp = (DirContext) this.ctx.lookup("");
            } catch (CommunicationException e) {
                // Connection-level failures become UPSAvailabilityException so that read() and
                // search() can fall back to the master. Other naming errors become a plain
                // UPSException.
                throw new UPSAvailabilityException("failed to initialise temporary context for [" + name + "] ["
                        + props.getProperty(Context.PROVIDER_URL) + "]", e);
            } catch (ServiceUnavailableException e) {
                throw new UPSAvailabilityException("failed to initialise temporary context for [" + name + "] ["
                        + props.getProperty(Context.PROVIDER_URL) + "]", e);
            } catch (NamingException e) {
                throw new UPSException("failed to initialise temporary context for [" + name + "] ["
                        + props.getProperty(Context.PROVIDER_URL) + "]", e);
            }
            // Reconnects once and looks up again. A second failure is reported without a further
            // retry.
            if (tmp == null) {
                initContext();
                try {
                    tmp = (DirContext) this.ctx.lookup("");
                } catch (NamingException e) {
                    throw new UPSException("failed to generate temporary context for [" + name + "] ["
                            + props.getProperty(Context.PROVIDER_URL) + "]", e);
                }
            }
            if (log.logDebug()) {
                log.debug("Initialised temporary context [" + tmp.hashCode() + "] for [" + name + "] ["
                        + props.getProperty(Context.PROVIDER_URL) + "]");
            }
            return tmp;
        } 
    }
    
    /** A hash of DSA objects. */
    private HashMap<String, DSA> mapDSA = new HashMap<String, DSA>();
    /** A list of DSA names. */
    private List<String> listDSA = new ArrayList<String>();
  
    /**
     * Only one locator master is kept. See init().
     */
    private DSA locDSA = null;

    /**
     * Plain constructor.
     */
    DSAHandler (){
      
    }
    
    /**
     * Main constructor.
     *
     * @param props properties for the root context
     */
    DSAHandler(Properties props, LogIntf log, CryptIntf crypt) throws UPSException {
        init(props, log, crypt);
    }
  
    void init(Properties props, LogIntf log, CryptIntf crypt) throws UPSException {
        
        this.log = log;
        this.crypt = crypt;
        
        DirContext ctx = null;
        String filter, dn, readFromMaster;
        // Only a case-insensitive "true" counts. With it set, no slaves are loaded at all, so
        // every read goes to a master.
        boolean alwaysReadFromMaster = ((readFromMaster=props.getProperty("net.cp.locator.readfrommaster")) != null &&
                readFromMaster.equalsIgnoreCase("true"));
    
        try {
            ctx = new InitialDirContext(props);
            dn = "cn=services,cn=ped,cn=platform,cn=cproot";
            // Masters are UPS connection entries with no cpPEDLDAPMaster attribute. The null
            // controls give the default one-level search, so only direct children of dn are found.
            filter = "(&(objectclass=CpPEDLDAPConnection)(&(cpPEDServiceType=UPS)(!(cpPEDLDAPMaster=*))))";
            NamingEnumeration<SearchResult> results = ctx.search(dn, filter, null);
            while (results.hasMore()) {
                SearchResult res = results.next();
                DSA d = new DSA(res.getAttributes(), props, true);
                // Keyed by cn exactly as stored. A duplicate cn replaces the earlier map entry but
                // appears twice in listDSA, which keeps search order.
                this.mapDSA.put(d.getName(), d);
                this.listDSA.add(d.getName());
        
                // get the slaves
                if (!alwaysReadFromMaster) {
                    // Slaves are the entries whose cpPEDLDAPMaster equals this master's cn.
                    filter = "(&(objectclass=CpPEDLDAPConnection)(&(cpPEDServiceType=UPS)(cpPEDLDAPMaster="
                            + d.getName() + ")))";
                    NamingEnumeration<SearchResult> slave_ne = ctx.search(dn, filter, null);
                    while (slave_ne.hasMore()) {
                        res = slave_ne.next();
                        d.addSlave(res.getAttributes());
                    }
                }
            }
            
            // now find the locator server (master then slaves)
            filter = "(&(objectclass=CpPEDLDAPConnection)(&(cpPEDServiceType=LOC)(!(cpPEDLDAPMaster=*))))";
            // If several locator masters match, each replaces the previous one, so only the last
            // returned is used.
            results = ctx.search(dn, filter, null);
            while (results.hasMore()) {
                SearchResult res = results.next();
                this.locDSA = new DSA(res.getAttributes(), props, true);
            }
            if (this.locDSA != null && !alwaysReadFromMaster) {
                filter = "(&(objectclass=CpPEDLDAPConnection)(&(cpPEDServiceType=LOC)(cpPEDLDAPMaster="
                        + this.locDSA.getName() + ")))";
                NamingEnumeration<SearchResult> slave_ne = ctx.search(dn, filter, null);
                while (slave_ne.hasMore()) {
                    SearchResult res = slave_ne.next();
                    this.locDSA.addSlave(res.getAttributes());
                }
            }
        } catch (javax.naming.NamingException e) {
            // Only NamingException is wrapped here. A UPSException thrown while building a DSA
            // propagates unchanged.
            throw new UPSException("failed to read the DSA connections", e);
        } finally {
            // The root context is needed only for loading the configuration. It is closed on every
            // path, and errors on close are ignored.
            try {
                if (ctx != null) {
                    ctx.close();
                }
            } catch (Exception e) {}
        }
    }
    
    /**
     * Gets a DSA from a specified name.
     *
     * @param dsaName the name of the DSA to return
     * @return the specified DSA
     */
    public DSA getDSA (String dsaName) throws UPSException {
        // Returns null for an unknown name.
        return this.mapDSA.get(dsaName);
    }
  
    /**
     * Gets the master DSA.
     *
     * @param dsaName the name of ANY DSA on which the function was called
     * @return the master DSA for the specified DSA
     */
    public DSA getMasterDSA (String dsaName) throws UPSException {
        return this.mapDSA.get(dsaName).getMaster();
    }
    
    /**
     * Gets the slave DSA.
     *
     * @param dsaName the name of ANY DSA on which the function was called
     * @param flags specifies search behaviour - i.e. master only or random
     * @return a master DSA or any one of the slaves for the specified DSA
     */
    public DSA getSlaveDSA (String dsaName, long flags) throws UPSException {
        // The lookup uses the upper-cased name. getDSA and getMasterDSA use the name exactly as
        // given.
        dsaName = dsaName.toUpperCase();
        return this.mapDSA.get(dsaName).getSlave(flags);
    }
  
    /**
     * Closes a DirContext in a controlled fashion.
     * @param ctx the DirContext to close
     */
    public void closeDirContext(DirContext ctx) throws UPSException {
        String providerURL = null;
        if (ctx != null) {
            try {
                // The URL is read before closing so that the log and the error message can still
                // name the server.
                providerURL = (String) ctx.getEnvironment().get(Context.PROVIDER_URL);
                ctx.close ();
                if (log.logDebug()) {
                    log.debug("Closed dir context [" + ctx.hashCode() + "] to [" +providerURL+"].");
                }
            } catch (NamingException e) {
                throw new UPSException("Failed to close context [" +providerURL+"].", e);
            }
        }
    }

    /**
     * Looks up a DN on the designated DSA
     *
     * If the retry also fails to reach the server, this method
     * throws a UPSException, and it's up to the calling method to
     * decide what to do.
     *
     * The method will fallback to the master if the object is not found on the slave.
     *
     * NOTE: this method doesn't mark the slave servers as offline.
     * NOTE: always close the DirContext.
     *
     * @param dsaName the DSA to look up the DN on
     * @param dn the DN to look up
     * @param flags optionally specify a flag to search the master only or any
     * server
     * @return the Attributes found when looking up the specified DN
     */
    public Attributes read(String dsaName, String dn, long flags) throws UPSException {
        // Read strategy: the first attempt goes to a random slave or the master. On a connection
        // failure, or a missing entry on a slave, one retry is made against the master with a
        // forced reconnect.
        DSA dsa = this.getSlaveDSA(dsaName, flags);
        DirContext ctx = null;
        String safeDN = DSAHandler.escapeJNDIEscapes(dn);
        Attributes attrs = null;
        boolean retry = false;
        
        try {
            // ctx stays null if getTemporaryContext throws, and closeDirContext ignores null.
            ctx = dsa.getTemporaryContext(false);
            attrs = ctx.getAttributes(safeDN);
        } catch (UPSAvailabilityException e) {
            if (log.logDebug()) {
                log.debug("UPSAvailabilityException - retrying on master");
            }
            if (!dsa.getIsMaster()) {
                dsa = getMasterDSA(dsaName);
            }
            retry = true;
        } catch (CommunicationException e) {
            if (log.logDebug()) {
                log.debug("CommunicationException - retrying on master");
            }
            if (!dsa.getIsMaster()) {
                dsa = getMasterDSA(dsaName);
            }
            retry = true;
        } catch (ServiceUnavailableException e) {
            if (log.logDebug()) {
                log.debug("ServiceUnavailableException - retrying on master");
            }
            if (!dsa.getIsMaster()) {
                dsa = getMasterDSA(dsaName);
            }
            retry = true;
        } catch (NameNotFoundException e) {
            // A missing entry on the master is final. On a slave it is retried on the master,
            // which may hold entries the slave does not yet have.
            if (dsa.getIsMaster()) {
                throw new UPSNoSuchEntryException(e);
            }
            if (log.logDebug()) {
                log.debug("NameNotFoundException - retrying on master");
            }
            dsa = getMasterDSA(dsaName);
            retry = true;
        } catch (NamingException e) {
            // The NamingException subclasses must be caught before this generic catch. Anything
            // reaching here is not retried.
            throw new UPSException(e);
        } finally {
            closeDirContext(ctx);
        }
        
        if (retry) {
            // The retry always reconnects, which also replaces the shared context of the DSA now
            // in use.
            ctx = dsa.getTemporaryContext(true);
            try {
                attrs = ctx.getAttributes(safeDN);
            } catch (CommunicationException e) {
                if (log.logDebug()) {
                    log.debug("second CommunicationException - mark server as down");
                }
                throw new UPSException(e);
            } catch (ServiceUnavailableException e) {
                if (log.logDebug()) {
                    log.debug("second ServiceUnavailableException - mark server as down");
                }
                throw new UPSException(e);
            } catch (NameNotFoundException e) {
                // After the retry a missing entry is final, whichever DSA served it.
                throw new UPSNoSuchEntryException(e);
            } catch (NamingException e) {
                throw new UPSException(e);
            } finally {
                closeDirContext(ctx);
            }
        }
        return attrs;
    }
    
    /**
     * Read from the Locator server.
     *
     * @param dn the DN to lookup
     * @param flags to indicate where to read from master/random
     * @return the attributes that correspond to the DN
     */
    public Attributes readFromLocatorDSA(String dn, long flags) throws UPSException {
        
        Attributes attrs = null;
        
        // Locator reads make no retry and have no master fallback unless the flags ask for the
        // master.
        if (this.locDSA != null) {
            DSA loc = this.locDSA.getSlave(flags);
            DirContext ctx = loc.getTemporaryContext(false);
            String safeDN = DSAHandler.escapeJNDIEscapes(dn);
            try {
                attrs = ctx.getAttributes(safeDN);
            } catch (NamingException e) {
                // Every naming error, including a connection failure, is reported as a missing
                // entry.
                throw new UPSNoSuchEntryException(e);
            } finally {
                closeDirContext(ctx);
            }
        } else {
            throw new UPSLocatorException("locator DSA is null.");
        }
        return attrs;
    }

    /**
     * Perform a search on the server.
     *
     * @param dsaName the DSA to perform the search on
     * @param dn the DN to search for
     * @param filter the filter to be applied
     * @param ctrls a controls object describing the search request
     * @param flags optionally specify a flag to search the master only or any
     * server
     * @return a list of SearchResults
     */
    public List<SearchResult> search(String dsaName, String dn, String filter, SearchControls ctrls, long flags)
            throws UPSException {
        // Uses the same fallback as read(): connection failures and missing entries on a slave are
        // retried once on the master with a forced reconnect.
        DSA dsa = this.getSlaveDSA(dsaName, flags);
        DirContext ctx = null;
        if (log.logDebug()) {
            log.debug("search: dn='" + dn + "' filter='" + filter + "'");
        }
        String safeDN = escapeJNDIEscapes(dn);
        NamingEnumeration<SearchResult> results = null;
        boolean retry = false;
        
        try {
            ctx = dsa.getTemporaryContext(false);
            results = ctx.search(safeDN, filter, ctrls);
        } catch (UPSAvailabilityException e) {
            if (log.logDebug()) {
                log.debug("UPSAvailabilityException - retrying on master");
            }
            if (!dsa.getIsMaster()) {
                dsa = this.getMasterDSA(dsaName);
            }
            retry = true;
        } catch (CommunicationException e) {
            if (log.logDebug()) {
                log.debug("CommunicationException - retrying on master");
            }
            if (!dsa.getIsMaster()) {
                dsa = this.getMasterDSA(dsaName);
            }
            retry = true;
        } catch (ServiceUnavailableException e) {
            if (log.logDebug()) {
                log.debug("ServiceUnavailableException - retrying on master");
            }
            if (!dsa.getIsMaster()) {
                dsa = this.getMasterDSA(dsaName);
            }
            retry = true;
        } catch (InvalidSearchFilterException e) {
            // An invalid filter is not retried, because it would fail the same way on any server.
            // This catch must precede NamingException, its superclass.
            throw new UPSException("search filter appears invalid: " + filter, e);
        } catch (NameNotFoundException e) {
            if (dsa.getIsMaster()) {
                throw new UPSNoSuchEntryException(e);
            }
            if (log.logDebug()) {
                log.debug("NameNotFoundException - retrying on master");
            }
            dsa = this.getMasterDSA(dsaName);
            retry = true;
        } catch (NamingException e) {
            throw new UPSException(e);
        } finally {
            closeDirContext(ctx);
        }
        
        if (retry) {
            ctx = dsa.getTemporaryContext(true);
            try {
                results = ctx.search(safeDN, filter, ctrls);
            } catch (CommunicationException e) {
                if (log.logDebug()) {
                    log.debug("second CommunicationException - mark server as down");
                }
                throw new UPSException(e);
            } catch (ServiceUnavailableException e) {
                if (log.logDebug()) {
                    log.debug("second ServiceUnavailableException - mark server as down");
                }
                throw new UPSException(e);
            } catch (InvalidSearchFilterException e) {
                throw new UPSException("search filter appears invalid: " + filter, e);
            } catch (NameNotFoundException e) {
                throw new UPSNoSuchEntryException(e);
            } catch (NamingException e) {
                throw new UPSException(e);
            } finally {
                closeDirContext(ctx);
            }
        }
        // The results are copied into a list after the context has been closed.
        return resultList(results);
    }
    
    /**
     * Build and return a list of SearchResults from a search enumeration.
     *
     * @param results the results
     * @return a list of SearchResults
     */
    private List<SearchResult> resultList(NamingEnumeration<SearchResult> results) throws UPSException {
        List<SearchResult> ret = new ArrayList<SearchResult>();
        // results is null only if no search call returned, and that yields an empty list.
        if (results != null) {
            try {
                while (results.hasMore()) {
                    SearchResult res = results.next();
                    ret.add (res);
                }
            } catch (NamingException e) {
                throw new UPSException("error while processing search results", e);
            }
        }
        return ret;
    }
    
    /**
     * Gets the DSA names in a list.
     *
     * @return a list of DSA names
     */
    public List<String> getDSANames() {
        // The internal list itself is returned, so changes made by a caller are seen by this
        // handler.
        return this.listDSA;
    }
    
    /**
     * Add a DN.
     *
     * @param dsaName the DSA to add the DN to. Note, this will
     * always use the master.
     * @param dn the DN to add
     * @param attrs an Attributes object describing the DN's attributes
     */
    public void add(String dsaName, String dn, Attributes attrs) throws UPSException {
        if (log.logDebug()) {
            log.debug("add: dn='" + dn + "'");
        }
        // always contact the master
        DSA dsa = getMasterDSA(dsaName);
        // Writes always go to the master. A failure to get this context propagates directly. Only
        // failures of the operation itself are retried.
        DirContext ctx = dsa.getTemporaryContext(false);
        String safeDN = escapeJNDIEscapes(dn);
        boolean retry = false;       
        
        try {
            ctx.createSubcontext(safeDN, attrs);
        } catch (CommunicationException e) {
            if (log.logDebug()) {
                log.debug("CommunicationException - retrying");
            }
            retry = true;
        } catch (ServiceUnavailableException e) {
            if (log.logDebug()) {
                log.debug("ServiceUnavailableException - retrying");
            }
            retry = true;
        } catch (NameNotFoundException e) {
            throw new UPSNoSuchEntryException(e);
        } catch (NamingException e) {
            throw new UPSException(e);
        } finally {
            closeDirContext(ctx);
        }
        
        // Only CommunicationException and ServiceUnavailableException lead here. The one retry
        // runs on a freshly reconnected master context.
        if (retry) {
            ctx = dsa.getTemporaryContext(true);
            try {
                ctx.createSubcontext(safeDN, attrs);
            } catch (CommunicationException e) {
                if (log.logDebug()) {
                    log.debug("second CommunicationException - mark server as down");
                }
                throw new UPSException(e);
            } catch (ServiceUnavailableException e) {
                if (log.logDebug()) {
                    log.debug("second ServiceUnavailableException - mark server as down");
                }
                throw new UPSException(e);
            } catch (NameNotFoundException e) {
                throw new UPSNoSuchEntryException(e);
            } catch (NamingException e) {
                throw new UPSException(e);
            } finally {
                closeDirContext(ctx);
            }
        }
    }
    
    /**
     * Modify a DN.
     *
     * @param dsaName the DSA to modify the DN on. Note, this will
     * always use the master.
     * @param dn the DN to modify
     * @param modItems an array of modification items
     */
    public void modify (String dsaName, String dn, ModificationItem [] modItems) throws UPSException {
        if (log.logDebug()) {
            log.debug("modify: dn='" + dn + "'");
        }
        // always contact the master
        DSA dsa = this.getMasterDSA(dsaName);
        // Follows the same master-only, single-retry pattern as add().
        DirContext ctx = dsa.getTemporaryContext(false);
        String safeDN = DSAHandler.escapeJNDIEscapes(dn);
        boolean retry = false;
        
        try {
            ctx.modifyAttributes(safeDN, modItems);
        } catch (CommunicationException e) {
            if (log.logDebug()) {
                log.debug("CommunicationException - retrying");
            }
            retry = true;
        } catch (ServiceUnavailableException e) {
            if (log.logDebug()) {
                log.debug("ServiceUnavailableException - retrying");
            }
            retry = true;
        } catch (NameNotFoundException e) {
            throw new UPSNoSuchEntryException(e);
        } catch (NamingException e) {
            throw new UPSException(e);
        } finally {
            closeDirContext(ctx);
        }
        
        if (retry) {
            ctx = dsa.getTemporaryContext(true);
            try {
                ctx.modifyAttributes(safeDN, modItems);
            } catch (CommunicationException e) {
                if (log.logDebug()) {
                    log.debug("second CommunicationException - mark server as down");
                }
                throw new UPSException(e);
            } catch (ServiceUnavailableException e) {
                if (log.logDebug()) {
                    log.debug("second ServiceUnavailableException - mark server as down");
                }
                throw new UPSException(e);
            } catch (NameNotFoundException e) {
                throw new UPSNoSuchEntryException(e);
            } catch (NamingException e) {
                throw new UPSException(e);
            } finally {
                closeDirContext(ctx);
            }
        }  
    }
    
    /**
     * Moves an entry (renames the DN).
     *
     * @param dsaName the DSA to carry out the move on
     * @param oldDN the current DN
     * @param newDN the new DN
     */
    public void rename (String dsaName, String oldDN, String newDN) throws UPSException {
      	if (log.logDebug()) {
            log.debug("rename: old-dn='" + oldDN + "' new-dn='" + newDN + "'");
        }
        // always contact the master
        DSA dsa = this.getMasterDSA(dsaName);
        DirContext ctx = dsa.getTemporaryContext(false);
        // Both names are escaped so that either one can contain '/' or '\'.
        String oldName = escapeJNDIEscapes(oldDN);
        String newName = escapeJNDIEscapes(newDN);
        boolean retry = false;
        
        try {
            ctx.rename(oldName, newName);
        } catch (CommunicationException e) {
            if (log.logDebug()) {
                log.debug("CommunicationException - retrying");
            }
            retry = true;
        } catch (ServiceUnavailableException e) {
            if (log.logDebug()) {
                log.debug("ServiceUnavailableException - retrying");
            }
            retry = true;
        } catch (NameNotFoundException e) {
            throw new UPSNoSuchEntryException(e);
        } catch (NamingException e) {
            throw new UPSException(e);
        } finally {
            closeDirContext(ctx);
        }
        
        if (retry) {
            ctx = dsa.getTemporaryContext(true);
            try {
                ctx.rename(oldName, newName);
            } catch (CommunicationException e) {
                if (log.logDebug()) {
                    log.debug("second CommunicationException - mark server as down");
                }
                throw new UPSException(e);
            } catch (ServiceUnavailableException e) {
                if (log.logDebug()) {
                    log.debug("second ServiceUnavailableException - mark server as down");
                }
                throw new UPSException(e);
            } catch (NameNotFoundException e) {
                throw new UPSNoSuchEntryException(e);
            } catch (NamingException e) {
                throw new UPSException(e);
            } finally {
                closeDirContext(ctx);
            }
        }
    }
    
    /**
     * Delete a DN from the server.
     *
     * @param dsaName the DSA to delete the DN from
     * @param dn the DN to delete
     */
    public void delete(String dsaName, String dn) throws UPSException {
        if (log.logDebug()) {
            log.debug("delete: dn='" + dn + "'");
        }
        // always contact the master
        DSA dsa = this.getMasterDSA (dsaName);
        // Follows the same master-only, single-retry pattern as add(). A missing entry is never
        // retried.
        DirContext ctx = dsa.getTemporaryContext(false);
        String safeDN = escapeJNDIEscapes(dn);
        boolean retry = false;
        
        try {
            ctx.destroySubcontext(safeDN);
        } catch (CommunicationException e) {
            if (log.logDebug()) {
                log.debug("CommunicationException - retrying");
            }
            retry = true;
        } catch (ServiceUnavailableException e) {
            if (log.logDebug()) {
                log.debug("ServiceUnavailableException - retrying");
            }
            retry = true;
        } catch (NameNotFoundException e) {
            throw new UPSNoSuchEntryException(e);
        } catch (NamingException e) {
            throw new UPSException(e);
        } finally {
            closeDirContext(ctx);
        }
        
        if (retry) {
            ctx = dsa.getTemporaryContext(true);   
            try {
                ctx.destroySubcontext(safeDN);
            } catch (CommunicationException e) {
                if (log.logDebug()) {
                    log.debug("second CommunicationException - mark server as down");
                }
                throw new UPSException(e);
            } catch (ServiceUnavailableException e) {
                if (log.logDebug()) {
                    log.debug("second ServiceUnavailableException - mark server as down");
                }
                throw new UPSException(e);
            } catch (NameNotFoundException e) {
                throw new UPSNoSuchEntryException(e);
            } catch (NamingException e) {
                throw new UPSException(e);
            } finally {
                closeDirContext(ctx);
            }
        }      
    }
    
    /**
     * Escape a DN so that it works nicely with the JNDI API (i.e. escape backslashes and slashes).
     *
     * @param dn the string DN to escape
     * @return the escaped DN string
     */
    private static String escapeJNDIEscapes (String dn) {
        // String names passed to JNDI are parsed as composite names, where '/' separates
        // components and '\' escapes. Doubling both keeps the DN as one component. For example,
        // "cn=a/b\,c" becomes "cn=a\/b\\,c".
        StringBuffer sb = new StringBuffer ("");
        int l = dn.length();
        for (int i = 0; i < l; i++) {
            char c = dn.charAt(i);
            if ((c == '\\') || (c == '/')) {
              sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }
    
    
    /**
     * Compose the LDAP provider url. Uses the JDK URI class to
     * format the string before returning it.
     *
     * @return the LDAP provider url for JNDI, e.g.
     * ldap://host:port/base-dn
     */
    private String createLDAPProviderURL(String host, int port, String baseDN) throws UPSException {
        try {
            URI uri = new URI("ldap", null, host, port, "/" + baseDN, null, null);
            return uri.toASCIIString();
        } catch (URISyntaxException e) {
            StringBuffer errorValuesSB = new StringBuffer(100);
            errorValuesSB.append("{host = ")
                         .append(host)
                         .append(", ")
                         .append("port = ")
                         .append(port)
                         .append(", ")
                         .append("baseDN = ")
                         .append(baseDN)
                         .append("}");
            throw new UPSException("Failed to create the ldap provider url with the following values. "
                                   + errorValuesSB, e);
        }
    }
}
