/*
 * Supplies map helpers for vehicle display: it resolves status names to drawable resource ids and
 * builds a bounding envelope around a set of map points. One eagerly created instance holds a
 * name-to-drawable table filled in the constructor, while getStatusIcon finds icons by reflection
 * on the drawable resource class instead. The two list builders turn vehicles or playback
 * positions into points. calculateEnvelopeFromPointsList then bounds those points, pads them by
 * resource-defined margins and fits the result to the display's shape.
 */
package za.co.jalravia.utils;

import android.content.res.Resources;
import android.util.Log;
import android.view.Display;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import za.co.jalravia.R;
import za.co.jalravia.domains.PlaybackPosition;
import za.co.jalravia.domains.Vehicle;

public class MapUtil {

    /**
     * Created when the class loads, so the icon table exists before getInstance is first called.
     */
    private static MapUtil sharedInstance = new MapUtil();
    /**
     * Maps each status icon's resource name to its drawable id, with keys equal to the drawable
     * names: 35 entries, three ignition states plus four speed bands at eight headings each.
     */
    public HashMap<String, Integer> vehicleStatusIconMap;
    private static final double adjustPointLatitude = 0.11d;
    private static final double adjustPointLongitude = 0.13d;

    private static final double reallyCloseDistance = 0.01d;

    public static MapUtil getInstance() {
        return sharedInstance;
    }

    private MapUtil() {
        super();
        createVehicleStatusIconMap();
    }

    /**
     * Looks up a static field of R.drawable whose name equals the status, so "ic_status_fast_90"
     * resolves to that drawable's id. A null or unknown name throws inside the try, is logged, and
     * yields the ignition-off icon. The instance's table is not consulted.
     */
    public static int getStatusIcon(String status) {
        int iconRes = R.drawable.ic_ign_status_off;

        try {
            iconRes = R.drawable.class.getField(status).getInt(null);
        } catch (Exception e) {
            Log.e(MapUtil.class.getName(), "No status icon for " + status);
            iconRes = R.drawable.ic_ign_status_off;
        }
        return iconRes;
    }

    /**
     * Called from the constructor; each band's headings run from 0 to 315 in steps of 45, matching
     * the numeric suffix of every key.
     */
    private void createVehicleStatusIconMap() {
        vehicleStatusIconMap = new HashMap<String, Integer>();

        vehicleStatusIconMap.put("ic_ign_status_off", R.drawable.ic_ign_status_off);
        vehicleStatusIconMap.put("ic_ign_status_on", R.drawable.ic_ign_status_on);
        vehicleStatusIconMap.put("ic_ign_status_stop", R.drawable.ic_ign_status_stop);
        /**
         * SLOW
         */
        // 0
        vehicleStatusIconMap.put("ic_status_slow_0", R.drawable.ic_status_slow_0);
        // 45
        vehicleStatusIconMap.put("ic_status_slow_45", R.drawable.ic_status_slow_45);
        // 90
        vehicleStatusIconMap.put("ic_status_slow_90", R.drawable.ic_status_slow_90);

        vehicleStatusIconMap.put("ic_status_slow_135", R.drawable.ic_status_slow_135);

        vehicleStatusIconMap.put("ic_status_slow_180", R.drawable.ic_status_slow_180);

        vehicleStatusIconMap.put("ic_status_slow_225", R.drawable.ic_status_slow_225);

        vehicleStatusIconMap.put("ic_status_slow_270", R.drawable.ic_status_slow_270);

        vehicleStatusIconMap.put("ic_status_slow_315", R.drawable.ic_status_slow_315);

        /**
         * MED
         */
        // 0
        vehicleStatusIconMap.put("ic_status_med_0", R.drawable.ic_status_med_0);
        // 45
        vehicleStatusIconMap.put("ic_status_med_45", R.drawable.ic_status_med_45);
        // 90
        vehicleStatusIconMap.put("ic_status_med_90", R.drawable.ic_status_med_90);

        vehicleStatusIconMap.put("ic_status_med_135", R.drawable.ic_status_med_135);

        vehicleStatusIconMap.put("ic_status_med_180", R.drawable.ic_status_med_180);

        vehicleStatusIconMap.put("ic_status_med_225", R.drawable.ic_status_med_225);

        vehicleStatusIconMap.put("ic_status_med_270", R.drawable.ic_status_med_270);

        vehicleStatusIconMap.put("ic_status_med_315", R.drawable.ic_status_med_315);

        /**
         * FAST
         */
        // 0
        vehicleStatusIconMap.put("ic_status_fast_0", R.drawable.ic_status_fast_0);
        // 45
        vehicleStatusIconMap.put("ic_status_fast_45", R.drawable.ic_status_fast_45);
        // 90
        vehicleStatusIconMap.put("ic_status_fast_90", R.drawable.ic_status_fast_90);

        vehicleStatusIconMap.put("ic_status_fast_135", R.drawable.ic_status_fast_135);

        vehicleStatusIconMap.put("ic_status_fast_180", R.drawable.ic_status_fast_180);

        vehicleStatusIconMap.put("ic_status_fast_225", R.drawable.ic_status_fast_225);

        vehicleStatusIconMap.put("ic_status_fast_270", R.drawable.ic_status_fast_270);

        vehicleStatusIconMap.put("ic_status_fast_315", R.drawable.ic_status_fast_315);

        /**
         * VFAST
         */
        // 0
        vehicleStatusIconMap.put("ic_status_vfast_0", R.drawable.ic_status_vfast_0);
        // 45
        vehicleStatusIconMap.put("ic_status_vfast_45", R.drawable.ic_status_vfast_45);
        // 90
        vehicleStatusIconMap.put("ic_status_vfast_90", R.drawable.ic_status_vfast_90);

        vehicleStatusIconMap.put("ic_status_vfast_135", R.drawable.ic_status_vfast_135);

        vehicleStatusIconMap.put("ic_status_vfast_180", R.drawable.ic_status_vfast_180);

        vehicleStatusIconMap.put("ic_status_vfast_225", R.drawable.ic_status_vfast_225);

        vehicleStatusIconMap.put("ic_status_vfast_270", R.drawable.ic_status_vfast_270);

        vehicleStatusIconMap.put("ic_status_vfast_315", R.drawable.ic_status_vfast_315);

    }

    public Envelope calculateEnvelopeFromPointsList(List<Point> pointsList,
            Resources resources, Display display) {
        // The bounds start at opposite extremes so the first point replaces all four. With an
        // empty list nothing replaces them, leaving xmin above xmax before padding.
        double xmin = 9.9999999E7;
        double ymin = 9.9999999E7;
        double xmax = -9.9999999E7;
        double ymax = -9.9999999E7;

        for (Point point : pointsList) {
            if (point.getX() < xmin) {
                xmin = point.getX();
            }
            if (point.getY() < ymin) {
                ymin = point.getY();
            }
            if (point.getX() > xmax) {
                xmax = point.getX();
            }
            if (point.getY() > ymax) {
                ymax = point.getY();
            }
        }

        // Margins come from string resources parsed as doubles; text that is not a number throws
        // NumberFormatException out of this method. The longitude margin widens x and the latitude
        // margin widens y, e.g. points with x from 18.4 to 18.6 and a margin of 0.05 give x from
        // 18.35 to 18.65.
        double longAdjust =
                Double.parseDouble(resources
                        .getString(za.co.jalravia.R.string.single_vehicle_longitude_adjustment_double));
        double latAdjust =
                Double.parseDouble(resources
                        .getString(za.co.jalravia.R.string.single_vehicle_latitude_adjustment_double));

        xmin -= longAdjust;
        xmax += longAdjust;
        ymin -= latAdjust;
        ymax += latAdjust;

        Envelope envelope = new Envelope(xmin, ymin, xmax, ymax);
        // reaspect stretches the envelope to the display's width-to-height ratio, so the whole
        // padded box fits on screen.
        envelope.reaspect(display.getWidth(), display.getHeight());
        return envelope;
    }

    /**
     * One point per vehicle, in array order, taken from the vehicle's current status.
     */
    public ArrayList<Point> getPointsListFromVehicleslist(Vehicle[] vehicles) {
        ArrayList<Point> pointsList = new ArrayList<Point>();
        for (Vehicle vehicle : vehicles) {
            pointsList.add(vehicle.getCurrentStatus().getAgsPoint());
        }
        return pointsList;
    }

    /**
     * One point per playback position, in array order, through PlaybackPosition's static
     * converter.
     */
    public ArrayList<Point> getPointsListFromPlaybackPositions(PlaybackPosition[] playbackPoints) {
        ArrayList<Point> pointsList = new ArrayList<Point>();
        for (PlaybackPosition playbackPosition : playbackPoints) {
            pointsList.add(PlaybackPosition.getAGSPoint(playbackPosition));
        }
        return pointsList;
    }
}
