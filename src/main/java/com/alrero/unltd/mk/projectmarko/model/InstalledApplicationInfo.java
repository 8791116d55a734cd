/*
 * Holds one installed app, filled in through setters: its display name, package name, version name
 * and code, and icon. Name, package name and icon have getters, while the version name and code
 * can only be set here.
 */
package com.alrero.unltd.mk.projectmarko.model;

import android.graphics.drawable.Drawable;

/**
 * An app installed on the device that a task or an invitation can be shared through.
 */
public class InstalledApplicationInfo {
    private String name;
    private String packageName;
    private String versionName;
    private int versionCode;
    private Drawable icon;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }
}
