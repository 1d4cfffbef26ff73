/*
 * Steps through a recorded list of positions, one per second while playing, and reports each move
 * to a listener as a from and to pair. A single shared runnable re-posts itself on the main-thread
 * Handler, and play, pause and resume add or remove that pending tick. Reset, seek and manual
 * stepping act only when not playing, and the step methods wrap around the ends. Reaching the end
 * stops playback with the index on the last position. Call initialise first, because the other
 * methods read the list it stores.
 */
package za.co.jalravia.maps;

import android.os.Handler;
import android.os.Looper;

import za.co.jalravia.domains.ArrayOfPlaybackPositions;
import za.co.jalravia.domains.PlaybackPosition;

public class PlaybackRunnable implements Runnable {

    private static final int HANDLER_POST_DELAY_MS = 1000;
    private static final PlaybackRunnable theInstance = new PlaybackRunnable();

    public interface PlaybackEventListener {
        /**
         * When this returns false during play, the tick steps the index back, so the same move is
         * retried a second later. The manual methods ignore the result.
         */
        boolean showPlaybackPosition(PlaybackPosition from, PlaybackPosition to);
        void playbackStarted();
        void playbackStopped();
        void playbackPaused();
    }

    public enum STATE {
        STOPPED,
        PLAYING,
        PAUSED
    }

    private ArrayOfPlaybackPositions arrayPlaybacks;
    private int playbackPosition = 0;
    private PlaybackEventListener listener;
    private STATE state = STATE.STOPPED;
    /** Posts every tick, so that a pause or resume can take back the one still posted. */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private PlaybackRunnable() {
    }

    public static final PlaybackRunnable getInstance() {
        return theInstance;
    }

    public void initialise(PlaybackEventListener listener, ArrayOfPlaybackPositions arrayPlaybacks) {
        this.listener = listener;
        this.playbackPosition = 0;
        this.arrayPlaybacks = arrayPlaybacks;
        // Shows the first position with a null from, or a null to when the list is empty. The
        // index is reset whatever the current state.
        this.listener.showPlaybackPosition(null, (arrayPlaybacks != null && arrayPlaybacks.positions != null && arrayPlaybacks.positions.length > 0) ? arrayPlaybacks.positions[0] : null);
    }

    public void resetPosition(PlaybackEventListener listener) {
        this.listener = listener;

        synchronized (state) {
            if (!state.equals(STATE.PLAYING) && playbackPosition != 0) {
                // Java evaluates the first argument before the assignment inside the second. So
                // from index 5, this reports positions[5] and then positions[0].
                this.listener.showPlaybackPosition(arrayPlaybacks.positions[playbackPosition], arrayPlaybacks.positions[playbackPosition = 0]);
            }
        }
    }

    public void setPosition(long position, PlaybackEventListener listener) {
        this.listener = listener;

        synchronized (state) {
            if (!state.equals(STATE.PLAYING)) {
                for (int n = 0; n < arrayPlaybacks.positions.length; n++) {
                    // Matches on the stored position value rather than the array index, and stops
                    // at the first match. With no match, the index stays where it was.
                    if (arrayPlaybacks.positions[n].position == position) {
                        this.listener.showPlaybackPosition(arrayPlaybacks.positions[playbackPosition], arrayPlaybacks.positions[playbackPosition =  n]);
                        break;
                    }
                }
            }
        }
    }

    public PlaybackPosition getCurrentPosition() {
        synchronized (state) {
            return arrayPlaybacks == null || arrayPlaybacks.positions == null || arrayPlaybacks.positions.length == 0 ? null : arrayPlaybacks.positions[playbackPosition];
        }
    }

    public void nextPosition(PlaybackEventListener listener) {
        this.listener = listener;

        synchronized (state) {
            // With no positions there is nothing to step to.
            if (!state.equals(STATE.PLAYING) && getCurrentPosition() != null) {
                // With four positions, the index goes from 3 to 0, and the listener gets
                // positions[3] as from.
                playbackPosition = (playbackPosition + 1) % arrayPlaybacks.positions.length;
                if (this.listener != null)
                    this.listener.showPlaybackPosition(playbackPosition == 0 ? arrayPlaybacks.positions[arrayPlaybacks.positions.length - 1] : arrayPlaybacks.positions[playbackPosition - 1],
                            arrayPlaybacks.positions[playbackPosition]);
            }
        }
    }

    public void previousPosition(PlaybackEventListener listener) {
        this.listener = listener;

        synchronized (state) {
            if (!state.equals(STATE.PLAYING) && getCurrentPosition() != null) {
                // From index 0 with four positions, the index is set to 4. The listener then gets
                // positions[0] and positions[3], and the pre-decrement leaves the index at 3.
                if (playbackPosition == 0)
                    playbackPosition = arrayPlaybacks.positions.length;

                if (this.listener != null)
                    this.listener.showPlaybackPosition(playbackPosition == arrayPlaybacks.positions.length ? arrayPlaybacks.positions[0] : arrayPlaybacks.positions[playbackPosition],
                            arrayPlaybacks.positions[--playbackPosition]);
            }
        }
    }

    public STATE getCurrentState() {
        synchronized (state) {
            return state;
        }
    }

    public void playPause(PlaybackEventListener listener) {
        this.listener = listener;

        synchronized (state) {
            switch (state) {
                case STOPPED:
                    // rewind while still stopped, then set state to playing and run play loop
                    resetPosition(this.listener);
                    this.state = STATE.PLAYING;
                    this.listener.playbackStarted();
                    // postDelayed returns false when the main looper is quitting. In that case
                    // play falls back to paused rather than staying in a playing state with no
                    // tick.
                    if (!handler.postDelayed(this, HANDLER_POST_DELAY_MS)) {
                        state = STATE.PAUSED;
                        this.listener.playbackPaused();
                    }
                    break;

                case PLAYING:
                    pause(listener);
                    break;

                // Unlike the stopped case, play carries on from the current index.
                case PAUSED:
                    state = STATE.PLAYING;
                    this.listener.playbackStarted();
                    if (!handler.postDelayed(this, HANDLER_POST_DELAY_MS)) {
                        state = STATE.PAUSED;
                        this.listener.playbackPaused();
                    }
                    break;
            }
        }
    }

    public void pause(PlaybackEventListener listener) {
        this.listener = listener;

        synchronized (state) {
            if (state.equals(STATE.PLAYING)) {
                state = STATE.PAUSED;
                // Removing the pending tick keeps it from advancing after the pause.
                handler.removeCallbacks(this);
                this.listener.playbackPaused();
            }
        }
    }

    public void resume(PlaybackEventListener listener) {
        this.listener = listener;

        synchronized (state) {
            // Plays on from the paused position, as the play button does, with one run loop.
            if (state.equals(STATE.PAUSED)) {
                handler.removeCallbacks(this);
                playPause(listener);
            }
        }
    }

    @Override
    public void run() {
        synchronized (state) {
            // Because of the pre-increment, each tick shows the next position. With three
            // positions the ticks show 0 to 1 and then 1 to 2, and the third tick raises the index
            // to 3, which falls to the end branch. When not playing, the increment is skipped and
            // nothing is re-posted.
            if (state.equals(STATE.PLAYING) && ++playbackPosition < arrayPlaybacks.positions.length) {
                if (!listener.showPlaybackPosition(playbackPosition == 0 ? null : arrayPlaybacks.positions[playbackPosition - 1], arrayPlaybacks.positions[playbackPosition]))
                    playbackPosition--;
                handler.postDelayed(this, HANDLER_POST_DELAY_MS);
            }
            else if (playbackPosition == arrayPlaybacks.positions.length) {
                // we've reached the end
                playbackPosition = arrayPlaybacks.positions.length - 1;
                // The index stays on the last position, so getCurrentPosition still returns it,
                // and the next play rewinds through resetPosition.
                state = STATE.STOPPED;
                listener.playbackStopped();
            }
        }
    }
}
