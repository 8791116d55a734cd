package com.alrero.unltd.mk.projectmarko.ai;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.alrero.unltd.mk.projectmarko.model.Place;
import com.alrero.unltd.mk.projectmarko.model.PlaceGeometry;
import com.alrero.unltd.mk.projectmarko.model.PlaceLocation;
import com.alrero.unltd.mk.projectmarko.model.User;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.MarkoDatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class NaiveBayesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void ranksTheKindOfPlaceATaskNeedsFirst() {
		NaiveBayes bayes = NaiveBayes.getInstance(context);

		assertEquals("cash machine", bayes.calculateProbabilty("withdraw cash", context).get(0).getId());
		assertEquals("grocery", bayes.calculateProbabilty("buy milk and bread", context).get(0).getId());
	}

	@Test
	public void workThenHomeLeadWhenTheTextNamesThem() {
		List<CategoryProbability> ranked = NaiveBayes.getInstance(context).calculateProbabilty("take the laptop home from the office", context);

		assertEquals("Work", ranked.get(0).getId());
		assertEquals("Home", ranked.get(1).getId());
	}

	@Test
	public void homeLeadsWhenTheTextNamesTheSavedHomeAddress() {
		MarkoDatabaseHelper db = MarkoDatabaseHelper.getInstance(context);
		Place home = new Place(0, "(Home)", new PlaceGeometry(new PlaceLocation(41.99, 21.43)), "Baker Street", null, 0, null, 0, 0, 0, 100);
		db.getPlaceDao().save(home);
		User me = db.getUserDao().getCurrentUser();
		me.setHome(home);
		db.getUserDao().saveUser(me);

		List<CategoryProbability> ranked = NaiveBayes.getInstance(context).calculateProbabilty("leave the parcel on baker street", context);

		assertEquals("Home", ranked.get(0).getId());
		assertEquals("post office", ranked.get(1).getId());
	}
}
