/*
 * Pairs a category id with a probability, which stays 0 until it is set, and sorts the highest
 * probability first.
 */
package com.alrero.unltd.mk.projectmarko.ai;

/**
 * A category id with its score. The natural order is descending probability.
 */
public class CategoryProbability implements Comparable<CategoryProbability> {

	private String id;
	private float probability;

	public CategoryProbability(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public float getProbability() {
		return probability;
	}

	public void setProbability(float probability) {
		this.probability = probability;
	}

	public int compareTo(CategoryProbability toCompare) {
		// The arguments are swapped to sort in descending order; for 0.8 and 0.3, compare(0.3,
		// 0.8) is negative, so 0.8 comes first.
		return Float.compare(toCompare.probability, this.probability);
	}

	@Override
	public String toString() {
		return id + " " + probability;
	}
}
