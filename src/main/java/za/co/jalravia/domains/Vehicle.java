/*
 * Holds a vehicle's identity and its latest reported position and state, filled from JSON through
 * the annotated fields or built directly with the long constructor. The position and state fields
 * move in and out as a VehicleStatusEvent snapshot. Equality and hashing use the id, sorting and
 * toString use the registration number, and getGPSCoords renders the coordinates as degrees,
 * minutes and seconds with hemisphere letters.
 */
package za.co.jalravia.domains;

import java.io.Serializable;
import java.util.Date;

import za.co.jalravia.utils.JSONUtil;

public class Vehicle implements Serializable, Comparable<Vehicle> {
    @JSONUtil.field(type = JSONUtil.FieldType.LONG, value = "CustomerVehicleID")
    public long id;

    @JSONUtil.field(type = JSONUtil.FieldType.LONG, value = "Odometer")
    public long odometer;

    @JSONUtil.field(type = JSONUtil.FieldType.STRING, value = "VehicleAlias")
    public String alias;

    @JSONUtil.field(type = JSONUtil.FieldType.STRING, value = "VehicleRegistration")
    public String registrationNumber;

    @JSONUtil.field(type = JSONUtil.FieldType.STRING, value = "Location")
    public String location;

    @JSONUtil.field(type = JSONUtil.FieldType.DOUBLE, value = "Latitude")
    public double latitude;

    @JSONUtil.field(type = JSONUtil.FieldType.DOUBLE, value = "Longitude")
    public double longitude;

    @JSONUtil.field(type = JSONUtil.FieldType.DATETIME, dtformat = "yyyy-MM-dd'T'HH:mm:ss", value = "RTCDateTime")
    public Date rtcDateTime;

    @JSONUtil.field(type = JSONUtil.FieldType.STRING, value = "Status")
    public String status;

    @JSONUtil.field(type = JSONUtil.FieldType.INTEGER, value = "Speed")
    public int speed;

    @JSONUtil.field(type = JSONUtil.FieldType.DOUBLE, value = "Heading")
    public double heading;

    @JSONUtil.field(type = JSONUtil.FieldType.DOUBLE, value = "StandbyBatteryVoltage")
    public double standbyBatteryVoltage;

    @JSONUtil.field(type = JSONUtil.FieldType.STRING, value = "UnitType")
    public String unitType;

    public Vehicle() {
    }

    /**
     * The casts cut the odometer reading and speed to whole numbers, dropping the fraction rather
     * than rounding, so a speed of 59.9 is stored as 59.
     */
    public Vehicle(long vehicleID, double odometerReading, String vehicleAlias, String vehicleRegistrationNumber, String vehicleLocation, double latitude, double longitude, Date dateLogged, String statusString, double speed, double heading, double standbyBatteryVoltage, String unitType) {
        this.id = vehicleID;
        this.odometer = (long) odometerReading;
        this.alias = vehicleAlias;
        this.registrationNumber = vehicleRegistrationNumber;
        this.location = vehicleLocation;
        this.latitude = latitude;
        this.longitude = longitude;
        this.rtcDateTime = dateLogged;
        this.status = statusString;
        this.speed = (int) speed;
        this.heading = heading;
        this.standbyBatteryVoltage = standbyBatteryVoltage;
        this.unitType = unitType;
    }

    /**
     * Copies the current position and state into a new event; the event constructor passes the
     * status through formatStatus, and the int speed widens to double.
     */
    public VehicleStatusEvent getCurrentStatus() {
        return new VehicleStatusEvent(latitude, longitude, rtcDateTime, status, speed, heading, unitType, standbyBatteryVoltage);
    }

    /**
     * Overwrites every position and state field from the event, truncating its speed to an int, so
     * 72.8 becomes 72; id, alias, registration, location and odometer are left alone.
     */
    public void setCurrentStatus(VehicleStatusEvent statusEvent) {
        this.latitude = statusEvent.latitude;
        this.longitude = statusEvent.longitude;
        this.status = statusEvent.statusString;
        this.speed = (int) statusEvent.speed;
        this.heading = statusEvent.heading;
        this.rtcDateTime = statusEvent.dateLogged;
        this.standbyBatteryVoltage = statusEvent.standbyBatteryVoltage;
        this.unitType = statusEvent.unitType;
    }

    @Override
    public boolean equals(Object o) {
        // If the object is compared with itself then return true
        if (this == o) {
            return true;
        }

        // null or an object of another class is never equal
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Vehicle vehicle = (Vehicle) o;

        // Vehicles are equal when their ids match
        return id == vehicle.id;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits of the id into the low ones, the same result Long.hashCode gives,
        // so equal ids always hash alike.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        return this.registrationNumber;
    }

    /**
     * Sorts by registration number in case-sensitive String order; both vehicles need a non-null
     * registrationNumber.
     */
    @Override
    public int compareTo(Vehicle another) {
        return this.registrationNumber.compareTo(another.registrationNumber);
    }

    // Formats a decimal coordinate as degrees, minutes and seconds (sign dropped)
    protected String getDMSCoords(double decimalValue) {
        double val = Math.abs(decimalValue);
        int deg = (int) (Math.floor(val) * Math.signum(decimalValue));
        deg = Math.abs(deg);

        // Example for -33.5125: val is 33.5125 and deg 33, leaving 0.5125, which is 30.75 minutes,
        // so min is 30 and sec 45.0 after rounding to three decimals, giving 33°30'45.0".
        double dec = val - deg;
        double mins = dec * 60;
        int min = (int) Math.floor(mins);
        double sec = (mins - min) * 60;
        sec = (Math.round(sec * 1000) / 1000D);
        // A fraction stored slightly low rounds up to 60 seconds; carry it into the minutes and
        // degrees.
        if (sec == 60) {
            sec = 0;
            min++;
        }
        if (min == 60) {
            min = 0;
            deg++;
        }

        return deg + "\u00B0" + min + "'" + sec + "\"";
    }

    /**
     * Picks S for negative latitude and W for negative longitude, otherwise N and E, so zero
     * counts as north or east; a latitude of -33.5125 reads S 33°30'45.0".
     */
    public String getGPSCoords() {
        return "(" + (latitude < 0 ? "S" + " " : "N" + " ") + getDMSCoords(latitude) + ", " +
                (longitude < 0 ? "W" + " " : "E" + " ") + getDMSCoords(longitude) + ")";
    }
}
