/* Translate (toolbox): adds the page-translate widget to the page. The widget translates into
   the language of the googtrans cookie that the browser sets for the site (/auto/<phone language>).
   The app reads this file line by line and joins the lines, so every statement ends with a
   semicolon and there are no line comments. */
if (!document.getElementById('__translate_element')) {
    var box = document.createElement('div');
    box.id = '__translate_element';
    document.body.insertBefore(box, document.body.firstChild);
    window.__translateInit = function () {
        new google.translate.TranslateElement({pageLanguage: 'auto', autoDisplay: true}, '__translate_element');
    };
    var script = document.createElement('script');
    script.src = 'https://translate.google.com/translate_a/element.js?cb=__translateInit';
    document.body.appendChild(script);
}
