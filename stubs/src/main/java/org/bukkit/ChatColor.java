// Stand-in for the Paper server API (org.bukkit): only what PrivaLio calls.
package org.bukkit;

public final class ChatColor {
    private ChatColor() {}

    /** Replaces altColorChar before a colour or format code with §. */
    public static String translateAlternateColorCodes(char altColorChar, String text) {
        char[] b = text.toCharArray();
        for (int i = 0; i < b.length - 1; i++) {
            if (b[i] == altColorChar && "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx".indexOf(b[i + 1]) >= 0) {
                b[i] = '\u00a7';
                b[i + 1] = Character.toLowerCase(b[i + 1]);
            }
        }
        return new String(b);
    }
}
