/*
 * Holds the settings and current state of one live room as a mutable data class with a default for
 * every property. Its nested ModifyFlag enum gives each of several fields its own bit, so one
 * integer mask can name a set of fields.
 */
package io.trtc.tuikit.atomicxcore.api.live

/**
 * liveOwner and createTime are val, so they are fixed at construction and change only through
 * copy().
 */
data class LiveInfo(
    var liveID: String = "",
    var liveName: String = "",
    var status: LiveState = LiveState.RUNNING,
    var notice: String = "",
    var isMessageDisable: Boolean = false,
    var isPublicVisible: Boolean = true,
    @Deprecated("Deprecated since 3.7, use seatTemplate instead. This parameter will be automatically resolved internally.")
    var isSeatEnabled: Boolean = true,
    var keepOwnerOnSeat: Boolean = false,
    @Deprecated("Deprecated since 3.7, use seatTemplate instead. This parameter will be automatically resolved internally.")
    var maxSeatCount: Int = 0,
    var seatMode: TakeSeatMode = TakeSeatMode.APPLY,
    var seatTemplate: SeatLayoutTemplate = SeatLayoutTemplate.VideoDynamicGrid9Seats,
    @Deprecated("Deprecated since 3.7, use seatTemplate instead. This parameter will be automatically resolved internally.")
    var seatLayoutTemplateID: Int = 600,
    var coverURL: String = "",
    var backgroundURL: String = "",
    var categoryList: List<Int> = emptyList(),
    var activityStatus: Int = 0,
    val liveOwner: LiveUserInfo = LiveUserInfo(),
    val createTime: Long = 0L,
    var totalViewerCount: Int = 0,
    var isGiftEnabled: Boolean = true,
    var metaData: Map<String, String> = emptyMap(),
) {
    /**
     * rawValue is the bit, and flags are combined with or, e.g. LIVE_NAME (1) or NOTICE (2) gives
     * 3; NONE (0) sets no bit.
     */
    enum class ModifyFlag(val rawValue: Int) {
        NONE(0),
        LIVE_NAME(1 shl 0),
        NOTICE(1 shl 1),
        IS_MESSAGE_DISABLE(1 shl 2),
        /**
         * The bits jump from 4 to 32 here, so 8 and 16 belong to no flag.
         */
        IS_PUBLIC_VISIBLE(1 shl 5),
        SEAT_MODE(1 shl 6),
        COVER_URL(1 shl 7),
        BACKGROUND_URL(1 shl 8),
        CATEGORY_LIST(1 shl 9),
        ACTIVITY_STATUS(1 shl 10),
        SEAT_LAYOUT_TEMPLATE_ID(1 shl 11),

        /**
         * SEAT_TEMPLATE has the same rawValue, 2048, as SEAT_LAYOUT_TEMPLATE_ID, so a mask cannot
         * tell the two apart.
         */
        SEAT_TEMPLATE(1 shl 11);
    }
}
