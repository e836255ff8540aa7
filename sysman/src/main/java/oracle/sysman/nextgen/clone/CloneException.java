package oracle.sysman.nextgen.clone;

/**
 * Failure while creating a clone archive.
 */
public class CloneException extends Exception
{
    public CloneException(String message)
    {
        super(message);
    }

    public CloneException(Throwable cause)
    {
        super(cause);
    }
}
