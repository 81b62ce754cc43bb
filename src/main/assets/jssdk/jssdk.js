// Page side of the jsbridge (plain ES5: runs in WebViews and in Rhino).
(function (root) {
    function send(obj) {
        return root.jsbridge.send(JSON.stringify(obj));
    }

    function parse(str) {
        try {
            return JSON.parse(str);
        } catch (e) {
            return { type: 'normal', code: 'ERR_INVALID_JSON' };
        }
    }

    function error(res) {
        return { code: res.code, message: res.message || '' };
    }

    // Without Promise: a small thenable whose then(onResolve, onReject) / catch(onReject) get the outcome.
    function Deferred(run) {
        var state = 0, value, handlers = [];
        function flush() {
            while (state && handlers.length) {
                var h = handlers.shift()[state - 1];
                if (typeof h === 'function') h(value);
            }
        }
        function settle(s) {
            return function (v) {
                if (state) return;
                state = s;
                value = v;
                flush();
            };
        }
        this.then = function (onResolve, onReject) {
            handlers.push([onResolve, onReject]);
            flush();
            return this;
        };
        this['catch'] = function (onReject) {
            return this.then(null, onReject);
        };
        run(settle(1), settle(2));
    }

    function defer(run) {
        return typeof Promise !== 'undefined' ? new Promise(run) : new Deferred(run);
    }

    function Jssdk(options) {
        this._sessionId = 0;
        this._sessions = {};
        this._handlers = {};
        if (options && options.hookLocalStorage) this._hookLocalStorage();
    }

    Jssdk.prototype._sync = function (action, params) {
        var res = parse(send({ action: 'jssdk.' + action, sessionId: ++this._sessionId, params: params }));
        return res.code === 'SUCCESS' ? res.data : null;
    };

    Jssdk.prototype.exec = function (action, params, onProgress) {
        var self = this, sessionId = ++this._sessionId;
        var res = parse(send({ action: 'jssdk.' + action, sessionId: sessionId, params: params }));
        return defer(function (resolve, reject) {
            if (res.type === 'promise') {
                self._sessions[sessionId] = { resolve: resolve, reject: reject, onProgress: onProgress };
            } else if (res.code === 'SUCCESS') {
                resolve(res.data);
            } else {
                reject(error(res));
            }
        });
    };

    Jssdk.prototype.register = function (event, handler) {
        this._handlers[event] = handler;
        send({ action: 'jssdk_register.' + event });
    };

    Jssdk.prototype.unregister = function (event) {
        delete this._handlers[event];
        send({ action: 'jssdk_unregister.' + event });
    };

    Jssdk.prototype.resolve = function (sessionId, data) {
        send({ action: 'jssdk_exec_resolve', sessionId: sessionId, params: data });
    };

    Jssdk.prototype.reject = function (sessionId, code, msg) {
        send({ action: 'jssdk_exec_reject', sessionId: sessionId, params: { code: code, msg: msg } });
    };

    Jssdk.prototype._onReceive = function (json) {
        var msg = parse(json), session = this._sessions[msg.sessionId];
        if (msg.type === 'promise_result') {
            if (!session) return;
            delete this._sessions[msg.sessionId];
            if (msg.code === 'SUCCESS') session.resolve(msg.data);
            else session.reject(error(msg));
        } else if (msg.type === 'progress') {
            if (session && typeof session.onProgress === 'function') {
                session.onProgress({ progress: msg.progress, code: msg.code, message: msg.message });
            }
        } else if (msg.type === 'exec') {
            this._exec(msg);
        }
    };

    Jssdk.prototype._exec = function (msg) {
        var self = this, id = msg.sessionId, handler = this._handlers[msg.action];
        if (typeof handler !== 'function') return this.reject(id, 'ERR_NOT_REGISTERED', '');
        try {
            var result = handler(msg.data, msg.from, id);
            if (result && typeof result.then === 'function') {
                result.then(function (v) { self.resolve(id, v); }, function (e) { self.reject(id, 'FAILURE', String(e)); });
            } else {
                this.resolve(id, result);
            }
        } catch (e) {
            this.reject(id, 'FAILURE', String(e));
        }
    };

    // localStorage goes through the native store (kept per web view id and group).
    Jssdk.prototype._hookLocalStorage = function () {
        var self = this;
        var storage = {
            setItem: function (key, value) { return self._sync('localStorage.setItem', { key: String(key), value: String(value) }); },
            getItem: function (key) {
                var value = self._sync('localStorage.getItem', { key: String(key) });
                return value === 'undefined' || value === undefined ? null : value;
            },
            removeItem: function (key) { return self._sync('localStorage.removeItem', { key: String(key) }); },
            clear: function () { return self._sync('localStorage.clear'); }
        };
        try {
            Object.defineProperty(root, 'localStorage', { value: storage, configurable: true, writable: true });
        } catch (e) {
            root.localStorage = storage;
        }
    };

    root.Jssdk = Jssdk;
})(typeof window !== 'undefined' ? window : this);
