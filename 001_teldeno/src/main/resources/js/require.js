// require(name): the agent's own modules (net, ftp, webbot, sntp, dns) come from the test
// object; any other name is read from /js/modules/<name>.js and evaluated CommonJS style,
// once per script run.
var require = (function () {
    var loaded = {};
    return function (name) {
        name = String(name);
        if (loaded.hasOwnProperty(name)) {
            return loaded[name];
        }
        var module = test.getModuleObject(name);
        if (module == null) {
            var source = String(test.getModuleSource(name));
            if (source == "") {
                throw new Error("Unknown module '" + name + "'");
            }
            module = test.commonJS({}, name, source);
        }
        loaded[name] = module;
        return module;
    };
})();
