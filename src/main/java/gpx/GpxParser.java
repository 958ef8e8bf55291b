/*
 * Reads a GPX 1.0 or 1.1 document as a SAX handler, from a file path or a byte array, and passes
 * each finished waypoint and track to a Listener. startElement opens the current waypoint, track
 * or track point and empties the shared text buffer. characters collects the element's text, and
 * endElement uses that text to fill fields and to pass finished objects on. Track points collect
 * in a list that is attached to the track when its trk element closes, with a marker point between
 * segments. Set the listener before parsing; stop may be called from another thread to end a parse
 * early.
 */
package gpx;

import android.location.Location;

import com.evbelor.jahtikarttalibrary.TrackerLog;

import app.areas.Route;
import app.areas.Waypoint;

import org.osmdroid.util.GeoPoint;

import java.io.ByteArrayInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class GpxParser extends DefaultHandler {
	/**
	 * All instances share this one factory. It is configured once in the static block below, and
	 * each parse asks it for a new parser.
	 */
	private static SAXParserFactory parserFactory = SAXParserFactory.newInstance(); 
	/**
	 * Groups 1 to 6 are the date and time fields, group 7 is an optional fraction of a second
	 * including its dot, and group 8 is an optional Z. A string with a numeric offset such as
	 * +02:00 does not match, because matches() needs the whole string.
	 */
	private static final Pattern	timePattern	= Pattern.compile( "(\\d{4})-(\\d\\d)-(\\d\\d)T(\\d\\d):(\\d\\d):(\\d\\d)(?:(\\.\\d+))?(Z)?");
	private static final String logTag = GpxParser.class.getSimpleName();
	private String filePath;
	private final byte[] data;
	
	static {
		// Namespace awareness makes startElement and endElement receive the namespace URI and
		// local name that they compare against the GPX URIs.
		parserFactory.setNamespaceAware(true);
		// external entities are not resolved, where the parser allows turning them off
		try {
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
		}
	}
	/**
	 * Returns milliseconds since the epoch, or -1 when the string does not match or a field fails
	 * to parse. Without a Z the fields are read in the default time zone, and with a Z in GMT. The
	 * fraction is added after the millisecond field is zeroed, so ".25" adds 250 and ".1234" adds
	 * 123 after truncation.
	 */
	private long parseTime(String timeString) {
		Matcher m = timePattern.matcher(timeString);
		long time = -1;
		if (m.matches()) {
			try {
				int year = Integer.parseInt(m.group(1));
				int month = Integer.parseInt(m.group(2));
				int day = Integer.parseInt(m.group(3));
				int hour = Integer.parseInt(m.group(4));
				int minute = Integer.parseInt(m.group(5));
				int second = Integer.parseInt(m.group(6));
				int secPart = 0;
				String secPartstring = m.group(7);
				if (null != secPartstring) {
					secPart = (int) (1000 * Double.parseDouble(secPartstring));
				}
				Calendar cal;
				if (null == m.group(8)) {
					cal = Calendar.getInstance();
				} else {
					cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				}
				// Calendar months are zero based
				cal.set(year, month - 1, day, hour, minute, second);
				// Calendar.getInstance starts from the current time, so without this the
				// millisecond field would keep the clock's current value.
				cal.set(Calendar.MILLISECOND, 0);
				time = cal.getTimeInMillis() + secPart;
			} catch (NumberFormatException e) {
			}
		}
		return time;
	}
	/**
	 * The track being built between the start and end of a trk (or a bare trkseg); null outside
	 * one.
	 */
	Route track;
	/**
	 * The track point in progress; it is created only while a track is open.
	 */
	Location currentLocation;
	Waypoint currentWaypoint;
	/**
	 * Points of the current track in document order, with a marker point between segments; cleared
	 * when the track is passed on.
	 */
	ArrayList trackPoints = new ArrayList();
	/**
	 * Emptied at every start tag, so at an end tag it holds only the text received since the last
	 * start tag.
	 */
	final StringBuilder text = new StringBuilder();
	/**
	 * Holds "metadata" while inside a metadata element, so that a desc there is also kept in
	 * metadataDesc.
	 */
	String section = null;
	String metadataDesc = null;
	/**
	 * Cleared by error or fatalError; both parse methods report it as their result.
	 */
	boolean valid = true;
	/**
	 * The path is opened by parseFile and is also stored as the file name of each track passed on.
	 */
	public GpxParser(String _filePath) {
		filePath = _filePath;
		data = null;
	}
	/**
	 * With data set, parseFile delegates to parseBytes; filePath stays null, so tracks get a null
	 * file name.
	 */
	public GpxParser(byte[] _data) {
		data = _data;
	}
	boolean isValid() {
		return valid;
	}
	/**
	 * The Interface Listener.
	 */
	public interface Listener {
		void onTrack(Route _track);
		void onWaypoint(Waypoint _wpt);
	}
	/**
	 * Returns true only when the parse finished and no error was reported. A SAXException,
	 * including the one thrown after stop, or an IOException is logged and gives false; other
	 * throwables propagate.
	 */
	public boolean parseFile() {
		boolean ret = false;
		try {
			SAXParser parser = parserFactory.newSAXParser();
			if(data != null) {
				ret = parseBytes();
			} else {
				// try-with-resources closes the reader even when parse throws.
				try (FileReader reader = new FileReader(filePath)) {
					parser.parse(new InputSource(reader),	this);
				}
				ret = isValid();
			}
		} catch (ParserConfigurationException e) {
			TrackerLog.debug(logTag, "error " + e.getMessage());
			ret = false;
		} catch (SAXException e) {
			TrackerLog.debug(logTag, "error " + e.getMessage());
		} catch (IOException e) {
			TrackerLog.debug(logTag, "error " + e.getMessage());
		} catch(Throwable th) {
			throw th;
		}
		return ret;
	}
	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may deliver one element's text in several chunks, so each chunk is appended rather
		// than assigned.
		text.append(ch, start, length);
	}
	/**
	 * Parses the byte array with this same handler and returns the validity flag. Errors give
	 * false, and only a SAXException is logged.
	 */
	public boolean parseBytes() {
		boolean ret = false;
		ByteArrayInputStream fileDataIn = null;
		try {
			fileDataIn = new ByteArrayInputStream(data);
			SAXParser parser = parserFactory.newSAXParser();
			parser.parse(new InputSource(fileDataIn),	this);
			ret = isValid();
		} catch (ParserConfigurationException e) {
			ret = false;
		} catch (SAXException e) {
			TrackerLog.debug(logTag, "Exception " + e.getMessage());
		} catch (IOException e) {
			ret = false;
		} catch(Throwable th) {
			throw th;
		}
		return ret;
	}

	/**
	 * Sets the listener that receives parsed tracks and waypoints.
	 *
	 * @param  _listener  the listener
	 */
	public void setListener(Listener _listener) {
		listener = _listener;
	}
	private String trackDesc = null;
	Listener listener = null;
	/**
	 * Volatile so that a stop call from another thread is seen by the parsing thread at the next
	 * start tag.
	 */
	private volatile boolean stopped;
	@Override
	public void endElement(String namespaceURI, String localName, String qName) {
		if ("http://www.topografix.com/GPX/1/1".equals(namespaceURI) || "http://www.topografix.com/GPX/1/0".equals(namespaceURI)) {
			if ("wpt".equals(localName)) {
				if (null != listener) {
					// The waypoint may be null when its coordinates failed to parse; it is passed
					// on as it is.
					listener.onWaypoint(currentWaypoint);
				}
				currentWaypoint = null;
			}
			else if ("trk".equals(localName) && null != track) {
				// A track without points is not passed on.
				if ( null != listener && !trackPoints.isEmpty() ) {
					track.addLocations(trackPoints);
					trackPoints.clear();
					if (null != trackDesc) {
						// trackDesc is never reset, so the last desc seen anywhere before this end
						// tag is applied, whether it came from metadata, a waypoint or the track.
						track.loadAppData(trackDesc);
					}
					track.setFileName(filePath);
					listener.onTrack(track);
				}
				track = null;
			}
			else if ("trkpt".equals(localName)) {
				trackPoints.add(currentLocation);
				currentLocation = null;
			}
			else if ("name".equals(localName)) {
				// The open track is checked first, so a name element anywhere inside trk, even
				// inside a track point, renames the track.
				if (null != track) {
					track.setName(text.toString());
				}
				else if (null != currentWaypoint) {
					currentWaypoint.setName(text.toString());
				}
			}
			else if ("time".equals(localName)) {
				if (null != currentLocation) {
					// A time that fails to parse is stored as -1.
					currentLocation.setTime(parseTime(text.toString()));
				}
			}
			else if ("ele".equals(localName)) {
				try {
					if (null != currentLocation) {
						// A malformed number is dropped by the catch below, leaving the previous
						// value.
						currentLocation.setAltitude(Double.parseDouble(text.toString()));
					}
					else if (null != currentWaypoint) {
						// For a waypoint, the elevation value is stored through setDistance.
						currentWaypoint.setDistance(Double.parseDouble(text.toString()));
					}
				} catch (NumberFormatException e) {
				}
			}
			else if ("desc".equals(localName)) {
				if (null != currentWaypoint) {
					currentWaypoint.setName(text.toString());
				}
				// Stored at every desc end, whatever element encloses it.
				trackDesc = text.toString();
				if (null != section && section.equals("metadata")) {
					metadataDesc = text.toString();
				}
			}
			else if ("metadata".equals(localName)) {
				section = null;
			}
		}
	}
	@Override
	public void error(SAXParseException exception) {
		// A recoverable error only marks the result invalid; parsing goes on.
		valid = false;
	}
	public void stop() {
		// Takes effect at the next start tag, which throws a SAXException that ends the parse.
		stopped = true;
	}
	@Override
	public void fatalError(SAXParseException exception) {
		// Marks the parse invalid, so parseFile and parseBytes return false.
		valid = false;
	}
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		if (stopped) {
			throw new SAXException("stopped");
		}
		try {
			if ("http://www.topografix.com/GPX/1/1".equals(namespaceURI) || "http://www.topografix.com/GPX/1/0".equals(namespaceURI)) {
				if ("wpt".equals(localName)) {
					try {
						// If either coordinate fails to parse, no new waypoint is opened and
						// currentWaypoint is left as it was.
						double lon = Double.parseDouble(atts.getValue( "lon"));
						double lat = Double.parseDouble(atts.getValue( "lat"));
						GeoPoint p = new GeoPoint(lat, lon);
						currentWaypoint = new Waypoint("", p);
					} catch (NumberFormatException e) {
					}
				}
				else if ("trk".equals(localName)) {
					// created here, so a name before the first segment reaches the track
					track = new Route();
				}
				else if ("trkseg".equals(localName)) {
					// A second or later segment of the same track gets a marker point at latitude
					// and longitude -180 before its points. GpxWriter turns the same marker back
					// into a segment break.
					if (!trackPoints.isEmpty()) {
						Location seperator = new Location("gps");
						seperator.setLatitude(-180);
						seperator.setLongitude(-180);
						trackPoints.add( seperator);
					}
					// A trkseg with no open track still gets a track, so its points are collected.
					if (null == track) {
						track = new Route();
					}
				}
				else if ("trkpt".equals(localName)) {
					// Points outside a track are not created, so currentLocation stays null.
					if (null != track) {
						currentLocation = new Location("gps");
						try {
							// If a coordinate fails to parse, the point is kept with whatever was
							// set before the failure.
							double lon = Double.parseDouble(atts.getValue( "lon"));
							double lat = Double.parseDouble(atts.getValue( "lat"));
							currentLocation.setLatitude(lat);
							currentLocation.setLongitude(lon);
						} catch (NumberFormatException e) {
						}
					}
				}
				else if ("metadata".equals(localName)) {
					section = localName;
				}
			}
		} finally {
			// Runs even when handling throws, so every new element starts with an empty buffer.
			text.setLength(0);
		}
	}
}
