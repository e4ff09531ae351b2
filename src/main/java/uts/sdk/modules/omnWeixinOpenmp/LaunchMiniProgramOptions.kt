/*
 * Typed options for launching a mini program: only appId has no default, and the success, fail and
 * complete callbacks receive the launch result, the failure error or any value.
 */
package uts.sdk.modules.omnWeixinOpenmp

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

open class LaunchMiniProgramOptions (
    @JsonNotNull
    open var appId: String,
    open var userName: String? = null,
    open var path: String? = null,
    open var miniprogramType: Number? = null,
    open var universalLink: String? = null,
    open var extraData: UTSJSONObject? = null,
    open var success: ((result: LaunchMiniProgramResult) -> Unit)? = null,
    open var fail: ((error: LaunchMiniProgramFail) -> Unit)? = null,
    open var complete: ((result: Any) -> Unit)? = null,
) : UTSObject() {
}
