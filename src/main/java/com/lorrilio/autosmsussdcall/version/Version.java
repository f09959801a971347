package com.lorrilio.autosmsussdcall.version;

import com.lorrilio.autosmsussdcall.ScheduleUtils;

public class Version {
    private int major;
    private int minor;
    private int patch;
    private int build;
    private String label;

    public Version(int major, int minor, int patch, int build, String label) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.build = build;
        this.label = label;
    }

    private boolean isNewerThan(int curMajor, int curMinor, int curPatch, int curBuild) {
        if (curMajor > this.major) {
            return true;
        } else if (curMajor < this.major) {
            return false;
        } else if (curMinor > this.minor) {
            return true;
        } else if (curMinor < this.minor) {
            return false;
        } else if (curPatch > this.patch) {
            return true;
        } else if (curPatch < this.patch) {
            return false;
        } else {
            return curBuild > this.build;
        }
    }

    public String getVersionName() {
        return this.major + "." + this.minor + "." + this.patch + "." + this.build;
    }

    /**
     * Same test as isNewerThan. The upgrade line is printed only outside lite builds.
     */
    public boolean checkUpgradeTo(int otherMajor, int otherMinor, int otherPatch, int otherBuild) {
        boolean isNewer = isNewerThan(otherMajor, otherMinor, otherPatch, otherBuild);
        if (isNewer) {
            if (!ScheduleUtils.liteBuild)
                System.out.println("--- Upgrade to v" + otherMajor + "." + otherMinor + "." + otherPatch + "." + otherBuild + " ---");
        }
        return isNewer;
    }

    public boolean isOlderThan(int otherMajor, int otherMinor, int otherPatch, int otherBuild) {
        if (this.major < otherMajor) {
            return true;
        } else if (this.major > otherMajor) {
            return false;
        } else if (this.minor < otherMinor) {
            return true;
        } else if (this.minor > otherMinor) {
            return false;
        } else if (this.patch < otherPatch) {
            return true;
        } else if (this.patch > otherPatch) {
            return false;
        } else {
            return this.build < otherBuild;
        }
    }

    /**
     * True only when all four parts match; the label is ignored.
     */
    public boolean isSameAs(int otherMajor, int otherMinor, int otherPatch, int otherBuild) {
        return this.major == otherMajor &&
                this.minor == otherMinor &&
                this.patch == otherPatch &&
                this.build == otherBuild;
    }
}
