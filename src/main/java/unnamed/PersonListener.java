package unnamed;

import com.github.torvotia.asne.core.persons.SocialPerson;

/**
 * Delivers one loaded person for the given source.
 */
public interface PersonListener extends ItemCallback {
    void onPersonLoaded(int source, SocialPerson socialPerson);
}
