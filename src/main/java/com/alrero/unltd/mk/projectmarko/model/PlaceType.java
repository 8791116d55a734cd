/*
 * Describes a kind of place as a LocationInfo that stands for many places rather than one. Its
 * identity rests on value alone: equals, hashCode and getLocInfoId all ignore the row id, the
 * icons and the descriptions. So the same type loaded twice, or from different tables, matches in
 * maps and sets. Descriptions are attached after construction, for one language.
 */
package com.alrero.unltd.mk.projectmarko.model;

import java.util.ArrayList;

/**
 * A kind of place (cash machine, pharmacy, ...). value is the Places API type name; two place
 * types are equal when their values are, so one loaded from any table finds the other in a map.
 */
public class PlaceType implements LocationInfo {
    private long id;
    private String value;
    private String iconResource;
    private String taskIconResource;
    private ArrayList<PlaceTypeDescription> descriptions;

    /**
     * The int id is widened to the long field; the icon names are drawable names, resolved
     * elsewhere.
     */
    public PlaceType(int id, String value, String iconResource, String taskIconResource) {
        this.id = id;
        this.value = value;
        this.iconResource = iconResource;
        this.taskIconResource = taskIconResource;
    }

    public long getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    /**
     * The name of the drawable shown beside a task of this type.
     */
    public String getTaskIconResource() {
        return taskIconResource;
    }

    /**
     * Null until descriptions are loaded for a language.
     */
    public ArrayList<PlaceTypeDescription> getDescriptions() {
        return descriptions;
    }

    public void setDescription(ArrayList<PlaceTypeDescription> descriptions) {
        this.descriptions = descriptions;
    }

    /**
     * False because a place type covers every place of that kind, not one spot.
     */
    @Override
    public boolean isSingleLocation() {
        return false;
    }

    @Override
    public String getLocInfoId() {
        // Derived from value only, so value pharmacy gives PlaceType-pharmacy, and two equal types
        // share this id too.
        return "PlaceType-" + value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PlaceType)) return false;
        PlaceType other = (PlaceType) o;
        // Null-safe, so two types that both have a null value are equal.
        return value == null ? other.value == null : value.equals(other.value);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: a null value hashes to 0, and any other value uses the string's
        // hash.
        return value == null ? 0 : value.hashCode();
    }

    @Override
    public String toString() {
        return "PlaceType{id=" + id + ", value='" + value + "', descriptions=" + descriptions + '}';
    }
}
