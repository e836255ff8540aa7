package oracle.opatch.conflicttextualinterpreter;

/**
 * A patch as the relations between patches name it.
 */
public interface IPatch
{
    String getID();
}
