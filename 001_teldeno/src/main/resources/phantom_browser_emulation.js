// Run by PhantomJS on the driver's page (this): a mobile device's user agent, screen and navigator.
var page = this;
page.settings.userAgent = '$userAgent';
page.viewportSize = { width: $screenWidth, height: $screenHeight };
page.onInitialized = function () {
    page.evaluate(function (platform, vendor, width, height, ratio) {
        navigator.__defineGetter__('platform', function () { return platform; });
        navigator.__defineGetter__('vendor', function () { return vendor; });
        screen.__defineGetter__('width', function () { return width; });
        screen.__defineGetter__('height', function () { return height; });
        screen.__defineGetter__('availWidth', function () { return width; });
        screen.__defineGetter__('availHeight', function () { return height; });
        window.devicePixelRatio = ratio;
    }, '$platform', '$vendor', $screenWidth, $screenHeight, $scaleFactor);
};
