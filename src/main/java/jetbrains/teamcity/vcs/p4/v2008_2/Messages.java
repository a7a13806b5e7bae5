/*
 * Looks up localised strings in the package's messages bundle, which is loaded once when the class
 * initialises.
 */
package jetbrains.teamcity.vcs.p4.v2008_2;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("jetbrains.teamcity.vcs.p4.v2008_2.messages"); //$NON-NLS-1$

    private Messages() {
    }

    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            // A missing key comes back wrapped in exclamation marks, for example "!title!",
            // instead of throwing.
            return '!' + key + '!';
        }
    }
}
