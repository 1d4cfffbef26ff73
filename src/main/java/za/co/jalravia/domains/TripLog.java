/*
 * Holds one logbook trip as read from JSON: each annotated public field names the JSON key that
 * JSONUtil maps to it and the type to parse it as, and both timestamps use the pattern shown. The
 * start and end coordinates are kept as separate latitude and longitude doubles and exposed as
 * Esri Points, where x is longitude and y is latitude. Trips sort by start time, while equality
 * and hashing go by logBookTripId alone.
 */
package za.co.jalravia.domains;

import com.esri.core.geometry.Point;

import java.io.Serializable;
import java.util.Date;

import za.co.jalravia.utils.JSONUtil;

public class TripLog implements Serializable, Comparable<TripLog> {
    @JSONUtil.field(type = JSONUtil.FieldType.LONG, value = "AutoRouteID")
    public long autoRouteId;

    @JSONUtil.field(type = JSONUtil.FieldType.DOUBLE, value = "AvgSpeed")
    public double avgSpeed;

    @JSONUtil.field(type = JSONUtil.FieldType.LONG, value = "ContractID")
    public long contractId;

    @JSONUtil.field(type = JSONUtil.FieldType.INTEGER, value = "Distance")
    public int distance;

    @JSONUtil.field(type = JSONUtil.FieldType.INTEGER, value = "Duration")
    public int duration;

    @JSONUtil.field(type = JSONUtil.FieldType.DATETIME, dtformat = "yyyy-MM-dd'T'HH:mm:ss", value = "EndDateTime")
    public Date endDate;

    @JSONUtil.field(type = JSONUtil.FieldType.DOUBLE, value = "EndLatitude")
    public double endLatitude;

    @JSONUtil.field(type = JSONUtil.FieldType.STRING, value = "EndLocation")
    public String endLocation;

    @JSONUtil.field(type = JSONUtil.FieldType.DOUBLE, value = "EndLongitude")
    public double endLongitude;

    @JSONUtil.field(type = JSONUtil.FieldType.LONG, value = "EndOdoMeter")
    public long endOdometer;

    @JSONUtil.field(type = JSONUtil.FieldType.BOOLEAN, value = "IsPrivateTrip")
    public boolean isPrivateTrip;

    @JSONUtil.field(type = JSONUtil.FieldType.LONG, value = "LogBookTripID")
    public long logBookTripId;

    @JSONUtil.field(type = JSONUtil.FieldType.DOUBLE, value = "MaxSpeed")
    public double maxSpeed;

    @JSONUtil.field(type = JSONUtil.FieldType.LONG, value = "NamingDestinationID")
    public long namingDestinationId;

    @JSONUtil.field(type = JSONUtil.FieldType.LONG, value = "NamingSourceID")
    public long namingSourceId;

    @JSONUtil.field(type = JSONUtil.FieldType.STRING, value = "Note")
    public String note;

    @JSONUtil.field(type = JSONUtil.FieldType.STRING, value = "OriginalEnd")
    public String originalEnd;

    @JSONUtil.field(type = JSONUtil.FieldType.STRING, value = "OriginalStart")
    public String originalStart;

    @JSONUtil.field(type = JSONUtil.FieldType.DATETIME, dtformat = "yyyy-MM-dd'T'HH:mm:ss", value = "StartDateTime")
    public Date startDate;

    @JSONUtil.field(type = JSONUtil.FieldType.DOUBLE, value = "StartLatitude")
    public double startLatitude;

    @JSONUtil.field(type = JSONUtil.FieldType.STRING, value = "StartLocation")
    public String startLocation;

    @JSONUtil.field(type = JSONUtil.FieldType.DOUBLE, value = "StartLongitude")
    public double startLongitude;

    @JSONUtil.field(type = JSONUtil.FieldType.LONG, value = "StartOdoMeter")
    public long startOdometer;

    public TripLog() {}


    /**
     * Builds a fresh Point on each call from the primitive fields, so moving the returned Point
     * leaves the trip unchanged; write changes back through setStartPoint.
     */
    public Point getStartPoint() {
        return new Point(startLongitude, startLatitude);
    }

    /**
     * Splits the point back into the fields, y into latitude and x into longitude; a null point
     * throws NullPointerException.
     */
    public void setStartPoint(Point startPoint) {
        this.startLatitude = startPoint.getY();
        this.startLongitude = startPoint.getX();
    }

    public Point getEndPoint() {
        return new Point(endLongitude, endLatitude);
    }

    public void setEndPoint(Point endPoint) {
        this.endLatitude = endPoint.getY();
        this.endLongitude = endPoint.getX();
    }

    /**
     * Orders by start time, earliest first, and both trips need a non-null startDate. Because this
     * compares dates while equals compares ids, two trips starting at the same second compare as 0
     * even when their ids differ.
     */
    @Override
    public int compareTo(TripLog another) {
        return startDate.compareTo(another.startDate);
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof TripLog) && (other != null) && logBookTripId == ((TripLog) other).logBookTripId;
    }

    /**
     * The cast keeps only the low 32 bits of the id, so ids 5 and 4294967301 share a hash; equal
     * ids still always hash alike.
     */
    @Override
    public int hashCode() {
        return (int) logBookTripId;
    }
}
