// Stand-in for the NextGen installer's holder of the inputs of the running program.
package com.oracle.cie.nextgen.common.inputs.helpers;

import com.oracle.cie.nextgen.common.inputs.apis.Inputs;

public class InputHandler {
    private static Inputs inputs = new Inputs();

    public static Inputs getInputs() {
        return inputs;
    }

    public static void setInputs(Inputs newInputs) {
        inputs = newInputs;
    }
}
