package com.alrero.unltd.mk.projectmarko.ai;

import android.content.Context;

import com.alrero.unltd.mk.projectmarko.R;
import com.alrero.unltd.mk.projectmarko.model.Place;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.Logger;
import unnamed.MarkoDatabaseHelper;
import unnamed.WordDatabaseHelper;

/**
 * Scores categories for a text from word distributions. The category counts are loaded once, when
 * the single instance is built.
 */
public class NaiveBayes {

	private List<CategoryCount> categories = new ArrayList<CategoryCount>();
	private Map<String,CategoryCount> categoriesMap = new HashMap<String, CategoryCount>();
	private int categoriesTotal = 0;

	private static NaiveBayes instance;

	public static synchronized NaiveBayes getInstance(Context context) {
		if (instance == null) {
			instance = new NaiveBayes(context);
		}
		return instance;
	}


	/**
	 * Each asset line is one JSON CategoryCount. categoriesTotal sums all counts for the category
	 * priors. On IOException the lists stay partly filled and the instance is still cached.
	 */
	private NaiveBayes(Context context) {
		try {
			Logger.debug("Init bayes");

			Gson gson = new Gson();
			BufferedReader br = new BufferedReader(new InputStreamReader(context.getAssets().open("categories distribution.txt")));

			while (br.ready()) {
				CategoryCount current = gson.fromJson(br.readLine(), CategoryCount.class);
				categories.add(current);
				categoriesMap.put(current.c, current);

				categoriesTotal += current.i;
			}

			br.close();

			Logger.debug("Init categories");
			// Sorted by descending count.
			Collections.sort(categories);

			// The word database must exist before calculateProbability calls getWordJson.
			WordDatabaseHelper.getInstance(context).createDatabase();



		} catch (IOException e) {

			e.printStackTrace();
		}

	}

	/**
	 * Scores every category for the words of the search string and puts home and work
	 * suggestions first when the string refers to them.
	 */
	public List<CategoryProbability> calculateProbability(String searchString, Context context) {
		String[] words = searchString.split(" ");
		// Counts only the words found in the word database.
		int foundWords = 0;

		// In the categories' order (by count), which equal scores keep through the sorts below.
		Map<String, CategoryProbability>  categoryMap = new LinkedHashMap<String, CategoryProbability>();
		for(CategoryCount cc : categories) {
			CategoryProbability cp = new CategoryProbability(cc.c);
			categoryMap.put(cc.c, cp);
		}


		WordDatabaseHelper wordsHelper = WordDatabaseHelper.getInstance(context);
		Gson gson = new Gson();


		for(int i = 0; i < words.length; i++) {
			//get the word's distribution from the database
			WeightedWord ww = gson.fromJson(wordsHelper.getWordJson(words[i].toLowerCase().trim()), WeightedWord.class);

			// Unknown words add nothing and are not counted in foundWords.
			if(ww == null) {
				continue;
			}
			foundWords++;

			// Each found word adds its share per category, the count over ww.getSum(). Every
			// category in a word entry must also appear in the distribution file.
			for(CategoryCount cc : ww.components) {
				CategoryProbability crtProb = categoryMap.get(cc.c);
				float currentProb = crtProb.getProbability();
				crtProb.setProbability(currentProb + cc.getFraction(ww.getSum()));
			}
		}

		//category now stores the probability distribution of the string
		List<CategoryProbability> probabilityList = new ArrayList<CategoryProbability>();
		probabilityList.addAll(categoryMap.values());
		Collections.sort(probabilityList);


		//now divide by the number of words it found in the dictionary
		for(CategoryProbability cp : probabilityList) {
			// Averages over the found words. For example, a sum of 0.6 over 2 words gives 0.3.
			// With no word found every score stays 0.
			cp.setProbability(cp.getProbability()/Math.max(foundWords, 1));
		}

		//then divide by the probability of the category
		for(CategoryProbability cp : probabilityList) {
			CategoryCount crtCat = categoriesMap.get(cp.getId());
			// Divides by the category's prior. For example, 0.3 / 0.05 = 6.0, so values are ratios
			// and can exceed 1.
			cp.setProbability(cp.getProbability()/crtCat.getFraction(categoriesTotal));
		}

		Collections.sort(probabilityList);
		Logger.debug("Probability list:" + probabilityList);

		Logger.debug("Before the home and work patch");

		//Check if the user has mentioned home
		String lowerInput = searchString.toLowerCase();
		// Padded so that a part of a saved name or address below is matched as a whole word.
		String inputWords = " " + lowerInput + " ";
		boolean addHome = false;
		// Substring tests, so "homework" triggers both the home and the work checks.
		if(lowerInput.contains("home") || lowerInput.contains("appartment") || lowerInput.contains("my place") || lowerInput.contains("condo") || lowerInput.contains("flat") || lowerInput.contains("residence")) {
			addHome = true;
			Logger.debug("In the home if");
		}
		else {
			Logger.debug("In the home else");
			// With no keyword, any word of three letters or more of the saved home name or address
			// found in the text counts. A name starting with "(" or ending with ")" is skipped, but
			// the address is still checked.
			Place homePlace = MarkoDatabaseHelper.getInstance(context).getUserDao().getHomePlace(1l);
			if(homePlace != null) {
				Logger.debug("In the home else, the home is != null ");
				if(!homePlace.getName().startsWith("(") && !homePlace.getName().endsWith(")")) {
					String parts[] = homePlace.getName().split(" ");
					for(String part : parts) {
						Logger.debug("the name part is " +part);

						if(part.length() > 2 && inputWords.contains(" " + part.toLowerCase() + " ")) {
							Logger.debug("it contains the part");
							addHome = true;
							break;
						}
					}
				}
				Logger.debug("In the home else, the home is != null after name processing");

				if(!addHome) {

					String parts[] = homePlace.getAddress().split(" ");
					for(String part : parts) {
						Logger.debug("the address part is " +part);


						if(part.length() > 2 && inputWords.contains(" " + part.toLowerCase() + " ")) {
							Logger.debug("it contains the part");
							addHome = true;
							break;
						}
					}
				}
				Logger.debug("In the home else, the home is != null after address processing");
			}
		}

		if(addHome) {
			CategoryProbability home = new CategoryProbability(context.getString(R.string.home_suggestion));
			home.setProbability(1.0f);
			// Inserted at index 0 with 1.0 after sorting, so it always leads the list.
			probabilityList.add(0, home);
			Logger.debug("Setting home");
		}




		//Work check
		boolean addWork = false;
		if(lowerInput.contains("work") || lowerInput.contains("office") || lowerInput.contains("job") || lowerInput.contains("desk") || lowerInput.contains("meeting")) {
			addWork = true;
			Logger.debug("In the work if");
		}
		else {
			Logger.debug("In the work else");
			Place workPlace = MarkoDatabaseHelper.getInstance(context).getUserDao().getWorkPlace(1l);
			if(workPlace != null) {
				Logger.debug("In the work else, the home is != null");
				if(!workPlace.getName().startsWith("(") && !workPlace.getName().endsWith(")")) {
					String parts[] = workPlace.getName().split(" ");
					for(String part : parts) {
						Logger.debug("the name part is " +part);

						if(part.length() > 2 && inputWords.contains(" " + part.toLowerCase() + " ")) {
							Logger.debug("it contains the part");
							addWork = true;
							break;
						}
					}
				}
				Logger.debug("In the work else, the work is != null after name processing");

				if(!addWork) {
					

					String parts[] = workPlace.getAddress().split(" ");
					for(String part : parts) {
						Logger.debug("the address part is " +part);


						if(part.length() > 2 && inputWords.contains(" " + part.toLowerCase() + " ")) {
							Logger.debug("it contains the part");
							addWork = true;
							break;
						}
					}

				}
				Logger.debug("In the work else, the work is != null after address processing");
			}
		}

		

		if(addWork) {
			CategoryProbability work = new CategoryProbability(context.getString(R.string.work_suggestion));
			work.setProbability(1.0f);
			// Inserted after home, so when both apply, work comes first and home second.
			probabilityList.add(0, work);
			Logger.debug("Setting work");
		}
		return probabilityList;
	}

}
