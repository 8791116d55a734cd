/*
 * Ranks a user list against a task text through ContactDistance. Both methods build a stop-word
 * set, score each user and drain a priority queue in ascending distance order. They differ only in
 * how many results they return: the first returns up to SUGGESTION_NUMBER, the second returns all.
 * An empty user list yields an empty result.
 */
package com.alrero.unltd.mk.projectmarko.ai;

import com.alrero.unltd.mk.projectmarko.model.User;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;

public class ContactParser {
	
	private static ContactParser instance;
	
	/**
	 * Lazily creates one shared instance. The method is synchronized so that concurrent first
	 * calls cannot create two instances.
	 */
	public static synchronized ContactParser getInstance() {
		if(instance == null) {
			instance = new ContactParser();
		}
		return instance;
	}
	
	public static final int SUGGESTION_NUMBER = 5;
	
	private ContactParser() {	
		
	}
	
	public List<ContactDistance> getContactSuggestions(String taskText, List<User> users) {
		
		// The set is rebuilt on each call. Every entry is lower case and compared against the
		// lowercased task words.
		String[] stopWordsArray = {"you","tom","for","and","that","the","was","this","have","are","his","with","what","your","not","she","going","has","from","her","dont","can","will","all","mary","like","had","him","been","about","were","out","good","but","when","one","very","want","time","would","think","know","how","house","get","our","school","there","room","who","people","got","just","before","did","into","never","more","should","some","than","here","something","they","work","ive","car","youre","didnt","take","could","cant","always","many","tell","new","see","ill","only","now","where","after","let","said","please","every","because","way","why","make","told","years","money","any","anything","much","small","need","day","buy"};
		
		Set<String> stopWords = new HashSet<String>(150);
		for(int i = 0; i < stopWordsArray.length; i++) {
			stopWords.add(stopWordsArray[i]);
		}
		
		// The queue orders entries by ContactDistance.compareTo, so poll returns the smallest
		// distance first. The order among equal distances is not defined.
		Queue<ContactDistance> queue = new PriorityQueue<ContactDistance>();
		for(User user : users) {
			queue.add(new ContactDistance(user, taskText, stopWords));
		}
		
		List<ContactDistance> suggestions = new ArrayList<ContactDistance>();
		
		// Limits the result to five entries, or fewer when there are fewer users.
		int count = Math.min(SUGGESTION_NUMBER, queue.size());
		for(int i = 0; i < count; i++) {
			suggestions.add(queue.poll());
		}
		
		return suggestions;
		
	}
	
	public List<ContactDistance> getAllContactSuggestions(String taskText, List<User> users) {
		
		String[] stopWordsArray = {"you","tom","for","and","that","the","was","this","have","are","his","with","what","your","not","she","going","has","from","her","dont","can","will","all","mary","like","had","him","been","about","were","out","good","but","when","one","very","want","time","would","think","know","how","house","get","our","school","there","room","who","people","got","just","before","did","into","never","more","should","some","than","here","something","they","work","ive","car","youre","didnt","take","could","cant","always","many","tell","new","see","ill","only","now","where","after","let","said","please","every","because","way","why","make","told","years","money","any","anything","much","small","need","day","buy"};
		
		Set<String> stopWords = new HashSet<String>(150);
		for(int i = 0; i < stopWordsArray.length; i++) {
			stopWords.add(stopWordsArray[i]);
		}
		
		Queue<ContactDistance> queue = new PriorityQueue<ContactDistance>();
		for(User user : users) {
			queue.add(new ContactDistance(user, taskText, stopWords));
		}
		
		List<ContactDistance> suggestions = new ArrayList<ContactDistance>();
		
		// Polling until the queue is empty returns every user in ascending distance order, which
		// iterating the queue directly would not guarantee.
		while(!queue.isEmpty()) {
			suggestions.add(queue.poll());
		}
		
		return suggestions;
		
	}
	
	
	

}
