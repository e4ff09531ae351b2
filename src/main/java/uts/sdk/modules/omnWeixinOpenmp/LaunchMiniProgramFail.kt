package uts.sdk.modules.omnWeixinOpenmp

import io.dcloud.uniapp.IUniError

/**
 * LaunchMiniProgram error callback object
 */
interface LaunchMiniProgramFail : IUniError {
    /**
     * Narrows the inherited errCode to Number; its values are the codes listed in the error maps.
     */
    override var errCode: Number
}
