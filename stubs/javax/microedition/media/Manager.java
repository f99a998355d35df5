/*
 * Stand-in for the phone's media device, for machines with no sound output: this is not
 * MicroEmulator's Manager nor a phone's, and it is kept out of the game's jar. Its players play
 * nothing; they follow MMAPI's states the way the game relies on them, and a started MIDI goes
 * back to PREFETCHED once the song's length (read with javax.sound.midi) has passed each loop.
 */
package javax.microedition.media;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.MidiSystem;

public final class Manager {

    public static Player createPlayer(InputStream stream, String type) {
        return new SilentPlayer(stream, type);
    }

    static class SilentPlayer implements Player, VolumeControl {
        private InputStream stream;
        private String type;
        private int state = UNREALIZED;
        /** One play of the media, in ms. */
        private long length;
        private int loopCount = 1;
        private long startedAt;
        private int level = 100;
        private boolean muted;

        SilentPlayer(InputStream stream, String type) {
            this.stream = stream;
            this.type = type;
        }

        public void realize() throws MediaException {
            if (state == UNREALIZED) {
                try {
                    length = MidiSystem.getSequence(new BufferedInputStream(stream)).getMicrosecondLength() / 1000;
                } catch (Exception e) {
                    throw new MediaException(e.toString());
                }
                state = REALIZED;
            }
        }

        public void prefetch() throws MediaException {
            realize();
            if (state == REALIZED) {
                state = PREFETCHED;
            }
        }

        public void start() throws MediaException {
            prefetch();
            if (getState() == PREFETCHED) {
                state = STARTED;
                startedAt = System.currentTimeMillis();
            }
        }

        public void stop() {
            if (getState() == STARTED) {
                state = PREFETCHED;
            }
        }

        public void deallocate() {
            if (getState() >= PREFETCHED) {
                state = REALIZED;
            }
        }

        public void close() {
            state = CLOSED;
        }

        /** A started player ends once every loop has had the media's length; -1 loops until stopped. */
        public int getState() {
            if (state == STARTED && loopCount != -1 && System.currentTimeMillis() - startedAt >= length * loopCount) {
                state = PREFETCHED;
            }
            return state;
        }

        public void setLoopCount(int count) {
            loopCount = count;
        }

        public Control getControl(String name) {
            return name.endsWith("VolumeControl") ? this : null;
        }

        public int setLevel(int level) {
            this.level = level < 0 ? 0 : level > 100 ? 100 : level;
            return this.level;
        }

        public int getLevel() {
            return level;
        }

        public Control[] getControls() { return new Control[] {this}; }
        public long getDuration() { return length * 1000; }
        public String getContentType() { return type; }
        /**
         * Media time is always 0 here, while MMAPI sets and reports the real position.
         */
        public long setMediaTime(long now) { return 0; }
        public long getMediaTime() { return 0; }
        /**
         * Listeners are dropped, so no END_OF_MEDIA or other event ever arrives, unlike MMAPI,
         * which delivers them.
         */
        public void addPlayerListener(PlayerListener listener) { }
        public void removePlayerListener(PlayerListener listener) { }
        public void setMute(boolean mute) { muted = mute; }
        public boolean isMuted() { return muted; }
    }
}
