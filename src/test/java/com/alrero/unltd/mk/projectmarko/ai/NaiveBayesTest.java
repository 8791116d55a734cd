/*
 * Exercises the shared NaiveBayes instance, which turns task text into a ranked list of place
 * categories, each with an id and a probability. The tests cover ranking by keywords and the order
 * the list falls back to when no word is known. They also cover the Work and Home entries, which
 * lead when the text names them or the saved home address, and check that lookups leave exactly
 * one handle open on the word database file.
 */
package com.alrero.unltd.mk.projectmarko.ai;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.alrero.unltd.mk.projectmarko.model.Place;
import com.alrero.unltd.mk.projectmarko.model.PlaceGeometry;
import com.alrero.unltd.mk.projectmarko.model.PlaceLocation;
import com.alrero.unltd.mk.projectmarko.model.User;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import unnamed.MarkoDatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class NaiveBayesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void ranksTheKindOfPlaceATaskNeedsFirst() {
		NaiveBayes bayes = NaiveBayes.getInstance(context);

		assertEquals("cash machine", bayes.calculateProbability("withdraw cash", context).get(0).getId());
		assertEquals("grocery", bayes.calculateProbability("buy milk and bread", context).get(0).getId());
	}

	@Test
	public void withNoKnownWordTheCommonestKindLeadsWithNoScore() {
		CategoryProbability first = NaiveBayes.getInstance(context).calculateProbability("zzyzx qwxq", context).get(0);

		assertEquals("grocery", first.getId());
		// With no known word every score stays zero, so grocery leading shows the order the list
		// falls back to, not a win by score.
		assertEquals(0f, first.getProbability(), 0);
	}

	@Test
	public void lookupsKeepOneWordDatabaseOpen() {
		NaiveBayes.getInstance(context).calculateProbability("withdraw cash and buy bread", context);

		int open = 0;
		// getActiveDatabases is a hidden static on SQLiteDatabase, reached by reflection to count
		// every open handle whose path is the word database file.
		for (SQLiteDatabase db : ReflectionHelpers.<List<SQLiteDatabase>>callStaticMethod(SQLiteDatabase.class, "getActiveDatabases")) {
			if (db.isOpen() && db.getPath().equals(context.getDatabasePath("MarkOAI.sqlite").getPath())) {
				open++;
			}
		}
		assertEquals(1, open);
	}

	@Test
	public void workThenHomeLeadWhenTheTextNamesThem() {
		List<CategoryProbability> ranked = NaiveBayes.getInstance(context).calculateProbability("take the laptop home from the office", context);

		assertEquals("Work", ranked.get(0).getId());
		assertEquals("Home", ranked.get(1).getId());
	}

	@Test
	public void homeLeadsWhenTheTextNamesTheSavedHomeAddress() {
		MarkoDatabaseHelper db = MarkoDatabaseHelper.getInstance(context);
		Place home = new Place(0, "(Home)", new PlaceGeometry(new PlaceLocation(41.99, 21.43)), "5 Baker  Street", null, 0, null, 0, 0, 0, 100);
		db.getPlaceDao().save(home);
		User me = db.getUserDao().getCurrentUser();
		me.setHome(home);
		// The place must be saved and then set as the current user's home before the lookup; the
		// address words then count toward Home.
		db.getUserDao().saveUser(me);

		List<CategoryProbability> ranked = NaiveBayes.getInstance(context).calculateProbability("leave the parcel on baker street", context);

		assertEquals("Home", ranked.get(0).getId());
		assertEquals("post office", ranked.get(1).getId());
		// The house number and the empty part between the two spaces are no words of the text.
		assertEquals("cash machine", NaiveBayes.getInstance(context).calculateProbability("withdraw cash at 5", context).get(0).getId());
	}
}
