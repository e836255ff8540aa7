package oracle.opatch.conflicttextualinterpreter.selectbetterpatch;

/**
 * Two keys taken together, such as a name and its version or two hash values. Equal when both keys
 * are equal.
 */
public class IndexPair
{
    private final String firstKey;
    private final String secondKey;

    public IndexPair(String firstKey, String secondKey)
    {
        this.firstKey = firstKey;
        this.secondKey = secondKey;
    }

    public String getFirstKey()
    {
        return firstKey;
    }

    public String getSecondKey()
    {
        return secondKey;
    }

    public boolean equals(Object other)
    {
        if (!(other instanceof IndexPair))
            return false;
        IndexPair pair = (IndexPair) other;
        return String.valueOf(firstKey).equals(String.valueOf(pair.firstKey))
            && String.valueOf(secondKey).equals(String.valueOf(pair.secondKey));
    }

    public int hashCode()
    {
        return String.valueOf(firstKey).hashCode() * 31 + String.valueOf(secondKey).hashCode();
    }

    public String toString()
    {
        return "(" + firstKey + ", " + secondKey + ")";
    }
}
