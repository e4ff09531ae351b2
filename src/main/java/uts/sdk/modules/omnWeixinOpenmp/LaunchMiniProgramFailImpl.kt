/*
 * Builds the error passed to a failed mini-program launch, setting the shared error subject, the
 * code and a message.
 */
package uts.sdk.modules.omnWeixinOpenmp

import io.dcloud.uniapp.UniError

class LaunchMiniProgramFailImpl(errCode: Number, errMsg: String? = null) : UniError(), LaunchMiniProgramFail {
    override lateinit var errCode: Number

    init{
        errSubject = uniErrorSubject
        this.errCode = errCode
        // A message from the caller takes precedence; otherwise the code is looked up in
        // launchMiniProgramUniErrors, and an empty string is used if neither gives one.
        this.errMsg = errMsg ?: launchMiniProgramUniErrors.get(errCode) ?: "";
    }
}
