/*
 * Serializable holder for an integer latitude and longitude pair.
 */
package com.evbelor.db;

import java.io.Serializable;

public class ReducedRoutePoint implements Serializable {
	public ReducedRoutePoint(int lat, int lon) {
		latitude = lat;
		longitude = lon;
	}

	public int latitude;
	public int longitude;
}
