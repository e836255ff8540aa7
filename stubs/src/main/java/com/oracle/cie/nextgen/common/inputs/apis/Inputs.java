// Stand-in for the NextGen installer's inputs: named string values.
package com.oracle.cie.nextgen.common.inputs.apis;

import java.util.HashMap;
import java.util.Map;

public class Inputs {
    private final Map<String, String> values = new HashMap<String, String>();

    public void setValue(String name, String value) {
        values.put(name, value);
    }

    /** The value, or null when it was not given. */
    public String getStringValue(String name) {
        return values.get(name);
    }
}
