package oracle.opatch.opatchsdk;

/**
 * One of the prerequisite checks of a patch, numbered 0 to 42. There is one instance per number,
 * so instances serve as map keys.
 */
public class OPatchPatchPrereq
{
    private static final OPatchPatchPrereq[] instances = new OPatchPatchPrereq[43];

    static
    {
        for (int i = 0; i < instances.length; i++)
            instances[i] = new OPatchPatchPrereq(i);
    }

    private final int value;

    private OPatchPatchPrereq(int value)
    {
        this.value = value;
    }

    public static OPatchPatchPrereq getInstance(int value)
    {
        return instances[value];
    }

    public int getValue()
    {
        return value;
    }
}
