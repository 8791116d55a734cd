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

		List<ContactDistance> ranked = ContactParser.getInstance().getAllContactSuggestions("lunch with marija", users);

		assertEquals(3, ranked.size());
		assertEquals("Marija Petrova", ranked.get(0).getContact().getName());
	}

	@Test
	public void nameCaseDoesNotCount() {
		List<User> users = Arrays.asList(new User("Ava", "Smith", null, null, 1), new User("Eva", "Green", null, null, 2));

		List<ContactDistance> ranked = ContactParser.getInstance().getAllContactSuggestions("call eva", users);

		assertEquals("Eva Green", ranked.get(0).getContact().getName());
	}
}
