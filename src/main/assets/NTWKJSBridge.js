// NTWKJSBridge: the GM page's bridge to the SDK, injected by GMWebviewActivity on every page.
// window.postMsgToNative(methodId, reqData, callback) -> AndroidJSBridge.postMsgToNative(json);
// the SDK answers through window.UniSDKNativeCallback(identifier, result).
(function () {
    if (typeof window.postMsgToNative === 'function') {
        return;
    }
    var callbacks = {};
    var seq = 0;
    window.postMsgToNative = function (methodId, reqData, callback) {
        var identifier = '';
        if (typeof callback === 'function') {
            identifier = 'gm_cb_' + (++seq);
            callbacks[identifier] = callback;
        }
        AndroidJSBridge.postMsgToNative(JSON.stringify({
            methodId: methodId,
            reqData: reqData || {},
            identifier: identifier
        }));
    };
    window.UniSDKNativeCallback = function (identifier, result) {
        var callback = callbacks[identifier];
        if (callback) {
            delete callbacks[identifier];
            callback(result);
        }
    };
})();
