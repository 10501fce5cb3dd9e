/* Tells the browser when a video of the page plays, through window.browser.video(index, playing),
   so that leaving the app while it plays opens picture-in-picture. The browser injects this file
   on every loaded resource: each video element is hooked once, and a video that is playing is
   reported again each time. The app joins the lines, so there are no line comments. */
if (window.browser) {
    var videos = document.getElementsByTagName('video');
    for (var i = 0; i < videos.length; i++) {
        var v = videos[i];
        if (!v.__browserHooked) {
            v.__browserHooked = true;
            (function (index, video) {
                video.addEventListener('playing', function () { window.browser.video(index, true); });
                video.addEventListener('pause', function () { window.browser.video(index, false); });
                video.addEventListener('ended', function () { window.browser.video(index, false); });
            })(i, v);
        }
        if (!v.paused && !v.ended) {
            window.browser.video(i, true);
        }
    }
}
