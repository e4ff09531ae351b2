/*
 * Connects script calls to the WeChat open SDK on Android: it launches a mini program, opens a
 * customer-service chat and checks whether WeChat is installed. Each action trims and validates
 * its options, checks that WeChat is installed, and builds a fresh IWXAPI registered with the app
 * ID. It then sends one request and reports through fail or success, followed by complete.
 * Failures use numeric codes that the two maps at the end describe. The ByJs variants copy a
 * JSON-object options bag into the typed options classes.
 */
package uts.sdk.modules.omnWeixinOpenmp

import android.content.Context

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts._uA
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

fun debugLog(message: String) {
    // Logging is disabled.
}

/**
 * Accepts only 1 or 2 and maps anything else, including null, to 0. For example, 2.0 becomes 2,
 * while 3 or 1.5 becomes 0.
 */
fun resolveMiniProgramType(miniTypeValue: Number?): Int {
    if (miniTypeValue != null && (numberEquals(miniTypeValue, 1) || numberEquals(miniTypeValue, 2))) {
        return miniTypeValue.toInt()
    }
    return 0
}

/**
 * Creates a new client from the application context with signature checking on and registers the
 * app ID. Nothing is cached, so each call builds another client.
 */
fun createWXApi(appId: String): IWXAPI {
    val app = UTSAndroid.getAppContext() as Context
    val api = WXAPIFactory.createWXAPI(app, appId, true)
    api.registerApp(appId)
    return api
}

/**
 * The package-manager lookup runs first, so an installed WeChat package answers true even for an
 * empty app ID. Only if that lookup throws does the SDK check run, which needs a non-empty app ID
 * and turns any exception into false.
 */
fun queryWeixinInstalled(appId: String): Boolean {
    val app = UTSAndroid.getAppContext() as Context
    try {
        app.getPackageManager().getPackageInfo("com.tencent.mm", 0)
        return true
    } catch (_: Throwable) {}
    if (appId.length > 0) {
        try {
            val installed = createWXApi(appId).isWXAppInstalled()
            debugLog("queryWeixinInstalled sdk=" + installed.toString())
            return installed
        } catch (_: Throwable) {
            debugLog("queryWeixinInstalled sdk exception")
            return false
        }
    }
    return false
}

/**
 * Passes the same error object to fail and then to complete. In the shown callers, errMsg is null
 * for every code except 9010001.
 */
fun notifyLaunchFail(options: LaunchMiniProgramOptions, errCode: Number, errMsg: String? = null) {
    debugLog("launchMiniProgram fail errCode=" + errCode.toString(10) + " errMsg=" + (if(errMsg == null) {
        ""
    } else {
        errMsg
    } ))
    val err = LaunchMiniProgramFailImpl(errCode, errMsg)
    options.fail?.invoke(err)
    options.complete?.invoke(err)
}

fun notifyLaunchSuccess(options: LaunchMiniProgramOptions) {
    debugLog("launchMiniProgram sendReq=true")
    val r = LaunchMiniProgramResult(true)
    options.success?.invoke(r)
    options.complete?.invoke(r)
}

/**
 * Checks run in a fixed order, and the first one that fails reports and returns. For example, an
 * appId of "  " trims to empty and gives 9010001 before userName is looked at.
 */
fun launchMiniProgram(options: LaunchMiniProgramOptions) {
    val appId = options.appId.trim()
    val userName = (options.userName ?: "").trim()
    debugLog("launchMiniProgram appId=" + appId + " userName=" + userName + " path=" + (options.path ?: "") + " miniprogramType=" + (options.miniprogramType ?: 0).toString(10))
    if (appId.length == 0) {
        notifyLaunchFail(options, 9010001, "移动应用 AppID 不能为空")
        return
    }
    if (userName.length == 0) {
        notifyLaunchFail(options, 9010002)
        return
    }
    // Because notifyLaunchSuccess runs inside this try, an exception thrown by a success or
    // complete callback is caught below and followed by a 9010005 fail.
    try {
        if (!queryWeixinInstalled(appId)) {
            notifyLaunchFail(options, 9010003)
            return
        }
        val api = createWXApi(appId)
        val req = WXLaunchMiniProgram.Req()
        req.userName = userName
        // An empty path is left unset on the request rather than sent as an empty string.
        if (options.path != null && (options.path as String).length > 0) {
            req.path = (options.path as String)
        }
        req.miniprogramType = resolveMiniProgramType(options.miniprogramType)
        val ok = api.sendReq(req)
        debugLog("sendReq MiniProgram=" + ok.toString())
        if (ok) {
            notifyLaunchSuccess(options)
        } else {
            notifyLaunchFail(options, 9010004)
        }
    } catch (_: Throwable) {
        debugLog("launchMiniProgram exception")
        notifyLaunchFail(options, 9010005)
    }
}

fun notifyCustomerServiceFail(options: OpenCustomerServiceChatOptions, errCode: Number, errMsg: String? = null) {
    debugLog("openCustomerServiceChat fail errCode=" + errCode.toString(10) + " errMsg=" + (if(errMsg == null) {
        ""
    } else {
        errMsg
    } ))
    val err = OpenCustomerServiceChatFailImpl(errCode, errMsg)
    options.fail?.invoke(err)
    options.complete?.invoke(err)
}

fun notifyCustomerServiceSuccess(options: OpenCustomerServiceChatOptions) {
    debugLog("openCustomerServiceChat sendReq=true")
    val r: OpenCustomerServiceChatResult = OpenCustomerServiceChatResult(true)
    options.success?.invoke(r)
    options.complete?.invoke(r)
}

/**
 * Here appId may be null and becomes empty, which gives 9010001. corpId and url are checked next,
 * giving 9010006 and 9010007.
 */
fun openCustomerServiceChat(options: OpenCustomerServiceChatOptions) {
    val appId = (options.appId ?: "").trim()
    val corpId = options.corpId.trim()
    val url = options.url.trim()
    if (appId.length == 0) {
        notifyCustomerServiceFail(options, 9010001, "移动应用 AppID 不能为空")
        return
    }
    if (corpId.length == 0) {
        notifyCustomerServiceFail(options, 9010006)
        return
    }
    if (url.length == 0) {
        notifyCustomerServiceFail(options, 9010007)
        return
    }
    try {
        if (!queryWeixinInstalled(appId)) {
            notifyCustomerServiceFail(options, 9010003)
            return
        }
        val api = createWXApi(appId)
        // Reports 9010008 when the installed WeChat's reported support level is below this
        // constant, before any request is built.
        if (api.getWXAppSupportAPI() < 0x2800073a) {
            notifyCustomerServiceFail(options, 9010008)
            return
        }
        val req: WXOpenCustomerServiceChat.Req = WXOpenCustomerServiceChat.Req()
        req.corpId = corpId
        req.url = url
        val ok = api.sendReq(req)
        debugLog("sendReq CustomerService=" + ok.toString())
        if (ok) {
            notifyCustomerServiceSuccess(options)
        } else {
            notifyCustomerServiceFail(options, 9010009)
        }
    } catch (_: Throwable) {
        debugLog("openCustomerServiceChat exception")
        notifyCustomerServiceFail(options, 9010005)
    }
}

/**
 * Rejects an empty app ID before queryWeixinInstalled runs, so it returns false even when the
 * package lookup would find WeChat.
 */
fun isWXAppInstalled(appId: String): Boolean {
    if (appId.length == 0) {
        debugLog("isWXAppInstalled skip: appId empty")
        return false
    }
    try {
        val ok = queryWeixinInstalled(appId)
        debugLog("isWXAppInstalled=" + ok.toString())
        return ok
    } catch (_: Throwable) {
        debugLog("isWXAppInstalled exception")
        return false
    }
}

fun isWXAppInstalledByJs(appId: String): Boolean {
    return isWXAppInstalled(appId)
}

/**
 * Each callback is wrapped in a lambda that calls the JSON object's callback only if it is set, so
 * the typed options always carry non-null functions.
 */
fun launchMiniProgramByJs(options: LaunchMiniProgramOptionsJSONObject) {
    launchMiniProgram(LaunchMiniProgramOptions(appId = options.appId, userName = options.userName, path = options.path, miniprogramType = options.miniprogramType, universalLink = options.universalLink, extraData = options.extraData, success = {
        options.success?.invoke(it)
    }
    , fail = {
        options.fail?.invoke(it)
    }
    , complete = {
        options.complete?.invoke(it)
    }
    ))
}

fun openCustomerServiceChatByJs(options: OpenCustomerServiceChatOptionsJSONObject) {
    openCustomerServiceChat(OpenCustomerServiceChatOptions(appId = options.appId, corpId = options.corpId, url = options.url, universalLink = options.universalLink, showMessageCard = options.showMessageCard, sendMessageTitle = options.sendMessageTitle, sendMessagePath = options.sendMessagePath, sendMessageImg = options.sendMessageImg, success = {
        options.success?.invoke(it)
    }
    , fail = {
        options.fail?.invoke(it)
    }
    , complete = {
        options.complete?.invoke(it)
    }
    ))
}

/** uni 错误 subject */
val uniErrorSubject: String = "omn-weixin-openmp"
/**
 * 自定义错误码：拉起小程序与打开客服会话。
 */
val launchMiniProgramUniErrors: Map<Number, String> = Map(_uA(
    _uA(9010001, "AppID 不能为空"),
    _uA(9010002, "小程序原始 ID 不能为空"),
    _uA(9010003, "未安装微信客户端"),
    _uA(9010004, "拉起微信小程序失败"),
    _uA(9010005, "微信 SDK 调用异常")
))
/**
 * 9010002 and 9010004 appear only in the launch map, and 9010006 to 9010009 only in this one. Both
 * maps share 9010001, 9010003 and 9010005.
 */
val openCustomerServiceChatUniErrors: Map<Number, String> = Map(_uA(
    _uA(9010001, "AppID 不能为空"),
    _uA(9010003, "未安装微信客户端"),
    _uA(9010005, "微信 SDK 调用异常"),
    _uA(9010006, "企业 ID 不能为空"),
    _uA(9010007, "客服链接不能为空"),
    _uA(9010008, "当前微信版本不支持打开客服"),
    _uA(9010009, "打开微信客服失败")
))
