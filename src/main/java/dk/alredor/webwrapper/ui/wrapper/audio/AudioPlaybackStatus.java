/*
 * Immutable value describing one playback status: title, optional image URL, player state,
 * duration and mute flag. equals and hashCode compare all five fields, so two instances with the
 * same values count as equal. The Companion builds the three preset statuses, and the static
 * fields Created, Destroyed and Unmuted hold instances from those presets.
 */
package dk.alredor.webwrapper.ui.wrapper.audio;

import player.PlayerState;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class AudioPlaybackStatus {

    /**
     * This must be declared before the three fields below. Static fields start in source order,
     * and those fields call into Companion, which would still be null if it came later.
     */
    public static final Companion Companion = new Companion(null);

    public static final AudioPlaybackStatus Created = Companion.loadingStatus();

    public static final AudioPlaybackStatus Destroyed = Companion.stoppedStatus();

    public static final AudioPlaybackStatus Unmuted = Companion.idleStatus();

    private final String title;

    /**
     * Has no getter, yet it still takes part in equals, hashCode and toString.
     */
    private final String imageUrl;

    private final PlayerState state;

    private final long duration;

    private final boolean mute;

    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }

        /**
         * Each factory returns a new instance with an empty title, no image, zero duration and not
         * muted. Only the state differs between them.
         */
        public final AudioPlaybackStatus stoppedStatus() {
            return new AudioPlaybackStatus("", null, PlayerState.STOP, 0L, false);
        }

        public final AudioPlaybackStatus idleStatus() {
            return new AudioPlaybackStatus("", null, PlayerState.IDLE, 0L, false);
        }

        public final AudioPlaybackStatus loadingStatus() {
            return new AudioPlaybackStatus("", null, PlayerState.LOADING, 0L, false);
        }

    }

    public final long getDuration() {
        return duration;
    }

    public final String getTitle() {
        return title;
    }

    public final PlayerState getState() {
        return state;
    }


    public final boolean isMute() {
        return mute;
    }

    /**
     * title and state must be non-null, while imageUrl may be null.
     */
    public AudioPlaybackStatus(String title, String imageUrl, PlayerState state, long duration, boolean mute) {
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(state, "state");
        this.title = title;
        this.imageUrl = imageUrl;
        this.state = state;
        this.duration = duration;
        this.mute = mute;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioPlaybackStatus)) {
            return false;
        }
        AudioPlaybackStatus other = (AudioPlaybackStatus) o;
        if (!Intrinsics.areEqual(title, other.title)) {
            return false;
        }
        if (!Intrinsics.areEqual(imageUrl, other.imageUrl)) {
            return false;
        }
        // Reference comparison is enough because PlayerState values are compared as enum
        // constants.
        if (state != other.state) {
            return false;
        }
        if (duration != other.duration) {
            return false;
        }
        return mute == other.mute;
    }

    @Override
    public int hashCode() {
        // Combines the fields in declaration order with factor 31, and a null imageUrl counts as
        // 0. For example, two statuses that differ only in mute differ by exactly 1 in their hash,
        // since mute is added last without being multiplied.
        int result = title.hashCode() * 31;
        return (((result + (imageUrl == null ? 0 : imageUrl.hashCode())) * 31 + state.hashCode()) * 31
                + Long.hashCode(duration)) * 31 + Boolean.hashCode(mute);
    }

    @Override
    public String toString() {
        return "AudioPlaybackStatus(title=" + title + ", imageUrl=" + imageUrl + ", state=" + state + ", duration="
                + duration + ", mute=" + mute + ")";
    }

}
