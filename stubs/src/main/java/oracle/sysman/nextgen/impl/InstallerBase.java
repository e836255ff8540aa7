// Stand-in for the NextGen installer's program base. initialize(args) turns the command line into
// the inputs of InputHandler:
//   NAME=VALUE        the input NAME, e.g. ORACLE_HOME=/u01/home
//   -name value       the input oracle.installer.name, e.g. -archiveLoc /tmp/home.jar
//   -name             (no value or a NAME=VALUE follows) the input oracle.installer.name set to true
// Any other argument makes it return false; the inputs read up to it are handed on all the same.
package oracle.sysman.nextgen.impl;

import com.oracle.cie.nextgen.common.inputs.apis.Inputs;
import com.oracle.cie.nextgen.common.inputs.helpers.InputHandler;

import oracle.sysman.nextgen.NextGenInstallerException;

public class InstallerBase {
    private final String name;

    public InstallerBase(String name) {
        this.name = name;
    }

    public boolean initialize(String[] args) throws NextGenInstallerException {
        Inputs inputs = new Inputs();
        InputHandler.setInputs(inputs);
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.startsWith("-") && arg.length() > 1) {
                boolean hasValue = i + 1 < args.length && !args[i + 1].startsWith("-") && args[i + 1].indexOf('=') <= 0;
                inputs.setValue("oracle.installer." + arg.substring(1), hasValue ? args[++i] : "true");
            } else if (arg.indexOf('=') > 0) {
                inputs.setValue(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
            } else {
                System.err.println(name + ": unknown argument " + arg);
                return false;
            }
        }
        return true;
    }
}
