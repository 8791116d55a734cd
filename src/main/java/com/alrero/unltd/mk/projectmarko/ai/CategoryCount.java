package com.alrero.unltd.mk.projectmarko.ai;

public class CategoryCount implements Comparable<CategoryCount>{

	// Field names match the keys of the JSON records read with Gson:
	// c is the category name, i its count.
	public String c;
	public int i;
	
	
	/**
	 * Orders by descending count, so larger i sorts first.
	 */
	public int compareTo(CategoryCount toCompare) {
		return toCompare.i - this.i;
	}

	/**
	 * For example, i = 30 with totalCount = 120 gives 0.25.
	 */
	public float getFraction(int totalCount) {
		return (float)i/(float)totalCount;
	}
	
	

}
