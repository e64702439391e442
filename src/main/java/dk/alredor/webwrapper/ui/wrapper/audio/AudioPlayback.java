package dk.alredor.webwrapper.ui.wrapper.audio;

import H3.a_2;
import H3.c_2;
import H3.k_2;
import H3.r_2;
import H3.w_2;

import player.PlayerCommand;

import v3.l_2;

public final class AudioPlayback {
    private final a_2 _commands = c_2.a(1);
    private final r_2 _playbackState = new r_2(dk.alredor.webwrapper.ui.wrapper.audio.AudioPlaybackStatus.Companion.idleStatus());
    private final r_2 _position = new r_2();

    public final AudioPlaybackStatus getPlaybackState() {
        Object value = _playbackState.a();
        return (AudioPlaybackStatus) value;
    }

    public final long getPosition() {
        Object value = _position.a();
        return ((Number) value).longValue();
    }

    public final void sendCommand(PlayerCommand newPlaybackCommand) {
        l_2.e(newPlaybackCommand, "newPlaybackCommand");
        k_2.f(_commands.w(newPlaybackCommand));
    }

    public final void updatePlaybackState(AudioPlaybackStatus newPlaybackState) {
        l_2.e(newPlaybackState, "newPlaybackState");
        k_2.f(_playbackState.w(newPlaybackState));
    }

    public final void updatePosition(long position) {
        k_2.f(_position.w(Long.valueOf(position)));
    }


    public final w_2 getCommandFlow() {
        return _commands.k();
    }

    public final w_2 getPlaybackStateFlow() {
        return _playbackState.k();
    }

    public final w_2 getPositionFlow() {
        return _position.k();
    }
}
