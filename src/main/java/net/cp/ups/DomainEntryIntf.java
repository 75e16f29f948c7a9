package net.cp.ups;

/**
 * Domain entry.
 *
 */
public interface DomainEntryIntf extends EntryIntf {
}
