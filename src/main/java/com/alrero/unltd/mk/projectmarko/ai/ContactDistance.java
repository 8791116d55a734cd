/*
 * Scores how closely a task text mentions a contact's name, where a lower distance means a closer
 * match. Ordering is ascending by distance, so a priority queue yields the best match first.
 */
package com.alrero.unltd.mk.projectmarko.ai;

import com.alrero.unltd.mk.projectmarko.model.User;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ContactDistance implements Comparable<ContactDistance> {
	private User contact;
	private String task;


	@Override
	public String toString() {
		return String.valueOf(contact) + " " + distance;
	}

	public User getContact() {
		return contact;
	}
	public String getTask() {
		return task;
	}
	private float distance;
	
	public float getDistance() {
		return distance;
	}
	/**
	 * The difference is scaled by a million and truncated, so distances closer than about 1e-6
	 * compare as equal.
	 */
	public int compareTo(ContactDistance toCompare) {
		return (int)(this.distance*1000000f - toCompare.distance*1000000f);
	}

	/**
	 * Takes the smallest normalized Levenshtein distance between any task word and any name part
	 * longer than two letters. Stop words and words shorter than three letters are skipped. A
	 * capitalized word that is not the first word scales its distance by 0.1. For example, "call
	 * Anna" against the name "Ana" gives 1/7 * 0.1 ≈ 0.014. If nothing matches, the distance stays
	 * at Integer.MAX_VALUE.
	 */
	public ContactDistance(User contact, String task, Set<String> stopWords) { 
		
		
		task = task.trim();
		
		
		
		this.contact = contact;
		this.task = task;
		distance = Integer.MAX_VALUE;
		
		String[] taskWords = task.split(" ");
		String[] names = contact.getName().trim().replaceAll(";", " ").split(" ");
		
		
		
		for(int i = 0; i < taskWords.length; i++) {
			
			float weight = 1.0f;
			
			String taskWord = taskWords[i];
			
			if(!taskWord.equals(taskWord.toLowerCase())) {
				if(i>0) {
					weight = 0.1f;
				}
			}
			
			taskWord = taskWord.toLowerCase();
			
			if(stopWords.contains(taskWord)||taskWord.length()<3) continue;
			
			
			for(int j = 0; j < names.length; j++) {
				String name = names[j].trim().toLowerCase();
				
				if(name.length() > 2) {
					float current = StringUtils.getLevenshteinDistance(taskWord, name); //naive approach - get the smallest distance
					current = current/((float)(name.length() + taskWord.length()))*weight;
					distance = Math.min(distance, current);
				}
				
			}
			
		}
		
		
	}
	
	

}
