/*
 * Holds a four-part version number plus a label and compares it, major part first, against another
 * version passed as four separate integers. isOlderThan does the ordering, checkUpgradeTo reuses
 * it and may print an upgrade line, and isSameAs tests exact equality.
 */
package com.lorrilio.autosmsussdcall.version;

import com.lorrilio.autosmsussdcall.ScheduleUtils;

public class Version {
    private int major;
    private int minor;
    private int build;
    private int patch;
    private String label;

    public Version(int major, int minor, int build, int patch, String label) {
        this.major = major;
        this.minor = minor;
        this.build = build;
        this.patch = patch;
        this.label = label;
    }

    /**
     * Joins the four parts with dots and leaves the label out, e.g. 1.2.0.5.
     */
    public String getVersionName() {
        return this.major + "." + this.minor + "." + this.build + "." + this.patch;
    }

    /**
     * Same test as isOlderThan. The upgrade line is printed only outside lite builds.
     */
    public boolean checkUpgradeTo(int otherMajor, int otherMinor, int otherBuild, int otherPatch) {
        boolean isNewer = isOlderThan(otherMajor, otherMinor, otherBuild, otherPatch);
        if (isNewer) {
            if (!ScheduleUtils.liteBuild)
                System.out.println("--- Upgrade to v" + otherMajor + "." + otherMinor + "." + otherBuild + "." + otherPatch + " ---");
        }
        return isNewer;
    }

    public boolean isOlderThan(int otherMajor, int otherMinor, int otherBuild, int otherPatch) {
        if (this.major < otherMajor) {
            return true;
        } else if (this.major > otherMajor) {
            return false;
        } else if (this.minor < otherMinor) {
            return true;
        } else if (this.minor > otherMinor) {
            return false;
        } else if (this.build < otherBuild) {
            return true;
        } else if (this.build > otherBuild) {
            return false;
        } else {
            return this.patch < otherPatch;
        }
    }

    public boolean isSameAs(int otherMajor, int otherMinor, int otherBuild, int otherPatch) {
        return this.major == otherMajor &&
                this.minor == otherMinor &&
                this.build == otherBuild &&
                this.patch == otherPatch;
    }
}
