/*
 * Holds a suggested user's name and distance; only the name has a getter, so only serialization
 * reads the distance.
 */
package com.alrero.unltd.mk.projectmarko.ai;

/**
 * A user suggestion sent to the watch: the user's name and its ContactDistance.
 */
public class WatchUser {

	private String name;
	private float distance;

	public WatchUser(String name, float distance) {
		this.name = name;
		this.distance = distance;
	}

	public String getName() {
		return name;
	}
}
