/*
 * Base for Places search replies that Gson builds. It holds only the status string, which
 * subclasses inherit next to their own results. The no-argument constructor lets Gson create it.
 */
package com.alrero.unltd.mk.projectmarko.model;

/**
 * The part every Places web search reply shares: its status ("OK", "ZERO_RESULTS", ...).
 */
public class GetPlacesResponse {
    private String status;

    public GetPlacesResponse() {
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "GetPlacesResponse{status='" + status + "'}";
    }
}
