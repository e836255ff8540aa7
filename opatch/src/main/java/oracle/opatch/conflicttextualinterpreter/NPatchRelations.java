package oracle.opatch.conflicttextualinterpreter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.opatch.opatchprereq.ConflictMatrixOutput.ConflictType;

/**
 * What one patch is to the others: for each kind of relation (bug superset, subset, conflict, ...),
 * the patches it has that relation with.
 */
public class NPatchRelations
{
    private final Map<ConflictType, List<IPatch>> relations = new HashMap<ConflictType, List<IPatch>>();

    public void add(ConflictType type, IPatch other)
    {
        if (!relations.containsKey(type))
            relations.put(type, new ArrayList<IPatch>());
        relations.get(type).add(other);
    }

    /**
     * The patches this one has the given relation with; none when it has no such relation.
     */
    public List<IPatch> get(ConflictType type)
    {
        return relations.containsKey(type) ? relations.get(type) : new ArrayList<IPatch>();
    }
}
