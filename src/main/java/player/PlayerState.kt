/*
 * Names the five states that playback status reports use.
 */
package player

enum class PlayerState { IDLE, LOADING, PLAY, PAUSE, STOP }
