/*
 * Names the seven actions that a player command can carry.
 */
package player

enum class PlayerAction { PLAY, PAUSE, STOP, SKIP_FORWARD, SKIP_BACKWARD, MUTE, UNMUTE }
