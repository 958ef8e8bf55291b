/*
 * Writes waypoints and routes from database cursors into a GPX 1.1 file. writeGpx writes the
 * header, then one wpt per waypoint row, then one trk per route whose points are read from
 * MapDatabase, and finally closes the root element. A point at latitude and longitude -180 becomes
 * a segment break, matching the marker that GpxParser inserts between segments. Either cursor may
 * be null, and that part is then left out; the cursors are not closed here.
 */
package gpx;

import android.database.Cursor;
import android.location.Location;

import com.evbelor.db.MapDatabase;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public abstract class GpxWriter
{
	/**
	 * Writes whole seconds only, so a time of 1500 ms gets a seconds field of 01 and the 500 ms
	 * are dropped.
	 */
	private final static SimpleDateFormat isoTimeFormat;
	static
	{
		isoTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		// the written times carry the 'Z' suffix, so they are formatted in UTC
		isoTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	public static void writeGpx(File file, final Cursor waypoints,
			final Cursor routes) throws IOException
	{
		// try-with-resources closes the writer even if a write fails; the IOException still
		// reaches the caller.
		try (FileWriter file_writer = new FileWriter(file))
		{
			file_writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
			file_writer.write("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd \">\n");
			writeWaypoints(file_writer, waypoints);
			writeTracks(file_writer, routes);
			file_writer.write("</gpx>");
		}
	}

	// Escapes the characters that would break the XML markup.
	private static String escapeXml(String text)
	{
		if (text == null)
			return null;
		// The ampersand is replaced first, so the ampersands of the entities added afterwards are
		// not escaped again.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static void writeTracks(FileWriter file_writer, Cursor routes)
			throws IOException
	{
		if (routes == null)
			return;
		for (routes.moveToNext(); routes.isAfterLast() == false; routes
				.moveToNext())
		{
			// Each route row supplies only its ObjectId; the points themselves come from the
			// database.
			int objectId = routes.getInt(routes.getColumnIndex("ObjectId"));
			List <Location> routePoints = null;
			try
			{
				// Any failure while reading leaves routePoints null, and the check below then
				// skips the route.
				MapDatabase db = MapDatabase.getInstance(null);
				routePoints = db.readRoutePoints(objectId, false, null);
			}
			catch (Exception ex)
			{
			}
			// A route with no readable points is skipped.
			if (routePoints == null || routePoints.size() == 0)
				continue;
			final String routeName = routes.getString(routes
					.getColumnIndex("Name"));
			file_writer.write("\t<trk>");
			file_writer.write("\t\t<name>" + escapeXml(routeName) + "</name>\n");
			file_writer.write("\t\t<trkseg>\n");

			// All points of a route are built in one buffer and written with a single call.
			StringBuffer route_string = new StringBuffer();
			for (Location this_point : routePoints)
			{
				// A point at latitude -180, longitude -180 closes the current segment and opens a
				// new one.
				if (this_point.getLatitude() == -180
						&& this_point.getLongitude() == -180)
				{
					route_string.append("\t\t</trkseg>\n");
					route_string.append("\t\t<trkseg>\n");
				}
				else
				{
					route_string.append("\t\t\t<trkpt lat=\""
							+ this_point.getLatitude() + "\" " + "lon=\""
							+ this_point.getLongitude() + "\">");
					final long timeMilliseconds = this_point.getTime();
					Date date_time = new Date(timeMilliseconds);
					route_string.append("<time>"
							+ isoTimeFormat.format(date_time) + "</time>");
					route_string.append("</trkpt>\n");
				}
			}
			file_writer.write(route_string.toString());
			// The last segment is closed after the loop, so a route with n markers gives n+1
			// segments; one marker gives two trkseg elements.
			file_writer.write("\t\t</trkseg>\n");
			file_writer.write("\t</trk>\n");
		}
	}

	static void writeWaypoints(FileWriter file_writer, Cursor waypoints)
			throws IOException
	{
		if (waypoints == null)
			return;
		for (waypoints.moveToFirst(); waypoints.isAfterLast() == false; waypoints
				.moveToNext())
		{
			final String wpt_name = waypoints.getString(waypoints
					.getColumnIndex("Name"));

			// Coordinates are stored as ints and converted to degrees by decodeDegrees.
			final double latitude = MapDatabase.decodeDegrees(waypoints
					.getInt(waypoints.getColumnIndex("Latitude")));
			final double longitude = MapDatabase.decodeDegrees(waypoints
					.getInt(waypoints.getColumnIndex("Longitude")));
			final long saveDate = waypoints.getInt(waypoints
					.getColumnIndex("Save_date"));

			StringBuffer buffer = new StringBuffer();
			buffer.append("\t<wpt lat=\"" + latitude + "\" " + "lon=\""
					+ longitude + "\">\n");
			// Save_date is in seconds and is multiplied as a long (the l suffix), so 60 becomes
			// 60000 ms.
			Date date_time = new Date(saveDate * 1000l);
			buffer.append("\t\t<time>" + isoTimeFormat.format(date_time)
					+ "</time>\n");
			buffer.append("\t\t<name>" + escapeXml(wpt_name) + "</name>\n");
			buffer.append("\t</wpt>\n");
			file_writer.write(buffer.toString());
		}
	}
}
