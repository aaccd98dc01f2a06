// The page's side of the Cordova bridge: cordova.exec reaches the plugin through the web view's
// _cordovaNative interface, and the plugin's answer comes back through callbackFromNative.
var cordova = {
    callbacks: {},
    nextId: 0,
    exec: function (success, fail, service, action, args) {
        var id = service + (cordova.nextId++);
        cordova.callbacks[id] = {success: success, fail: fail};
        _cordovaNative.exec(service, action, id, JSON.stringify(args || []));
    },
    callbackFromNative: function (id, ok, message) {
        var callback = cordova.callbacks[id];
        delete cordova.callbacks[id];
        var fn = callback && (ok ? callback.success : callback.fail);
        if (fn) {
            fn(message);
        }
    }
};
