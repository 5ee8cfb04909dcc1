/*
 * Lays out a text or ticker widget in its region: fits the text to the width (fitText) or scales
 * the content from the size it was designed at (scaleText), then, with direction none, shows its
 * items one at a time over the duration, or scrolls it in the direction given.
 */
(function ($) {
    $.fn.xiboRender = function (options) {
        return this.each(function () {
            var content = this;
            if (options.fitText) {
                $(content).fitText(1.75);
            } else if (options.scaleText) {
                content.style.width = options.originalWidth + 'px';
                content.style.height = options.originalHeight + 'px';
                content.style.transformOrigin = '0 0';
                content.style.transform = 'scale(' + options.scaleFactor + ')';
            }
            if (options.direction === 'none' || options.direction === 'single') {
                var items = $(content).children().length;
                if (items > 1) {
                    // A ticker's duration already covers the items it shows (TickerWidget multiplies
                    // a duration per item by them), so each item gets its share of it.
                    var seconds = options.durationIsPerItem && options.type !== 'ticker' ? options.duration : options.duration / items;
                    $(content).cycle({ timeout: seconds * 1000 });
                }
            } else {
                $(content).marquee({ direction: options.direction, speed: options.scrollSpeed });
            }
        });
    };
})(jQuery);
