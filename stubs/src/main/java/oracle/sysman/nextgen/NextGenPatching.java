// Stand-in for the NextGen installer's patching engine: it declares the two methods whose presence
// tells that upgrade patching is supported. The engine itself is not rebuilt.
package oracle.sysman.nextgen;

import java.util.List;

import oracle.glcm.opatch.common.api.Patch;
import oracle.glcm.opatch.common.api.PatchCheckResults;

public interface NextGenPatching {
    void processPatch(Patch patch, boolean upgrade, List<String> files, PatchCheckResults results);

    PatchCheckResults getPatchCheckResults(Patch patch, boolean upgrade);
}
