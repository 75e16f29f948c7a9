package net.cp.ups;

/**
 * The version of the UPS library is displayed.
 */
public class Version
{
    /**
     * Returned by getVersion and printed by main, so changing it changes both.
     */
    private static final String VERSION = "8.6.002";

    public static void main(String[] args)
    {
        System.out.println("UPS library version: " + getVersion());
    }

    /**
     * Get a string representing the current version of the UPS library.
     *
     * @return a string representing the current version of the UPS library.
     */
    public static String getVersion()
    {
        return (VERSION);
    }
}
