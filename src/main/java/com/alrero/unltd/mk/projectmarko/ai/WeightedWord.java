/*
 * Pairs a word's text with a list of CategoryCount entries; instances order alphabetically by
 * text, and getSum totals the entries' i values.
 */
package com.alrero.unltd.mk.projectmarko.ai;

import java.util.List;

public class WeightedWord implements Comparable<WeightedWord> {

	public String text;
	public List<CategoryCount> components;
	
	@Override
	public int compareTo(WeightedWord other) {
		return text.compareTo(other.text);
	}

	public int getSum() {
		int sum = 0;
		
		for(CategoryCount element : components) {
			sum += element.i;
		}
		
		return sum;
	}
}
