package io.trtc.tuikit.atomicxcore.hybridapi.bridge

import io.trtc.tuikit.atomicxcore.hybridapi.json.sharedGson

/**
 * A call from the script side: the api's name and its parameters.
 */
data class HybridRequest(
    val api: String = "",
    val params: Map<String, Any?>? = null,
)

/** The JSON answer handed back to the script side: code 0 and "success". */
fun HybridRequest.chatSuccess(): String = chatAnswer(0, "success")

/** The JSON answer handed back to the script side for a failed call. */
fun HybridRequest.chatFailure(code: Int, message: String): String = chatAnswer(code, message)

private fun chatAnswer(code: Int, message: String): String =
    sharedGson.toJson(mapOf("code" to code, "message" to message))
