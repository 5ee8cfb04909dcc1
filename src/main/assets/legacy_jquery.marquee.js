/* Scrolls the content of each element across it (direction left, right, up or down; speed in px a frame). */
(function ($) {
    $.fn.marquee = function (options) {
        var direction = options.direction || 'left', speed = Number(options.speed) || 1;
        var horizontal = direction === 'left' || direction === 'right';
        var sign = (direction === 'left' || direction === 'up') ? -1 : 1;
        return this.each(function () {
            var box = this, inner = document.createElement('div');
            while (box.firstChild) inner.appendChild(box.firstChild);
            box.appendChild(inner);
            box.style.position = 'relative';
            box.style.overflow = 'hidden';
            inner.style.position = 'absolute';
            if (horizontal) inner.style.whiteSpace = 'nowrap';
            var size = horizontal ? box.clientWidth : box.clientHeight;
            var extent = horizontal ? inner.offsetWidth : inner.offsetHeight;
            var position = sign < 0 ? size : -extent;
            function step() {
                position += sign * speed;
                if (sign < 0 && position < -extent) position = size;
                if (sign > 0 && position > size) position = -extent;
                inner.style[horizontal ? 'left' : 'top'] = position + 'px';
                window.requestAnimationFrame(step);
            }
            step();
        });
    };
})(jQuery);
