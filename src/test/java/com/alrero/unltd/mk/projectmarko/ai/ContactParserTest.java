/*
 * Checks that ContactParser ranks every given user against the task text, with the closest match
 * first.
 */
package com.alrero.unltd.mk.projectmarko.ai;

import static org.junit.Assert.assertEquals;

import com.alrero.unltd.mk.projectmarko.model.User;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactParserTest {

	@Test
	public void ranksUsersByTheNameInTheText() {
		List<User> users = Arrays.asList(new User("Anna", "Smith", null, null, 1),
				new User("Marija", "Petrova", null, null, 2), new User("John", "Doe", null, null, 3));

		// The text holds only one user's first name, in lower case, yet that user must come first;
		// the size check shows no user is dropped for not matching.
		List<ContactDistance> ranked = ContactParser.getInstance().getAllContactSuggestions("lunch with marija", users);

		assertEquals(3, ranked.size());
		assertEquals("Marija Petrova", ranked.get(0).getContact().getName());
	}
}
