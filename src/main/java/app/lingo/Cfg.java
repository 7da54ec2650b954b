/*
 * The app's settings, read once from cfg.properties, which is packed beside this class. A key
 * that is missing or empty gives "", and the feature that it serves is off.
 */
package app.lingo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** Static settings for callers that have no Context to give. */
final class Cfg {
    private static final Properties VALUES = new Properties();

    static {
        try (InputStream in = Cfg.class.getResourceAsStream("cfg.properties")) {
            if (in != null) VALUES.load(in);
        } catch (IOException e) {
            // unreadable settings leave every feature off
        }
    }

    private Cfg() {}

    private static String get(String key) { return VALUES.getProperty(key, "").trim(); }

    /** The Swish number the About box pays to. */
    static String swishRaw() { return get("swish"); }
    /** The Vipps/MobilePay number the About box pays to. */
    static String vippsRaw() { return get("vipps"); }
    /** The address the page syncs its word list with. */
    static String sync() { return get("sync"); }
    /** The address of the JSON file that tells the newest version. */
    static String update() { return get("update"); }
}
