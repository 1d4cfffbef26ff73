/*
 * Captures one reported vehicle state (position, time, status text, speed, heading, unit type and
 * standby battery voltage) and turns it into display values. getStatusIconId matches the
 * lowercased status against the keyword constants in a fixed order and, for a moving vehicle,
 * builds an icon name from a speed band and a heading sector before asking MapUtil for its id.
 * getStatusString and toString add the battery voltage only when the unit type contains TMU.
 * Equality and hashing cover position, time, status, speed and heading, but not unit type or
 * voltage.
 */
package za.co.jalravia.domains;

import com.esri.core.geometry.Point;

import java.io.Serializable;
import java.util.Date;

import za.co.jalravia.R;
import za.co.jalravia.utils.MapUtil;

public class VehicleStatusEvent implements Serializable {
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

    private static final String statusIgnitionOn = "ignition on";
    private static final String statusIgnitionOff = "ignition off";
    private static final String statusStop = "stop";
    private static final String statusTripStart = "trip start";
    private static final String statusTripEnd = "trip end";
    private static final String statusMotion = "motion";
    private static final String statusMoving = "moving";
    private static final String unitTypeTmu = "TMU";
    protected double latitude;
    protected double longitude;
    protected Date dateLogged;
    protected String statusString;
    protected double speed;
    protected double heading;
    protected String unitType;
    protected double standbyBatteryVoltage;

    public VehicleStatusEvent(double latitude, double longitude, Date dateLogged, String statusString, double speed, double heading, String unitType, double standbyBatteryVoltage) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.dateLogged = dateLogged;
        this.statusString = formatStatus(statusString);
        this.speed = speed;
        this.heading = heading;
        this.unitType = unitType;
        this.standbyBatteryVoltage = standbyBatteryVoltage;
    }

    public String getStatusString() {
        // unitType must be non-null; for a TMU unit at 12.345 V the result starts with [12.35 V]
        // followed by the status text.
        String batVoltage = unitType.indexOf(unitTypeTmu) >= 0 ? String.format("[%.2f V] ", standbyBatteryVoltage) : "";
        return batVoltage + statusString;
    }

    /**
     * Returns the status unchanged, so the stored statusString is exactly what the caller passed.
     */
    private String formatStatus(String status) {
        return status;
    }

    public Point getAgsPoint() {
        return new Point(longitude, latitude);
    }

    /**
     * The checks run in order and the first keyword found anywhere in the status wins, so a status
     * containing both stop and moving gets the stop icon; statusString must be non-null. A status
     * matching no keyword gets the ignition-off icon.
     */
    public int getStatusIconId() {
        int retval = -1;
        String lowercaseStatusString = statusString.toLowerCase();
        if (lowercaseStatusString.contains(statusStop)) {
            retval = R.drawable.ic_ign_status_stop;
        } else if (lowercaseStatusString.contains(statusIgnitionOn) || lowercaseStatusString.contains(statusTripStart)) {
            retval = R.drawable.ic_ign_status_on;
        } else if (lowercaseStatusString.contains(statusIgnitionOff) || lowercaseStatusString.contains(statusTripEnd)) {
            retval = R.drawable.ic_ign_status_off;
        } else if (lowercaseStatusString.contains(statusMoving)) {
            // Icon name is built from a speed band and a 45-degree heading sector
            String baseName = "";
            String sDir = "";

            // Speed bands: below 60 is slow, 60 up to 80 medium, 80 up to 120 fast, and 120 and
            // above very fast.
            if (speed < 60) {
                baseName = slow;
            } else if (speed >= 60 && speed < 80) {
                baseName = medium;
            } else if (speed >= 80 && speed < 120) {
                baseName = fast;
            } else if (speed >= 120) {
                baseName = veryFast;
            }

            // Each 45-degree sector is centred on its label, and the two tests for zero cover the
            // sector that wraps past 360; a heading of 100 falls in 67.5 to 112.5 and gets _90. A
            // heading below 0, or at 360 and above, matches no test and leaves the name without a
            // direction suffix.
            if (heading >= 337.5 && heading < 360) {
                sDir = zero;
            }
            if (heading >= 0 && heading < 22.5) {
                sDir = zero;
            }
            if (heading >= 22.5 && heading < 67.5) {
                sDir = fourFive;
            }
            if (heading >= 67.5 && heading < 112.5) {
                sDir = nineZero;
            }
            if (heading >= 112.5 && heading < 157.5) {
                sDir = oneThreeFive;
            }
            if (heading >= 157.5 && heading < 202.5) {
                sDir = oneEightZero;
            }
            if (heading >= 202.5 && heading < 247.5) {
                sDir = twoTwoFive;
            }
            if (heading >= 247.5 && heading < 292.5) {
                sDir = twoSevenZero;
            }
            if (heading >= 292.5 && heading < 337.5) {
                sDir = threeOnefive;
            }

            // Example: speed 85 and heading 100 give ic_status_fast_90, and the returned id comes
            // from MapUtil.getStatusIcon.
            retval = MapUtil.getStatusIcon(String.format("%s%s", baseName, sDir));
        } else if (lowercaseStatusString.contains(statusMotion)) {
            retval = R.drawable.ic_ign_status_on;
        } else {
            retval = R.drawable.ic_ign_status_off;
        }

        return retval;
    }

    public double getSpeed() {
        return speed;
    }

    @Override
    public String toString() {
        // Each %f prints six decimals, and the battery part is appended only for TMU units.
        String temp = "Vehicle Status: %s, %f km/h, heading: %f, latitude: %f longitude: %f";
        String retval = String.format(temp, statusString, speed, heading, latitude, longitude);
        if (unitType.indexOf(unitTypeTmu) >= 0) {
            temp = ", standby battery: %f";
            retval += String.format(temp, standbyBatteryVoltage);
        }

        return retval;
    }

    /**
     * Double.compare counts NaN as equal to itself and tells 0.0 from -0.0; dateLogged and
     * statusString must be non-null. Unit type and battery voltage are ignored, so events that
     * differ only there are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VehicleStatusEvent that = (VehicleStatusEvent) o;

        if (Double.compare(that.heading, heading) != 0) return false;
        if (Double.compare(that.latitude, latitude) != 0) return false;
        if (Double.compare(that.longitude, longitude) != 0) return false;
        if (Double.compare(that.speed, speed) != 0) return false;
        if (!dateLogged.equals(that.dateLogged)) return false;
        return statusString.equals(that.statusString);
    }

    /**
     * Hashes the same six fields that equals compares, in a 31-multiplier chain; the zero tests
     * give +0.0 and -0.0 the same hash, which keeps equal events hashing alike.
     */
    @Override
    public int hashCode() {
        int result;
        long temp;
        temp = latitude != +0.0d ? Double.doubleToLongBits(latitude) : 0L;
        result = (int) (temp ^ (temp >>> 32));
        temp = longitude != +0.0d ? Double.doubleToLongBits(longitude) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + dateLogged.hashCode();
        result = 31 * result + statusString.hashCode();
        temp = speed != +0.0d ? Double.doubleToLongBits(speed) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = heading != +0.0d ? Double.doubleToLongBits(heading) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }
}
