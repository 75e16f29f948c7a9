/*
 * Captures standard output while Version.main runs and checks the single printed line.
 */
package net.cp.ups;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

public class VersionTest
{
    @Test
    public void printsTheVersion()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            Version.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        assertEquals("UPS library version: 8.6.002", out.toString().trim());
    }
}
