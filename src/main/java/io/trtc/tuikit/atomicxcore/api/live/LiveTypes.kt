/*
 * Value types for live rooms: state, seat-taking mode, seat layout, user.
 */
package io.trtc.tuikit.atomicxcore.api.live

enum class LiveState {
    RUNNING,
}

enum class TakeSeatMode {
    APPLY,
}

enum class SeatLayoutTemplate {
    VideoDynamicGrid9Seats,
}

data class LiveUserInfo(
    var userID: String = "",
)
