/*
 * Supplies display labels for install-type keys through the standard resource-bundle lookup, all
 * drawn from one static key-value table.
 */
package Components.oracle.swd.opatch.v13_9_4_2_20.resources;

import java.util.ListResourceBundle;

public class CompRes extends ListResourceBundle {
    /**
     * Each inner pair is key then label; DESC keys reuse the same label text.
     */
    static final Object[][] contents = new Object[][]{{"Typical_ALL", "Typical"}, {"Minimum_DESC_ALL", "Minimum"}, {"Complete_DESC_ALL", "Complete"}, {"Custom_ALL", "Custom"}, {"COMPONENT_DESC_ALL", ""}, {"Custom_DESC_ALL", "Custom"}, {"Minimum_ALL", "Minimum"}, {"Complete_ALL", "Complete"}, {"Typical_DESC_ALL", "Typical"}};

    public Object[][] getContents() {
        return contents;
    }
}
