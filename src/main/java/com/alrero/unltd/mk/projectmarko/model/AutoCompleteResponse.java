/*
 * Holds an autocomplete reply: Gson fills status and the "predictions" array, while term is set
 * through the constructor or setTerm and kept next to the results.
 */
package com.alrero.unltd.mk.projectmarko.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AutoCompleteResponse {

    private String status;
    /**
     * Maps the JSON key "predictions" onto this field; it stays null when that key is missing.
     */
    @SerializedName("predictions")
    private ArrayList<AutoCompleteItem> autoCompleteResults;
    private String term;

    public AutoCompleteResponse(String term) {
        this.term = term;
    }

    public ArrayList<AutoCompleteItem> getAutoCompleteResults() {
        return autoCompleteResults;
    }

    public String getTerm() {
        return term;
    }

    public void setTerm(String term) {
        this.term = term;
    }

    @Override
    public String toString() {
        return "AutoCompleteResponse{" +
                "status='" + status + '\'' +
                ", autoCompleteResults=" + autoCompleteResults +
                ", term='" + term + '\'' +
                '}';
    }
}
