/*
 * Holds the outcome of a suggestion pass, pairing category probabilities with a list of watch
 * users.
 */
package com.alrero.unltd.mk.projectmarko.ai;

import java.util.List;

public class AIResult {

    private List<CategoryProbability> categoryProbabilities;
    private List<WatchUser> users;

    public AIResult() {}

    /**
     * Stores the given list references as they are, without copying them. The no-argument
     * constructor leaves both lists null.
     */
    public AIResult(List<CategoryProbability> categoryProbabilities, List<WatchUser> users) {
        this.categoryProbabilities = categoryProbabilities;
        this.users = users;
    }

    public List<CategoryProbability> getCategoryProbabilities() {
        return categoryProbabilities;
    }

    public void setCategoryProbabilities(List<CategoryProbability> categoryProbabilities) {
        this.categoryProbabilities = categoryProbabilities;
    }

    public List<WatchUser> getUsers() {
        return users;
    }

    public void setUsers(List<WatchUser> users) {
        this.users = users;
    }
}
