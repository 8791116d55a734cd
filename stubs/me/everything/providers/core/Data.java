// Stands in for EverythingMe's "easy content providers" library (me.everything.providers, not served by Maven
// Central): the rows a provider query returned, with the one member the app calls.
package me.everything.providers.core;

import java.util.List;

public class Data<T> {

    private final List<T> list;

    public Data(List<T> list) {
        this.list = list;
    }

    public List<T> getList() {
        return list;
    }
}
