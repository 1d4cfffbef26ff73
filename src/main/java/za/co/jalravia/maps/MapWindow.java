/*
 * Shows a set of tracked vehicles on an ArcGIS map and moves between four modes: plain vehicle
 * view, following one vehicle with live updates, finding a vehicle relative to the user's own
 * position, and replaying a vehicle's recorded positions. onResume adds the tiled base layer and
 * registers one broadcast receiver. The map status listener then builds the vehicles graphics
 * layer, fits the extent and wires tap handling as each layer finishes loading. Playback runs
 * through broadcasts: the date/time dialog announces a selection, a web call fetches positions,
 * and a second broadcast draws them and hands them to PlaybackRunnable. Mode and retained map
 * state live on shared VIEWMODE enum constants.
 */
package za.co.jalravia.maps;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.esri.android.map.Callout;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.Layer;
import com.esri.android.map.LocationDisplayManager;
import com.esri.android.map.MapView;
import com.esri.android.map.ags.ArcGISTiledMapServiceLayer;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polyline;
import com.esri.core.map.Graphic;
import com.esri.core.renderer.SimpleRenderer;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.Symbol;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.jalravia.R;
import za.co.jalravia.TrackerApplication;
import za.co.jalravia.config.ArrayOfUserAccess;
import za.co.jalravia.domains.ArrayOfPlaybackPositions;
import za.co.jalravia.domains.ArrayOfVehicles;
import za.co.jalravia.domains.PlaybackPosition;
import za.co.jalravia.domains.UserAccess;
import za.co.jalravia.domains.Vehicle;
import za.co.jalravia.services.MobiService;
import za.co.jalravia.services.RestClient;
import za.co.jalravia.services.WebServiceResponse;
import za.co.jalravia.ui.BaseActivity;
import za.co.jalravia.ui.VehicleDetailsWindow;
import za.co.jalravia.ui.adapters.ObjectArrayAdapter;
import za.co.jalravia.utils.AppSettings;
import za.co.jalravia.utils.DateUtil;
import za.co.jalravia.utils.JSONUtil;
import za.co.jalravia.utils.MapUtil;

/**
 * The activity is the callback target for the PlaybackRunnable and FollowRunnable singletons.
 * Every call into them passes this instance, and the annotated overrides further down are what
 * they call back to redraw positions and toggle toolbar buttons.
 */
public class MapWindow extends BaseActivity implements PlaybackRunnable.PlaybackEventListener, FollowRunnable.FollowEventListener{

    /**
     * Bundle key used to hand the current Calendar (date or start time) or the duration index to
     * the picker dialogs through showDialog(int, Bundle).
     */
    private static final String DIALOG_BUNDLE_DATA = "DIALOG_BUNDLE_DATA";
    
    /**
     * Menu group ids. onOptionsItemSelected dispatches on these groups first because many items
     * share item id 0, and the last branch treats any remaining id 0 as a refresh request.
     */
    private static final int SUB_MENU_GROUP_MAP_LAYERS = 1;
    private static final int SUB_MENU_GROUP_STATUS_ICONS = 3;
    private static final int SUB_MENU_GROUP_LOCATE_VEHICLE = 2;

    /**
     * Base-layer entries taken from the user's access list in onResume. onCreateOptionsMenu adds
     * one checkable item per entry, using the entry label as the item title.
     */
    private List<UserAccess> mapLayers;
    
    /**
     * Fallback tiled services, used only when the user's access list has no layer for the
     * requested label. hybridUrl is picked when the label equals "hybrid" in any letter case, and
     * mapUrl otherwise.
     */
    private static final String mapUrl = "https://maps.fleetmaps.example/ArcGIS/rest/services/Consumer/Map/MapServer/";
    private static final String hybridUrl = "https://maps.fleetmaps.example/ArcGIS/rest/services/Consumer/Hybrid/MapServer/";
    
    /**
     * Intent extra holding a serializable List<Vehicle>. onCreate reads its size straight away, so
     * the extra must always be supplied.
     */
    public static final String INTENT_XTRAS_VEHICLES_LIST = "INTENT_XTRAS_VEHICLES_LIST";

    /**
     * When true, the window opens in FIND mode: the user's location is tracked and a line is drawn
     * to the selected vehicle.
     */
    public static final String INTENT_XTRA_FIND_BOOLEAN = "INTENT_XTRA_FIND_BOOLEAN";

    protected MapView map;
    protected Vehicle[] vehicles;
    /**
     * Created when the map reports INITIALIZED. It holds either one marker per vehicle or one
     * marker per playback position, told apart by an attribute keyed on the class name of Vehicle
     * or PlaybackPosition.
     */
    protected GraphicsLayer vehiclesLayer;
    /**
     * Only built by refreshVehiclesLayer in FIND mode. It carries the user's point and a line to
     * the selected vehicle, and is hidden while playback is shown.
     */
    protected GraphicsLayer locationLayer;
    /**
     * Set once a playback fetch returns at least one position, already sorted. Playback drawing,
     * the locate action and the icon-type switch all read it without a null check, so they rely on
     * playback having loaded.
     */
    protected ArrayOfPlaybackPositions arrayOfPlaybackPositions;

    /**
     * Toolbar visibility doubles as state. A visible following toolbar makes taps do nothing, and
     * either follow toolbar being visible suppresses the options menu and changes what Back does.
     */
    protected View followToolBar;
    protected View followingToolBar;
    protected View playbackToolbar;

    /**
     * Decides whether non-current playback positions get their status icon (STATUS) or the
     * location display's default symbol (MARKER).
     */
    protected PLAYBACK_ICON_TYPE playbackIconType;
    /**
     * One inflated callout content view, reused by every showCallout call. It is static, so each
     * onCreate replaces it for all instances.
     */
    protected static View calloutView;

    /**
     * Managed-dialog ids handled by onCreateDialog and onPrepareDialog. MAP_STATUS is the progress
     * dialog shown while layers load.
     */
    private static final int DIALOG_ID_MAP_STATUS = 5;
    private static final int DIALOG_ID_PLAYBACK_DATETIME = 1;
    private static final int DIALOG_ID_PLAYBACK_DATE_SELECTOR = 2;
    private static final int DIALOG_ID_PLAYBACK_TIME_SELECTOR = 3;
    private static final int DIALOG_ID_PLAYBACK_HOURS_SELECTOR = 4;
    
    /**
     * The vehicle that callouts, following, details and the FIND line refer to.
     * initialiseVehiclesLayer keeps it, as the vehicle of the same id, each time the layer is
     * rebuilt, and selects the first vehicle when none of them was selected.
     */
    private Vehicle selectedVehicle;
    protected VIEWMODE viewMode = VIEWMODE.VEHICLE;//default mode, we will update/handle if this is a FIND or a PLAYBACK viewmode
    /**
     * Held so the status listener can tell, after layers load, whether a callout was showing
     * before the restart.
     */
    private Bundle savedInstanceState;
    /** Set when a save paused a playing playback, so that onResume plays it on. */
    private boolean playbackWasPlaying;
    private ListView playbackDateTimePickerListView;
    /**
     * Exactly three rows when filled, and always read by position: 0 is the date Calendar, 1 the
     * start-time Calendar, 2 the Integer ordinal of an HourOption. It stays empty until the
     * date/time dialog is first prepared.
     */
    private List<Pair<String, Object>> playbackDateTimePickerData = new ArrayList<Pair<String, Object>>(3);
    /**
     * Pattern for the date row: weekday abbreviation, two-digit day, month abbreviation and
     * four-digit year.
     */
    private static final String DATETIME_PICKER_DATE_FORMAT = "EEE, dd MMM, yyyy";

    public static final String BROADCAST_INTENT_EXTRA_MAP_ERRMSG_STRING = "BROADCAST_INTENT_EXTRA_MAP_ERRMSG_STRING";
    /**
     * Sent when map initialisation or layer loading fails. The receiver registered in onResume
     * finishes the activity on it.
     */
    private static final String BROADCAST_ARCGIS_MAP_ERROR = "BROADCAST_ARCGIS_MAP_ERROR";
    private BroadcastReceiver broadcastReceiver;
    
    /**
     * Both broadcasts are sent and received by this activity. The first starts the positions
     * fetch, and the second draws the fetched positions and switches into playback.
     */
    private static final String BROADCAST_PLAYBACK_DATETIME_SELECTED = "BROADCAST_PLAYBACK_DATETIME_SELECTED";
    protected static final String BROADCAST_PLAYBACK_POSITIONS_LOADED = "BROADCAST_PLAYBACK_POSITIONS_LOADED";

    /**
     * Cached default symbol of the location display, fetched on the first location change and used
     * to draw the user's point.
     */
    private Symbol userLocationSymbol;
    /**
     * Last user point drawn. The location listener compares against it so that a repeated
     * identical fix does not redraw the layer or start another distance request.
     */
    private Point userLocation;

    /**
     * Keys for onSaveInstanceState/onRestoreInstanceState. The playback icon type is stored as its
     * enum ordinal, and the three picker values under their own keys.
     */
    public static final String SAVED_MAP_LAYER = "SAVED_MAP_LAYER";
    public static final String SAVED_PLAYBACK_ICON = "SAVED_PLAYBACK_ICON";
    public static final String SAVED_SELECTED_PLAYBACK_STARTDATE = "SAVED_SELECTED_PLAYBACK_STARTDATE";
    public static final String SAVED_SELECTED_PLAYBACK_STARTTIME = "SAVED_SELECTED_PLAYBACK_STARTTIME";
    public static final String SAVED_SELECTED_PLAYBACK_DURATION  = "SAVED_SELECTED_PLAYBACK_DURATION";
    public static final String SAVED_PLAYBACK_POSITIONS  = "SAVED_PLAYBACK_POSITIONS";
    public static final String SAVED_SELECTED_VEHICLE  = "SAVED_SELECTED_VEHICLE";
    public static final String SAVED_VIEWMODE  = "SAVED_VIEWMODE";
    public static final String SAVED_CALLOUT_IS_VISIBLE_BOOL = "SAVED_CALLOUT_IS_VISIBLE_BOOL";
    public static final String SAVED_PLAYBACK_PLAYING_BOOL = "SAVED_PLAYBACK_PLAYING_BOOL";

    /**
     * Label of the current base layer, resolved against the user's access list. "Map" selects the
     * black north arrow and any other label the yellow one.
     */
    private String mapLayerLabel;

      /**
       * Fills a picker row by matching the row label against string resources. The date uses the
       * date pattern, the start time "h:mmaa" (for example 9:05AM), and the duration the
       * HourOption label.
       */
      private ObjectArrayAdapter.ObjectMapper<Pair<String, Object>, ViewGroup> playbackDateTimePickerListMapper = new ObjectArrayAdapter.ObjectMapper<Pair<String, Object>, ViewGroup>(){

          public void map(ViewGroup view, Pair<String, Object> data) {
              ((TextView)view.findViewById(R.id.playback_dlg_list_item_label)).setText(data.first);//format label
            
              if( getText(R.string.date).equals(data.first) )
              {
                  ((TextView)view.findViewById(R.id.playback_dlg_list_item_value)).setText( DateFormat.format(DATETIME_PICKER_DATE_FORMAT, (Calendar)data.second) );
              }
              else if( getText(R.string.start_time).equals(data.first) )
              {
                  ((TextView)view.findViewById(R.id.playback_dlg_list_item_value)).setText( DateFormat.format("h:mmaa", (Calendar)data.second) );
              }
              else if( getText(R.string.duration).equals(data.first) )
              {
                  ((TextView)view.findViewById(R.id.playback_dlg_list_item_value)).setText( HourOption.atOrdinal((Integer)data.second).toString() );
              }
          }
          
      };
      
      public enum PLAYBACK_ICON_TYPE {STATUS,MARKER};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreateNoWindowTitle(savedInstanceState);
        Intent intent = getIntent();
        
        setContentView(getContentView());
        
        map = (MapView) findViewById(R.id.map);
        followToolBar = findViewById(R.id.map_toolbar_follow_row);
        followingToolBar = findViewById(R.id.map_toolbar_following_row);
        playbackToolbar = findViewById(R.id.map_toolbar_playback_row);
        
        // A missing preference falls back to the STATUS label, so the default is STATUS. Any
        // stored value other than that label gives MARKER.
        playbackIconType = new AppSettings(this).getPlaybackStatusIconPreference(getText(R.string.menu_playback_icon_type_STATUS_label).toString())
                                                .equals(getText(R.string.menu_playback_icon_type_STATUS_label))?PLAYBACK_ICON_TYPE.STATUS
                                                                                                              :PLAYBACK_ICON_TYPE.MARKER;
        
        // If a Bundle survived the configuration change, its selected vehicle is taken before the
        // intent is read, so the FIND default below does not override it.
        Bundle instance = (Bundle) super.getLastNonConfigurationInstance();
        if (instance!=null) 
            selectedVehicle = (Vehicle) instance.getSerializable( SAVED_SELECTED_VEHICLE);

        // Only VEHICLE or FIND can come from the intent. FOLLOW and PLAYBACK are reached later
        // through the UI or brought back by onRestoreInstanceState.
        viewMode = intent.getBooleanExtra(INTENT_XTRA_FIND_BOOLEAN, false)?VIEWMODE.FIND:VIEWMODE.VEHICLE;
        // The list is copied into an array. refreshVehicleList later replaces entries in place,
        // matched by id.
        List<Vehicle> list = (List<Vehicle>) this.getIntent().getSerializableExtra(INTENT_XTRAS_VEHICLES_LIST);
        vehicles = new Vehicle[list.size()];
        vehicles = list.toArray(vehicles);
        
        //In 'finder' mode with a single vehicle, select it if none has been passed
        if( viewMode == VIEWMODE.FIND && vehicles.length==1 && selectedVehicle == null)
            selectedVehicle = vehicles[0];

        // The playback button is visible only when exactly one vehicle was passed in. The playback
        // fetch always uses vehicles[0].
        followToolBar.findViewById(R.id.map_toolbar_playback_bn).setVisibility(
                vehicles.length == 1 ? View.VISIBLE : View.GONE);//playback button only works for one vehicle at a time
        
        // Inflated with no parent because the Callout owns it when shown.
        calloutView = getLayoutInflater().inflate(R.layout.map_callout_layout, null);
        
        
    }

    /**
     * map_window by default, sub classes can overwrite this to apply a different layout
     * @return
     */
    protected int getContentView()
    {
        return R.layout.map_window;
    }

    protected boolean mustBeFullScreen() {
        return true;
    }

    /**
     * pause the map
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Most state is saved only once the map has loaded. Before that, only the view mode and
        // its retained map state are written.
        super.onSaveInstanceState(outState);
        if( map.isLoaded() )
        {
            // The map is paused here, and onResume or onRestoreInstanceState unpauses it.
            map.pause();
            
            // The callout flag lets the status listener reshow the vehicle or playback callout
            // once the layers load again.
            outState.putBoolean(SAVED_CALLOUT_IS_VISIBLE_BOOL, map.getCallout().isShowing());
            outState.putSerializable(SAVED_SELECTED_VEHICLE, selectedVehicle);
            outState.putString(SAVED_MAP_LAYER, mapLayerLabel);
            // Positions are saved only in PLAYBACK, which is the only mode that redraws them on
            // reload.
            if( viewMode.equals(VIEWMODE.PLAYBACK) )
                outState.putSerializable(SAVED_PLAYBACK_POSITIONS, arrayOfPlaybackPositions);
            
            // Saved as an ordinal and matched back by a loop over PLAYBACK_ICON_TYPE.values() on
            // restore.
            outState.putInt(SAVED_PLAYBACK_ICON, playbackIconType.ordinal());
            
            // All three picker values are saved only when the list has its full three rows.
            // Restore rebuilds the list only when all three come back.
            if( playbackDateTimePickerData!=null && playbackDateTimePickerData.size() == 3 )
            {
                outState.putSerializable(SAVED_SELECTED_PLAYBACK_STARTDATE, (Serializable)playbackDateTimePickerData.get(0).second);
                outState.putSerializable(SAVED_SELECTED_PLAYBACK_STARTTIME, (Serializable)playbackDateTimePickerData.get(1).second);
                outState.putSerializable(SAVED_SELECTED_PLAYBACK_DURATION, (Serializable)playbackDateTimePickerData.get(2).second);
            }
        }
        try
        {
            // Enum serialization writes only the constant's name, so retainedState is not actually
            // inside the Bundle. It survives only because the same VIEWMODE constant is still
            // loaded in the process. Any failure here is swallowed.
            viewMode.retainedState = map.retainState();
            outState.putSerializable(SAVED_VIEWMODE, viewMode);
        } catch(Exception e){}
        
        // Both singletons are paused on every save and resumed in onResume, a playback only when
        // it was playing, with this or the new activity instance as listener.
        playbackWasPlaying = PlaybackRunnable.getInstance().getCurrentState().equals(PlaybackRunnable.STATE.PLAYING);
        outState.putBoolean(SAVED_PLAYBACK_PLAYING_BOOL, playbackWasPlaying);
        FollowRunnable.getInstance().pause();
        PlaybackRunnable.getInstance().pause(this);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if( savedInstanceState != null )
        {
            this.savedInstanceState = savedInstanceState;//kept so the map status listener can restore the callout once the layers are loaded
            
            // Positions may be null here when the saved mode was not PLAYBACK.
            selectedVehicle = (Vehicle) savedInstanceState.getSerializable(SAVED_SELECTED_VEHICLE);
            arrayOfPlaybackPositions = (ArrayOfPlaybackPositions) savedInstanceState.getSerializable(SAVED_PLAYBACK_POSITIONS);
            
            mapLayerLabel = savedInstanceState.getString(SAVED_MAP_LAYER);
            
            Calendar date = (Calendar) savedInstanceState.getSerializable(SAVED_SELECTED_PLAYBACK_STARTDATE);
            Calendar startTime = (Calendar) savedInstanceState.getSerializable(SAVED_SELECTED_PLAYBACK_STARTTIME);
            Integer duration = (Integer) savedInstanceState.getSerializable(SAVED_SELECTED_PLAYBACK_DURATION);
            
            // A fresh list is left empty unless all three values were saved. onPrepareDialog then
            // refills it with defaults the next time the picker opens.
            playbackDateTimePickerData = new ArrayList<Pair<String, Object>>(3);
            if( date != null && startTime != null && duration != null )
            {
                playbackDateTimePickerData.add( 0, new Pair<String, Object>(this.getText(R.string.date).toString(),date));
                playbackDateTimePickerData.add( 1, new Pair<String, Object>(this.getText(R.string.start_time).toString(),startTime));
                playbackDateTimePickerData.add( 2, new Pair<String, Object>(this.getText(R.string.duration).toString(),duration));
            }
            // Returns the same enum constant, which still carries previousViewMode and
            // retainedState from before the restart.
            viewMode = (VIEWMODE) savedInstanceState.getSerializable(SAVED_VIEWMODE);
            // Picks the constant whose ordinal was saved. If the key is missing, the current
            // type's ordinal is the default, so the type does not change.
            for( PLAYBACK_ICON_TYPE t : PLAYBACK_ICON_TYPE.values())
            {
                if( t.ordinal() == savedInstanceState.getInt(SAVED_PLAYBACK_ICON, playbackIconType.ordinal()))
                {
                    playbackIconType = t;
                    break;
                }
            }
            playbackWasPlaying = savedInstanceState.getBoolean(SAVED_PLAYBACK_PLAYING_BOOL);
            map.unpause();
        }
    }

    /**
     * Register the broadcast receiver, load the base map layer and resume the map
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        
        //Listen for connectivity changes and playback/map events
        IntentFilter iFilter = new IntentFilter(BROADCAST_PLAYBACK_DATETIME_SELECTED);
        iFilter.addAction(BROADCAST_PLAYBACK_POSITIONS_LOADED);
        iFilter.addAction(BROADCAST_ARCGIS_MAP_ERROR);
        
        // The receiver is stored in the field as it is created so onPause can unregister this
        // exact instance. It hears the app's own actions in the app alone, and connectivity
        // changes from the system.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver = new BroadcastReceiver(){
            // Remembers a previous loss of connectivity, so the map is reloaded only on a
            // reconnect that follows a disconnect, not on every connected broadcast.
            private boolean isOnline = true;
            
            public void onReceive(Context context, Intent intent) {
                if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) 
                {
                    // EXTRA_NO_CONNECTIVITY is true when the device has no network. It then shows
                    // the no-internet error and marks the window offline.
                    boolean isDisconnected = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                    Log.i("Tracker", "MapWindow::onResume()->Is Disconnected " + isDisconnected);
                    
                    if (isDisconnected) 
                    {
                        isOnline = false;
                        displayError(R.string.error_no_internet);
                    }else {
                        if( !isOnline )
                        {
                            try
                            {
                              //force the map to refresh if unavailable when connection was not available
                              // Hides the old base layer and inserts a freshly built one for the
                              // same label at index 0, below the graphics layers, with the built-in
                              // service for a label that has no access entry. Any failure is
                              // ignored.
                              changeMapLayer(mapLayerLabel);
                            }catch(Exception e){};
                        }
                        isOnline = true;
                    }
                }else if( BROADCAST_PLAYBACK_DATETIME_SELECTED.equals(intent.getAction()) )
                {
                    // UiWebServiceTask runs call() against the service and passes the JSON result
                    // to the matching onSuccess overload. Playback positions arrive as an array.
                    new UiWebServiceTask(R.string.loading)
                    {

                        @Override
                        protected WebServiceResponse call(MobiService mobiService) {
                            // The duration row holds an HourOption ordinal. The end time is the
                            // start plus that many hours; for example, ordinal 4 from midnight
                            // gives the next midnight, 24 hours later.
                            int hoursItemIdx = (Integer)playbackDateTimePickerData.get(2).second;
                            Calendar start = (Calendar) playbackDateTimePickerData.get(0).second;
                            // The start Calendar is cloned so adding the duration does not change
                            // the stored picker row.
                            Calendar end = (Calendar) start.clone();
                            end.add(Calendar.HOUR, HourOption.atOrdinal(hoursItemIdx).getValue());
                            return mobiService.getUnitPlayBack(getLoginAuthToken(), vehicles[0].id, 
                                                               new java.util.Date(start.getTimeInMillis()), new java.util.Date(end.getTimeInMillis()));
                        }

                        @Override
                        protected void onSuccess(JSONObject json) {}
                        
                        @Override
                        protected void onSuccess(JSONArray json){
                            // The positions are sorted by their natural ordering before being
                            // kept, so playback steps through them in that order.
                            ArrayOfPlaybackPositions array = new ArrayOfPlaybackPositions();
                            JSONUtil.marshal(json, array);
                            if( array.positions.length > 0 )
                            {
                                Arrays.sort(array.positions);
                                // The positions field is set before the broadcast goes out,
                                // because the receiver for the loaded broadcast reads it.
                                Intent intent = new Intent(BROADCAST_PLAYBACK_POSITIONS_LOADED);
                                arrayOfPlaybackPositions = array;
                                LocalBroadcastManager.getInstance(MapWindow.this).sendBroadcast(intent);
                            }else
                                Toast.makeText(MapWindow.this, getText(R.string.mapwindow_err_playback_no_trips), Toast.LENGTH_LONG).show();
                        }
                        
                    }.execute();
                }else if( BROADCAST_PLAYBACK_POSITIONS_LOADED.equals(intent.getAction()) )
                {
                    playbackToolbar.setVisibility(View.VISIBLE);
                    followToolBar.setVisibility(View.GONE);
                    
                    Log.d("Tracker", "Map::onResume() BROADCAST_PLAYBACK_POSITIONS_LOADED {playbackIconType=" + playbackIconType + "}");
                    // The returned points are all the playback positions. The extent is fitted to
                    // them so the whole trip is visible at once.
                    List<Point> markerPoints = showVehiclePositions(arrayOfPlaybackPositions.positions, playbackIconType.equals(PLAYBACK_ICON_TYPE.STATUS) );

                    map.setExtent(MapUtil.getInstance().calculateEnvelopeFromPointsList(markerPoints, getResources(), getWindowManager().getDefaultDisplay()), 
                                              8);

                    // The current mode is stored on the PLAYBACK constant so Back can return to
                    // it. Coming from PLAYBACK itself would make PLAYBACK its own previous mode.
                    VIEWMODE previousViewMode = viewMode;
                    viewMode = VIEWMODE.PLAYBACK;
                    viewMode.previousViewMode = previousViewMode;
                    Log.d("Tracker", "Map::onResume() BROADCAST_PLAYBACK_POSITIONS_LOADED {state=" + viewMode + ",prevState=" + previousViewMode + "}" );
                    //Disable location layer
                    if( previousViewMode.equals(VIEWMODE.FIND) )
                        locationLayer.setVisible(false);
                    // Hands the sorted positions to the runnable. From then on it reports the
                    // current position through showPlaybackPosition and the playback state
                    // callbacks.
                    PlaybackRunnable.getInstance().initialise(MapWindow.this, arrayOfPlaybackPositions);
                }else if( BROADCAST_ARCGIS_MAP_ERROR.equals(intent.getAction()) )
                {
                    MapWindow.this.finish();
                }
                
            };
        }, iFilter);
        registerReceiver(broadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        
        //Create ArcGIS Maps server refs
        ArrayOfUserAccess userAccess = null;
        try {
            userAccess = super.getUserAccess();
        } catch (Exception e) {
        }
        
        mapLayers = userAccess.getMapLayers();
        // The base layer is added only before the map first loads. On later resumes the existing
        // layers are kept and the map is only unpaused.
        if(!map.isLoaded()) 
        {
            // With no saved label, the user's default layer is used. Without one, the label falls
            // back to "Map" and the built-in map service.
            if( mapLayerLabel == null )//First time loading map, no saved attrs
            {
                UserAccess defaultMapLayer = userAccess.getDefaultMapLayer();
                if( defaultMapLayer == null )
                {
                    mapLayerLabel = "Map";
                    map.addLayer(new ArcGISTiledMapServiceLayer(mapUrl));
                }else
                {
                    mapLayerLabel = defaultMapLayer.label;
                    map.addLayer(new ArcGISTiledMapServiceLayer(defaultMapLayer.detail));
                }
            }else
            {
                // A restored label is looked up again in the access list. If it is no longer
                // there, the built-in hybrid or map service is chosen by name.
                UserAccess mapLayer = userAccess.getMapLayer(mapLayerLabel);
                if( mapLayer != null )
                    map.addLayer(new ArcGISTiledMapServiceLayer(mapLayer.detail));
                else
                {
                    if(mapLayerLabel.equalsIgnoreCase("hybrid"))
                        map.addLayer(new ArcGISTiledMapServiceLayer(hybridUrl));
                    else
                        map.addLayer(new ArcGISTiledMapServiceLayer(mapUrl));
                }
            }
            // Creating the listener also shows the loading dialog. The dialog is dismissed by the
            // first LAYER_LOADED or failure event.
            map.setOnStatusChangedListener(newOnStatusChangedListener());
        }
        if( map.isLoaded() ) 
            map.unpause();
        // Goes on with what onPause and onSaveInstanceState stopped: the location display of FIND,
        // and the follow and playback singletons, re-attached to this instance so that their
        // callbacks reach the live views.
        if( map.isLoaded() && viewMode.equals(VIEWMODE.FIND) )
            map.getLocationDisplayManager().start();
        FollowRunnable.getInstance().resume(MapWindow.this);
        if( playbackWasPlaying )
            PlaybackRunnable.getInstance().resume(MapWindow.this);
        playbackWasPlaying = false;
    }


    /**
     * Pause the map
     */
    @Override
    public void onPause()
    {
        super.onPause();
        
        // Balances the registration done in every onResume.
        if( broadcastReceiver != null )
        {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
            unregisterReceiver(broadcastReceiver);
        }
        
        // The location display is stopped, and the map paused, only when the display was started,
        // which happens in FIND mode.
        if( map.isLoaded() && map.getLocationDisplayManager().isStarted() )
        {
            map.getLocationDisplayManager().stop();
            map.pause();
        }
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        
        // Map and layers are released only when the activity is finishing, not when it stops for a
        // configuration change or goes to the background.
        if( super.isFinishing() )
        {
            map.removeAll();//this clears the layers
            map.recycle();
            
            if( vehiclesLayer !=null )
            {
                vehiclesLayer.removeAll();
                vehiclesLayer.recycle();
            }
            if( locationLayer!=null )
            {
                locationLayer.removeAll();
                locationLayer.recycle();
            }
        }
    }
    
    @Override
    protected void onDestroy()
    {
        // Enum constants outlive the activity, so the default mode's fields are cleared here to
        // keep a later window from starting with this one's previous mode or map state. A window
        // recreated for a configuration change keeps them.
        if( !isChangingConfigurations() )
        {
            VIEWMODE.VEHICLE.previousViewMode = null;
            VIEWMODE.VEHICLE.retainedState = null;
        }
        super.onDestroy();
    }

    /**
     * Requires vehiclesLayer to exist, which it does after INITIALIZED. It recycles the bitmap of
     * every current marker and empties the layer, then adds one marker per vehicle. The selected
     * vehicle stays selected, else the first vehicle in the array becomes selectedVehicle.
     */
    protected GraphicsLayer initialiseVehiclesLayer(Vehicle[] vehicles2Display) 
    {
        //First clean up any references to graphics that are being replaced
        Drawable drawable;
        int[] guids = vehiclesLayer.getGraphicIDs();
        if( guids!=null && guids.length>0 )
        {
            for( int guid: guids )
            {
                drawable = ((PictureMarkerSymbol)vehiclesLayer.getGraphic(guid).getSymbol()).getDrawable();
                ((BitmapDrawable)drawable).getBitmap().recycle();
            }
            vehiclesLayer.removeAll();
        }
        
        Graphic[] graphics = null;
        Vehicle selected = selectedVehicle;
        if(vehicles2Display != null && vehicles2Display.length > 0) {
            graphics = new Graphic[vehicles2Display.length];
          for(int i = 0; i < vehicles2Display.length; i++) {
            graphics[i] = createGraphic(vehicles2Display[i]);
            
            if(i == 0 || vehicles2Display[i].equals(selected)) //Keep the selected vehicle, else set first in list to be selected
                selectedVehicle = vehicles2Display[i];
            
          }
        }
        if(graphics != null)
          vehiclesLayer.addGraphics(graphics);
        return vehiclesLayer;
    }
    
    /**
     * Each marker carries the vehicle's registration number under the Vehicle class name. Taps and
     * follow updates use it to find the vehicle again.
     */
    private Graphic createGraphic(Vehicle vehicle){
        final Map<String, Object> properties = new HashMap<String, Object>();
        properties.put(Vehicle.class.getName(), vehicle.registrationNumber);

        // The icon depends on the vehicle's current status. A new BitmapDrawable is built per
        // marker so later recycling handles each marker's symbol on its own.
        Drawable img = getResources().getDrawable(vehicle.getCurrentStatus().getStatusIconId());
        //Create a new bitmap drawable instance for each marker
        Bitmap bmp = ((BitmapDrawable)img).getBitmap();
        Drawable scaledImg = new BitmapDrawable(Bitmap.createScaledBitmap(bmp.copy(bmp.getConfig(), false), img.getIntrinsicWidth(), img.getIntrinsicHeight(), true));
        return new Graphic(vehicle.getCurrentStatus().getAgsPoint(), new PictureMarkerSymbol(scaledImg), properties, 0);
    }
    /**
     * Marks a playback marker with its position number as a string. With showStatusIcon, it uses
     * iconToUse or the position's status icon, optionally drawn over a green halo. Otherwise it
     * uses the location display's default symbol.
     */
    protected Graphic createGraphic(PlaybackPosition playbackPos, boolean showStatusIcon, boolean showHalo, Drawable iconToUse){
        Graphic positionGraphic = null;
        final Map<String, Object> attribs = new HashMap<String, Object>();
        attribs.put(PlaybackPosition.class.getName(), Long.toString(playbackPos.position));
        
        if( showStatusIcon )
        {
            Drawable drawable;
            if( iconToUse == null )
                drawable = getResources().getDrawable(PlaybackPosition.getStatusIconId(playbackPos));
            else
                drawable = iconToUse;
            
            Bitmap bmp = ((BitmapDrawable)drawable).getBitmap();
            bmp = Bitmap.createScaledBitmap(bmp.copy(bmp.getConfig(), false), drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), true);
            PictureMarkerSymbol symbol = new PictureMarkerSymbol(new BitmapDrawable(bmp));
            
            if( showHalo )
            {
                //Draw the status icon centred on a green circle to mark the selected position
                int padding = 6;
                
                Bitmap circlebmp = Bitmap.createBitmap((int)symbol.getWidth()+padding, (int)symbol.getHeight()+padding, bmp.getConfig());
                Canvas canvas = new Canvas(circlebmp);
                Paint paint = new Paint();
                paint.setARGB(255, 0, 255, 0);
                paint.setAntiAlias(true);
                canvas.drawCircle(circlebmp.getWidth()/2, circlebmp.getHeight()/2, circlebmp.getWidth()/2, paint);
                
                float x = (circlebmp.getWidth()-symbol.getWidth())/2f;
                float y = (circlebmp.getHeight()-symbol.getHeight())/2f;
                
                // The original bitmap is scaled again to the symbol's size so it fits inside the
                // circle exactly.
                canvas.drawBitmap(Bitmap.createScaledBitmap(((BitmapDrawable)drawable).getBitmap(),(int)symbol.getWidth(),(int)symbol.getHeight(),true), x, y, null);
                
                BitmapDrawable combinedDrawable = new BitmapDrawable(getResources(), circlebmp);
                positionGraphic = new Graphic(PlaybackPosition.getAGSPoint(playbackPos), new PictureMarkerSymbol(combinedDrawable), attribs, 0);
            }else
                positionGraphic = new Graphic(PlaybackPosition.getAGSPoint(playbackPos), symbol , attribs, 0);
            
        }else
        {
            try
            {
                // If the location display cannot supply its default symbol, the exception is
                // swallowed and the method returns null.
                positionGraphic = new Graphic(PlaybackPosition.getAGSPoint(playbackPos), map.getLocationDisplayManager().getDefaultSymbol() , attribs, 0);
            }catch(Exception e){}
            
        }
        
        return positionGraphic;
    }
    

    /**
     * Create a new instance of the {@linkplain OnStatusChangedListener} that
     * ensures the availability of the map.
     */
    private OnStatusChangedListener newOnStatusChangedListener() {
        // The progress dialog is shown as soon as the listener is built, before any status
        // arrives.
        showDialog(DIALOG_ID_MAP_STATUS);
        return new OnStatusChangedListener() {
			private static final long serialVersionUID = 1L;

			@Override
            public void onStatusChanged(Object source, OnStatusChangedListener.STATUS status){
              Log.d("Tracker","NewMapWindow::onStatusChanged():{status=" + status.name() + "[" + status.getValue() + "],viewMode=" + viewMode +"}");
              
              
              // INITIALIZED comes before any LAYER_LOADED, so vehiclesLayer exists by the time the
              // handlers below use it.
              if(STATUS.INITIALIZED.equals(status)){
                  vehiclesLayer = new GraphicsLayer();
              } else if(STATUS.LAYER_LOADED.equals(status)) {
                    
                    // The base layer finished loading. The vehicles layer is added next, and its
                    // own LAYER_LOADED then arrives with vehiclesLayer as the source.
                    if( source instanceof ArcGISTiledMapServiceLayer )
                    {
                        dismissDialog(DIALOG_ID_MAP_STATUS);
                        if( "Map".equals(mapLayerLabel) )
                            ((ImageView)findViewById(R.id.map_direction_img)).setImageResource(R.drawable.ic_map_north_black);
                        else
                            ((ImageView)findViewById(R.id.map_direction_img)).setImageResource(R.drawable.ic_map_north_yellow);
                        // In PLAYBACK the existing positions are redrawn into the layer. Other
                        // modes rebuild vehicle markers through refreshVehiclesLayer, which also
                        // adds the location layer in FIND.
                        if( viewMode.equals(VIEWMODE.PLAYBACK) )
                        {
                            showVehiclePositions(arrayOfPlaybackPositions.positions, playbackIconType.equals(PLAYBACK_ICON_TYPE.STATUS));
                            map.addLayer(vehiclesLayer);
                        }else
                        {
                            // The rebuilt layer keeps the vehicle selected before itself, as
                            // restored in a recreated window with its latest details.
                            Vehicle selected = selectedVehicle;
                            refreshVehiclesLayer();
                            if( selected != null )
                                selectedVehicle = selected;
                        }
                    }else if( vehiclesLayer.equals(source) )
                    {
                        dismissDialog(DIALOG_ID_MAP_STATUS);
                        
                        ArrayList<Point> markerPoints;
                        if( viewMode.equals(VIEWMODE.PLAYBACK) )
                        {
                            markerPoints = MapUtil.getInstance().getPointsListFromPlaybackPositions(arrayOfPlaybackPositions.positions);
                        }else
                        {
                            markerPoints = MapUtil.getInstance().getPointsListFromVehicleslist(vehicles);
                        }
                            
                        // With no retained map state for this mode, the extent is fitted to all
                        // markers. Otherwise the saved extent from before the restart or playback
                        // is restored.
                        if( viewMode.retainedState == null )
                            map.setExtent(MapUtil.getInstance().calculateEnvelopeFromPointsList(markerPoints, getResources(), getWindowManager().getDefaultDisplay()), 
                                                      8);
                        else
                            map.restoreState(viewMode.retainedState);

                        // Taps are handled only from this point on, after the vehicles layer has
                        // loaded.
                        map.setOnSingleTapListener(newOnSingleTapListener());

                        // In FIND the location display starts with a listener that draws the user
                        // point and line. After 250 ms a new listener, whose first update zooms,
                        // is fed the current location so the view is set even if no change event
                        // arrives. Errors in that delayed call are ignored.
                        if( viewMode.equals(VIEWMODE.FIND) ) 
                        {
                            LocationDisplayManager locationService = map.getLocationDisplayManager(); 
                            locationService.setLocationListener(newLocationListener(locationService));
                            locationService.start();
                            new Handler().postDelayed(new Runnable() {
                                
                                public void run() {
                                    try
                                    {
                                        newLocationListener(locationService).onLocationChanged(locationService.getLocation());
                                    }catch( Exception e){}
                                }
                            }, 250);
                        }else if( viewMode.equals(VIEWMODE.VEHICLE) && savedInstanceState != null && 
                                  savedInstanceState.getBoolean(SAVED_CALLOUT_IS_VISIBLE_BOOL, false))
                        {
                            followToolBar.setVisibility(View.VISIBLE);
                            showCallout(selectedVehicle.getCurrentStatus().getAgsPoint(), selectedVehicle.registrationNumber, selectedVehicle.alias,true,false,true);
                        }else if( viewMode.equals(VIEWMODE.FOLLOW) )
                        {
                            // Restores the following toolbar text and callout after a restart.
                            // FollowRunnable itself was resumed in onResume.
                            followingToolBar.setVisibility(View.VISIBLE);
                            showCallout(selectedVehicle.getCurrentStatus().getAgsPoint(), selectedVehicle.registrationNumber, selectedVehicle.alias,true,false,true);
                            TextView txtFollowing = (TextView) followingToolBar.findViewById(R.id.map_toolbar_following_info_txt);
                            txtFollowing.setText( TextUtils.expandTemplate(getString(R.string.following_info_template), selectedVehicle.registrationNumber) );
                        }else if( viewMode.equals(VIEWMODE.PLAYBACK) )
                        {
                            playbackToolbar.setVisibility(View.VISIBLE);
                            if( PlaybackRunnable.getInstance().getCurrentState().equals(PlaybackRunnable.STATE.PLAYING) ){//Need to recover from re-initialisation, for example a map refresh
                                playbackStarted();
                            }else if(savedInstanceState != null && 
                                     savedInstanceState.getBoolean(SAVED_CALLOUT_IS_VISIBLE_BOOL, false))
                            {
                                // While paused, the callout for the runnable's current position is
                                // rebuilt from its time, first event and speed.
                                PlaybackPosition pbPosition = PlaybackRunnable.getInstance().getCurrentPosition();
                                showCallout(PlaybackPosition.getAGSPoint(pbPosition), 
                                            DateUtil.formatAsGMTSimple(pbPosition.rtcDateTime), 
                                            pbPosition.eventList[0]+" "+pbPosition.speed+" km/h",false,false,false);
                            }
                        }
                    }else if( !locationLayer.equals(source) )
                    {
                        Log.d("Tracker", "Some Layer initialised");
                    }
              } else if(STATUS.INITIALIZATION_FAILED.equals(status)){
                  Log.e("Tracker", "Map Initialisation Failed");
                  dismissDialog(DIALOG_ID_MAP_STATUS);
                  Intent intent = new Intent(BROADCAST_ARCGIS_MAP_ERROR);
                  intent.putExtra(BROADCAST_INTENT_EXTRA_MAP_ERRMSG_STRING, status.getError().getDescription());
                  setResult(99, intent);
                  LocalBroadcastManager.getInstance(MapWindow.this).sendBroadcast(intent);
              }else if( STATUS.LAYER_LOADING_FAILED.equals(status) )
              {
                  Log.e("Tracker", "Layer Initialisation Failed: " + status.getError().getDescription());
                  dismissDialog(DIALOG_ID_MAP_STATUS);
                  Intent intent = new Intent(BROADCAST_ARCGIS_MAP_ERROR);
                  intent.putExtra(BROADCAST_INTENT_EXTRA_MAP_ERRMSG_STRING, status.getError().getDescription());
                  setResult(99, intent);
                  LocalBroadcastManager.getInstance(MapWindow.this).sendBroadcast(intent);
                  
              }
              // The hook runs after every status event, whatever its type.
              statusChangedFollowup();
            }

        };
    }

    /*----------------------------------------*/
    protected void statusChangedFollowup() {
    }

    /*-------------------------------------------*/
    protected void refreshVehicleList()
    {
        // Fetches the full vehicle list and replaces entries of the current array with the same
        // id. Vehicles missing from the response keep their old data, and vehicles not already
        // shown are ignored. The layer is then rebuilt.
        new UiWebServiceTask(R.string.vehiclelist_progressbar)
        {

            @Override
            protected WebServiceResponse call(MobiService mobiService)
            {
                return mobiService.getListOfVehicles(getLoginAuthToken());
            }

            @Override
            protected void onSuccess(JSONObject json){}

            @Override
            protected void onSuccess(JSONArray json){
                ArrayOfVehicles av = new ArrayOfVehicles();
                JSONUtil.marshal(json, av);
                
                if(vehicles != null) {
                    for(int i = 0; i < vehicles.length; i++){
                        for( Vehicle newVehicle: av.vehicles){
                          if(vehicles[i].id == newVehicle.id){
                            vehicles[i] = newVehicle;
                            break;
                          }
                        }
                    }
                }
                refreshVehiclesLayer();
                setResult(101);
            }    
        }.execute();
    }
    
    /**
     * The layer at index 1 and the old location layer are hidden first, new layers are added, and
     * only then are the old ones recycled.
     */
    private void refreshVehiclesLayer(){
        
        ArcGISTiledMapServiceLayer oldMapLayer = null;
        if(map.getLayers().length > 1){
            oldMapLayer = ((ArcGISTiledMapServiceLayer)map.getLayer(1));
            oldMapLayer.setVisible(false);
        }
        GraphicsLayer oldLocationLayer = locationLayer;
        if( oldLocationLayer != null )
        {
            locationLayer.setVisible(false);
        }
        
        initialiseVehiclesLayer(vehicles);
        
        if( viewMode.equals(VIEWMODE.FIND) ){
            locationLayer = new GraphicsLayer();
            locationLayer.setRenderer(new SimpleRenderer(new SimpleLineSymbol(Color.BLUE, 5)));
            map.addLayers(new Layer[]{vehiclesLayer, locationLayer});
        }else
            map.addLayer(vehiclesLayer);
        
        if( oldMapLayer!=null )
        {
            oldMapLayer.recycle();
        }
        if( oldLocationLayer != null )
        {
            oldLocationLayer.recycle();
        }
    }

    /**
     * Taps are ignored while following. A tap first hides any callout, then hit-tests markers with
     * a square of twice the padding dimension around each marker's screen point. For example, a 20
     * px padding gives a 40x40 target.
     */
    private OnSingleTapListener newOnSingleTapListener() {
        return new OnSingleTapListener(){

            public void onSingleTap(float x, float y){
                if( followingToolBar.getVisibility() != View.VISIBLE )
                {
                    Callout callout = map.getCallout();
                    if( callout.isShowing() )
                        callout.hide();
                    
                    int[] guids = vehiclesLayer.getGraphicIDs();
                    int tapTargetPadding = getResources().getDimensionPixelSize(R.dimen.marker_tap_target_padding);
                    if( viewMode.equals(VIEWMODE.PLAYBACK) )
                    {
                        // While playback is running, taps on positions do nothing. When paused,
                        // the first hit position becomes the runnable's current position.
                        if( !PlaybackRunnable.getInstance().getCurrentState().equals(PlaybackRunnable.STATE.PLAYING ) )//if paused we can handle taps
                        {
                            RectF rect = new RectF();
                            for( int uid : guids )
                            {
                                final Graphic graphic = vehiclesLayer.getGraphic(uid);
                                Map<String, Object> attribs = graphic.getAttributes();
                                String strPosition = (String)attribs.get(PlaybackPosition.class.getName());
                                Point gPoint = map.toScreenPoint((Point)graphic.getGeometry());
                                rect.set((float)(gPoint.getX()-tapTargetPadding), (float)(gPoint.getY()-tapTargetPadding), 
                                         (float)(gPoint.getX()+tapTargetPadding), (float)(gPoint.getY()+tapTargetPadding));
                                if( rect.contains(x, y) )
                                {
                                    // The position attribute was stored with Long.toString and is
                                    // parsed back here as an int.
                                    int position = Integer.parseInt(strPosition);
                                    PlaybackRunnable.getInstance().setPosition(position, MapWindow.this);
                                    break;
                                }
                            }
                        }//end if(!PlaybackRunnable.getInstance().getCurrentState().equals(PlaybackRunnable.STATE.PLAYING))
                    }else
                    {
                        // In FIND the user's own point is tested before the vehicles. A hit
                        // centres on it and shows latitude, longitude and accuracy in metres, with
                        // an animated callout.
                        if( viewMode.equals(VIEWMODE.FIND) )
                        {
                            RectF rect = new RectF();
                            LocationDisplayManager locationService = map.getLocationDisplayManager();
                            Location location = locationService.getLocation();
                                Point locationPoint = locationService.getPoint();
                                locationPoint = map.toScreenPoint(locationPoint);
                                if( locationPoint != null )
                                {
                                    rect.set((float)(locationPoint.getX()-tapTargetPadding), (float)(locationPoint.getY()-tapTargetPadding), 
                                             (float)(locationPoint.getX()+tapTargetPadding), (float)(locationPoint.getY()+tapTargetPadding));
                                    if( rect.contains(x, y) )
                                    {
                                        map.centerAt(locationService.getPoint(), false);
                                        showCallout(locationService.getPoint(),getText(R.string.mapwindow_callout_u_r_here).toString(),
                                                    location.getLatitude()+", "+location.getLongitude()+"\nApprox. "+location.getAccuracy()+"m",false,true,false);
                                        return;
                                    }
                                }
                        }
                        RectF rect = new RectF();
                        if(guids != null){
                          for(int i = 0; i < guids.length; i++){
                              final Graphic graphic = vehiclesLayer.getGraphic(guids[i]);
                              Map<String, Object> attribs = graphic.getAttributes();
                              String vehicleReg = (String)attribs.get(Vehicle.class.getName());
                              // Markers whose registration no longer matches a vehicle in the
                              // array are skipped.
                              Vehicle vehicle = findVehicleByRegistrationNumber(vehicleReg);
                              if( vehicle != null ){
                                  Point gPoint = map.toScreenPoint((Point)graphic.getGeometry());
                                  rect.set((float)(gPoint.getX()-tapTargetPadding), (float)(gPoint.getY()-tapTargetPadding), 
                                           (float)(gPoint.getX()+tapTargetPadding), (float)(gPoint.getY()+tapTargetPadding));
                                  // A hit selects the vehicle, centres on it, calls the graphic
                                  // hook and shows its callout with the details button. The follow
                                  // toolbar then appears, and the method stops at the first hit.
                                  if( rect.contains(x, y) ){
                                      selectedVehicle = vehicle;
                                      map.centerAt(vehicle.getCurrentStatus().getAgsPoint(), false);
                                      changeVehicleGraphic(guids[i]);//track selected vehicle with callout
                                      showCallout(vehicle.getCurrentStatus().getAgsPoint(), vehicle.registrationNumber, vehicle.alias,true,false,true);
                                      followToolBar.setVisibility(View.VISIBLE);
                                      return;
                                  }
                              }
                          }
                        }
                        // A tap that hits no vehicle hides the follow toolbar.
                        followToolBar.setVisibility(View.GONE);
                        statusChangedFollowup();
                    }
                }
            }
        };
    }

    /*------------------------------------------------*/
    protected void changeVehicleGraphic(int uid){
    }

    /**
     * Inflate the menu items for use in the action bar
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The layer submenu gets one item per access entry, all with item id 0 and checkable as a
        // single-choice group. The group id separates them from the refresh item.
        Menu sub;
        sub = menu.addSubMenu(SUB_MENU_GROUP_MAP_LAYERS, R.string.menu_mapwindow_map_layer,0,R.string.menu_mapwindow_map_layer).setIcon(R.drawable.ic_menu_mapmode);
        for(int i = 0; i < mapLayers.size(); i++){
            sub.add(SUB_MENU_GROUP_MAP_LAYERS,0,i,mapLayers.get(i).label).setCheckable(true);
        }
        sub.setGroupCheckable(SUB_MENU_GROUP_MAP_LAYERS, true, true);
        
        sub = menu.addSubMenu(SUB_MENU_GROUP_STATUS_ICONS, R.string.menu_mapwindow_playback_icon_type,0,R.string.menu_mapwindow_playback_icon_type).setIcon(R.drawable.ic_menu_mylocation);
        // Two icon-type items are added under the status-icons group. onPrepareOptionsMenu checks
        // the one matching the stored preference.
        sub.add(SUB_MENU_GROUP_STATUS_ICONS,0,1,getText(R.string.menu_playback_icon_type_STATUS_label)).setCheckable(true);
        sub.add(SUB_MENU_GROUP_STATUS_ICONS,0,2,getText(R.string.menu_playback_icon_type_MARKER_label)).setCheckable(false);
        
        sub.setGroupCheckable(SUB_MENU_GROUP_STATUS_ICONS, true, true);
        
        // The refresh item is group 0, id 0. onOptionsItemSelected reaches it only after the group
        // checks, since the layer and locate items also use id 0.
        menu.add(0,MENU_ITEM_REFRESH,0,R.string.menu_vehicles_refresh).setIcon(R.drawable.ic_menu_refresh);
        
        //locate is only for 1 vehicle, cannot be a sub menu
        if(vehicles.length == 1 && !viewMode.equals(VIEWMODE.FIND)){
            menu.add(0,R.string.menu_locate_label,0,R.string.menu_locate_label).setIcon(R.drawable.ic_menu_goto);
        } else { //more than one or we are locating user
          if (viewMode.equals(VIEWMODE.VEHICLE)) {
            SubMenu locateSubMenu = menu.addSubMenu(0,R.string.menu_locate_label,0,R.string.menu_locate_label);
            locateSubMenu.setIcon(R.drawable.ic_menu_goto);

            for (Vehicle v: vehicles){
              locateSubMenu.add(SUB_MENU_GROUP_LOCATE_VEHICLE, 0, 0, v.registrationNumber);
            }
          } else if (viewMode.equals(VIEWMODE.FIND)) {
            SubMenu locateSubMenu = menu.addSubMenu(0,R.string.menu_locate_label,0,R.string.menu_locate_label);
            locateSubMenu.setIcon(R.drawable.ic_menu_goto);
            locateSubMenu.add(SUB_MENU_GROUP_LOCATE_VEHICLE, R.string.menu_locate_user_label, 1, R.string.menu_locate_user_label).setIcon(R.drawable.ic_menu_myplaces);
            locateSubMenu.add(SUB_MENU_GROUP_LOCATE_VEHICLE, 0, 2, selectedVehicle.registrationNumber).setIcon(R.drawable.callout_image);
          }
        }
        
        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * Handle UI
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false hides the menu while either follow toolbar is showing.
        if( followingToolBar.getVisibility()!=View.VISIBLE && followToolBar.getVisibility()!=View.VISIBLE )
        {
            // Items are found by the string resource id that was used as their item id when the
            // menu was built.
            MenuItem item = menu.findItem(R.string.menu_mapwindow_playback_icon_type);
            item.setVisible(viewMode.equals(VIEWMODE.PLAYBACK));

            //set up for playback
            if( viewMode.equals(VIEWMODE.PLAYBACK) )
            {
                item = menu.findItem(R.string.menu_locate_label);
                item.setVisible(viewMode.equals(VIEWMODE.PLAYBACK)?false:true);
                
                item = menu.findItem(R.string.menu_mapwindow_playback_icon_type);
                item.setVisible(viewMode.equals(VIEWMODE.PLAYBACK));
                Menu sub = item.getSubMenu();
                
                // The item whose title equals the stored preference is checked. The STATUS label
                // is the default when nothing is stored.
                String statusIconLabel = new AppSettings(this).getPlaybackStatusIconPreference(getText(R.string.menu_playback_icon_type_STATUS_label).toString());
                for (int i = 0; i < sub.size(); i++) {
                    item = sub.getItem(i);
                    if (item.getTitle().equals(statusIconLabel)) {
                        item.setChecked(true);
                    }
                }
                
            }
            
            //setup for all modes
            Menu mapLayerSubMenu =menu.findItem(R.string.menu_mapwindow_map_layer).getSubMenu();
            for (int i = 0; i < mapLayerSubMenu.size(); i++) {
                MenuItem mapLayerItem = mapLayerSubMenu.getItem(i);
                if (mapLayerItem.getTitle().equals(mapLayerLabel)) {
                    mapLayerItem.setChecked(true);
                }
            }
            return super.onPrepareOptionsMenu(menu);
        }else
            return false;
    }

    /**
     * Handle menu actions: switch base layer source, playback icon type, locate and refresh
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Picking the layer that is already checked does nothing. If changing layers throws, the
        // error is swallowed and the item falls through to the superclass handler.
        if(item.getGroupId() == SUB_MENU_GROUP_MAP_LAYERS && !item.hasSubMenu()) {
            try {
                if( !item.isChecked() )
                    changeMapLayer(item.getTitle().toString());
                return true;
            } catch(Exception e){}
        } else if(item.getGroupId() == SUB_MENU_GROUP_STATUS_ICONS && !item.hasSubMenu()) {
            // Re-picking the current icon type returns false. Otherwise the preference is saved
            // and all playback markers are redrawn, which needs loaded positions.
            if( item.isChecked() )
                return false;
            String statusIconsType = item.getTitle().toString();
            new AppSettings(this).setPlaybackStatusIconPreference(statusIconsType);
            
            if( getText(R.string.menu_playback_icon_type_STATUS_label).toString().equals(statusIconsType))
                playbackIconType = PLAYBACK_ICON_TYPE.STATUS;
            else if( getText(R.string.menu_playback_icon_type_MARKER_label).toString().equals(statusIconsType))
                playbackIconType = PLAYBACK_ICON_TYPE.MARKER;
            showVehiclePositions(arrayOfPlaybackPositions.positions, playbackIconType.equals(PLAYBACK_ICON_TYPE.STATUS) );
            return true;
        }else if(item.getGroupId() == SUB_MENU_GROUP_LOCATE_VEHICLE || item.getItemId() == R.string.menu_locate_label){
          // Centres on the user's point. The callout appears only if a Location fix exists.
          if (item.getGroupId() == SUB_MENU_GROUP_LOCATE_VEHICLE && item.getItemId() == R.string.menu_locate_user_label) {//user pos
            LocationDisplayManager locationService = map.getLocationDisplayManager();
            if( locationService != null ){
                map.centerAt(locationService.getPoint(), false);
                Location location = locationService.getLocation();
                if( location != null )
                    showCallout(locationService.getPoint(), getText(R.string.mapwindow_callout_u_r_here).toString(),
                                location.getLatitude()+", "+location.getLongitude()+"\nApprox. "+location.getAccuracy()+"m",false,true,false);
            }
          } else if (item.getGroupId() == SUB_MENU_GROUP_LOCATE_VEHICLE) {//vehicle
                // Submenu titles are registration numbers, so the title finds the vehicle.
                String vehicleReg = item.getTitle().toString();
                Vehicle vehicle2Locate = findVehicleByRegistrationNumber(vehicleReg);
                selectedVehicle = vehicle2Locate;//its callout's details button opens it

                map.centerAt(vehicle2Locate.getCurrentStatus().getAgsPoint(), false);
                showCallout(vehicle2Locate.getCurrentStatus().getAgsPoint(), vehicle2Locate.registrationNumber, vehicle2Locate.alias, true, false, true);
            }
            else if( !item.hasSubMenu() )
            {
                if( viewMode.equals(VIEWMODE.PLAYBACK) )
                {
                    List<Point> points = new ArrayList<Point>(arrayOfPlaybackPositions.positions.length);
                    for(PlaybackPosition position: arrayOfPlaybackPositions.positions)
                        points.add(PlaybackPosition.getAGSPoint(position));
                    map.setExtent(MapUtil.getInstance().calculateEnvelopeFromPointsList(points, getResources(), getWindowManager().getDefaultDisplay()), 
                                              8);
                }else
                    map.centerAt(vehicles[0].getCurrentStatus().getAgsPoint(), false);
            }
            return true;
        }else if(item.getItemId() == MENU_ITEM_REFRESH){
          try{
            Log.d("Map", "Map Refresh requested via menu");
            // Refresh reloads the current base layer first and then the vehicle list. Any
            // exception is logged.
            changeMapLayer(mapLayerLabel);
            Log.d("Map", "Map Refreshed, now refreshing the vehicles");
            refreshVehicleList();
          } catch(Exception e){
            Log.e("Map Reload Error!", "Something went wrong refreshing the map", e);
          }
          
          return true;
        }
        
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides and recycles the base layer at index 0, then adds the new one at index 0 so it stays
     * below the graphics layers. Label lookup falls back to the built-in services exactly as
     * onResume does. It throws when user access cannot be read.
     */
    protected void changeMapLayer(String title) throws Exception{
        mapLayerLabel = title.toString();
        
        ArcGISTiledMapServiceLayer mapLayer = (ArcGISTiledMapServiceLayer)map.getLayer(0);
        mapLayer.setVisible(false);
        mapLayer.recycle();
        Log.d("Map", "Adding refreshed map layer");
        UserAccess mapLayerUA = getUserAccess().getMapLayer(title);
        ArcGISTiledMapServiceLayer newMapLayer;
        if (mapLayerUA != null){
            newMapLayer = new ArcGISTiledMapServiceLayer(mapLayerUA.detail);
        }
        else if(title.equalsIgnoreCase("hybrid"))
            newMapLayer = new ArcGISTiledMapServiceLayer(hybridUrl);
        else
            newMapLayer = new ArcGISTiledMapServiceLayer(mapUrl);
        map.addLayer(newMapLayer, 0);
    }
    
    /**
     * -------------------------------------------------------------------------------------------------------------------
     * Menu Click Handlers
     */
    public void onCalloutDetailClick(View v) {
        // Opens the details window for the selected vehicle and closes this one. Any failure is
        // swallowed.
        try{
            Intent intent = new Intent(this, VehicleDetailsWindow.class).putExtra(VehicleDetailsWindow.EXTRA_VEHICLE_OBJ, selectedVehicle);
            startActivity(intent);
            finish();
        }catch( Exception e ){}
    }
    public void onFollowClick(View v) {
        startFollowing();
    }
    public void onStopFollowingClick(View v) {
        // Back to VEHICLE before the toolbars are hidden and updates stop, so later taps and menus
        // behave as in the default mode.
        viewMode = VIEWMODE.VEHICLE;//reset default
        onToolbarCloseClicked(v);//hide toolbar
        FollowRunnable.getInstance().stop();
    }
    
    
    /**
     * Replace the vehicles layer graphics with the given playback positions
     * @return the map points of the positions
     */
    public List<Point> showVehiclePositions(PlaybackPosition[] positions, boolean showStatusIcon) {
        List<Point> points = new ArrayList<Point>(positions.length);
        
        if( vehiclesLayer == null )
            return points;
        
        Graphic[] graphics = null;
        boolean isCurrent;
        
        //First clean up any references to graphics that are being replaced
        Drawable drawable;
        // Every current marker bitmap is recycled before the layer is emptied.
        int[] guids = vehiclesLayer.getGraphicIDs();
        if( guids!=null && guids.length>0 )
        {
            for( int guid: guids )
            {
                drawable = ((PictureMarkerSymbol)vehiclesLayer.getGraphic(guid).getSymbol()).getDrawable();
                ((BitmapDrawable)drawable).getBitmap().recycle();
            }
            vehiclesLayer.removeAll();
        }
        
        if(positions != null && positions.length > 0) {
            graphics = new Graphic[positions.length];
          for(int i = 0; i < positions.length; i++) {
              boolean showIcon = false;
              if( PlaybackRunnable.getInstance().getCurrentPosition() == null )
                  showIcon = showStatusIcon;
              else//the current position always shows its status icon
              {
                  showIcon = PlaybackRunnable.getInstance().getCurrentPosition().position == positions[i].position?true:showStatusIcon;
              }
              
              // Nothing has the halo before the runnable has a current position. After that,
              // exactly the matching position does.
              isCurrent = PlaybackRunnable.getInstance().getCurrentPosition()==null?false:PlaybackRunnable.getInstance().getCurrentPosition().position == positions[i].position;
            graphics[i] = createGraphic(positions[i], showIcon, isCurrent, null);
            points.add(PlaybackPosition.getAGSPoint(positions[i]));
          }
        }
        if(graphics != null)
          vehiclesLayer.addGraphics(graphics);
        return points;
    }

    /**
     * The refresh interval in seconds comes from the app settings and is passed to FollowRunnable
     * with the login token and the vehicle id. Updates then come back through onUpdateVehicle and
     * onUpdateTimerLabel.
     */
    private void startFollowing() {
        viewMode = VIEWMODE.FOLLOW;
        followToolBar.setVisibility(View.GONE);
        
        TextView txtFollowing = (TextView) followingToolBar.findViewById(R.id.map_toolbar_following_info_txt);
        txtFollowing.setText( TextUtils.expandTemplate(getString(R.string.following_info_template), selectedVehicle.registrationNumber) );
        followingToolBar.setVisibility(View.VISIBLE);
        appSettings = new AppSettings(this);
        FollowRunnable.getInstance().start(this, super.getLoginAuthToken(), selectedVehicle.id, appSettings.getRefreshIntervalInSeconds());
    }

    public void onToolbarCloseClicked(View v) {
        followToolBar.setVisibility(View.GONE);
        followingToolBar.setVisibility(View.GONE);
        // Closing the toolbars also hides the callout. Following itself continues unless
        // onStopFollowingClick called this.
        hideCallout();
    }

    /**
     * Show callout with title and description at the given point
     * @param agsPoint
     * @param title
     * @param description
     */
    protected void showCallout(Point agsPoint, String title, String description, boolean showDetailsButton, boolean animateCallout, boolean showCalloutIcon) {
        Callout callout = map.getCallout();
        setCalloutText(R.id.callout_vehicle_title, title);
        setCalloutText(R.id.callout_vehicle_details, description);
        
        if( !showDetailsButton)
            calloutView.findViewById(R.id.callout_vehicle_details_button).setVisibility(View.GONE);
        else
            calloutView.findViewById(R.id.callout_vehicle_details_button).setVisibility(View.VISIBLE);
        if(!showCalloutIcon)
          calloutView.findViewById(R.id.callout_image).setVisibility(View.GONE);
        else
          calloutView.findViewById(R.id.callout_image).setVisibility(View.VISIBLE);
        
        callout.setStyle(R.xml.callout_style_1);
        callout.getStyle().setMaxHeight(800);
        callout.getStyle().setMaxWidth(800);
        callout.setOffset(0, -10);
        callout.refresh();
        if( animateCallout )
            callout.animatedShow(agsPoint, calloutView);
        else
            callout.show(agsPoint, calloutView);
    }
    
    private void setCalloutText(int id, String text) {
        ((TextView) calloutView.findViewById(id)).setText(text);
    }

    private void hideCallout(){
        map.getCallout().hide();
    }

    /**
     * Redraws only when the user's point differs from the last one drawn. The first change per
     * listener instance also zooms to fit user and vehicle, and later changes keep the current
     * extent.
     */
    private LocationListener newLocationListener(final LocationDisplayManager locationService){
        return new LocationListener() {
            private boolean zoomTo = true;
            public void onLocationChanged(Location location) {
                
                //only update when the user location is new or has changed
                if( userLocation == null || !locationService.getPoint().equals(userLocation) ){
                    userLocation = locationService.getPoint();
                    if( userLocationSymbol == null )
                        try{userLocationSymbol = locationService.getDefaultSymbol();}catch(Exception e){}
                    
                    updateLocationLayer(zoomTo);
                    zoomTo = false;
                }
            }

            public void onProviderDisabled(String provider) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };
    }

    /**
     * Asks the geometry service's distance operation for the geodesic distance between two points
     * in the map's spatial reference. Any failure returns null.
     */
    private AsyncTask<Point, Void, Double> newDistanceCalculationAsyncTask() {
        return new AsyncTask<Point, Void, Double>() {
            private final DecimalFormat deciformatter = new DecimalFormat("0.00");

            @Override
            protected Double doInBackground(Point... points) {
                try {
                    WebServiceResponse response = RestClient.get(TrackerApplication.GEOMETRY_SERVICE_URL + "distance",
                            pair("f", "json"),
                            pair("geometry1", point(points[0])),
                            pair("geometry2", point(points[1])),
                            pair("sr", Integer.toString(map.getSpatialReference().getID())),
                            pair("distanceUnit", Integer.toString(9036)),
                            pair("geodesic", Boolean.toString(true))
                    );
                    // The distance is read from the "distance" field of the JSON response.
                    return response.getJSONObjectResponse().getDouble("distance");
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            // Writes the distance with two decimals into the callout's distance text, if that view
            // exists. A null result ends in one of the caught exceptions, so the text stays as it
            // was.
            protected void onPostExecute(Double distance) {
                TextView distanceText = (TextView) findViewById(R.id.callout_vehicle_distance);
                if (distanceText == null) return;
                try {
                    distanceText.setText(TextUtils.expandTemplate(getString(R.string.distance_template), deciformatter.format(distance)));
                    distanceText.setVisibility(View.VISIBLE);
                } catch (NullPointerException e) {
                } catch (NumberFormatException e) {
                } catch (IllegalArgumentException e) {
                }
            }

            // Encodes a point as JSON with its x, y and the spatial reference id number. A
            // JSONException is printed, and whatever was built so far is returned.
            private String point(Point point) {
                JSONObject json = new JSONObject();
                try {
                    json.put("geometryType", "esriGeometryPoint");
                    json.put("geometry", new JSONObject()
                    .put("x", point.getX())
                    .put("y", point.getY())
                    .put("spatialReference", map.getSpatialReference().getID()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return json.toString();
            }

            private BasicNameValuePair pair(String name, String value) {
                return new BasicNameValuePair(name, value);
            }
        };
    }

    /**
     * Needs selectedVehicle, userLocation and locationLayer, so it only works in FIND. It draws
     * the user point and a line from the user to the vehicle, starts the distance request, and
     * shows the vehicle callout with its status text.
     */
    private void updateLocationLayer(boolean zoomTo) {

        Point vehicleLocation = selectedVehicle.getCurrentStatus().getAgsPoint();
        if (zoomTo) {
          map.setExtent(MapUtil.getInstance().calculateEnvelopeFromPointsList(
              Arrays.asList(vehicleLocation, userLocation), getResources(), getWindowManager().getDefaultDisplay()),
              8);
        }
        Polyline line = new Polyline();
        line.startPath(userLocation.getX(), userLocation.getY());
        line.lineTo(vehicleLocation.getX(), vehicleLocation.getY());
        // The line has no symbol of its own, so the location layer's blue line renderer draws it.
        Graphic linegraphic = new Graphic(line, null);

        // The distance task is posted to the UI thread, which is where AsyncTask has to be
        // started. This method can also run from onUpdateVehicle callbacks.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            newDistanceCalculationAsyncTask().execute(userLocation, vehicleLocation);
          }
        });
        // The layer is cleared first so only the latest user point and line remain.
        locationLayer.removeAll();
        locationLayer.addGraphic(new Graphic(userLocation, userLocationSymbol));
        locationLayer.addGraphic(linegraphic);

        showCallout(selectedVehicle.getCurrentStatus().getAgsPoint(),
            selectedVehicle.registrationNumber, selectedVehicle.status, true,
            false, true);

      }

      /**
       * Linear search that returns the first vehicle whose registration matches, or null.
       * vehicleRegistrationNumber must not be null.
       */
      private Vehicle findVehicleByRegistrationNumber(String vehicleRegistrationNumber){
        Vehicle retval = null;
        if(vehicles != null && vehicles.length > 0){
          for(Vehicle v : vehicles){
            if(vehicleRegistrationNumber.equals(v.registrationNumber)) {
              retval = v;
              break;
            }
          }
        }
        return retval;
      }

      /**
       * Playback
       */
      public void onPlaybackButtonClicked(View v)
      {
          // Stores the current extent on the current mode's constant. After playback,
          // onBackPressed switches back to that mode and restores the extent from it.
          viewMode.retainedState = map.retainState();
          showDialog(DIALOG_ID_PLAYBACK_DATETIME);
      }
      
      @Override
      protected void onPrepareDialog(int id, Dialog dialog) {
          if( DIALOG_ID_MAP_STATUS == id )
          {
              ((ProgressDialog)dialog).setMessage(getText(R.string.loading));
              ((ProgressDialog)dialog).setIndeterminate(false);
          }else if( DIALOG_ID_PLAYBACK_DATETIME == id )
          {
              // Defaults are set only when the list is empty: midnight today for the date and
              // start time, and 24 hours for the duration. Choices made earlier are kept across
              // openings.
              if( playbackDateTimePickerData.isEmpty() ){
                  Calendar now = Calendar.getInstance(TimeZone.getDefault());
                  now.set(Calendar.HOUR_OF_DAY, 0);
                  now.set(Calendar.MINUTE, 0);
                  now.set(Calendar.SECOND, 0);
                  
                  playbackDateTimePickerData.clear();
                  playbackDateTimePickerData.add( new Pair<String, Object>(this.getText(R.string.date).toString(),now));
                  playbackDateTimePickerData.add( new Pair<String, Object>(this.getText(R.string.start_time).toString(),now));
                  playbackDateTimePickerData.add( new Pair<String, Object>(this.getText(R.string.duration).toString(), new Integer(HourOption.TWENTYFOUR_HOURS.ordinal())));
              }
              bindPlaybackDateTimePickerList();
          }else if( dialog instanceof DatePickerDialog ){
              Calendar cal = (Calendar)playbackDateTimePickerData.get(0).second;
              DatePickerDialog picker = (DatePickerDialog) dialog;
              picker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
          }else if( dialog instanceof TimePickerDialog ){
              Calendar cal = (Calendar)playbackDateTimePickerData.get(1).second;
              TimePickerDialog picker = (TimePickerDialog) dialog;
              picker.updateTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
          }else
              super.onPrepareDialog(id, dialog);
      }
      
      @Override
      protected Dialog onCreateDialog(final int id, final Bundle args) {
          Dialog result;
          
          if( id == DIALOG_ID_MAP_STATUS )
          {
              result = new ProgressDialog(this);
          }else if( id == DIALOG_ID_PLAYBACK_DATE_SELECTOR )
          {
              final Calendar cal = (Calendar)args.getSerializable(DIALOG_BUNDLE_DATA);
              result = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                  public void onDateSet(DatePicker view, int year,
                                        int monthOfYear, int dayOfMonth) 
                  {
                      cal.set(Calendar.YEAR, year);
                      cal.set(Calendar.MONTH, monthOfYear);
                      cal.set(Calendar.DATE, dayOfMonth);
                      playbackDateTimePickerData.set(0, new Pair<String, Object>(getText(R.string.date).toString(), cal));
                      bindPlaybackDateTimePickerList();
                  }
              }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
          }else if( id == DIALOG_ID_PLAYBACK_TIME_SELECTOR )
          {
              final Calendar cal = (Calendar)args.getSerializable(DIALOG_BUNDLE_DATA);
              result = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                  public void onTimeSet(TimePicker view, int hourOfDay, int minute) 
                  {
                      cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                      cal.set(Calendar.MINUTE, minute);
                      playbackDateTimePickerData.set(1, new Pair<String, Object>(getText(R.string.start_time).toString(), cal));
                      bindPlaybackDateTimePickerList();
                  }
              }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), false);
          }else if( id == DIALOG_ID_PLAYBACK_HOURS_SELECTOR )
          {
              // The duration list always preselects the 24-hour option. The chosen list index is
              // stored as the ordinal, since labels come in declaration order.
              AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
              builder.setTitle(R.string.mapwindow_period_dlg_title);
              builder.setSingleChoiceItems(HourOption.getLables(), HourOption.TWENTYFOUR_HOURS.ordinal(), new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int item) {
                      playbackDateTimePickerData.set(2, new Pair<String, Object>(getText(R.string.duration).toString(), new Integer(item)));
                      bindPlaybackDateTimePickerList();
                      dialog.dismiss();
                  }
              });
              result = builder.create();
          }else
              result = super.onCreateDialog(id, args);
          return result;
      }
      /**
       * Playback period choices. Only the ordinal is stored in the picker data, and getValue gives
       * the hours added to the start time.
       */
      public enum HourOption {
              ONE_HOUR("1 Hour",1),
              THREE_HOURS("3 Hour",3),
              SIX_HOURS("6 Hour",6),
              TWELVE_HOURS("12 Hour",12),
              TWENTYFOUR_HOURS("24 Hour",24),
              THIRTYSIX_HOURS("36 Hour",36),
              FOURTYEIGHT_HOURS("48 Hour",48);
              private final String mlabel;
              private final int mHours;

              HourOption(String label, int value) {
                  mlabel = label;
                  mHours = value;
              }

              public String toString() {
                  return mlabel;
              }
              
              public int getValue() {
                  return mHours;
              }
              
              /**
               * Returns null for an ordinal outside 0 to 6.
               */
              public static HourOption atOrdinal(int ordinal) {
                  for (HourOption option : HourOption.values())
                      if( option.ordinal() == ordinal )
                          return option;
                  return null;
              }

              /**
               * Labels come in declaration order, so a list index in the duration dialog equals
               * the option's ordinal.
               */
              public static String[] getLables() {
                  HourOption[] array = HourOption.values();
                  String[] lables = new String[array.length];
                  for (int i = 0; i < array.length; i++) 
                      lables[i] = array[i].toString();
                  return lables;
              }
          }

      
      @Override
      protected Dialog onCreateDialog(int id) {
          Dialog result;
          if( id == DIALOG_ID_PLAYBACK_DATETIME )
          {
              AlertDialog.Builder builder;
              LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
              View layout;
              builder = new AlertDialog.Builder(this);
              layout = inflater.inflate(R.layout.datetime_picker_dialog_layout,null);
              playbackDateTimePickerListView = (ListView) layout.findViewById(R.id.datetime_picker_dlg_listview);
              builder.setView(layout);
              playbackDateTimePickerListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

                  @SuppressWarnings("unchecked")
                  public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                      Pair<String, Object> data = (Pair<String, Object>) adapterView.getAdapter().getItem(position);
                      Bundle bundle = new Bundle();
                      if( data.first.equals(getText(R.string.date)) )
                      {
                          bundle.putSerializable(DIALOG_BUNDLE_DATA, (Calendar)data.second);
                          showDialog(DIALOG_ID_PLAYBACK_DATE_SELECTOR, bundle);
                      }else if( data.first.equals(getText(R.string.start_time)) )
                      {
                          bundle.putSerializable(DIALOG_BUNDLE_DATA, (Calendar)data.second);
                          showDialog(DIALOG_ID_PLAYBACK_TIME_SELECTOR, bundle);
                      }else if( data.first.equals(getText(R.string.duration)) )
                      {
                          bundle.putInt(DIALOG_BUNDLE_DATA, (Integer)data.second);
                          showDialog(DIALOG_ID_PLAYBACK_HOURS_SELECTOR, bundle);
                      }
                  }
                  
              });
              // The quick buttons replace only the date row, with midnight today, yesterday or
              // seven days ago. The start-time row stays as it is.
              View.OnClickListener fastDatelistener = 
              new View.OnClickListener() {
                  @SuppressWarnings("unchecked")
                  public void onClick(View v) {
                      if( v.getId() == R.id.playback_dlg_today_btn )
                      {
                          Pair<String, Object> data = (Pair<String, Object>) playbackDateTimePickerListView.getItemAtPosition(0);
                          Calendar cal = Calendar.getInstance();
                          cal.set(Calendar.HOUR_OF_DAY, 0);
                          cal.set(Calendar.MINUTE, 0);
                          cal.set(Calendar.SECOND, 0);
                          playbackDateTimePickerData.set(0, new Pair<String, Object>(data.first, cal));
                          bindPlaybackDateTimePickerList();
                      }else if( v.getId() == R.id.playback_dlg_yesterday_btn )
                      {
                          Pair<String, Object> data = (Pair<String, Object>) playbackDateTimePickerListView.getItemAtPosition(0);
                          Calendar cal = Calendar.getInstance();
                          cal.add(Calendar.DATE, -1);
                          cal.set(Calendar.HOUR_OF_DAY, 0);
                          cal.set(Calendar.MINUTE, 0);
                          cal.set(Calendar.SECOND, 0);
                          playbackDateTimePickerData.set(0, new Pair<String, Object>(data.first, cal));
                          bindPlaybackDateTimePickerList();
                      }else if( v.getId() == R.id.playback_dlg_7days_btn )
                      {
                          Pair<String, Object> data = (Pair<String, Object>) playbackDateTimePickerListView.getItemAtPosition(0);
                          Calendar cal = Calendar.getInstance();
                          cal.add(Calendar.DATE, -7);
                          cal.set(Calendar.HOUR_OF_DAY, 0);
                          cal.set(Calendar.MINUTE, 0);
                          cal.set(Calendar.SECOND, 0);
                          playbackDateTimePickerData.set(0, new Pair<String, Object>(data.first, cal));
                          bindPlaybackDateTimePickerList();
                      }
                  }
              };
              layout.findViewById(R.id.playback_dlg_today_btn).setOnClickListener(fastDatelistener);
              layout.findViewById(R.id.playback_dlg_yesterday_btn).setOnClickListener(fastDatelistener);
              layout.findViewById(R.id.playback_dlg_7days_btn).setOnClickListener(fastDatelistener);
              
              result = builder.create();
              AlertDialog alertDialog = (AlertDialog) result;
              alertDialog.setTitle(R.string.mapwindow_datetime_dlg_title);
              alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.accept), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The fetch starts only when the chosen start is not in the future. The
                        // broadcast goes to this activity's receiver.
                        if( validatePlaybackDateTime() )
                            LocalBroadcastManager.getInstance(MapWindow.this).sendBroadcast(new Intent(BROADCAST_PLAYBACK_DATETIME_SELECTED));
                    }
                });
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.close),  
                                      new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                            //Nothing to be done
                        }
                    });
          }else 
              result = super.onCreateDialog(id);
          return result;
      }
      
      /**
       * Should never be able to select a date start time in the future
       * @return
       */
      private boolean validatePlaybackDateTime(){
          boolean hasPassed = false;

          Calendar startDate = (Calendar) ((Pair) playbackDateTimePickerListView.getItemAtPosition(0)).second;
          Calendar startTime = (Calendar) ((Pair) playbackDateTimePickerListView.getItemAtPosition(1)).second;
          startDate.set(Calendar.HOUR_OF_DAY, startTime.get(Calendar.HOUR_OF_DAY));
          startDate.set(Calendar.MINUTE, startTime.get(Calendar.MINUTE));

          if (startDate.after(Calendar.getInstance()))
              displayError(R.string.mapwindow_err_playback_datetime_not_in_future);
          else
              hasPassed = true;

          return hasPassed;
      }
      
      /**
       * A new adapter is set on each change because rows are replaced in the list. The list view
       * only exists after the date/time dialog has been created.
       */
      private void bindPlaybackDateTimePickerList(){
          ObjectArrayAdapter<Pair<String, Object>, ViewGroup> listAdapter = 
              new ObjectArrayAdapter<Pair<String, Object>, ViewGroup>(this, 
                                                                      R.layout.datetime_picker_dlg_list_item, 
                                       playbackDateTimePickerData, 
                                       this.playbackDateTimePickerListMapper);
          playbackDateTimePickerListView.setAdapter(listAdapter);
      }
      
      @Override
      public void onBackPressed(){
          if( followingToolBar.getVisibility()==View.VISIBLE )
              onStopFollowingClick(followingToolBar);
          else if( followToolBar.getVisibility()==View.VISIBLE )
              followToolBar.setVisibility(View.GONE);
          else if( viewMode.equals(VIEWMODE.PLAYBACK) )
          {
              // Leaving playback pauses the runnable and returns to the stored previous mode. It
              // rebuilds the vehicle markers in place of the positions, reshows the vehicle
              // callout, and restores the extent saved when playback began.
              PlaybackRunnable.getInstance().pause(this);
              //Show location layer if need be
              if( locationLayer != null )
                  if( viewMode.previousViewMode.equals(VIEWMODE.FIND) )
                      locationLayer.setVisible(true);
              
              viewMode = viewMode.previousViewMode;
              playbackToolbar.setVisibility(View.GONE);
              map.centerAt(selectedVehicle.getCurrentStatus().getAgsPoint(), false);
              
              initialiseVehiclesLayer(vehicles);
              
              showCallout(selectedVehicle.getCurrentStatus().getAgsPoint(), selectedVehicle.registrationNumber, selectedVehicle.alias,true,true,true);
              map.restoreState(viewMode.retainedState);
          }else
          {
              // Leaving the window releases the map and both graphics layers. It calls the
              // superclass Back handling and also posts finish() 500 ms later.
              map.removeAllViews();
              map.removeAll();//this clears the layers
              map.recycle();
              if( vehiclesLayer !=null )
              {
                  vehiclesLayer.removeAll();
                  vehiclesLayer.recycle();
              }
              if( locationLayer!=null )
              {
                  locationLayer.removeAll();
                  locationLayer.recycle();
              }
              
              //finish the activity after a 500ms delay
              new Handler().postDelayed(new Runnable() {
                  public void run() {
                      MapWindow.this.finish();
                  }
              }, 500);
              super.onBackPressed();
          }
      }
      
      /**
       * The mutable fields sit on the enum constants, so they are shared by every instance of this
       * activity in the process. They are not written when the enum is serialized.
       */
      public enum VIEWMODE {VEHICLE,FOLLOW,FIND,PLAYBACK;
      public VIEWMODE previousViewMode;
      public String retainedState;
      }

      /**
       * The playback buttons only forward to the runnable. It reports each resulting position and
       * state back through the listener methods.
       */
      public void onPlaybackRwdButtonClicked(View v)
      {
          PlaybackRunnable.getInstance().previousPosition(MapWindow.this);
      }
      
      public void onPlaybackPlayPauseButtonClicked(View v)
      {
          PlaybackRunnable.getInstance().playPause(MapWindow.this);
      }
      
      public void onPlaybackFwdButtonClicked(View v)
      {
          PlaybackRunnable.getInstance().nextPosition(MapWindow.this);
      }
      
      public void onPlaybackResetButtonClicked(View v)
      {
          PlaybackRunnable.getInstance().resetPosition(MapWindow.this);
      }
      
      @Override
      public boolean showPlaybackPosition(PlaybackPosition previousPosition, PlaybackPosition showPosition){
          boolean shown = false;
          Graphic newGraphic = null;
          Graphic oldGraphic = null;
          int i = 0;
          int uid = 0;
          int oldUid = 0;
          int newUid = 0;
          
          if(vehiclesLayer == null)
              return shown;
          
          int[] guids = vehiclesLayer.getGraphicIDs();
          if(guids != null && guids.length > 0) {
              shown = true;
              for( i = 0; i<guids.length; i++ )
              {
                  uid = guids[i];
                  Graphic graphic = vehiclesLayer.getGraphic(uid);
                  long uidPosition = Long.parseLong((String)graphic.getAttributeValue(PlaybackPosition.class.getName()));
                  
                  if( uidPosition == showPosition.position )
                  {
                      Drawable drawable = ((PictureMarkerSymbol)graphic.getSymbol()).getDrawable();
                      ((BitmapDrawable)drawable).getBitmap().recycle();
                      
                      newGraphic = createGraphic(showPosition, true, true, null);
                      newUid = uid;
                  }else if( previousPosition!=null && uidPosition == previousPosition.position )
                  {
                      oldGraphic = createGraphic(previousPosition, playbackIconType.equals(PLAYBACK_ICON_TYPE.STATUS), false, null);
                      oldUid = uid;
                  }//end else if
              }//end for
              //Switch around the labels
              if( newGraphic!=null )
              {
                  // The new marker is removed and added again as a new graphic. The previous
                  // marker is replaced in place under its existing id.
                  vehiclesLayer.removeGraphic(newUid);
                  vehiclesLayer.addGraphic(newGraphic);
                  map.centerAt(PlaybackPosition.getAGSPoint(showPosition), false);
                  showCallout(PlaybackPosition.getAGSPoint(showPosition), 
                              DateUtil.formatAsGMTSimple(showPosition.rtcDateTime), 
                              showPosition.eventList[0]+" "+showPosition.speed+" km/h",false,false,true);
              }
              if( oldGraphic!=null )
                  vehiclesLayer.updateGraphic(oldUid, oldGraphic);
          }
          return shown;
      }

      @Override
      public void playbackStarted(){
          playbackToolbar.findViewById(R.id.map_toolbar_playback_fwd_btn).setEnabled(false);
          playbackToolbar.findViewById(R.id.map_toolbar_playback_rwd_btn).setEnabled(false);
          playbackToolbar.findViewById(R.id.map_toolbar_playback_reset_btn).setEnabled(false);
          ((ImageButton)playbackToolbar.findViewById(R.id.map_toolbar_playback_playpause_btn)).setImageDrawable(getResources().getDrawable(R.drawable.ic_media_pause));
      }

      @Override
      public void playbackStopped(){
          playbackToolbar.findViewById(R.id.map_toolbar_playback_fwd_btn).setEnabled(true);
          playbackToolbar.findViewById(R.id.map_toolbar_playback_rwd_btn).setEnabled(true);
          playbackToolbar.findViewById(R.id.map_toolbar_playback_reset_btn).setEnabled(true);
          ((ImageButton)playbackToolbar.findViewById(R.id.map_toolbar_playback_playpause_btn)).setImageDrawable(getResources().getDrawable(R.drawable.ic_media_play));
      }

      @Override
      public void playbackPaused(){
          playbackToolbar.findViewById(R.id.map_toolbar_playback_fwd_btn).setEnabled(true);
          playbackToolbar.findViewById(R.id.map_toolbar_playback_rwd_btn).setEnabled(true);
          playbackToolbar.findViewById(R.id.map_toolbar_playback_reset_btn).setEnabled(true);
          ((ImageButton)playbackToolbar.findViewById(R.id.map_toolbar_playback_playpause_btn)).setImageDrawable(getResources().getDrawable(R.drawable.ic_media_play));
      }
      
      /**
       * Each timer update also makes the following toolbar visible.
       */
      public void onUpdateTimerLabel(String text){
          ((TextView)findViewById(R.id.map_toolbar_timer_txt)).setText(text);
          followingToolBar.setVisibility(View.VISIBLE);
      }

      /**
       * Hides the callout, selects the updated vehicle, and replaces its marker, copying the new
       * status onto the stored vehicle. Then FIND redraws the line without zooming, and FOLLOW
       * recentres with a callout. Returns false only when no vehicles layer exists.
       */
      public boolean onUpdateVehicle(Vehicle vehicle){
        hideCallout();
        boolean updated = false;
        selectedVehicle = vehicle;
        if(vehiclesLayer != null) {
          int[] guids = vehiclesLayer.getGraphicIDs();
          if(guids != null && guids.length > 0) {
            Graphic graphic;
            for(int i = 0; i < guids.length; i++) {
              graphic = vehiclesLayer.getGraphic(guids[i]);
              String vehicleRegNumber = (String) graphic.getAttributeValue(Vehicle.class.getName());
              if(vehicle.registrationNumber.equals(vehicleRegNumber)) {
                vehiclesLayer.removeGraphic(guids[i]);
                Vehicle watchedVehicle = findVehicleByRegistrationNumber(vehicleRegNumber);
                watchedVehicle.setCurrentStatus(vehicle.getCurrentStatus());
                graphic = createGraphic(watchedVehicle);
                vehiclesLayer.addGraphic(graphic);
                break;
              }
            }
          }
          if (viewMode.equals(VIEWMODE.FIND)){
            updateLocationLayer(false);
          } else if (viewMode.equals(VIEWMODE.FOLLOW)) {
            map.centerAt(selectedVehicle.getCurrentStatus().getAgsPoint(), false);
            showCallout(vehicle.getCurrentStatus().getAgsPoint(), vehicle.registrationNumber, vehicle.alias,true,false,true);
          }

          updated = true;
        }
        return updated;
      }//end function

}//End Class
