/*
 * Signs a user into the IM SDK and exposes the signed-in profile as a read-only StateFlow. Because
 * the constructor is private, all of this goes through the one shared instance. login initialises
 * the SDK with the app ID before logging in. It passes any failure's code and description straight
 * to onError without touching the profile.
 */
package io.trtc.tuikit.atomicxcore.api.login

import android.content.Context
import com.tencent.imsdk.v2.V2TIMCallback
import com.tencent.imsdk.v2.V2TIMManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

data class UserProfile(
    val userID: String,
    val nickName: String? = null,
    val faceUrl: String? = null,
) {
    var birthday: Long? = null
}

class LoginState(
    val loginUserInfo: StateFlow<UserProfile?>,
)

/**
 * Signs the user in through the IM and keeps the signed-in user's profile in loginState.
 */
class LoginStore private constructor() {
    private val loginUserInfo = MutableStateFlow<UserProfile?>(null)

    val loginState = LoginState(loginUserInfo)

    fun login(
        context: Context,
        sdkAppID: Int,
        userID: String,
        userSig: String,
        onSuccess: () -> Unit,
        onError: (code: Int, message: String) -> Unit,
    ) {
        val manager = V2TIMManager.getInstance()
        manager.initSDK(context, sdkAppID)
        manager.login(userID, userSig, object : V2TIMCallback {
            override fun onSuccess() {
                // Set before onSuccess runs, so the callback already sees the new profile; only
                // the user ID is filled in.
                loginUserInfo.value = UserProfile(userID)
                onSuccess()
            }

            override fun onError(code: Int, desc: String) {
                onError(code, desc)
            }
        })
    }

    companion object {
        val shared = LoginStore()
    }
}
