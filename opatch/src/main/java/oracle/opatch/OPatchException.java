package oracle.opatch;

/**
 * Failure of an OPatch operation. Unchecked, since it is thrown from methods that declare none.
 */
public class OPatchException extends RuntimeException
{
    public OPatchException(String message)
    {
        super(message);
    }
}
