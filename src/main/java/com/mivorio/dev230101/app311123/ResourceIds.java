package com.mivorio.dev230101.app311123;

/**
 * Resource ids that views read through a name of their own.
 */
final class ResourceIds {
    private ResourceIds() {
    }

    static final class Styleable {
        /**
         * The SlidingPanel's attributes; index 0 is its fade duration.
         */
        static final int[] SlidingPanel = R.styleable.SlidingPanel;

        private Styleable() {
        }
    }
}
