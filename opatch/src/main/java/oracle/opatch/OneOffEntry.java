package oracle.opatch;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.opatch.conflicttextualinterpreter.IPatch;

/**
 * A patch as the inventory and the conflict analysis see it: its id, the bugs it fixes, its
 * components and languages, and the files its actions touch, each file named under the label of
 * its home.
 */
public class OneOffEntry implements IPatch
{
    private String id;
    private List<String> bugs;
    private List<String> components;
    private List<String> languages;
    private Set<String> files = new LinkedHashSet<String>();

    OneOffEntry(String id, List<String> bugs, List<String> components, List<String> languages,
                Map<String, List<String>> componentFiles, String homeLabel)
    {
        this.id = id;
        this.bugs = bugs;
        this.components = components;
        this.languages = languages;
        for (List<String> paths : componentFiles.values())
            for (String path : paths)
                files.add(homeLabel + "/" + path);
    }

    public String getID()
    {
        return id;
    }

    public String[] getBugs()
    {
        return bugs.toArray(new String[0]);
    }

    public List<String> getComponents()
    {
        return components;
    }

    public List<String> getLanguages()
    {
        return languages;
    }

    /**
     * The files the patch's actions touch, e.g. "ORACLE_HOME/lib/libx.so".
     */
    public Set<String> getFiles()
    {
        return files;
    }

    /**
     * Entries of the same patch are equal.
     */
    public boolean equals(Object other)
    {
        return other instanceof OneOffEntry && ((OneOffEntry) other).id.equals(id);
    }

    public int hashCode()
    {
        return id.hashCode();
    }

    public String toString()
    {
        return id;
    }
}
