/*
 * Builds the list of font families the app offers by combining system families with fonts found on
 * external storage, and caches that list. loadFamilies serves the static cachedFamilies list or
 * the "font.list" file in the app's files directory, and otherwise runs scanFamilies on a
 * background thread. scanFamilies reads the system families from XML, then walks storage with
 * findFontFiles, reads each file's name table via readTables, and groups files by family name into
 * four style slots. cachedFamilies is shared static state: the background task writes it and the
 * main thread reads it. clearCache empties both the field and the file, so the next load rescans.
 */
package com.renmelio.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.renmelio.ui.CenterToast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Font {

    private static String TAG = Font.class.getSimpleName();

    /**
     * Checked once per directory, after that directory is listed, so a scan can run past this
     * limit by the time one directory's entries take.
     */
    public static long SCAN_TIMEOUT_MS = 15000;

    /**
     * True for a TrueType or OpenType file whose table directory fits in the file and lists the
     * cmap, head and name tables that drawing and naming need.
     */
    public static boolean testFontFile(String path) {
        try {
            RandomAccessFile file = new RandomAccessFile(path, "r");
            try {
                Map<String, int[]> tables = readTables(file);
                // readTables returns null for a non-font header. A file too short to read, or one
                // that cannot be opened, throws IOException and gives false.
                return tables != null && tables.containsKey("cmap") && tables.containsKey("head") && tables.containsKey("name");
            } finally {
                file.close();
            }
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads the 'name' table into JSON: "family" (name id 1) and "sub" (id 2) in English, taken
     * from Windows, Unicode or Mac Roman records in that order of preference, and "alt", the
     * first Windows family name in another language that differs from "family". Null when the
     * file is not a font or names no family.
     */
    public static String readFontNames(String path) {
        try {
            RandomAccessFile file = new RandomAccessFile(path, "r");
            try {
                Map<String, int[]> tables = readTables(file);
                int[] table = tables == null ? null : tables.get("name");
                if (table == null)
                    return null;
                // The name table header is format, count and stringOffset, two bytes each. The
                // seek skips the format field.
                file.seek(table[0] + 2);
                int count = file.readUnsignedShort();
                // The string storage offset is relative to the start of the name table, not of the
                // file.
                int strings = table[0] + file.readUnsignedShort();
                String[] names = new String[2];
                // Ranks start at 3, so any English record (rank 0 to 2) beats an empty slot.
                // Because the test below is strict, a record of equal rank keeps the one seen
                // first.
                int[] ranks = {3, 3};
                List<String> others = new ArrayList<String>();
                for (int i = 0; i < count; i++) {
                    // Each name record is 12 bytes: six unsigned shorts after the 6-byte table
                    // header.
                    file.seek(table[0] + 6 + i * 12);
                    int platform = file.readUnsignedShort(), encoding = file.readUnsignedShort();
                    int language = file.readUnsignedShort(), id = file.readUnsignedShort();
                    int length = file.readUnsignedShort(), offset = file.readUnsignedShort();
                    // English means Windows US English (0x0409), any Unicode-platform record, or
                    // Mac platform with encoding 0 and language 0.
                    boolean english = (platform == 3 && language == 0x0409) || platform == 0
                            || (platform == 1 && encoding == 0 && language == 0);
                    // English records are kept for ids 1 and 2. Non-English records are kept only
                    // when they are a Windows family name (id 1).
                    if ((id != 1 && id != 2) || (!english && (platform != 3 || id != 1)))
                        continue;
                    byte[] bytes = new byte[length];
                    file.seek(strings + offset);
                    file.readFully(bytes);
                    // Mac records are decoded one byte per character as ISO-8859-1. Windows and
                    // Unicode records are decoded as UTF-16 big-endian.
                    String value = new String(bytes, platform == 1 ? "ISO-8859-1" : "UTF-16BE");
                    // Windows records rank first, then Unicode, then Mac.
                    int rank = platform == 3 ? 0 : (platform == 0 ? 1 : 2);
                    if (!english) {
                        others.add(value);
                    } else if (rank < ranks[id - 1]) {
                        names[id - 1] = value;
                        ranks[id - 1] = rank;
                    }
                }
                // Having only non-English names is not enough; without an English family name the
                // result is null.
                if (names[0] == null)
                    return null;
                JSONObject json = new JSONObject();
                json.put("family", names[0]);
                // When no subfamily was found, names[1] is null and org.json's put removes the
                // key, so callers see "sub" as missing.
                json.put("sub", names[1]);
                for (String other : others) {
                    if (!other.equals(names[0])) {
                        // Only the first non-English family name that differs from the English one
                        // is stored. Identical translations are passed over.
                        json.put("alt", other);
                        break;
                    }
                }
                return json.toString();
            } finally {
                file.close();
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The table directory as tag to {offset, length}, or null when the file does not start as a
     * TrueType (0x00010000 or 'true') or OpenType ('OTTO') font, or a table runs past its end.
     */
    private static Map<String, int[]> readTables(RandomAccessFile file) throws IOException {
        // The first four bytes give the sfnt version: 0x00010000 or 'true' for TrueType, 'OTTO'
        // for CFF-based OpenType.
        int version = file.readInt();
        if (version != 0x00010000 && version != 0x74727565 && version != 0x4F54544F)
            return null;
        int numTables = file.readUnsignedShort();
        // Skips searchRange, entrySelector and rangeShift, which this lookup does not need.
        file.skipBytes(6);
        Map<String, int[]> tables = new HashMap<String, int[]>();
        for (int i = 0; i < numTables; i++) {
            byte[] tag = new byte[4];
            file.readFully(tag);
            // Skips the table checksum.
            file.skipBytes(4);
            // Masking reads the offset and length as unsigned 32-bit values, so a value at or
            // above 2^31 does not turn negative and slip past the bounds check.
            long offset = file.readInt() & 0xffffffffL, length = file.readInt() & 0xffffffffL;
            // For example, offset 1000 with length 200 in a 1100-byte file gives 1200 > 1100, and
            // the whole file is rejected.
            if (offset + length > file.length())
                return null;
            // ISO-8859-1 maps each tag byte to one char, so the four-byte tags become keys such as
            // "cmap" that the callers look up.
            tables.put(new String(tag, "ISO-8859-1"), new int[]{(int) offset, (int) length});
        }
        return tables;
    }

    /**
     * Depth-first walk of external storage, using the list as a stack. Files are accepted by file
     * name. A .ttf whose name matches a system font or an earlier accepted file is skipped, so only
     * the first copy found of each name is kept.
     */
    public static List<String> findFontFiles()
    {
        // Holds bare file names, not paths, so the same name in any other directory counts as a
        // duplicate.
        Set<String> acceptedFiles = new HashSet<String>();
        // File names of system fonts; files with the same name elsewhere are skipped
        File[] systemFonts = (new File("/system/fonts")).listFiles();
        // listFiles gives null when /system/fonts cannot be listed; then no system names are
        // excluded.
        for (File file : systemFonts != null ? systemFonts : new File[0]) {
            String fileName = file.getName();
            if (fileName.endsWith(".ttf"))
                acceptedFiles.add(fileName);
        }

        List<String> dirsToScan = new ArrayList<String>();
        List<String> acceptedPaths = new ArrayList<String>();

        dirsToScan.add(Environment.getExternalStorageDirectory().getPath());
        long startTime = System.currentTimeMillis();

        while (dirsToScan.size() > 0) {
            int index = dirsToScan.size() - 1;
            String dir = dirsToScan.get(index);
            dirsToScan.remove(index);
            File files[] = (new File(dir)).listFiles();
            // listFiles also gives null for a directory that cannot be read, so such directories
            // are logged and skipped like empty ones.
            if (files == null) {
                Log.d(TAG, dir + " is empty");
                continue;
            }
            // On timeout the loop breaks and the paths accepted so far are still returned, so a
            // slow scan yields a partial list.
            if (System.currentTimeMillis() - startTime > SCAN_TIMEOUT_MS) {
                Log.d(TAG, "scanning font is canceled due to time limit.");
                break;
            }
            for (File file : files) {
                if (file.isDirectory()) {
                    String path = file.getPath();
                    // The exclusion pattern is searched anywhere in the full path. A folder named
                    // "templates" matches "temp", so its whole subtree is skipped.
                    if (!isExcludedDir(path)) {
                        dirsToScan.add(path);
                    }
                } else {
                    String fileName = file.getName();
                    // The match is case-sensitive on ".ttf", so ".TTF" and ".otf" files are not
                    // considered.
                    if (!fileName.endsWith(".ttf")) {
                        continue;
                    }
                    String path = file.getPath();
                    if (acceptedFiles.contains(fileName)) {
                        Log.d(TAG, "SKIP " + path);
                        continue;
                    }
                    if (testFontFile(path)) {
                        // The name is recorded only after the file passes testFontFile. A broken
                        // file therefore does not block a valid file of the same name found later.
                        acceptedFiles.add(fileName);
                        acceptedPaths.add(path);
                    } else {
                        Log.d(TAG, path + " is not a font file");
                    }
                }
            }
        }
        return acceptedPaths;
    }

    /**
     * Reads the newer fonts.xml layout. Each named family, and each alias that has a weight
     * attribute, becomes a Family that holds only a name. With fileNames left null, it is treated
     * as a system family and created by name.
     */
    static class FontXmlParser {
        static List<Family> parseFontsXml() throws IOException, XmlPullParserException {
            List<Family> result = new ArrayList<Family>();
            String fileName = "/system/etc/fonts.xml";
            Log.d("FontParser2", "parsing " + fileName);
            FileInputStream stream = new FileInputStream(fileName);
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(stream, null);
                parser.nextTag();
                // require throws unless the root element is familyset. The loop below then runs
                // until that root element's end tag.
                parser.require(XmlPullParser.START_TAG, null, "familyset");
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String name = parser.getName();
                    String attrName = parser.getAttributeValue(null, "name");
                    // Families without a name attribute are not added; their children are still
                    // consumed by the inner loop.
                    if (name.equals("family") && attrName != null) {
                        Log.d("FontParser2", "tag=" + name + ", name=" + attrName);
                        while (parser.next() != XmlPullParser.END_TAG) {
                            if (parser.getEventType() != XmlPullParser.START_TAG) {
                                continue;
                            }
                            if (parser.getName().equals("font")) {
                                // Moves onto the font element's text so it can be logged.
                                // skipElement then consumes up to that font element's end tag.
                                parser.next();
                                Log.d("FontParser2", " - " + parser.getText());
                            }
                            skipElement(parser);
                        }
                        Family f = new Family();
                        f.name = attrName;
                        result.add(f);
                    } else if (name.equals("alias") && parser.getAttributeValue(null, "weight") != null) {
                        Family f = new Family();
                        f.name = attrName;
                        result.add(f);
                        skipElement(parser);
                    } else {
                        skipElement(parser);
                    }
                }
                return result;
            } finally {
                stream.close();
            }
        }

        /**
         * Must be called with the parser inside an element whose start tag has been read. It
         * counts nesting depth and stops after the matching end tag. For example, after <a> in
         * <a><b/></a>, the call reads <b> (depth 2), </b> (depth 1) and </a> (depth 0).
         */
        static void skipElement(XmlPullParser p) throws IOException, XmlPullParserException {
            int n = 1;
            while (n > 0) {
                switch (p.next()) {
                    case XmlPullParser.START_TAG:
                        n++;
                        break;
                    case XmlPullParser.END_TAG:
                        n--;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Reads the older system_fonts.xml layout, where each family has a nameset and a fileset. Only
     * the first name is kept, and the first file is read to find an alternate name.
     */
    static class SystemFontsParser {
        static String TAG = "FontParser";

        static List<Family> parseSystemFonts() throws IOException, XmlPullParserException {
            List<Family> families = new ArrayList<Family>();
            String fileName = "/system/etc/system_fonts.xml";
            Log.d(TAG, "parsing " + fileName);
            FileInputStream stream = new FileInputStream(fileName);
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(stream, null);
                parser.nextTag();
                parser.require(XmlPullParser.START_TAG, null, "familyset");
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    if (parser.getName().equals("family")) {
                        Family family = parseFamily(parser);
                        if (family != null) {
                            String path = "/system/fonts/";
                            // The first listed file is looked up under /system/fonts. Its
                            // non-English family name, if any, becomes the display name.
                            path += family.fileNames.get(0);
                            JSONObject root = getFontNames(path);
                            if (root != null) {
                                String alternateName = root.optString("alt");
                                if (!alternateName.isEmpty()) {
                                    family.alternateName = alternateName;
                                }
                            }
                            // File names are dropped so that the family counts as a system family
                            // and createTypeface resolves it by name.
                            family.fileNames = null;
                            families.add(family);
                        }
                    }
                }
                return families;
            } finally {
                stream.close();
            }
        }

        static Family parseFamily(XmlPullParser parser) throws IOException, XmlPullParserException {
            Family family = new Family();
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("nameset")) {
                    family.name = readName(parser);
                } else if (name.equals("fileset")) {
                    family.fileNames = readFileNames(parser);
                }
            }
            // A family needs a name and at least one file. Otherwise null is returned and the
            // caller skips it.
            if (family.name != null && family.fileNames != null && ! family.fileNames.isEmpty()) {
                return family;
            } else {
                return null;
            }
        }

        static String readName(XmlPullParser parser) throws IOException, XmlPullParserException {
            String name = null;
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                if (parser.getName().equals("name")) {
                    parser.next();
                    name = parser.getText();
                    // Closes the name element. After the break, the skipElement below closes the
                    // enclosing nameset.
                    skipElement(parser);
                    break;
                }
            }
            skipElement(parser);
            return name;
        }

        /**
         * Collects the text of each file element in document order.
         */
        static List<String> readFileNames(XmlPullParser parser) throws IOException, XmlPullParserException {
            List<String> fileNames = new ArrayList<String>();
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                if (parser.getName().equals("file")) {
                    parser.next();
                    fileNames.add(parser.getText());
                    skipElement(parser);
                }
            }
            return fileNames;
        }

        static void skipElement(XmlPullParser p) throws IOException, XmlPullParserException {
            int n = 1;
            while (n > 0) {
                switch (p.next()) {
                    case XmlPullParser.START_TAG:
                        n++;
                        break;
                    case XmlPullParser.END_TAG:
                        n--;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Returns null when readFontNames gives no string or the string is not valid JSON. Callers
     * read the keys "family", "sub" and "alt".
     */
    public static JSONObject getFontNames(String filePath) {
        JSONObject rootObject = null;
        String jsonString = readFontNames(filePath);
        if (jsonString != null) {
            try {
                rootObject = new JSONObject(jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return rootObject;
    }

    private static boolean isExcludedDir(String path) {
        // The pattern is compiled on first use and then reused for every directory.
        if (excludedDirPattern == null) {
            excludedDirPattern = Pattern.compile("torvinor|DCIM|Download|download|Pictures|Photo|photo|cache|tmp|temp|Trash|trash");
        }
        return excludedDirPattern.matcher(path).find();
    }
    private static Pattern excludedDirPattern = null;

    /**
     * A font family entry. When fileNames is null, the family belongs to the system and is created
     * by name. Otherwise fileNames holds four slots indexed by style bits (0 regular, 1 bold, 2
     * italic, 3 bold italic), with null for a missing style.
     */
    public static class Family {
        private String name;
        private String alternateName;
        private List<String> fileNames;

        public static Family fromJson(JSONObject rootObject) {
            Family f = new Family();
            try {
                // Missing keys leave the matching fields null; with no "files" key, the family is
                // treated as a system family.
                f.name = rootObject.has("name") ? rootObject.optString("name") : null;
                f.alternateName = rootObject.has("alt") ? rootObject.optString("alt") : null;
                if (rootObject.has("files")) {
                    f.fileNames = new ArrayList<String>();
                    JSONArray array = rootObject.getJSONArray("files");
                    int count = array.length();
                    for (int i = 0; i < count; i++) {
                        // Null entries are kept so that each file stays at its style slot index.
                        String path = array.isNull(i) ? null : array.optString(i);
                        f.fileNames.add(path);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return f;
        }

        /**
         * Indexed by the style bits in which a file and the request differ: an exact match scores
         * 2, one differing bit scores 1, and both bits differing scores 0.
         */
        private final static int[] weights = {2, 1, 1, 0};

        private int matchScore(int fileIndex, int paintTypes) {
            int styleFlags = fileIndex ^ paintTypes;
            // For example, a bold italic request (3) against the italic file (2) gives 3^2=1, a
            // score of 1. The same request against the regular file (0) gives 3, a score of 0.
            return weights[styleFlags & 3];
        }

        /**
         * Only a score above 0 is accepted, so a file that differs in both style bits is never
         * chosen. If no other file fits, the result is -1. The strict comparison keeps the lowest
         * index among ties. Must not be called on a system family, since it reads fileNames.
         */
        public int findBestFileIndex(int paintTypeFlag) {
            int bestScore = 0;
            int bestIndex = -1;
            for (int fileIndex = 0; fileIndex < fileNames.size(); fileIndex++) {
                if (fileNames.get(fileIndex) == null)
                    continue;
                int score = matchScore(fileIndex, paintTypeFlag);
                if (score > bestScore) {
                    bestScore = score;
                    bestIndex = fileIndex;
                }
            }
            return bestIndex;
        }

        public final String getDisplayName() {
            return (alternateName != null) ? alternateName :
                    (name != null ? name : "(null)");
        }

        /**
         * Returns null when no slot scores above 0 or when the file cannot be loaded.
         */
        public Typeface createTypeface(int paintTypeFlag) {
            Typeface typeface = null;
            if (fileNames == null) {
                typeface = Typeface.create(name, paintTypeFlag);
            } else {
                int index = findBestFileIndex(paintTypeFlag);
                if (index >= 0) {
                    String path = fileNames.get(index);
                    try {
                        typeface = Typeface.createFromFile(path);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }
            return typeface;
        }

        public boolean isSystemFamily() {
            return fileNames == null;
        }

        public boolean hasBold() {
            // Reads slot 1 directly, so a non-system family needs at least two entries, as the
            // four-slot lists from scanFamilies have.
            return this.fileNames == null || this.fileNames.get(1) != null;
        }

        public boolean hasItalic() {
            return this.fileNames == null || this.fileNames.get(2) != null;
        }

        public final String getName() {
            return this.name == null ? "sans-serif" : this.name;
        }

        @Override
        public boolean equals(Object object) {
            if (object == null) return false;
            Family f = (Family) object;
            return CommonUtils.equalsNullSafe(name, f.name) &&
                    CommonUtils.equalsNullSafe(alternateName, f.alternateName) &&
                    CommonUtils.listsEqual(fileNames, f.fileNames);
        }

        /**
         * Empty (null) slots are ignored; only listed paths must exist on disk.
         */
        public boolean allFilesExist() {
            if (fileNames != null) {
                for (String path : fileNames) {
                    if (path != null && ! (new File(path).exists()))
                        return false;
                }
            }
            return true;
        }

        /**
         * Null fields are left out, and null slots go into the array as JSON nulls, so fromJson
         * restores the same slot positions.
         */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                if (this.name != null)
                    json.put("name", this.name);
                if (this.alternateName != null)
                    json.put("alt", this.alternateName);
                if (this.fileNames != null) {
                    JSONArray array = new JSONArray();
                    for (String path : this.fileNames)
                        array.put(path);
                    json.put("files", array);
                }
            } catch (JSONException e) {
            }
            return json;
        }

        @Override
        public String toString() {
            return this.toJson().toString();
        }
    }

    /**
     * Writes one JSON object per line, which is the format readFamilies parses. Returns false on
     * any write failure.
     */
    public static boolean writeFamilies(List<Family> families, File file)
    {
        boolean success = false;
        try {
            BufferedWriter out = new BufferedWriter(new FileWriter(file));
            for (Family f : families) {
                out.write(f.toJson().toString());
                out.newLine();
            }
            out.close();
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * A line that is not valid JSON is skipped, and a family with a missing file is dropped. An
     * IOException gives null, which loadFamilies treats like an absent cache.
     */
    public static List<Family> readFamilies(File file)
    {
        List<Family> families = null;
        try {
            BufferedReader in = new BufferedReader(new FileReader(file));
            String line;
            families = new ArrayList<Family>();
            while ((line = in.readLine()) != null) {
                try {
                    JSONObject json = new JSONObject(line);
                    Family fm = Family.fromJson(json);
                    if (fm.allFilesExist()) {
                        families.add(fm);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
            families = null;
        }
        return families;
    }

    public interface FontsLoadedCallback {
        void onFamiliesLoaded(List<Family> families);
    }

    /**
     * Shared between the main thread and the background scan. loadFamilies fills it, and
     * clearCache resets it.
     */
    private static List<Family> cachedFamilies = null;

    public static void clearCache(Context context)
    {
        File cacheFile = new File(context.getFilesDir(), "font.list");
        if (cacheFile.exists()) {
            cacheFile.delete();
        }
        cachedFamilies = null;
    }

    public static void loadFamilies(final Context context, final FontsLoadedCallback callback)
    {
        final File cacheFile = new File(context.getFilesDir(), "font.list");
        // The file is read only while the in-memory list is empty, so repeated calls avoid disk
        // access.
        if (cachedFamilies == null && cacheFile.exists()) {
            cachedFamilies = readFamilies(cacheFile);
        }

        // An empty list is treated like no cache and triggers a fresh scan.
        if (cachedFamilies != null && cachedFamilies.size() > 0) {
            callback.onFamiliesLoaded(cachedFamilies);
        } else {
            // onPreExecute and onPostExecute run on the main thread, around the scan in
            // doInBackground. The callback therefore runs on the main thread.
            new AsyncTask<Void, Void, Void>() {
                ProgressDialog progress;
                @Override
                protected Void doInBackground(Void... params) {
                    cachedFamilies = scanFamilies();
                    return null;
                }
                @Override
                protected void onPreExecute() {
                    progress = new ProgressDialog(context);
                    progress.setMessage("scanning font files");
                    progress.show();
                }
                @Override
                protected void onPostExecute(Void aVoid) {
                    progress.cancel();
                    progress = null;
                    if (cachedFamilies == null) {
                        CenterToast.makeCenterToast(context, "no font file is found.", Toast.LENGTH_SHORT).showUnlessRepeated();
                    } else {
                        // The cache file is written before the callback, so a later process start
                        // reads the file instead of rescanning.
                        Font.writeFamilies(cachedFamilies, cacheFile);
                        callback.onFamiliesLoaded(cachedFamilies);
                    }
                }
            }.execute();
        }
    }

    public static List<Family> loadSystemFamilies() {
        List<Family> families = null;
        try {
            // Before API 24 the system list comes from system_fonts.xml, and from then on from
            // fonts.xml. Any parse or I/O exception yields null.
            families = (Build.VERSION.SDK_INT < 24) ?
                    SystemFontsParser.parseSystemFonts() :
                    FontXmlParser.parseFontsXml();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return families;
    }

    private static List<Family> scanFamilies()
    {
        // System families come first in the result; families found on storage are appended after
        // them.
        List<Family> families = loadSystemFamilies();
        if (families == null) {
            families = new ArrayList<Family>();
            Log.d(TAG, "*** parseSystemFonts returns null ***");
        }

        // make list of system font names to exclude them
        Set<String> systemFamilyNames = new HashSet<String>();
        for (Family family : families) {
            if (family.name != null)
                systemFamilyNames.add(family.name);
        }

        // Keyed by English family name, so files of one family found in different directories are
        // merged into a single entry.
        Map<String, Family> nameToFamily = new HashMap<String, Family>();

        for (String filePath : findFontFiles()) {
            JSONObject rootObject = getFontNames(filePath);
            if (rootObject == null)
                continue;
            String familyName = rootObject.optString("family");
            // optString gives "" for a missing key, so a file without a usable family name is
            // skipped here.
            if (familyName.isEmpty() || systemFamilyNames.contains(familyName)) {
                // skip unnamed and system families
                continue;
            }
            Family family = nameToFamily.get(familyName);
            if (family == null) {
                family = new Family();
                // Four null slots are created up front so that set() below can fill any style
                // index.
                family.fileNames = new ArrayList<String>(4);
                for (int i = 0; i < 4; i++)
                    family.fileNames.add(null);
                family.name = familyName;
                // The alternate name comes from the first file seen for the family; later files do
                // not change it.
                String alternateName = rootObject.optString("alt");
                if (!alternateName.isEmpty())
                    family.alternateName = alternateName;
                nameToFamily.put(familyName, family);
            }

            int fileIndex = -1;
            String subFamily = rootObject.optString("sub");
            if (subFamily.equals("Regular")) {
                fileIndex = 0;
            } else if (subFamily.equals("Bold")) {
                fileIndex = 1;
            } else if (subFamily.equals("Italic")) {
                fileIndex = 2;
            } else if (subFamily.equals("Bold Italic")) {
                fileIndex = 3;
            }
            // An unrecognised subfamily, such as "Medium", fills the regular slot only while it is
            // empty; otherwise the file is dropped. Recognised styles overwrite their slot, so
            // with two "Bold" files the one listed later wins.
            if (fileIndex == -1) {
                if (family.fileNames.get(0) == null) {
                    fileIndex = 0;
                } else {
                    continue;
                }
            }
            family.fileNames.set(fileIndex, filePath);
        }

        for (Family family : nameToFamily.values()) {
            families.add(family);
        }
        return families;
    }
}
