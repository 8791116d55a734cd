/*
 * Parses one semicolon-separated line of the country list into a name, a calling code, a priority
 * and the id of its flag drawable, which is found by name when the object is built.
 * getCountryCodeStr adds the plus sign for display.
 */
package com.alrero.unltd.mk.projectmarko.model;

import android.content.Context;

/**
 * One line of the countries.dat asset: "name;iso;calling code;priority", e.g. "Canada;ca;1;1".
 * Priority 0 is the main country of a calling code. The flag is the drawable "flag_" + iso.
 */
public class Country {
    private String name;
    private int countryCode;
    private int priority;
    private int num;
    private int resId;

    /**
     * num is the caller's index for the line. fields[1], the iso code, is used only to find the
     * flag and is not kept. A line with fewer than four fields throws
     * ArrayIndexOutOfBoundsException, and a non-numeric code or priority throws
     * NumberFormatException.
     */
    public Country(Context context, String line, int num) {
        String[] fields = line.split(";");
        this.num = num;
        name = fields[0];
        countryCode = Integer.parseInt(fields[2]);
        priority = Integer.parseInt(fields[3]);
        // getIdentifier returns 0 when no drawable such as flag_ca exists for the iso code.
        resId = context.getResources().getIdentifier("flag_" + fields[1], "drawable", context.getPackageName());
    }

    public String getName() {
        return name;
    }

    public int getCountryCode() {
        return countryCode;
    }

    public String getCountryCodeStr() {
        return "+" + countryCode;
    }

    public int getPriority() {
        return priority;
    }

    public int getNum() {
        return num;
    }

    public int getResId() {
        return resId;
    }
}
