package unnamed;

import com.github.torvotia.asne.core.persons.SocialPerson;

import java.util.List;

/**
 * Delivers either full person objects or only their ids, per source.
 */
public interface PeopleListener extends ItemCallback {
    void onPeopleLoaded(int source, List<SocialPerson> personList);

    void onPeopleIdsLoaded(int source, String[] ids);
}
