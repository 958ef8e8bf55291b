/*
 * Serializable record of one route sample with integer position, time, altitude, accuracy, bearing
 * and speed; the constructor copies each argument into its public field.
 */
package com.evbelor.db;

import java.io.Serializable;

public class RoutePoint implements Serializable {
	private static final long serialVersionUID = 1L;

	public RoutePoint(int lat, int lon, int time, int alt, int acc, int bear, int speed) {
		latitude = lat;
		longitude = lon;
		saveDate = time;
		altitude = alt;
		accuracy = acc;
		bearing = bear;
		this.speed = speed;
	}
	

	public int latitude;
	public int longitude;
	public int saveDate;
	public int altitude;
	public int accuracy;
	public int bearing;
	public int speed;
}
