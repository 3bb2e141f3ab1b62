/*
 * Collects hosts version tags into one string map. readVersionInfo scans the cached version file
 * for the published tags, then readLocalHostsVersion reads the tag on the first line of the system
 * hosts file. Both write into the same versionValues map, which readVersionInfo returns, so one
 * instance gathers both sets of keys; StatusChecker creates a new reader for each check.
 */
package com.belnono.hosts_l.check;

import android.content.Context;

import com.belnono.hosts_l.protect.ProtectDialog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HostsVersionReader {

    /**
     * Shared result map. A key is present only if some line matched, so callers get null for any
     * tag that was not found.
     */
    private Map<String, String> versionValues = new HashMap<String, String>();

    /**
     * Only the first line of /system/etc/hosts is examined, so an empty file adds no LOCAL_ keys.
     * The tag may sit anywhere in that line: "# V201234567890AD" gives version V201234567890AD and
     * kind LOCAL_AD.
     */
    private void readLocalHostsVersion(Context context) {
        try {
            ProtectDialog protectDialog = new ProtectDialog();
            // Permissions are adjusted through ProtectDialog before the read, and applyProtect
            // runs after the reader is closed.
            protectDialog.fixPermissions(context);

            BufferedReader br = new BufferedReader(new FileReader("/system/etc/hosts"));
            Pattern ADpattern = Pattern.compile("V20\\d{10}AD");
            Pattern REpattern = Pattern.compile("V20\\d{10}RE");
            Pattern ARpattern = Pattern.compile("V20\\d{10}AR");
            String line =  br.readLine();
            if(line != null) {
                Matcher ADmatcher = ADpattern.matcher(line);
                Matcher REmatcher = REpattern.matcher(line);
                Matcher ARmatcher = ARpattern.matcher(line);
                // Kinds are tried in the order AD, RE, AR, so a line holding two tags reports the
                // earlier kind in that order.
                if(ADmatcher.find()) {
                    versionValues.put("LOCAL_HOSTS_VERSION", ADmatcher.group());
                    versionValues.put("LOCAL_HOSTS_KIND", "LOCAL_AD");
                } else if(REmatcher.find()) {
                    versionValues.put("LOCAL_HOSTS_VERSION", REmatcher.group());
                    versionValues.put("LOCAL_HOSTS_KIND", "LOCAL_RE");
                } else if(ARmatcher.find()) {
                    versionValues.put("LOCAL_HOSTS_VERSION", ARmatcher.group());
                    versionValues.put("LOCAL_HOSTS_KIND", "LOCAL_AR");
                } else {
                    // A first line with no tag stores empty values. These match none of the LOCAL_
                    // kinds StatusChecker tests, so it shows the no-hosts state.
                    versionValues.put("LOCAL_HOSTS_VERSION", "");
                    versionValues.put("LOCAL_HOSTS_KIND", "");
                }
            }
            br.close();

            protectDialog.applyProtect(context);
        } catch (Exception e) {
        }
    }
    /**
     * Each line adds at most one key, chosen in the order AD, RE, AR, OTHER, VERSION, and a later
     * line of the same kind overwrites the earlier value. A missing or unreadable cache file is
     * ignored, and the local read still happens.
     */
    public Map<String, String> readVersionInfo(Context context) {
        String cachePath = context.getCacheDir().getAbsolutePath();
        try {
            BufferedReader br = new BufferedReader(new FileReader(cachePath + "/version"));
            Pattern ADpattern = Pattern.compile("V20\\d{10}AD");
            Pattern REpattern = Pattern.compile("V20\\d{10}RE");
            Pattern ARpattern = Pattern.compile("V20\\d{10}AR");
            // The fixed prefix plus two more digits makes every stored VERSION value exactly eight
            // digits.
            Pattern Versionpattern = Pattern.compile("520614\\d{2}");
            Pattern Otherpattern = Pattern.compile("[\\u4e00-\\u9fa5]*：.*");
            String line;
            while ((line = br.readLine()) != null) {
                    Matcher ADmatcher = ADpattern.matcher(line);
                    Matcher REmatcher = REpattern.matcher(line);
                    Matcher ARmatcher = ARpattern.matcher(line);
                    Matcher Othermatcher = Otherpattern.matcher(line);
                    Matcher Versionmatcher = Versionpattern.matcher(line);
                    if (ADmatcher.find()) {
                        versionValues.put("AD", ADmatcher.group());
                    } else if (REmatcher.find()) {
                        versionValues.put("RE", REmatcher.group());
                    } else if (ARmatcher.find()) {
                        versionValues.put("AR", ARmatcher.group());
                    } else if (Othermatcher.find()) {
                        versionValues.put("OTHER", Othermatcher.group());
                    } else if (Versionmatcher.find()) {
                        versionValues.put("VERSION", Versionmatcher.group());
                    }
            }
            br.close();
        } catch (Exception e) {
        }
        readLocalHostsVersion(context);
        return versionValues;
    }

}
