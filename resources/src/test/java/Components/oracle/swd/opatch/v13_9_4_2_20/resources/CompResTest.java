/*
 * Loads the CompRes resource bundle by its fully qualified name and checks the labels it gives for
 * the install-type keys.
 */
package Components.oracle.swd.opatch.v13_9_4_2_20.resources;

import static org.junit.Assert.assertEquals;

import java.util.ResourceBundle;

import org.junit.Test;

public class CompResTest {
    @Test
    public void installTypeLabelsLoadByFullBundleName() {
        ResourceBundle bundle = ResourceBundle.getBundle("Components.oracle.swd.opatch.v13_9_4_2_20.resources.CompRes");
        assertEquals("Typical", bundle.getString("Typical_ALL"));
        assertEquals("Minimum", bundle.getString("Minimum_DESC_ALL"));
        assertEquals("Complete", bundle.getString("Complete_ALL"));
        assertEquals("Custom", bundle.getString("Custom_DESC_ALL"));
        // getString throws for a key that is absent, so this shows that the key exists with an
        // empty value.
        assertEquals("", bundle.getString("COMPONENT_DESC_ALL"));
    }
}
