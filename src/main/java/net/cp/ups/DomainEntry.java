package net.cp.ups;

import java.util.List;
import java.util.Map;

/**
 * Domain entry.
 */
public class DomainEntry extends Entry implements DomainEntryIntf {

    /**
     * Private method to look up the entry's domain config point.
     *
     * @return The domain config DN
     */
    private String getDomainConfigDN() {
        // Drops the first RDN, so "uid=x,ou=y,o=z" gives "ou=y,o=z". A DN without a comma gives
        // the whole DN, since indexOf returns -1.
        return this.m_dn.substring(this.m_dn.indexOf(',') + 1);
    }

    /**
     * Search attributes against this DN.
     *
     * @param filterAttrs Map of name value pairs to build into a search filter
     * @param oneLevel A flag to indicate if the search should be onelevel or
     * wholesubtree
     * @param flags specifying the behaviour of the DSA
     * @return A list of entries matching the search
     */
    @Override
    public List<EntryIntf> search(Map<String, String> filterAttrs, boolean oneLevel, long flags) throws UPSException {
        // Subclasses that implement CoSEntryIntf inherit this method but cannot search.
        if (this instanceof CoSEntryIntf) {
            throw new UPSException("search() not supported for CoS entries");
        }
        if (this.m_dsaName == null || this.m_dn == null || this.m_ups == null) {
            throw new UPSException("unable to search - entry hasn't been initialised properly");
        }
        // The search runs under the parent of this entry, not under the entry itself.
        return this.m_ups.searchSubentries(this.m_dsaName, getDomainConfigDN(), filterAttrs, oneLevel, flags);
    }
}
