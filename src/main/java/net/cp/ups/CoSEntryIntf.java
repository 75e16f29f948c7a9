package net.cp.ups;

/**
 * A class-of-service (CoS) entry.
 */
public interface CoSEntryIntf extends EntryIntf
{
}
