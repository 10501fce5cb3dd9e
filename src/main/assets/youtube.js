/* Injected when a YouTube page has finished loading. The site pauses its player as soon as the
   page is hidden, which is what happens when the browser goes to picture-in-picture; here the
   page is told that it stays visible, so the video keeps playing in the small window. The app
   joins the lines, so there are no line comments. */
if (!window.__browserKeepVisible) {
    window.__browserKeepVisible = true;
    Object.defineProperty(document, 'hidden', {configurable: true, get: function () { return false; }});
    Object.defineProperty(document, 'webkitHidden', {configurable: true, get: function () { return false; }});
    Object.defineProperty(document, 'visibilityState', {configurable: true, get: function () { return 'visible'; }});
    Object.defineProperty(document, 'webkitVisibilityState', {configurable: true, get: function () { return 'visible'; }});
    var stop = function (e) { e.stopImmediatePropagation(); };
    document.addEventListener('visibilitychange', stop, true);
    document.addEventListener('webkitvisibilitychange', stop, true);
}
