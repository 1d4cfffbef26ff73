/*
 * Polls one vehicle's details on a countdown and passes the result to a listener. A single shared
 * runnable re-posts itself to the main-thread Handler once a second. While running, each tick
 * decrements a counter, and when the counter drops below zero a background task fetches the
 * vehicle. The task parks its result in a one-slot holder, and a later tick hands it to the
 * listener. While paused, the ticks keep coming but do nothing. Start must be called first, since
 * it supplies the listener, token and vehicle id.
 */
package za.co.jalravia.maps;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.text.DecimalFormat;

import org.json.JSONArray;

import za.co.jalravia.domains.ArrayOfVehicles;
import za.co.jalravia.domains.Vehicle;
import za.co.jalravia.services.MobiService;
import za.co.jalravia.services.WebServiceResponse;
import za.co.jalravia.utils.JSONUtil;

public class FollowRunnable implements Runnable {

    private static final int HANDLER_POST_DELAY_MS = 1000;
    private static final FollowRunnable theInstance = new FollowRunnable();
    private static final DecimalFormat DF = new DecimalFormat("00");

    public interface FollowEventListener {
        /**
         * Returning true consumes the delivered vehicle. Returning false keeps it, so the next
         * tick offers it again.
         */
        boolean onUpdateVehicle(Vehicle v);
        void onUpdateTimerLabel(String s);
    }

    public enum STATE {
        STOPPED,
        RUNNING,
        PAUSED
    }

    private FollowEventListener listener;
    private STATE state = STATE.STOPPED;
    private int refreshRateSec = 60;
    private int counter = 0;
    private MobiTask mobiTask;
    private String authToken;
    private long vehicleId;
    /**
     * One-slot mailbox written by the fetch task and emptied by a tick. The array reference itself
     * is the lock that both sides hold.
     */
    private Vehicle newVehicle[] = new Vehicle[]{null};
    /** Posts every tick, so that a stop can take back the one still posted. */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private FollowRunnable() {
    }

    public static FollowRunnable getInstance() {
        return theInstance;
    }

    /**
     * Starts a countdown of refreshRateSec ticks. With 60, the label shows 59 down to 0, and the
     * first fetch starts on the 61st tick. The ticks run on the main thread.
     */
    public void start(FollowEventListener listener, String authToken, long vehicleId, int refreshRateSec) {
        this.listener = listener;
        this.authToken = authToken;
        this.vehicleId = vehicleId;
        this.refreshRateSec = refreshRateSec;
        // The countdown is reset even when already running. A repeat start therefore switches
        // vehicle and restarts the wait without posting a second tick.
        counter = this.refreshRateSec;

        synchronized (state) {
            if (state.equals(STATE.STOPPED)) {
                state = STATE.RUNNING;
                handler.postDelayed(this, HANDLER_POST_DELAY_MS);
            }
        }
    }

    /**
     * Only flips the state back. The ticks were never removed while paused, so none need posting.
     */
    public void resume(FollowEventListener listener) {
        this.listener = listener;

        synchronized (state) {
            if (state.equals(STATE.PAUSED))
                state = STATE.RUNNING;
        }
    }

    public void pause() {
        synchronized (state) {
            if (state.equals(STATE.RUNNING))
                state = STATE.PAUSED;
        }
    }

    /**
     * A vehicle already waiting in the slot is not cleared here, so it reaches the listener on the
     * first tick after a later start.
     */
    public void stop() {
        synchronized (state) {
            state = STATE.STOPPED;
            handler.removeCallbacks(this);

            if (mobiTask != null && mobiTask.getStatus().equals(AsyncTask.Status.RUNNING))
                mobiTask.cancel(true);
        }
    }

    public STATE getState() {
        synchronized (state) {
            return state;
        }
    }

    @Override
    public void run() {
        synchronized (state) {
            if (state.equals(STATE.STOPPED))
                return;

            if (state.equals(STATE.RUNNING)) {
                // With refreshRateSec 60, the counter reaches -1 on the 61st tick. It is then
                // reset to 60 and a fetch starts, so that tick shows "60" on the label.
                if (--counter < 0) {
                    counter = refreshRateSec;

                    mobiTask = new MobiTask();
                    mobiTask.execute();
                }

                synchronized (newVehicle) {
                    if (newVehicle[0] != null) {
                        if (listener.onUpdateVehicle(newVehicle[0]))
                            newVehicle[0] = null;
                    }
                }

                listener.onUpdateTimerLabel(DF.format(counter));
            }

            // The tick is re-posted in the paused state too, which is what lets resume work by
            // changing only the state.
            handler.postDelayed(this, HANDLER_POST_DELAY_MS);
        }
    }

    private class MobiTask extends AsyncTask<Void, Void, WebServiceResponse> {

        private boolean isCancelled = false;
        @Override
        protected WebServiceResponse doInBackground(Void... params) {
            isCancelled = false;

            return new MobiService().getVehicleDetail(authToken, vehicleId);
        }

        @Override
        protected void onCancelled() {
            isCancelled = true;
        }

        @Override
        protected void onPostExecute(WebServiceResponse result) {
            if (isCancelled || !result.isSuccessful())
                return;

            JSONArray json = result.getJSONArrayResponse();
            ArrayOfVehicles arrayVehicles = new ArrayOfVehicles();
            JSONUtil.marshal(json, arrayVehicles);
            synchronized (newVehicle) {
                // Only the first vehicle in the response is kept, and it replaces any vehicle the
                // listener has not yet taken.
                newVehicle[0] = arrayVehicles.vehicles[0];
            }
        }
    }
}
