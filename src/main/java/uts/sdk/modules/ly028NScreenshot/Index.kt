/*
 * Keeps module-level state for screen-capture protection and two kinds of listeners. A per-key
 * counter table decides whether the current Activity's secure flag is on: enable raises a key's
 * count, disable lowers it, and the flag follows whether any key remains. Each screenshot or
 * capture-state subscription registers a wrapper callback with Bridge and stores that same wrapper
 * for later removal. The ensure functions then start or stop the native observer or monitor
 * depending on whether their list is empty. The ByJs functions convert JSON objects and
 * UTSCallback into typed forms before delegating.
 */
package uts.sdk.modules.ly028NScreenshot

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings

import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.dec
import io.dcloud.uts.inc
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.toString

// #region ========== 状态 ==========

/**
 * 活跃保护计数表，key 为 "default" 或用户自定义 key，value 为计数值。
 */
val activeKeyCounts: Map<String, Number> = Map<String, Number>();

/**
 * 日志标签前缀。
 */
val LOG_TAG: String = "[ly028-NScreenshot]";

/**
 * 日志开关，默认开启。
 */
var _logEnabled: Boolean = true;

/**
 * 全局自增序号，用于生成订阅 ID。
 */
var _subscriptionSeq: Number = 0;

/**
 * 截屏订阅数据列表。
 */
val screenshotSubs: UTSArray<ScreenshotSubInternal> = UTSArray<ScreenshotSubInternal>();

/**
 * 录屏订阅数据列表。
 */
val captureSubs: UTSArray<CaptureSubInternal> = UTSArray<CaptureSubInternal>();

// #endregion ========== 状态 ==========

// #region ========== key 计数 ==========

fun toSecureKeyText(rawKey: Any?): String {
    // Null, and any key whose text form is empty, both become "default", so callers that pass no
    // key share one counter. Keys are compared by this text, so values with the same text share a
    // count.
    if (rawKey == null) {
        return "default";
    }
    val s = "" + rawKey.toString(10);
    if (s.length == 0) {
        return "default";
    }
    return s;
}

/**
 * 对外接口：解析调用方传入的 key，空值/null 一律回落到 "default"。
 */
fun resolveSecureKey(rawKey: Any?): String {
    return toSecureKeyText(rawKey);
}

/**
 * 内部：对指定 key 的计数 +1。
 */
fun enableSecureKey(key: String): Boolean {
    // Counts are kept per key: a first enable of "a" stores 1 and a second stores 2. After the set
    // the table cannot be empty, so the value returned here is always true.
    val count = activeKeyCounts.get(key);
    activeKeyCounts.set(key, (count ?: 0) + 1);
    // 返回值表示调用后是否存在任意 key 的保护
    return activeKeyCounts.size > 0;
}

/**
 * 内部：对指定 key 的计数 -1，若减到 0 或更低则删除该 key。
 */
fun disableSecureKey(key: String): Boolean {
    // A missing key reads as 0. A count of 1 or less deletes the key instead of storing 0: "a" at
    // 2 drops to 1, and the next disable removes it. Disabling a key that was never enabled
    // changes nothing.
    val count = activeKeyCounts.get(key) ?: 0;
    if (count <= 1) {
        activeKeyCounts.delete(key);
    } else {
        activeKeyCounts.set(key, count - 1);
    }
    return activeKeyCounts.size > 0;
}

/**
 * 内部：判断指定 key 是否存在（即是否处于保护状态）。
 */
fun isSecureKeyActive(key: String): Boolean {
    // Presence alone is enough, because disableSecureKey never leaves a key with a count below 1.
    return activeKeyCounts.has(key);
}

/**
 * 内部：判断是否有任意 key 处于保护状态。
 */
fun isAnySecureKeyActive(): Boolean {
    return activeKeyCounts.size > 0;
}

/**
 * 内部：清空所有 key。
 */
fun resetSecureKeys() {
    // Drops every key whatever its count. Callers must resync the flag afterwards, as
    // resetAllSecure does.
    activeKeyCounts.clear();
}

// #endregion ========== key 计数 ==========

// #region ========== 日志 ==========

fun setPluginLogEnabled(enabled: Boolean) {
    _logEnabled = enabled;
}

fun isPluginLogEnabled(): Boolean {
    return _logEnabled;
}

fun logI(msg: String) {
    // Each log helper returns before building the message when logging is off. Otherwise it
    // prefixes the message with LOG_TAG.
    if (_logEnabled == false) return;
    console.log(LOG_TAG + " " + msg);
}

fun logW(msg: String) {
    if (_logEnabled == false) return;
    console.warn(LOG_TAG + " " + msg);
}

fun logE(msg: String) {
    if (_logEnabled == false) return;
    console.error(LOG_TAG + " " + msg);
}

fun nextSubId(prefix: String): String {
    // One counter serves both prefixes, so ids are unique across kinds. Starting from 0, a
    // screenshot subscription followed by a capture subscription gets "shot-1" and then "cap-2".
    _subscriptionSeq++;
    return prefix + "-" + _subscriptionSeq.toString(10);
}

// #endregion ========== 日志 ==========

// #region ========== 辅助 ==========

fun getActivity(): Activity? {
    return UTSAndroid.getUniActivity();
}

/**
 * 通过 Bridge 在当前 Activity 上开启或关闭防截屏标志。
 */
fun applySecureFlag(enabled: Boolean) {
    // With no Activity the request is only logged. Key counts the caller already changed stay as
    // they are until a later apply succeeds.
    val activity = getActivity();
    if (activity == null) {
        logW("applySecureFlag: Activity is null");
        return;
    }
    Bridge.applySecureFlag(activity, enabled);
}

/**
 * 根据活跃 key 计数同步 FLAG_SECURE 状态。
 */
fun syncSecureFlagFromKeys() {
    // Sets the flag to the current any-key state rather than toggling it, so repeated calls give
    // the same result.
    val anyActive = isAnySecureKeyActive();
    applySecureFlag(anyActive);
}

// #endregion ========== 辅助 ==========

// #region ========== 内部：成功/失败结果构造 ==========

fun okResult(): LySecureResult {
    return LySecureResult(true);
}

fun failResult(msg: String): LySecureResult {
    return LySecureResult(false, msg);
}

// #endregion ========== 内部：成功/失败结果构造 ==========

// #region ========== 内部：截屏权限与 Observer 生命周期管理 ==========

/**
 * 获取当前系统截屏读取权限名称。
 * Android 13+ (TARGET >= 33) 使用 READ_MEDIA_IMAGES，旧版使用 READ_EXTERNAL_STORAGE。
 */
fun resolveScreenshotReadPermission(): String {
    // The choice follows the app's targetSdkVersion, not the device's OS version. Without an
    // Activity it falls back to the older storage permission.
    val activity = getActivity();
    if (activity == null) {
        return "android.permission.READ_EXTERNAL_STORAGE";
    }
    if (activity.applicationInfo.targetSdkVersion >= 33) {
        return "android.permission.READ_MEDIA_IMAGES";
    }
    return "android.permission.READ_EXTERNAL_STORAGE";
}

/**
 * 根据当前订阅列表动态启停 ContentObserver。
 * - 有订阅 → 检查权限并注册 Observer
 * - 无订阅 → 移除 Observer
 */
fun ensureScreenshotObserverRunning() {
    val activity = getActivity();
    // Without an Activity nothing is started or stopped, so the observer keeps whatever state it
    // had.
    if (activity == null) {
        return;
    }

    // Emptiness is tested first, so unregistering never depends on the permission check.
    if (numberEquals(screenshotSubs.length, 0)) {
        // 无订阅，停止并清理
        Bridge.unregisterScreenshotObserver(activity);
        return;
    }

    // 有订阅，检查权限
    val permissionName = resolveScreenshotReadPermission();
    val hasPermission = activity.checkSelfPermission(permissionName) == PackageManager.PERMISSION_GRANTED;
    // A missing permission leaves subscriptions stored but unobserved. The next call here, such as
    // on another subscribe or unsubscribe, checks the permission again.
    if (hasPermission == false) {
        logW("截图监听权限未授予，无法注册 Observer: " + permissionName);
        return;
    }

    Bridge.registerScreenshotObserver(activity);
}

/**
 * 根据当前订阅列表动态启停录屏监控。
 * - 有订阅 → 启动录屏监控
 * - 无订阅 → 停止录屏监控
 */
fun ensureCaptureMonitorRunning() {
    val activity = getActivity();
    // This early return also skips stopCaptureMonitor, which itself takes no Activity, so an empty
    // list does not stop the monitor when there is no Activity.
    if (activity == null) {
        return;
    }

    if (numberEquals(captureSubs.length, 0)) {
        // 无订阅，停止并清理
        Bridge.stopCaptureMonitor();
        return;
    }

    Bridge.startCaptureMonitor(activity);
}

// #endregion ========== 内部：截屏权限与 Observer 生命周期管理 ==========

// #region ========== 内部：内部取消订阅辅助 ==========

/**
 * 内部用：根据 id 移除截屏订阅。
 */
fun offScreenshotById(subId: String) {
    // Scans from the end and stops at the first match, so at most one entry is removed per call.
    // An unknown id removes nothing, but the observer state is still re-evaluated.
    var i: Number = screenshotSubs.length - 1;
    while (i >= 0) {
        if (screenshotSubs.get(i).id == subId) {
            // Passes back the same wrapper object that onScreenshot registered.
            Bridge.removeScreenshotCallback(screenshotSubs.get(i).nativeCb);
            screenshotSubs.splice(i, 1);
            break;
        }
        i--;
    }
    ensureScreenshotObserverRunning();
}

/**
 * 内部用：根据 id 移除录屏订阅。
 */
fun offCaptureStateChangeById(subId: String) {
    // Uses the same backward scan as offScreenshotById, applied to capture subscriptions and the
    // capture monitor.
    var i: Number = captureSubs.length - 1;
    while (i >= 0) {
        if (captureSubs.get(i).id == subId) {
            Bridge.removeCaptureCallback(captureSubs.get(i).nativeCb);
            captureSubs.splice(i, 1);
            break;
        }
        i--;
    }
    ensureCaptureMonitorRunning();
}

// #endregion ========== 内部：内部取消订阅辅助 ==========

// #region ========== Facade UTS：防截屏开关 ==========

fun enableSecure(options: LySecureOptions?): LySecureResult {
    try {
        val key = resolveSecureKey(options?.key);

        // The flag is applied only on the change from no active keys to some, so enabling a second
        // key, or the same key again, only raises a count.
        val wasActive = isAnySecureKeyActive();
        enableSecureKey(key);
        if (!wasActive) {
            applySecureFlag(true);
        }
        logI("enableSecure key=" + key);
        return okResult();
    } catch (e: Throwable) {
        logE("enableSecure failed: " + e);
        return failResult("enableSecure ??: " + e);
    }
}

fun disableSecure(options: LySecureOptions?): LySecureResult {
    try {
        val key = resolveSecureKey(options?.key);

        // Unlike enableSecure, this resyncs the flag on every call. The flag turns off once the
        // last key is gone and stays on while any other key remains.
        disableSecureKey(key);
        syncSecureFlagFromKeys();
        logI("disableSecure key=" + key);
        return okResult();
    } catch (e: Throwable) {
        logE("disableSecure failed: " + e);
        return failResult("disableSecure ??: " + e);
    }
}

fun isSecureEnabled(rawKey: String?): Boolean {
    // A null or empty key asks about any key rather than about "default", so isSecureEnabled("")
    // is true when only key "x" is active.
    if (rawKey == null || rawKey.length <= 0) {
        return isAnySecureKeyActive();
    }
    val key = resolveSecureKey(rawKey);

    return isSecureKeyActive(key);
}

fun resetAllSecure(): LySecureResult {
    try {
        // Clears all counts at once, so "a" at 3 and "default" at 1 are both removed, and the
        // resync then turns the flag off.
        resetSecureKeys();
        syncSecureFlagFromKeys();
        logI("resetAllSecure");
        return okResult();
    } catch (e: Throwable) {
        logE("resetAllSecure failed: " + e);
        return failResult("resetAllSecure ??: " + e);
    }
}

fun setSecureEnabled(enabled: Boolean, options: LySecureOptions?): LySecureResult {
    if (enabled) {
        return enableSecure(options);
    }
    return disableSecure(options);
}

fun enableSecureSync(options: LySecureOptions?): LySecureResult {
    // The Sync variants run the same code as enableSecure and disableSecure.
    return enableSecure(options);
}

fun disableSecureSync(options: LySecureOptions?): LySecureResult {
    return disableSecure(options);
}

// #endregion ========== Facade UTS：防截屏开关 ==========

// #region ========== Facade UTS：截屏监听 ==========

fun onScreenshot(callback: (LyScreenshotEvent) -> Unit): LyScreenshotSubscription {
    val subId = nextSubId("shot");

    // 构造原生桥接层使用的回调
    val nativeCb = fun(timestamp: Number) {
        callback(LyScreenshotEvent(timestamp));
    };

    // The wrapper turns the bridge's numeric timestamp into a LyScreenshotEvent. It is registered
    // before the record is stored and before the observer is started.
    Bridge.addScreenshotCallback(nativeCb);
    screenshotSubs.push(ScreenshotSubInternal(
        subId,
        callback,
        nativeCb,
    ));

    ensureScreenshotObserverRunning();
    logI("onScreenshot subscribed id=" + subId);

    // The returned remove closes over subId alone, so a second call acts like removing an unknown
    // id.
    return LyScreenshotSubscription(
        subId,
        fun() {
            offScreenshotById(subId);
        },
    );
}

fun offScreenshot(subscription: LyScreenshotSubscription?) {
    // A null subscription clears the whole list and every bridge callback, then unregisters
    // directly instead of through ensureScreenshotObserverRunning. Without an Activity, only the
    // unregister step is skipped.
    if (subscription == null) {
        val activity = getActivity();
        // 清除全部
        screenshotSubs.splice(0, screenshotSubs.length);
        Bridge.clearScreenshotCallbacks();
        if (activity != null) {
            Bridge.unregisterScreenshotObserver(activity);
        }
        return;
    }
    offScreenshotById(subscription.id);
}

// #endregion ========== Facade UTS：截屏监听 ==========

// #region ========== Facade UTS：录屏监听 ==========

fun onCaptureStateChange(callback: (LyCaptureStateEvent) -> Unit): LyCaptureStateSubscription {
    val subId = nextSubId("cap");

    // 构造原生桥接层使用的回调
    val nativeCb = fun(captured: Boolean) {
        callback(LyCaptureStateEvent(captured = captured));
    };

    // Registered and stored as with screenshots. The kept nativeCb is what
    // offCaptureStateChangeById hands back to Bridge.
    Bridge.addCaptureCallback(nativeCb);
    captureSubs.push(CaptureSubInternal(
        id = subId,
        callback = callback,
        nativeCb = nativeCb,
    ));

    ensureCaptureMonitorRunning();
    logI("onCaptureStateChange subscribed id=" + subId);

    return LyCaptureStateSubscription(
        id = subId,
        remove = fun() {
            offCaptureStateChangeById(subId);
        },
    );
}

fun offCaptureStateChange(subscription: LyCaptureStateSubscription?) {
    // Clearing all stops the monitor directly, which needs no Activity, unlike the per-id path.
    if (subscription == null) {
        // 清除全部
        captureSubs.splice(0, captureSubs.length);
        Bridge.clearCaptureCallbacks();
        Bridge.stopCaptureMonitor();
        return;
    }
    offCaptureStateChangeById(subscription.id);
}

// #endregion ========== Facade UTS：录屏监听 ==========

// #region ========== Facade UTS：扩展能力 ==========

fun setAppSwitcherProtection(_options: LyBlurOptions?): LySecureResult {
    // Always reports failure on Android, and the options are not read.
    return failResult("Android 不支持 setAppSwitcherProtection");
}

fun setLogEnabled(enabled: Boolean) {
    setPluginLogEnabled(enabled);
}

fun isLogEnabled(): Boolean {
    return isPluginLogEnabled();
}

// #endregion ========== Facade UTS：扩展能力 ==========

// #region ========== Facade UTS：截屏监听权限 ==========

fun hasScreenshotListenPermission(): Boolean {
    val activity = getActivity();
    if (activity == null) {
        return false;
    }
    val permissionName = resolveScreenshotReadPermission();
    // Resolves the same permission name that ensureScreenshotObserverRunning checks, and returns
    // false when there is no Activity.
    return activity.checkSelfPermission(permissionName) == PackageManager.PERMISSION_GRANTED;
}

fun getScreenshotListenPermissionName(): String {
    return resolveScreenshotReadPermission();
}

fun openScreenshotPermissionSettings(): LySecureResult {
    val activity = getActivity();
    if (activity == null) {
        return failResult("Activity is null");
    }
    try {
        // Opens this app's details page in system settings, using a package URI built from its own
        // package name. Any error from starting the activity becomes a failed result.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
        return okResult();
    } catch (e: Throwable) {
        return failResult("跳转应用权限设置失败: " + e);
    }
}

// #endregion ========== Facade UTS：截屏监听权限 ==========

// JS Facade wrappers

fun enableSecureByJs(options: LySecureOptionsJSONObject?): LySecureResult {
    var parsedOptions: LySecureOptions? = null;
    // A null JSON object stays null, so the "default" key is used. Otherwise only key is copied.
    if (options != null) {
        parsedOptions = LySecureOptions(
            options.key,
        );
    }
    return enableSecure(parsedOptions);
}

fun disableSecureByJs(options: LySecureOptionsJSONObject?): LySecureResult {
    var parsedOptions: LySecureOptions? = null;
    if (options != null) {
        parsedOptions = LySecureOptions(
            options.key,
        );
    }
    return disableSecure(parsedOptions);
}

fun isSecureEnabledByJs(rawKey: String?): Boolean {
    return isSecureEnabled(rawKey);
}

fun resetAllSecureByJs(): LySecureResult {
    return resetAllSecure();
}

fun setSecureEnabledByJs(enabled: Boolean, options: LySecureOptionsJSONObject?): LySecureResult {
    var parsedOptions: LySecureOptions? = null;
    if (options != null) {
        parsedOptions = LySecureOptions(
            options.key,
        );
    }
    return setSecureEnabled(enabled, parsedOptions);
}

fun enableSecureSyncByJs(options: LySecureOptionsJSONObject?): LySecureResult {
    var parsedOptions: LySecureOptions? = null;
    if (options != null) {
        parsedOptions = LySecureOptions(
            options.key,
        );
    }
    return enableSecureSync(parsedOptions);
}

fun disableSecureSyncByJs(options: LySecureOptionsJSONObject?): LySecureResult {
    var parsedOptions: LySecureOptions? = null;
    if (options != null) {
        parsedOptions = LySecureOptions(
            options.key,
        );
    }
    return disableSecureSync(parsedOptions);
}

fun onScreenshotByJs(callback: UTSCallback): LyScreenshotSubscription {
    val wrapperCallback: (LyScreenshotEvent) -> Unit;
    // The wrapper is cached on callback.fnJS, so the same UTSCallback always yields the same
    // function object. Each call still adds a new subscription with a new id.
    if (callback.fnJS != null) {
        wrapperCallback = callback.fnJS as (LyScreenshotEvent) -> Unit;
    } else {
        callback.fnJS = fun(result: LyScreenshotEvent) {
            callback.invoke(result);
        };
        wrapperCallback = callback.fnJS as (LyScreenshotEvent) -> Unit;
    }
    return onScreenshot(wrapperCallback);
}

fun offScreenshotByJs(subscription: LyScreenshotSubscriptionJSONObject?) {
    var parsedSubscription: LyScreenshotSubscription? = null;
    if (subscription != null) {
        // offScreenshot reads only the id, so the remove closure built here is not called on that
        // path.
        parsedSubscription = LyScreenshotSubscription(
            subscription.id,
            fun() {
                subscription.remove();
            },
        );
    }
    offScreenshot(parsedSubscription);
}

fun onCaptureStateChangeByJs(callback: UTSCallback): LyCaptureStateSubscription {
    val wrapperCallback: (LyCaptureStateEvent) -> Unit;
    if (callback.fnJS != null) {
        wrapperCallback = callback.fnJS as (LyCaptureStateEvent) -> Unit;
    } else {
        callback.fnJS = fun(result: LyCaptureStateEvent) {
            callback.invoke(result);
        };
        wrapperCallback = callback.fnJS as (LyCaptureStateEvent) -> Unit;
    }
    return onCaptureStateChange(wrapperCallback);
}

fun offCaptureStateChangeByJs(subscription: LyCaptureStateSubscriptionJSONObject?) {
    var parsedSubscription: LyCaptureStateSubscription? = null;
    if (subscription != null) {
        parsedSubscription = LyCaptureStateSubscription(
            id = subscription.id,
            remove = fun() {
                subscription.remove();
            },
        );
    }
    offCaptureStateChange(parsedSubscription);
}

fun setAppSwitcherProtectionByJs(_options: LyBlurOptionsJSONObject?): LySecureResult {
    var parsedOptions: LyBlurOptions? = null;
    if (_options != null) {
        // Both fields are copied even though setAppSwitcherProtection ignores them.
        parsedOptions = LyBlurOptions(
            enabled = _options.enabled,
            intensity = _options.intensity,
        );
    }
    return setAppSwitcherProtection(parsedOptions);
}

fun setLogEnabledByJs(enabled: Boolean) {
    setLogEnabled(enabled);
}

fun isLogEnabledByJs(): Boolean {
    return isLogEnabled();
}

fun hasScreenshotListenPermissionByJs(): Boolean {
    return hasScreenshotListenPermission();
}

fun getScreenshotListenPermissionNameByJs(): String {
    return getScreenshotListenPermissionName();
}

fun openScreenshotPermissionSettingsByJs(): LySecureResult {
    return openScreenshotPermissionSettings();
}
