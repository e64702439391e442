/*
 * Connects the audio player and its observers through three coroutine broadcast channels. Commands
 * sent to the player go through a channel that buffers one element. Playback status and position
 * go through conflated channels that keep only the latest value, which the getters read directly.
 * Each get*Flow or getCommand call opens a new subscription.
 */
package dk.alredor.webwrapper.ui.wrapper.audio;

import kotlinx.coroutines.channels.BroadcastChannel;
import kotlinx.coroutines.channels.BroadcastChannelKt;
import kotlinx.coroutines.channels.ConflatedBroadcastChannel;
import kotlinx.coroutines.channels.ReceiveChannel;

import player.PlayerCommand;

import kotlin.jvm.internal.Intrinsics;

public final class AudioPlayback {
    /**
     * A capacity of 1 means offer fails while any subscriber still has an unread command. Commands
     * sent while no one is subscribed are not delivered.
     */
    private final BroadcastChannel<PlayerCommand> _commands = BroadcastChannelKt.BroadcastChannel(1);
    /**
     * Starts with the idle status, so getPlaybackState has a value before anything is posted.
     */
    private final ConflatedBroadcastChannel<AudioPlaybackStatus> _playbackState = new ConflatedBroadcastChannel<>(AudioPlaybackStatus.Companion.idleStatus());
    /**
     * Starts at 0 for the same reason.
     */
    private final ConflatedBroadcastChannel<Long> _position = new ConflatedBroadcastChannel<>(0L);

    public final AudioPlaybackStatus getPlaybackState() {
        return _playbackState.getValue();
    }

    public final long getPosition() {
        return _position.getValue();
    }

    public final void sendCommand(PlayerCommand newPlaybackCommand) {
        Intrinsics.checkNotNullParameter(newPlaybackCommand, "newPlaybackCommand");
        // The boolean result of offer is ignored, so a command that cannot be buffered is dropped
        // without notice.
        _commands.offer(newPlaybackCommand);
    }

    public final void post(AudioPlaybackStatus newPlaybackState) {
        Intrinsics.checkNotNullParameter(newPlaybackState, "newPlaybackState");
        // On a conflated channel offer replaces the stored value and does not block.
        _playbackState.offer(newPlaybackState);
    }

    public final void updatePosition(long position) {
        _position.offer(position);
    }


    /**
     * Every call returns a new subscription. The caller must cancel it, or it stays registered.
     */
    public final ReceiveChannel<PlayerCommand> getCommand() {
        return _commands.openSubscription();
    }

    /**
     * A new subscriber gets the current status at once, then each later post.
     */
    public final ReceiveChannel<AudioPlaybackStatus> getPlaybackStateFlow() {
        return _playbackState.openSubscription();
    }

    public final ReceiveChannel<Long> getPositionFlow() {
        return _position.openSubscription();
    }
}
