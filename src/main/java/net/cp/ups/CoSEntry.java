package net.cp.ups;

/**
 * A CoS Entry
 */
public class CoSEntry extends Entry implements CoSEntryIntf
{
}
