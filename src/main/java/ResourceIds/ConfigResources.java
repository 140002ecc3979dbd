/*
 * Exposes the id of the XML configuration resource under the name configXml.
 */
package ResourceIds;

import za.org.briraria.Polity.R;

/** XML resources under the names the code uses. */
public final class ConfigResources {
    public static final int configXml = R.xml.config;
}
