/* Stand-in for the agent host's obfuscator hook: its obfuscator returns values unchanged. */
package com.valbevan.fusionreactor.osgi.obfuscator;

/**
 * Gives the host's obfuscator for values such as client addresses.
 */
public final class ObfuscatorHook
{
    /** Obfuscates a value of a given kind. */
    public interface IObfuscator
    {
        String obfuscate(String kind, String value);
    }

    private static final IObfuscator IDENTITY = new IObfuscator()
    {
        public String obfuscate(String kind, String value)
        {
            return value;
        }
    };

    private ObfuscatorHook()
    {
    }

    public static IObfuscator getObfuscator()
    {
        return IDENTITY;
    }
}
