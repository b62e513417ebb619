/*
 * Common header for exported files. The constructor fills in the package name and version details
 * from AppUtils, always sets the platform to Android, and takes the export type and file format
 * version from the calling subclass.
 */
package com.lordaria.tabatatimer.model;

import com.lordaria.tabatatimer.util.core.AppUtils;

public class Export {
    /**
     * Used as the value of type to tell a workout, sequence or backup export apart.
     */
    public static final int TYPE_WORKOUT = 1;
    public static final int TYPE_SEQUENCE = 2;
    public static final int TYPE_BACKUP = 3;

    public static final int PLATFORM_ANDROID = 1;
    public static final int PLATFORM_IPHONE = 2;

    public static final String MIME_TYPE = "application/octet-stream";

    public String packageName;
    public int platform;
    public int type;
    public int versionCode;
    public String versionName;
    public int fileVersion;

    public Export(int type, int fileVersion) {
        this.packageName = AppUtils.getPackageName();
        this.versionCode = AppUtils.getVersionCode();
        this.versionName = AppUtils.getVersionName();

        // Fixed here, so no constructor in this class yields PLATFORM_IPHONE.
        this.platform = PLATFORM_ANDROID;
        this.type = type;
        this.fileVersion = fileVersion;
    }
}
