package player

/** [startTime] is in seconds. */
data class PlayerCommand(val action: PlayerAction, val startTime: Int? = null)
