package net.cp.ups;

/**
 * Interface for intrinsic protection service
 */
public interface CryptIntf
{
    /**
     * decrypt is expected to reverse encrypt, so decrypt(encrypt(s)) returns s.
     */
    String encrypt(String in); // input clear-text, returns encoded value
    String decrypt(String in); // input encoded value, returns clear-text
}
