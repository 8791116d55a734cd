/*
 * Tells whether an entry is a single location and gives its id.
 */
package com.alrero.unltd.mk.projectmarko.model;

public interface LocationInfo {
    boolean isSingleLocation();
    String getLocInfoId();
}
