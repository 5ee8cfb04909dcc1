/* Sizes the text of each element to its width: font size = width / (compressor * 10). */
(function ($) {
    $.fn.fitText = function (compressor) {
        var k = compressor || 1;
        return this.each(function () {
            var element = this;
            function resize() { element.style.fontSize = (element.clientWidth / (k * 10)) + 'px'; }
            resize();
            window.addEventListener('resize', resize);
        });
    };
})(jQuery);
