/*
 * Loads the cached "clash" file into name and content arrays for a selection dialog. The file is
 * read twice: the first pass only counts lines so both arrays can be sized, and the second pass
 * fills them. The result is a map holding at most one entry, the names array as key and the
 * contents array as value, so callers iterate it to reach the two arrays. Any read or parse
 * failure is printed and leaves the map empty.
 */
package com.belnono.hosts_l.g;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class ClashReader {


    public ClashReader() {

    }

    // Each line of the cached clash file is "name:content", with ';' standing for line breaks.
    public Map<String[], String[]> loadClashMap(Context context) {
        // Stays empty if the file is missing or a line fails to parse, because the put only runs
        // after both passes finish.
        Map<String[], String[]> map=new HashMap<>();
        String path = context.getCacheDir().getAbsolutePath();

        try {
            BufferedReader reader = new BufferedReader(new FileReader(path + "/clash"));
            int count = 0;
            String line;
            // First pass only counts lines; each array slot then matches one line of the second
            // pass.
            while (reader.readLine()!=null){
                count++;
            }
            String[] clashName = new String[count];
            String[] clashUrl = new String[count];
            reader.close();
            reader=new BufferedReader(new FileReader(path + "/clash"));
            try {
                int i = 0;
                while ((line = reader.readLine()) != null) {
                    // A line without ':' has no fields[1], so it throws, and the catch returns an
                    // empty map.
                    String fields[] = line.split(":");
                    clashName[i] = fields[0].replace(";", "\n");
                    clashUrl[i] = fields[1].replace(";", "\n");
                    i++;
                }
            } finally {
                reader.close();
            }
            // Arrays are keyed by identity, so callers can only reach this entry by iterating.
            map.put(clashName, clashUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }
}
