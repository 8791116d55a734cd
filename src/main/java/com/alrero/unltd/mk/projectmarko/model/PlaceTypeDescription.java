/*
 * A row that ties one description to a place type through placeTypeId and a language string. Only
 * the description text has a getter, and toString prints every field for logging.
 */
package com.alrero.unltd.mk.projectmarko.model;

/**
 * The name of a place type in one language, as the user reads it.
 */
public class PlaceTypeDescription {
    private int id;
    private int placeTypeId;
    private String language;
    private String description;

    public PlaceTypeDescription(int id, int placeTypeId, String language, String description) {
        this.id = id;
        this.placeTypeId = placeTypeId;
        this.language = language;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "PlaceTypeDescription{id=" + id + ", placeTypeId=" + placeTypeId + ", language='" + language
                + "', description='" + description + "'}";
    }
}
