package uts.sdk.modules.omnWeixinOpenmp

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Handed to success and complete once WeChat accepted the launch request.
 */
open class LaunchMiniProgramResult (
    @JsonNotNull
    open var success: Boolean,
) : UTSObject() {
}
