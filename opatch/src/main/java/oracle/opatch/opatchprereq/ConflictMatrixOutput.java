/*
 * Records how each row patch relates to each column patch in a grid (superset, subset, conflict,
 * duplicate or none) and turns that grid into report text. Each cell is a ConflictedPatch holding
 * the two patch IDs, their kinds and any bug or conflict detail strings. Callers fill the grid
 * through the row and column setters and through add, which also marks the prereq result FAILED.
 * The report methods walk every row and read each row's own ID and kind from column 0.
 * getConflictDetailsString can put the output of a second, composite-level matrix ahead of its
 * own, passing it the IDs of duplicates that cannot be applied now so it can skip them.
 */
package oracle.opatch.opatchprereq;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import oracle.opatch.OPatchEnv;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchingModel;

public class ConflictMatrixOutput
    extends ConflictOutput
{
    /**
     * Typed set of relationship values; cells hold these shared instances and every check uses ==,
     * so object identity, not the state number, tells two constants apart.
     */
    public static class ConflictType {

        int state;

        private ConflictType(){}
        public ConflictType( int state ){
            this.state = state;
        }
        /**
         * NO_CONFLICT is the value every fresh cell starts with; the others are only stored
         * through add or setConflictType.
         */
        public static ConflictType NO_CONFLICT  = new ConflictType(0);
        public static ConflictType BUG_SUPERSET = new ConflictType(1);
        public static ConflictType BUG_SUBSET   = new ConflictType(2);
        public static ConflictType BUG_CONFLICT = new ConflictType(3);
        public static ConflictType GENERIC_CONFLICT = new ConflictType(4);
        public static ConflictType IDENTICAL_PATCH = new ConflictType(5);
        public static ConflictType WORSER_PATCH = new ConflictType(6);
        public static ConflictType BETTER_PATCH = new ConflictType(6);
    }

    /**
     * Kind of a patch in a row or column; toString gives the label printed in the reports, for
     * example "Sub-Patch".
     */
    public enum PatchType
    {
        ONEOFF("Patch"),
        SUBPATCH("Sub-Patch"),
        COMPOSITE("Composite Patch");

        private String _name;

        PatchType(String name)
        {
            _name = name;
        }

        public String toString()
        {
            return _name;
        }
    }

    /**
     * One cell of the grid: the row and column patch IDs and kinds, the relation between them, and
     * detail strings such as bug numbers.
     */
    class ConflictedPatch
    {
        String rowID, colID, details[];
        ConflictType typeOfConflict;
        PatchType rowType, colType;


        /**
         * Starts as a non-conflicting pair of two one-off patches with empty IDs and no details,
         * so readers never meet a null ID, kind or detail array on an untouched cell.
         */
        ConflictedPatch()
        {
            details = new String[0];
            rowID = colID = "";
            rowType = colType = PatchType.ONEOFF;
            typeOfConflict = null;
            typeOfConflict = ConflictType.NO_CONFLICT;
        }

        /**
         * Replaces the detail array and the relation together; the array reference is stored as
         * given, so a null array stays null.
         */
        protected void set( String [] conflictDetail, ConflictType type )
        {
            details = conflictDetail;
            typeOfConflict = type;
        }

        protected String[] getDetails()
        {
            return details;
        }

        protected ConflictType getConflictType()
        {
            return typeOfConflict;
        }

        protected void setConflictType( ConflictType type )
        {
            typeOfConflict = type;
        }

        protected String getRowID()
        {
            return rowID;
        }

        protected String getColID()
        {
            return colID;
        }

        protected void setRowID( String id )
        {
            rowID = id;
        }

        protected void setColID( String id )
        {
            colID = id;
        }

        protected PatchType getRowType()
        {
            return rowType;
        }

        protected void setRowType( PatchType patchType )
        {
            rowType = patchType;
        }

        protected PatchType getColType()
        {
            return colType;
        }

        protected void setColType( PatchType patchType )
        {
            colType = patchType;
        }


    }

    /**
     * Row-major grid, indexed [row][column]; the sized constructor gives every row the same
     * length, which getColumnLength relies on by reading row 0.
     */
    ConflictedPatch[][] oneOffMatrix;

    /**
     * Optional second matrix for whole composite patches; when set, its report is placed ahead of
     * this one's in getConflictDetailsString.
     */
    private ConflictMatrixOutput compositeMatrix = null;

    public void setCompositeMatrix( ConflictMatrixOutput cmo )
    {
        compositeMatrix = cmo;
    }

    /**
     * Empty 0x0 grid: both lengths report 0 and the report loops do nothing.
     */
    protected ConflictMatrixOutput()
    {
        oneOffMatrix = new ConflictedPatch[0][0];
    }
                    
    /**
     * Fills every cell with a fresh ConflictedPatch, so any in-range getter or setter works before
     * anything is added; indexes outside row x column throw ArrayIndexOutOfBoundsException.
     */
    protected ConflictMatrixOutput( int row, int column )
    {
        oneOffMatrix = new ConflictedPatch[row][column];
        for( int i_row = 0; i_row < row; i_row++)
            for( int i_col = 0; i_col < column; i_col++)
                oneOffMatrix[i_row][i_col] = new ConflictedPatch();

    }

    /**
     * Recording any relation, even NO_CONFLICT or a duplicate, sets the overall result to FAILED;
     * setConflictType changes the relation without touching the result.
     */
    protected void add( int row, int column, String [] details, ConflictType type )
    {
        oneOffMatrix[row][column].set( details, type );
        setResult( PrereqResult.ExecuteStatus.FAILED );
    }

    public ConflictType getConflictType( int row, int column )
    {
        return oneOffMatrix[row][column].getConflictType();
    }

    protected void setConflictType( int row, int column, ConflictType type )
    {
        oneOffMatrix[row][column].setConflictType( type );
    }

    public String[] getDetails(int row, int column)
    {
        return oneOffMatrix[row][column].getDetails();
    }

    public String getRowPatchID( int row, int column )
    {
        return oneOffMatrix[row][column].getRowID();
    }

    public String getColumnPatchID( int row, int column )
    {
        return oneOffMatrix[row][column].getColID();
    }

    protected void setRowPatchID( int row, int column, String rowPID )
    {
        oneOffMatrix[row][column].setRowID( rowPID );
    }

    protected void setColumnPatchID( int row, int column, String colPID )
    {
        oneOffMatrix[row][column].setColID( colPID );
    }

    public int getRowLength()
    {
        return oneOffMatrix.length;
    }

    /**
     * Column count comes from row 0; with no rows it is 0, so a grid built as 0x5 reports 0
     * columns.
     */
    public int getColumnLength()
    {
        return oneOffMatrix != null && oneOffMatrix.length > 0 ? (oneOffMatrix[0].length) : 0;
    }

    public void setRowPatchType( int row, int column, PatchType type )
    {
        oneOffMatrix[row][column].setRowType( type );    
    }

    public PatchType getRowPatchType( int row, int column )
    {
        return oneOffMatrix[row][column].getRowType();

    }

    public void setColumnPatchType( int row, int column, PatchType type )
    {
        oneOffMatrix[row][column].setColType( type );

    }

    public PatchType getColumnPatchType( int row, int column )
    {
        return oneOffMatrix[row][column].getColType();
    }

    /**
     * Parent's summary text followed by the detailed report, which can be empty.
     */
    public String toString()
    {
        StringBuffer buff = new StringBuffer(super.toString());
        buff.append( getConflictDetailsString() );
        return buff.toString();
    }

    /**
     * Row patches that duplicate a column patch, either identically or worse; the row ID is read
     * from column 0.
     */
    public ArrayList<String> getListOfWorsePatches()
    {
        ArrayList<String> worsePatches = new ArrayList<String>();
        int rowLength = getRowLength();
        int colLength = getColumnLength();
        for(int i = 0; i < rowLength; i++)
        {
            for(int j = 0; j < colLength; j++)
            {
                if( getConflictType(i, j) == ConflictType.WORSER_PATCH
                    || getConflictType(i, j) == ConflictType.IDENTICAL_PATCH
                  )  {
                    // Added once per matching column, so a row that matches two columns appears
                    // twice in the list.
                    worsePatches.add( getRowPatchID( i, 0 ));
                 }
            }
        }
        return worsePatches;
    }

    /**
     * Builds the per-patch report: one block per row, listing that row's supersets, subsets,
     * conflicts and better or identical duplicates against every column. Rows whose block gets no
     * entry are left out. The result is the composite-matrix text, then the heading, then the row
     * blocks.
     */
    public String getConflictDetailsString(){
        int rowLength = getRowLength();
        int colLength = getColumnLength();
    
        // The model code is read from the Oracle home on each call; under model 2 a grid of more
        // than 64 cells gets no details, e.g. 8x8 is still reported while 9x8 = 72 cells returns
        // an empty string.
        int patchingModel = PatchingModel.returnModelCode(OPatchEnv.getOracleHome());

        // skip the detailed report for large matrices under patching model 2
        if ((patchingModel == 2) && (rowLength*colLength) > 64) {
            return "";
        }

        // IDs from the parent's list of patches that can go now; a duplicate row listed here is
        // not counted as blocked.
        HashSet<String> canGo = new HashSet<String>();
        for( OneOffEntry canGoPatch : getListOfPatchesThatCanGoNow() ){
            canGo.add(canGoPatch.getID());
        }
        // Rows that are a worse or identical duplicate of some column and are not in canGo; in a
        // util session their blocks are skipped, and the composite matrix receives this set as its
        // filter.
        HashSet<String> duplicateCanNotGo = new HashSet<String>();
        for(int i = 0; i < rowLength; i++){
            for(int j = 0; j < colLength; j++){
                if( ( getConflictType(i, j) == ConflictType.WORSER_PATCH 
                      || getConflictType(i, j) == ConflictType.IDENTICAL_PATCH)
                    && !canGo.contains(getRowPatchID( i, 0 ))
                    ){
                    duplicateCanNotGo.add(getRowPatchID(i, 0));
                }
            }
        }
        
        StringBuffer buff = new StringBuffer();
        StringBuffer header = new StringBuffer();
        StringBuffer compositeOutput = new StringBuffer();

        // The composite matrix's text comes first, and the heading then marks the entries below as
        // the detailed ones.
        if( compositeMatrix != null )
        {
            compositeOutput.append( compositeMatrix.getCombinedCompositeOutput( duplicateCanNotGo ));
            header.append( "\n\nDetail Conflicts/Supersets for each patch are:");
        }
        else
        {
            header.append( "\nConflicts/Supersets for each patch are:");
        }
        // Set by superset or subset entries that have details, and by conflict, better-duplicate
        // and identical-duplicate cells; an identical duplicate in an apply session sets it
        // without printing anything.
        boolean needHeader = false;

        for(int i = 0; i < rowLength; i++)
        {
            StringBuffer tBuf = new StringBuffer("\n\n" + getRowPatchType(i,0) + " : " + getRowPatchID(i,0));
            // Outside util sessions every row is examined; in a util session, rows in
            // duplicateCanNotGo are dropped.
            if(!OPatchEnv.getSessionType().equals("util") ||
               !duplicateCanNotGo.contains(getRowPatchID(i,0)) ) {
                boolean hasSomething = false;
                for(int j = 0; j < colLength; j++)
                {
                    if( getConflictType(i, j) == ConflictType.BUG_SUPERSET )
                    {
                        String [] detail = getDetails( i, j );
                        if( detail != null && detail.length > 0 )
                        {
                            needHeader = true;
                            // Only sub-patch columns get the kind label before the ID; one-off and
                            // composite columns show just the ID. Superset and subset cells with
                            // no details are skipped entirely.
                            if( getColumnPatchType( i, j ).equals( PatchType.SUBPATCH ))
                                tBuf.append( "\n\n\tBug Superset of " +  PatchType.SUBPATCH + " " + getColumnPatchID( i, j ));
                            else
                                tBuf.append( "\n\n\tBug Superset of " +  getColumnPatchID( i, j ));

                            tBuf.append( "\n\tSuper set bugs are:\n\t" );
                            tBuf.append( detail[0] );
                            for( int k = 1; k < detail.length; k++)
                            {
                                tBuf.append( ", " + detail[k] );
                            }
                            hasSomething = true;
                        }
                    }
                    else if( getConflictType(i, j) == ConflictType.BUG_SUBSET )
                    {
                        String [] detail = getDetails( i, j );
                        if( detail != null && detail.length > 0 )
                        {
                            needHeader = true;
                            if( getColumnPatchType( i, j ).equals( PatchType.SUBPATCH ))
                                tBuf.append( "\n\n\tBug SubSet of " +  PatchType.SUBPATCH + " " + getColumnPatchID( i, j ));
                            else
                                tBuf.append( "\n\n\tBug SubSet of " +  getColumnPatchID( i, j ));

                            tBuf.append( "\n\tSubset bugs are:\n\t" );
                            tBuf.append( detail[0] );
                            for( int k = 1; k < detail.length; k++)
                            {
                                tBuf.append( ", " + detail[k] );
                            }
                            hasSomething = true;
                        }
                    }
                    else if( getConflictType(i, j) == ConflictType.BUG_CONFLICT )
                    {
                        // Conflict entries are printed whether or not details exist and read
                        // detail[0], so a BUG_CONFLICT cell is expected to carry at least one
                        // detail string.
                        needHeader = true;
                        if( getColumnPatchType( i, j ).equals( PatchType.SUBPATCH ))
                            tBuf.append( "\n\n\tBug Conflict with " +  PatchType.SUBPATCH + " " + getColumnPatchID( i, j ));
                        else
                            tBuf.append( "\n\n\tBug Conflict with " +  getColumnPatchID( i, j ));

                        tBuf.append( "\n\tConflicting bugs are:\n\t" );
                        String [] detail = getDetails( i, j );
                        tBuf.append( detail[0] );
                        for( int k = 1; k < detail.length; k++)
                        {
                            tBuf.append( ", " + detail[k] );
                        }
                        hasSomething = true;
                    }
                    else if( getConflictType(i, j) == ConflictType.GENERIC_CONFLICT )
                    {
                        needHeader = true;
                        if( getColumnPatchType( i, j ).equals( PatchType.SUBPATCH ))
                            tBuf.append( "\n\n\tConflict with " +  PatchType.SUBPATCH + " " + getColumnPatchID( i, j ));
                        else
                            tBuf.append( "\n\n\tConflict with " +  getColumnPatchID( i, j ));

                        tBuf.append( "\n\tConflict details:\n\t" );
                        String [] detail = getDetails( i, j );
                        tBuf.append( detail[0] );
                        for( int k = 1; k < detail.length; k++)
                        {
                            // Generic conflict details go one per indented line, unlike the
                            // comma-joined bug lists above.
                            tBuf.append( "\n\t" + detail[k] );
                        }
                        hasSomething = true;

                    }
                    else if( getConflictType(i, j) == ConflictType.WORSER_PATCH )
                    {
                        hasSomething = false;
                        if( getColumnPatchType( i, j ).equals( PatchType.SUBPATCH ))
                        {
                            // worse duplicates are not reported
                        }
                    }
                    else if( getConflictType(i, j) == ConflictType.BETTER_PATCH) {
                        // A better duplicate prints only the column ID, with no detail list.
                        needHeader = true;
                        hasSomething = true;
                        if( getColumnPatchType( i, j ).equals( PatchType.SUBPATCH ))
                            tBuf.append( "\n\n\tBetter duplicate of " +  PatchType.SUBPATCH + " " + getColumnPatchID( i, j ));
                        else
                            tBuf.append( "\n\n\tBetter duplicate of " +  getColumnPatchID( i, j ));
                    }
                    else if( getConflictType(i,j) == ConflictType.IDENTICAL_PATCH) {
                        // Identical duplicates are listed only when the session is not apply.
                        needHeader = true;
                        if (!OPatchEnv.getSessionType().equals("apply")) {
                            hasSomething = true;
                            tBuf.append("\n\n\tIdentical duplicate of " + getColumnPatchID(i, j));
                        }
                    }
                }

                // Row text always starts with its kind and ID, but it is kept only when some
                // column added an entry.
                if( hasSomething )
                {
                    buff.append( tBuf.toString());

                }
            }
        }
        // The heading goes after any composite text and before the row blocks.
        if( needHeader )
        {
            compositeOutput.append( header );
        }
        compositeOutput.append(buff);
        return compositeOutput.toString();

    }

    /**
     * Builds one sentence per composite row naming the patches it is a bug superset or subset of.
     * When a row has both, only the superset sentence is written. The subset sentence also says
     * the patch was not applied. Row texts are appended back to back with no separator.
     */
    public String getCombinedCompositeLogOutput()
    {
        StringBuffer buff = new StringBuffer("");
        int rowLength = getRowLength();
        int colLength = getColumnLength();

        for(int i = 0; i < rowLength; i++)
        {
            ArrayList supersetIDs = new ArrayList();
            ArrayList subsetIDs = new ArrayList();

            // Row ID comes from column 0; this text is only appended when the row has a superset
            // or subset cell.
            StringBuffer tBuf = new StringBuffer("Composite Patch " + getRowPatchID(i,0));
            boolean hasSomething = false;
            for(int j = 0; j < colLength; j++)
            {
                if( getConflictType(i, j) == ConflictType.BUG_SUPERSET )
                {
                    supersetIDs.add(getColumnPatchID(i,j));
                    hasSomething = true;
                }
                else if( getConflictType(i, j) == ConflictType.BUG_SUBSET )
                {
                    subsetIDs.add(getColumnPatchID(i,j));
                    hasSomething = true;
                }
            }

            if( hasSomething )
            {
                // IDs are joined by prefixing each with a comma and then cutting the first
                // character, e.g. [A, B] gives ",A,B" and then "A,B"; the list is never empty here
                // because hasSomething means at least one ID was collected.
                String patchList = "";
                if(supersetIDs.size() > 0){
                    for(int z=0;z < supersetIDs.size();z++)
                        patchList = patchList + "," + supersetIDs.get(z);

                    patchList = patchList.substring(1);
                    tBuf.append(" is a bug superset of "+ patchList +" in OH.");

                }else if(subsetIDs.size() > 0){
                    for(int z=0;z < subsetIDs.size();z++)
                        patchList = patchList + "," + subsetIDs.get(z);

                    patchList = patchList.substring(1);
                    tBuf.append(" is a bug subset of "+ patchList +" in OH.");
                    tBuf.append("\n All of the fixes contained in patch " + getRowPatchID(i,0)+
                                " are already present in the Oracle Home." );
                    tBuf.append("\n Patch "+getRowPatchID(i,0)+" not applied.");
                }
                buff.append( tBuf.toString());
            }
        }

        return buff.toString();
    }

    /**
     * Column IDs of every cell marked as a bug or generic conflict, across all rows; the set keeps
     * each ID once.
     */
    public HashSet getCombinedCompositeConflictPatches()
    {
        //returns all patches in OH that the patch conflicts with
        HashSet conflictPatches = new HashSet();
        int rowLength = getRowLength();
        int colLength = getColumnLength();

        for(int i = 0; i < rowLength; i++)
        {
            for(int j = 0; j < colLength; j++)
            {
                if( getConflictType(i, j) == ConflictType.GENERIC_CONFLICT 
                    || getConflictType(i, j) == ConflictType.BUG_CONFLICT )
                { 
                    conflictPatches.add(getColumnPatchID(i,j));
                }
            }
        }

        return conflictPatches;
    }

    /**
     * Builds a report naming the composite patch and the installed patches it conflicts with. It
     * then lists each sub-patch row with the conflicting installed columns found among
     * conflictingPatches. Only bug and generic conflicts count, and rows with none are left out.
     */
    public String getSubPatchConflictDetailsString(HashSet conflictingPatches, String compositePatchID)
    {
        //rows are the sub-patches, columns are the patches in the oracle home

        String installedPatchesString = "";
        // Joins the set with ", " and then drops the first character, which leaves a leading
        // space: {X, Y} becomes ", X, Y" and then " X, Y". The set's iteration order decides the
        // order of IDs.
        Iterator it = conflictingPatches.iterator();

        while (it.hasNext()){
            installedPatchesString = installedPatchesString + ", "+ it.next();
        }
        if(installedPatchesString != ""){
            installedPatchesString = installedPatchesString.substring(1);
        }

        StringBuffer buff = new StringBuffer("\nComposite Patch "+ compositePatchID +" conflicts with installed patch(es) "+ installedPatchesString);
        buff.append("\n\nConflict Description:");
        buff.append("\nHere are the specific sub-patches of composite patch " + compositePatchID + 
                    " that conflict with " + installedPatchesString + "");

        int rowLength = getRowLength();
        int colLength = getColumnLength();
        // Holds one row's hits; a row has at most colLength columns, so count never passes the
        // array length, and it is reset to 0 after each row.
        String[] conflictingOhs = new String[colLength];
        int count = 0;

        for(int i = 0; i < rowLength; i++)
        {
            StringBuffer tBuf = new StringBuffer("\n\nSub-Patch " + getRowPatchID(i,0));
            tBuf.append(" conflicts with ");
            boolean hasSomething = false;

            for(int j = 0; j < colLength; j++)
            {
                String patchInOH = getColumnPatchID(i,j);
                if( conflictingPatches.contains(patchInOH)
                    && ( getConflictType(i, j) == ConflictType.BUG_CONFLICT 
                         || getConflictType(i, j) == ConflictType.GENERIC_CONFLICT ) )
                {
                    conflictingOhs[count] = patchInOH;
                    count++;
                    hasSomething = true;
                }
            }   
            //print the conflictingOhs
            for( int k = 0; k < count; k++){
                // Comma-separates the hits, with none after the last: hits P1, P2 give "P1, P2".
                if(k != count -1){
                    tBuf.append(conflictingOhs[k] + ", ");
                }else{
                    tBuf.append(conflictingOhs[k]);
                }
            }  
            // The row's text always ends in "conflicts with ", so it is only kept when a hit was
            // found.
            if( hasSomething )
            {
                buff.append( tBuf.toString());
            }
            count = 0;
        }
        return buff.toString();
    }

    /**
     * Same sub-patch listing as getSubPatchConflictDetailsString, but without the opening summary
     * and "Conflict Description:" lines; it starts directly at the sub-patch intro.
     */
    public String getSubPatchConflictDetailsSubString(HashSet conflictingPatches, String compositePatchID)
    {
        //rows are the sub-patches, columns are the patches in the oracle home
        String installedPatchesString = ""; 

        Iterator it = conflictingPatches.iterator();

        while (it.hasNext()){
            installedPatchesString = installedPatchesString + ", "+ it.next();
        }

        if(installedPatchesString != ""){
            installedPatchesString = installedPatchesString.substring(1);
        }
        StringBuffer buff = new StringBuffer("\nHere are the specific sub-patches of composite patch " + compositePatchID + 
                                             " that conflict with "+ installedPatchesString + "");
      
        int rowLength = getRowLength();
        int colLength = getColumnLength();
        String[] conflictingOhs = new String[colLength];
        int count = 0;
 
        for(int i = 0; i < rowLength; i++)
        {
            StringBuffer tBuf = new StringBuffer("\n\nSub-Patch " + getRowPatchID(i,0));
            tBuf.append(" conflicts with ");
            boolean hasSomething = false;
            for(int j = 0; j < colLength; j++)
            {   
                 String patchInOH = getColumnPatchID(i,j);
                 if( conflictingPatches.contains(patchInOH) 
                     && ( getConflictType(i, j) == ConflictType.BUG_CONFLICT 
                          || getConflictType(i, j) == ConflictType.GENERIC_CONFLICT ) ) 
                     { 
                         conflictingOhs[count] = patchInOH;
                         count++;                    
                         hasSomething = true;
                     }
            }
            for( int k = 0; k < count; k++){ 
                 if(k != count -1){  
                     tBuf.append(conflictingOhs[k] + ", ");

                 }else{
                     tBuf.append(conflictingOhs[k]);
                 }
            }

            if( hasSomething )
            {
                buff.append( tBuf.toString());

            }
        count = 0;
        }
        return buff.toString();
    }

    /**
     * Builds the report for the composite-level matrix, called from the detail report with
     * filteredPatches as its filter. It lists superset, subset and conflict relations with IDs
     * only, no bug details. The heading is placed in front of the row blocks.
     */
    public String getCombinedCompositeOutput( HashSet<String> filteredPatches )
    {
        StringBuffer buff = new StringBuffer();
        StringBuffer header = new StringBuffer();

        header.append( "\nWhole composite patch Conflicts/Supersets are:");

        int rowLength = getRowLength();
        int colLength = getColumnLength();
        boolean needHeader = false;

        for(int i = 0; i < rowLength; i++)
        {
            StringBuffer tBuf = new StringBuffer("\n\n" + getRowPatchType(i,0) + " : " + getRowPatchID(i,0));
            // In a prereq session every row is shown; otherwise a row is skipped when the ID in
            // its column 0 is in filteredPatches.
            if(OPatchEnv.getSessionType().equals("prereq") 
               || !filteredPatches.contains(getColumnPatchID(i,0)) ) {
                // Set as soon as one row passes the filter, even if that row then has no entries,
                // so the heading can stand alone.
                needHeader = true;
                boolean hasSomething = false;
                for(int j = 0; j < colLength; j++)
                {
                    if( getConflictType(i, j) == ConflictType.BUG_SUPERSET )
                    {
                        // Here composite columns, not sub-patch ones, get their kind label.
                        if( getColumnPatchType( i, j ).equals( PatchType.COMPOSITE ))
                            tBuf.append( "\n\n\tBug Superset of " +  PatchType.COMPOSITE + " " + getColumnPatchID( i, j ));
                        else
                            tBuf.append( "\n\n\tBug Superset of " +  getColumnPatchID( i, j ));

                        hasSomething = true;
                    }
                    else if( getConflictType(i, j) == ConflictType.BUG_SUBSET )
                    {
                        if( getColumnPatchType( i, j ).equals( PatchType.COMPOSITE ))
                            tBuf.append( "\n\n\tBug SubSet of " +  PatchType.COMPOSITE + " " + getColumnPatchID( i, j ));
                        else
                            tBuf.append( "\n\n\tBug SubSet of " +  getColumnPatchID( i, j ));

                        hasSomething = true;
                    }
                    else if( getConflictType(i, j) == ConflictType.BUG_CONFLICT )
                    {
                        if( getColumnPatchType( i, j ).equals( PatchType.COMPOSITE ))
                            tBuf.append( "\n\n\tBug Conflict with " +  PatchType.COMPOSITE + " " + getColumnPatchID( i, j ));
                        else
                            tBuf.append( "\n\n\tBug Conflict with " +  getColumnPatchID( i, j ));

                        hasSomething = true;
                    }
                    else if( getConflictType(i, j) == ConflictType.GENERIC_CONFLICT )
                    {
                        if( getColumnPatchType( i, j ).equals( PatchType.COMPOSITE ))
                            tBuf.append( "\n\n\tConflict with " +  PatchType.COMPOSITE + " " + getColumnPatchID( i, j ));
                        else
                            tBuf.append( "\n\n\tConflict with " +  getColumnPatchID( i, j ));

                        hasSomething = true;
                    }

                }
                if( hasSomething )
                    buff.append( tBuf.toString());
            }
        }
        // The heading is prepended by appending the rows to it and copying the result into a new
        // buffer.
        if( needHeader )
        {
            header.append( buff );
            buff = new StringBuffer(header);
        }
        return buff.toString();
    }          
}
