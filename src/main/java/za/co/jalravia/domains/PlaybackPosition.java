/*
 * One recorded vehicle position from a trip playback, parsed from JSON. Helpers turn it into an
 * ArcGIS point and choose a map icon. The icon depends on the first event text and, for moving
 * positions, on speed and heading, which together name a drawable looked up through MapUtil.
 * Positions sort by their RTC timestamp.
 */
package za.co.jalravia.domains;

import com.esri.core.geometry.Point;

import java.io.Serializable;
import java.util.Date;

import za.co.jalravia.R;
import za.co.jalravia.utils.JSONUtil;
import za.co.jalravia.utils.MapUtil;

public class PlaybackPosition implements Serializable, Comparable<PlaybackPosition> {
	@JSONUtil.field(type=JSONUtil.FieldType.LONG, value="PositionNo")
	public long position;
	
	@JSONUtil.field(type=JSONUtil.FieldType.LONG, value="CustomerVehicleID")
	public long customerVehicleId;
	
	@JSONUtil.field(type=JSONUtil.FieldType.DOUBLE, value="Latitude")
	public double latitude;
	
	@JSONUtil.field(type=JSONUtil.FieldType.DOUBLE, value="Longitude")
	public double longitude;
	
	@JSONUtil.field(type=JSONUtil.FieldType.INTEGER, value="Speed")
	public int speed;
	
	@JSONUtil.field(type=JSONUtil.FieldType.DOUBLE, value="Heading")
	public double heading;
	
	@JSONUtil.field(type=JSONUtil.FieldType.LONG, value="Odometer")
	public long odometer;
	
	@JSONUtil.field(type=JSONUtil.FieldType.STRING, value="Location")
	public String location;
	
	@JSONUtil.field(type=JSONUtil.FieldType.DATETIME, dtformat="yyyy-MM-dd'T'HH:mm:ss", value="GPSDateTime")
	public Date gpsDateTime;
	
	@JSONUtil.field(type=JSONUtil.FieldType.DATETIME, dtformat="yyyy-MM-dd'T'HH:mm:ss", value="RTCDateTime")
	public Date rtcDateTime;
	
	@JSONUtil.field(type=JSONUtil.FieldType.OBJECTARRAY, value="EventList")
	public String[] eventList;
	
	/**
	 * Matched as substrings of the lowercased first event, so "Vehicle Stopped" counts as stopped.
	 */
	private static final String statusStopped = "stopped";
	private static final String statusTripStart = "trip start";
	private static final String statusTripEnd = "trip end";
	private static final String statusIgnitionOn = "ignition on";
	private static final String statusIgnitionOff = "ignition off";
	private static final String statusMoving = "moving";
	
	/**
	 * Speed-band prefixes; a heading suffix from below is appended to form a drawable name.
	 */
	private static final String slow = "ic_status_slow";
	private static final String medium = "ic_status_med";
	private static final String fast = "ic_status_fast";
	private static final String veryFast = "ic_status_vfast";
	
	private static final String zero = "_0";
	private static final String fourFive = "_45";
	private static final String nineZero = "_90";
	private static final String oneThreeFive = "_135";
	private static final String oneEightZero = "_180";
	private static final String twoTwoFive = "_225";
	private static final String twoSevenZero = "_270";
	private static final String threeOnefive = "_315";
	
	public static final Point getAGSPoint(PlaybackPosition position) {
		// Point takes x then y, so longitude goes first.
		return new Point(position.longitude, position.latitude);
	}
	
	/**
	 * Only eventList[0] is read. Checks run in this order: stopped; ignition on or trip start;
	 * ignition off or trip end; then moving. The first match wins, so "Trip Start" gives the on
	 * icon, and a missing or unknown event gives the off icon.
	 */
	public static int getStatusIconId(PlaybackPosition position) {
		String lowercaseStatusString = "";
		if (position.eventList != null && position.eventList.length>0){
			lowercaseStatusString = position.eventList[0].toLowerCase();
		}
		
		int iconId;
		
		int speed = position.speed;
		double heading = position.heading;
		if(lowercaseStatusString.contains(statusStopped)){
			iconId = R.drawable.ic_ign_status_stop; 
		}
		else{
			if(lowercaseStatusString.contains(statusIgnitionOn) || lowercaseStatusString.contains(statusTripStart))
				iconId = R.drawable.ic_ign_status_on;
			else{
				if(lowercaseStatusString.contains(statusIgnitionOff) || lowercaseStatusString.contains(statusTripEnd))
					iconId = R.drawable.ic_ign_status_off;
				else{
					if(lowercaseStatusString.contains(statusMoving)){
						String iconResourceName = "";
						String iconHeading = "";
						// The bands are below 60, 60 to 79, 80 to 119, and 120 and up; for
						// example, speed 75 picks the medium prefix.
						if(speed < 60)
							iconResourceName = slow;
						else if(speed >= 60 && speed <80)
							iconResourceName = medium;
						else if(speed >=80 && speed<120)
							iconResourceName = fast;
						else if(speed>=120)
							iconResourceName = veryFast;
						
						// headings from 337.5 round to 22.5 both map to the 0 icon
						if(heading>=337.5 && heading<360) iconHeading = zero;
						// Each band is 45 degrees wide and centred on its label; a heading below 0
						// or at 360 and above matches none and leaves the suffix empty.
						if(heading>=0 && heading<22.5) iconHeading = zero;
						if(heading>=22.5 && heading<67.5) iconHeading = fourFive;
						if(heading>=67.5 && heading<112.5) iconHeading = nineZero;
						if(heading>=112.5 && heading<157.5) iconHeading = oneThreeFive;
						if(heading>=157.5 && heading<202.5) iconHeading = oneEightZero;
						if(heading>=202.5 && heading<247.5) iconHeading = twoTwoFive;
						if(heading>=247.5 && heading<292.5) iconHeading = twoSevenZero;
						if(heading>=292.5 && heading<337.5) iconHeading = threeOnefive;
						
						// For example, speed 95 with heading 100 builds "ic_status_fast_90".
						iconId = MapUtil.getStatusIcon(String.format("%s%s", iconResourceName, iconHeading));
					}
					else{
						iconId = R.drawable.ic_ign_status_off;
					}
				}
			}
		}
		
		return iconId;
	}

	@Override
	public int compareTo(PlaybackPosition another) {
		// Throws if either rtcDateTime is null.
		return this.rtcDateTime.compareTo(another.rtcDateTime);
	}
}
