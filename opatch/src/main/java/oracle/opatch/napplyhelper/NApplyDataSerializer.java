/*
 * Saves intermediate patching data as small key=value text files and reads each one back into
 * maps, sets, arrays or single values. Each serialize method builds the whole text in a buffer and
 * then writes it with FileWriter. The target file is replaced, except in serializeUnzipActionLoc,
 * which appends. The matching deserialize method parses the file with java.util.Properties, so
 * writers escape spaces in keys and double Windows path separators to survive that parsing. A
 * writer and its reader must be given the same path, since the reader looks only for the keys or
 * header that writer emits. Readers log a missing or unreadable file and return an empty result,
 * null or false instead of throwing. The class holds no state, and renameCachedFiles and
 * removeCachedFiles move or delete these cache files.
 */
package oracle.opatch.napplyhelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import oracle.opatch.OPatchEnv;
import oracle.opatch.conflicttextualinterpreter.selectbetterpatch.IndexPair;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchsdk.OPatchPatchPrereq;
import oracle.opatch.opatchsdk.OPatchTarget;

/**
 * Holds no fields, so one instance can serve every cache file; each method opens, fully writes or
 * reads, and closes its file within the call.
 */
public class NApplyDataSerializer {

    /**
     * Serialize File Version map
     * @param serialFilePath target file
     * @param FV FileName and Version map
     * @throws IOException
     */
    public void serializeFileVersion(String serialFilePath,
            Map<String, String> FV) throws IOException {

        // The file starts with an fv_file_name header line naming the file itself, followed by one
        // filename=version line per map entry; both deserializeFileVersion and
        // deserializeFileVersionList skip that header on read.
        StringBuffer buffer = new StringBuffer();
        appendFileName(serialFilePath, buffer);

        for (String filename : FV.keySet()) {
            // Properties.load treats an unescaped space as the end of the key, so each space
            // becomes backslash-space; for example "my lib.so" is written as "my\ lib.so" and
            // loads back as "my lib.so".
            String escapedFilename = new String(filename.replace(" ", "\\ "));
            buffer.append(escapedFilename);
            buffer.append("=");
            // The version is appended unescaped, and a null version is written as the text "null".
            buffer.append(FV.get(filename));
            buffer.append("\n");
        }

        // FileWriter without the append flag truncates any earlier content at this path.
        BufferedWriter writer = new BufferedWriter(new FileWriter(
                serialFilePath));
        writer.write(buffer.toString());
        writer.close();
    }

    /**
     * Takes the text after the last File.separator, so with "/" as separator "a/b/fv.txt" gives
     * "fv.txt". If no separator occurs, lastIndexOf returns -1 and the whole path is used.
     */
    private void appendFileName(String serialFilePath, StringBuffer buffer) {
        String fileName = serialFilePath.substring(serialFilePath
                .lastIndexOf(File.separator) + 1);
        buffer.append("fv_file_name");
        buffer.append("=");
        buffer.append(fileName);
        buffer.append("\n");
    }

    /**
     * Serialize File Version map
     * @param serialFilePath target file
     * @param FV FileName and Version list
     * @throws IOException
     */

    public void serializeFileVersionList(String serialFilePath,
            Map<String, List<String>> FV) throws IOException {
        StringBuffer buffer = new StringBuffer();

        // The same fv_file_name header as serializeFileVersion, so the list variant's files are
        // read by deserializeFileVersionList with the header skipped.
        appendFileName(serialFilePath, buffer);

        for (String filename : FV.keySet()) {
            String escapedFilename = new String(filename.replace(" ", "\\ "));
            List<String> verionList = FV.get(filename);
            // A file with an empty version list is left out entirely, so after a round trip that
            // key is absent rather than mapped to an empty list.
            if (verionList.isEmpty())
                continue;
            StringBuilder verBuff = new StringBuilder();
            // Joins the versions with commas and no trailing comma, so ["1.0", "2.0"] becomes
            // "1.0,2.0", which deserializeFileVersionList splits back on ','.
            for (int i = 0; i < verionList.size(); i++) {
                verBuff.append(verionList.get(i));
                if (i != (verionList.size() - 1)) {
                    verBuff.append(",");
                }
            }
            buffer.append(escapedFilename);
            buffer.append("=");
            buffer.append(verBuff.toString());
            buffer.append("\n");
        }

        BufferedWriter writer = new BufferedWriter(new FileWriter(
                serialFilePath));
        writer.write(buffer.toString());
        writer.close();
    }

    /**
     * Serialize action file maps, key is hash and values are action file names.
     * @param serialFilePath target file, appended to
     * @param fileMap
     * @throws IOException
     */
    public void serializeUnzipActionLoc(String serialFilePath,
            Map<String, String> fileMap) throws IOException {

        StringBuffer buffer = new StringBuffer();

        // Keys are hashes with spaces escaped as in serializeFileVersion; the mapped action file
        // name is written as it is.
        for (String hash : fileMap.keySet()) {
            String escapedFilename = new String(hash.replace(" ", "\\ "));
            String fileName = fileMap.get(hash);
            // On Windows, File.separator is a single backslash, and each one is replaced by two,
            // because Properties.load drops a lone backslash as an escape; doubled, it reads back
            // as one.
            if (OPatchEnv.isWindows())
                fileName = fileName.replace(File.separator, "\\\\");

            //TODO: We don't escape FileName here. Are you sure it is okay? 
            buffer.append(escapedFilename);
            buffer.append("=");
            buffer.append(fileName);
            buffer.append("\n");
        }

        // Opens in append mode, so repeated calls add lines to one file. When the same hash is
        // written more than once, Properties.load keeps the value from the later line.
        BufferedWriter writer = new BufferedWriter(new FileWriter(
                serialFilePath, true));
        writer.write(buffer.toString());
        writer.close();
    }

    public void serializeUnchangedFile(String serialFilePath,
            Map<String, Boolean> fileMap) throws IOException {

        StringBuffer buffer = new StringBuffer();

        Set<Map.Entry<String, Boolean>> entrySet = fileMap.entrySet();
        for (Map.Entry<String, Boolean> entry : entrySet) {

            String fileName = entry.getKey();
            // Same backslash doubling as serializeUnzipActionLoc, so Windows paths read back with
            // single separators.
            if (OPatchEnv.isWindows())
                fileName = fileName.replace(File.separator, "\\\\");
            buffer.append(fileName);
            buffer.append("=");
            // Appending a Boolean writes "true" or "false", which deserializeUnchangedFile turns
            // back into Boolean values.
            buffer.append(fileMap.get(entry.getKey()));
            buffer.append("\n");
        }

        // Truncates the target; flush before close writes the buffered text out before the stream
        // is released.
        BufferedWriter writer = new BufferedWriter(new FileWriter(
                serialFilePath));
        writer.write(buffer.toString());
        writer.flush();
        writer.close();
    }

    /**
     * Deserialize the file version map
     * 
     * @param serialFilePath
     * @return
     * @throws IOException
     */

    public Map<String, String> deserializeFileVersion(String serialFilePath)
            throws IOException {

        // Returns an empty map, not null, when the file is missing or cannot be read, since both
        // cases are caught and only logged.
        Map<String, String> FV = new HashMap<String, String>();

        FileInputStream fis = null;
        Properties prop = new Properties();

        try {
            fis = new FileInputStream(serialFilePath);
            prop.load(fis);
            // Skips the fv_file_name header written by appendFileName, so only real
            // filename=version pairs are returned; Properties has already removed the
            // backslash-space escapes from the keys.
            for (Object filename : prop.keySet()) {
                if ("fv_file_name".equals(filename))
                    continue;
                String version = prop.getProperty((String) filename);
                FV.put((String) filename, version);
            }
        } catch (FileNotFoundException e) {
            OLogger.printlnOnLog(MessageFormat.format(
                    "OPatch cannot find cached file under {0}:",
                    serialFilePath));
        } catch (IOException e) {
            OLogger.printlnOnLog(MessageFormat.format(
                    "OPatch fails to open cached file under {0}:",
                    serialFilePath));
            OLogger.printStackTrace(e);
        } finally {
            // Close input stream
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return FV;
    }

    /**
     * Deserialize the file version maps
     * 
     * @param serialFilePath
     * @return
     * @throws IOException
     */

    public Map<String, List<String>> deserializeFileVersionList(
            String serialFilePath) throws IOException {

        // As with deserializeFileVersion, a missing or unreadable file yields an empty map after a
        // log line.
        Map<String, List<String>> FV = new HashMap<String, List<String>>();

        FileInputStream fis = null;
        Properties prop = new Properties();

        try {

            fis = new FileInputStream(serialFilePath);
            prop.load(fis);

            for (Object filename : prop.keySet()) {
                if ("fv_file_name".equals(filename))
                    continue;
                String versionStr = prop.getProperty((String) filename);
                // Splits the stored text on commas, so "1.0,2.0" gives ["1.0", "2.0"] and a single
                // version gives a one-element list.
                String versions[] = versionStr.split(",");
                // Arrays.asList returns a fixed-size list backed by the array, so callers can
                // replace elements but adding or removing throws UnsupportedOperationException.
                List<String> versionList = Arrays.asList(versions);
                FV.put((String) filename, versionList);
            }
        } catch (FileNotFoundException e) {
            OLogger.printlnOnLog(MessageFormat.format(
                    "OPatch cannot find cached file under {0}:",
                    serialFilePath));
        } catch (IOException e) {
            OLogger.printlnOnLog(MessageFormat.format(
                    "OPatch fails to open cached file under {0}:",
                    serialFilePath));
            OLogger.printStackTrace(e);
        } finally {
            // Close input stream
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        return FV;
    }

    /**
     * Deserialize the file and location map
     * 
     * @param serialFilePath
     * @return
     * @throws IOException
     */
    public Map<String, String> deserializeUnzipActionLoc(String serialFilePath)
            throws IOException {

        Map<String, String> fileMap = new HashMap<String, String>();

        FileInputStream fis = null;
        Properties prop = new Properties();

        try {
            fis = new FileInputStream(serialFilePath);
            prop.load(fis);

            // Every key is copied, with no header to skip, because serializeUnzipActionLoc writes
            // none; keys arrive with space escapes removed and values with doubled backslashes
            // reduced to one.
            for (Object filename : prop.keySet()) {
                String version = prop.getProperty((String) filename);
                fileMap.put((String) filename, version);
            }
        } catch (FileNotFoundException e) {
            OLogger.printlnOnLog(MessageFormat.format(
                    "OPatch cannot find cached file under {0}:",
                    serialFilePath));
        } catch (IOException e) {
            OLogger.printlnOnLog(MessageFormat.format(
                    "OPatch fails to open cached file under {0}:",
                    serialFilePath));
            OLogger.printStackTrace(e);
        } finally {

            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return fileMap;
    }

    public Map<String, Boolean> deserializeUnchangedFile(String serialFilePath)
            throws IOException {

        Map<String, Boolean> fileMap = new HashMap<String, Boolean>();

        FileInputStream fis = null;
        Properties prop = new Properties();

        try {
            fis = new FileInputStream(serialFilePath);
            prop.load(fis);

            for (Object filename : prop.keySet()) {
                // Boolean.parseBoolean gives true only for "true" in any letter case; any other
                // value, including an absent one, gives false.
                Boolean flag = Boolean.parseBoolean(prop
                        .getProperty((String) filename));
                String fName = (String) filename;
                // A key that contains a space after loading has each space replaced by the
                // six-character text backslash-u0020, so returned keys differ from the loaded ones
                // in that form.
                if (fName.contains(" ")) {
                    fName = fName.replace(" ", "\\u0020");
                }
                fileMap.put(fName, flag);
            }
        } catch (FileNotFoundException e) {
            OLogger.printlnOnLog(MessageFormat.format(
                    "OPatch cannot find cached file under {0}:",
                    serialFilePath));
        } catch (IOException e) {
            OLogger.printlnOnLog(MessageFormat.format(
                    "OPatch fails to open cached file under {0}:",
                    serialFilePath));
            OLogger.printStackTrace(e);
        } finally {
            // Close input stream
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return fileMap;
    }

    /**
     * Serialize Prereq check result
     * 
     * @param serialFilePath
     * @param PR
     * @throws IOException
     */
    @SuppressWarnings("rawtypes")
    public void serializePrereqResult(String serialFilePath, HashMap PR)
            throws IOException {
        final StringBuilder buffer = new StringBuilder(512); // initial capacity
                                                             // 512

        BufferedWriter writer = new BufferedWriter(new FileWriter(
                serialFilePath));

        for (@SuppressWarnings("unchecked")
        Iterator<OPatchPatchPrereq> it = PR.keySet().iterator(); it.hasNext();) {
            // Keys of PR must be OPatchPatchPrereq and values OPatchTarget.StatusCheck; the raw
            // map is cast entry by entry, so another type fails with ClassCastException partway
            // through writing.
            OPatchPatchPrereq pr = it.next();
            // Each line has the form prereqNumber=statusCode;resultText, and
            // deserializePrereqResult splits the value at the first ';'.
            String pValue = String.valueOf(pr.getValue());
            OPatchTarget.StatusCheck sc = (OPatchTarget.StatusCheck) PR.get(pr);
            String rStatus = String.valueOf(sc.getStatusCode());
            String rResult = sc.getResult();
            
            //rResult may be a multi or single line string, whatever the platform's line ends
            if (rResult.contains("\n")) {                
                StringBuilder rResultBuilder = new StringBuilder();
                // Splits on either line-end style and rejoins with the two characters backslash
                // and n, so "a\r\nb" is stored as a\nb on one line and Properties.load turns it
                // back into a real newline. Trailing empty parts are dropped by split, so a result
                // that ends in a line break loses that final break.
                String[] rResultLines = rResult.split("\\r?\\n");
                for (int i = 0; i < rResultLines.length - 1; i++) {
                    rResultBuilder.append(rResultLines[i]);
                    rResultBuilder.append("\\n");
                }
                rResultBuilder.append(rResultLines[rResultLines.length - 1]);
                rResult = rResultBuilder.toString();
                
                //Flush buffer to write multiple lines into file
                if (buffer.length() > 0) {
                    writer.write(buffer.toString());
                    buffer.setLength(0);
                }
                //Write directly
                writer.write(pValue+"="+rStatus+";"+rResult+"\n");
            } else {
                //Use buffers if all single line prereq check results
                buffer.append(pValue);
                buffer.append("=");
                buffer.append(rStatus);
                buffer.append(";");
                buffer.append(rResult);
                buffer.append("\n");
            }
        }
        // Writes any single-line entries still buffered after the loop; close would flush them as
        // well.
        if (buffer.length() > 0) {
            writer.write(buffer.toString());
            writer.flush();
        }
        writer.close();
    }

    /**
     * Deserialize Prereq check result
     * 
     * @param serialFilePath
     * @return
     * @throws IOException
     */
    public HashMap deserializePrereqResult(String serialFilePath)
            throws IOException {

        HashMap PR = new HashMap();
        FileInputStream fis = null;
        Properties prop = new Properties();

        try {
            fis = new FileInputStream(serialFilePath);
            prop.load(fis);
            for (Iterator<Object> it = prop.keySet().iterator(); it.hasNext();) {
                Object prereqname = it.next();
                // Keys must be numeric text; a non-numeric key throws NumberFormatException, which
                // is not caught here and leaves this method.
                int pValue = Integer.parseInt((String) prereqname);
                // Only prerequisite numbers 0 to 42 inclusive are accepted, and a single key
                // outside that range makes the whole result null.
                if (pValue >= 0 && pValue <= 42) {
                    OPatchPatchPrereq prereq = OPatchPatchPrereq
                            .getInstance(pValue);
                    // The limit of 2 splits only at the first ';', so "7=0;ok;done" gives status 0
                    // and result "ok;done". A value with no ';' leaves results with one element.
                    String[] results = prop.getProperty((String) prereqname)
                            .split(";", 2);
                    int rStatus = Integer.parseInt(results[0]);
                    String rResult = results[1];
                    OPatchTarget.StatusCheck sc = new OPatchTarget.StatusCheck(
                            rStatus, rResult);
                    PR.put(prereq, sc);
                } else {
                    // Returning from inside the try still runs the finally block, so the stream is
                    // closed before null reaches the caller.
                    return null;
                }
            }

        } catch (FileNotFoundException e) {
            OLogger.printlnOnLog(MessageFormat.format(
                    "OPatch cannot find cached file under {0}:",
                    serialFilePath));
        } catch (IOException e) {
            OLogger.printlnOnLog(MessageFormat.format(
                    "OPatch fails to open cached file under {0}:",
                    serialFilePath));
            OLogger.printStackTrace(e);
        } finally {
            // Close input stream
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return PR;
    }

    public void serializeHashValue(String serialFilePath, IndexPair hash)
            throws IOException {

        StringBuffer buffer = new StringBuffer();
        // Stores the first key of the pair under Poh_hash and the second under Pi_hash;
        // deserializeHashValue rebuilds the pair from those two keys in that order.
        buffer.append("Poh_hash=");
        buffer.append(hash.getFirstKey());
        buffer.append("\n");
        buffer.append("Pi_hash=");
        buffer.append(hash.getSecondKey());
        buffer.append("\n");

        BufferedWriter writer = new BufferedWriter(new FileWriter(
                serialFilePath));
        writer.write(buffer.toString());
        writer.close();

    }

    public IndexPair deserializeHashValue(String serialFilePath)
            throws IOException {
        File f = new File(serialFilePath);
        // A missing file returns null without logging, unlike the other readers, so callers can
        // treat null as no cached value.
        if (!f.exists()) {
            return null;
        }

        IndexPair hash = null;
        Properties prop = new Properties();
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(serialFilePath);
            prop.load(fis);
            // If either key is absent from the file, that half of the IndexPair is null.
            hash = new IndexPair(prop.getProperty("Poh_hash"),
                    prop.getProperty("Pi_hash"));

        } catch (FileNotFoundException e) {
            OLogger.printlnOnLog(MessageFormat.format(
                    "OPatch cannot find cached file under {0}:",
                    serialFilePath));
        } catch (IOException e) {
            OLogger.printlnOnLog(MessageFormat.format(
                    "OPatch fails to open cached file under {0}:",
                    serialFilePath));
            OLogger.printStackTrace(e);
        } finally {
            // Close input stream
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return hash;
    }

    public void serializeOhHashValue(String serialFilePath, String hash)
            throws IOException {

        StringBuffer buffer = new StringBuffer();
        // Uses the same Poh_hash key as serializeHashValue, so deserializeOhHashValue can also
        // read the first hash from a file written by serializeHashValue.
        buffer.append("Poh_hash=");
        buffer.append(hash);
        buffer.append("\n");

        BufferedWriter writer = new BufferedWriter(new FileWriter(
                serialFilePath));
        writer.write(buffer.toString());
        writer.close();

    }

    public String deserializeOhHashValue(String serialFilePath)
            throws IOException {

        File f = new File(serialFilePath);
        if (!f.exists()) {
            return null;
        }

        String hash = null;
        Properties prop = new Properties();
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(serialFilePath);
            prop.load(fis);
            // Returns null when the key is absent as well as when the file is missing.
            hash = prop.getProperty("Poh_hash");

        } catch (FileNotFoundException e) {
            OLogger.printlnOnLog(MessageFormat.format(
                    "OPatch cannot find cached file under {0}:",
                    serialFilePath));
        } catch (IOException e) {
            OLogger.printlnOnLog(MessageFormat.format(
                    "OPatch fails to open cached file under {0}:",
                    serialFilePath));
            OLogger.printStackTrace(e);
        } finally {
            // Close input stream
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return hash;
    }

    public void serializeNoOpCheckResult(String serialFilePath, Vector noOps)
            throws IOException {

        StringBuffer buffer = new StringBuffer();
        buffer.append("noOp_oneoffs=");
        // Every ID is followed by ';', so ["1","2"] becomes "1;2;", and split drops the trailing
        // empty part. An empty vector writes "noOp_oneoffs=", which reads back as an empty array.
        for (int i = 0; i < noOps.size(); i++) {
            String noopPatchID = (String) noOps.get(i);
            buffer.append(noopPatchID);
            buffer.append(";");
        }
        buffer.append("\n");
        BufferedWriter writer = new BufferedWriter(new FileWriter(
                serialFilePath));
        writer.write(buffer.toString());
        writer.close();
    }

    public String[] deserializeNoOpCheckResult(String serialFilePath)
            throws IOException {
        Properties prop = new Properties();
        FileInputStream fis = null;
        String[] noopPatchIDs = new String[0];

        try {
            fis = new FileInputStream(serialFilePath);
            prop.load(fis);
            String noOps = prop.getProperty("noOp_oneoffs");
            // An empty value means no IDs. Otherwise "1;2;" splits into ["1", "2"], since split
            // drops the trailing empty part.
            noopPatchIDs = noOps.isEmpty() ? new String[0] : noOps.split(";");

        } catch (FileNotFoundException e) {
            OLogger.printlnOnLog(MessageFormat.format(
                    "OPatch cannot find cached file under {0}:",
                    serialFilePath));
        } catch (IOException e) {
            OLogger.printlnOnLog(MessageFormat.format(
                    "OPatch fails to open cached file under {0}:",
                    serialFilePath));
            OLogger.printStackTrace(e);
        } finally {

            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return noopPatchIDs;
    }

    public void serializePiComponents(String serialFilePath,
            HashSet<IndexPair> comps) throws IOException {

        StringBuffer buffer = new StringBuffer();

        // Each IndexPair becomes a firstKey=secondKey line; if two pairs share a first key, only
        // the later line's value survives Properties.load, so fewer pairs may come back.
        for (IndexPair comp : comps) {
            buffer.append(comp.getFirstKey());
            buffer.append("=");
            buffer.append(comp.getSecondKey());
            buffer.append("\n");
        }
        // The extra empty line is ignored by Properties.load and adds no component.
        buffer.append("\n");
        BufferedWriter writer = new BufferedWriter(new FileWriter(
                serialFilePath));
        writer.write(buffer.toString());
        writer.close();

    }

    public HashSet<IndexPair> deserializePiComponents(String serialFilePath)
            throws IOException {
        Properties prop = new Properties();
        FileInputStream fis = null;
        HashSet<IndexPair> comps = new HashSet<IndexPair>();

        try {
            fis = new FileInputStream(serialFilePath);
            prop.load(fis);
            // Every key is taken as a component name and its value as the version; an empty or
            // missing file gives an empty set.
            for (Object compName : prop.keySet()) {
                String compVer = prop.getProperty((String) compName);
                IndexPair nameVer = new IndexPair((String) compName, compVer);
                comps.add(nameVer);
            }

        } catch (FileNotFoundException e) {
            OLogger.printlnOnLog(MessageFormat.format(
                    "OPatch cannot find cached file under {0}:",
                    serialFilePath));
        } catch (IOException e) {
            OLogger.printlnOnLog(MessageFormat.format(
                    "OPatch fails to open cached file under {0}:",
                    serialFilePath));
            OLogger.printStackTrace(e);
        } finally {

            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return comps;
    }

    public void serializeTime(String serialFilePath) throws IOException {
        StringBuffer buffer = new StringBuffer();
        buffer.append("start_time=");
        // Writes the current time as start_time; the pattern mixes a 24-hour HH with the am/pm
        // marker a, and the text of that marker depends on the default locale, so the reader must
        // use the same pattern and locale.
        SimpleDateFormat dateFormatter = new SimpleDateFormat(
                "yyyy-MM-dd'_'HH-mm-ssa");
        String formattedDate = dateFormatter.format(new Date());
        buffer.append(formattedDate);
        buffer.append("\n");
        BufferedWriter writer = new BufferedWriter(new FileWriter(
                serialFilePath));
        writer.write(buffer.toString());
        writer.close();
    }

    public Date deserializeTime(String serialFilePath) throws IOException {
        Properties prop = new Properties();
        FileInputStream fis = null;
        Date date = null;

        try {
            fis = new FileInputStream(serialFilePath);
            prop.load(fis);
            String startTime = prop.getProperty("start_time");
            // Must match the pattern in serializeTime exactly, or parse throws ParseException.
            SimpleDateFormat dateFormatter = new SimpleDateFormat(
                    "yyyy-MM-dd'_'HH-mm-ssa");
            try {
                // A missing start_time key makes startTime null, which SimpleDateFormat.parse does
                // not accept.
                date = dateFormatter.parse(startTime);
            } catch (ParseException e) {
                e.printStackTrace();
                // On a text that does not match the pattern, the stack trace is printed and null
                // is returned, with the stream still closed by the finally block.
                return null;
            }

        } catch (FileNotFoundException e) {
            OLogger.printlnOnLog(MessageFormat.format(
                    "OPatch cannot find cached file under {0}:",
                    serialFilePath));
        } catch (IOException e) {
            OLogger.printlnOnLog(MessageFormat.format(
                    "OPatch fails to open cached file under {0}:",
                    serialFilePath));
            OLogger.printStackTrace(e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return date;
    }

    public void serializeBackUpStatus(String serialFilePath, String backUpStatus)
            throws IOException {
        StringBuffer buffer = new StringBuffer();
        // The status string is written as given; deserializeBackUpStatus treats only the exact
        // text "true" as a positive status.
        buffer.append("do_backup=");
        buffer.append(backUpStatus);
        buffer.append("\n");
        BufferedWriter writer = new BufferedWriter(new FileWriter(
                serialFilePath));
        writer.write(buffer.toString());
        writer.close();
    }

    public boolean deserializeBackUpStatus(String serialFilePath)
            throws IOException {
        File f = new File(serialFilePath);
        // A missing file means no backup was recorded, so false is returned without logging.
        if (!f.exists()) {
            return false;
        }

        Properties prop = new Properties();
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(serialFilePath);
            prop.load(fis);
            String backUpStatus = prop.getProperty("do_backup");
            // The comparison is case-sensitive, so "TRUE" or "yes" give false.
            if (backUpStatus.equals("true"))
                return true;
            else
                return false;

        } catch (FileNotFoundException e) {
            OLogger.printlnOnLog(MessageFormat.format(
                    "OPatch cannot find cached file under {0}:",
                    serialFilePath));
        } catch (IOException e) {
            OLogger.printlnOnLog(MessageFormat.format(
                    "OPatch fails to open cached file under {0}:",
                    serialFilePath));
            OLogger.printStackTrace(e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Reached only when opening or reading failed, so any I/O error also counts as no backup.
        return false;
    }

    public void renameCachedFiles(String oldFilePath, String newFilePath) {
        File nf = new File(newFilePath);
        File of = new File(oldFilePath);
        // File.renameTo moves the file to the new path; the boolean it returns is discarded, so
        // this method reports nothing back.
        of.renameTo(nf);
    }

    public void removeCachedFiles(String FilePath) {
        File f = new File(FilePath);
        // Deletes only when the file exists, so removing a missing cache file does nothing.
        if (f.exists()) {
            f.delete();
        }
    }

    public void serializeStringValue(String serialFilePath, String value)
            throws IOException {
        StringBuffer buffer = new StringBuffer();
        // Stores one string under the fixed key value; deserializeStringValue reads that key back.
        buffer.append("value=");
        buffer.append(value);
        buffer.append("\n");
        BufferedWriter writer = new BufferedWriter(new FileWriter(
                serialFilePath));
        writer.write(buffer.toString());
        writer.close();
    }

    public String deserializeStringValue(String serialFilePath)
            throws IOException {
        // A missing file returns null without logging, as in deserializeHashValue.
        File f = new File(serialFilePath);
        if (!f.exists()) {
            return null;
        }

        String value = null;
        Properties prop = new Properties();
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(serialFilePath);
            prop.load(fis);
            // The result is also null when the file exists but has no value key or could not be
            // read.
            value = prop.getProperty("value");

        } catch (FileNotFoundException e) {
            OLogger.printlnOnLog(MessageFormat.format(
                    "OPatch cannot find cached file under {0}:",
                    serialFilePath));
        } catch (IOException e) {
            OLogger.printlnOnLog(MessageFormat.format(
                    "OPatch fails to open cached file under {0}:",
                    serialFilePath));
            OLogger.printStackTrace(e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return value;
    }

}
