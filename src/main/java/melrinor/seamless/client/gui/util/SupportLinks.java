/*
 * Holds support address constants that all extend one base website string, and the private
 * constructor stops anyone creating instances.
 */
package melrinor.seamless.client.gui.util;

public final class SupportLinks {

    public static final String WEBSITE      = "https://modsite.example";
    public static final String WIKI         = WEBSITE + "/wiki";
    public static final String BUG_REPORT   = WEBSITE + "/wiki";

    private SupportLinks() {}
}
