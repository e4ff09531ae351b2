/*
 * JSON-object form of the launch options with the same field names, holding callbacks as
 * UTSCallback instead of typed lambdas.
 */
package uts.sdk.modules.omnWeixinOpenmp

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class LaunchMiniProgramOptionsJSONObject (
) : UTSJSONObject() {
    /**
     * lateinit has no default, so reading appId before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    open lateinit var appId: String
    open var userName: String? = null
    open var path: String? = null
    open var miniprogramType: Number? = null
    open var universalLink: String? = null
    open var extraData: UTSJSONObject? = null
    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
    open var complete: UTSCallback? = null
}
