package com.mivorio.dev230101.app311123;

/**
 * Holds the step that flips a view between shown and hidden, for a blinking display.
 */
final class BlinkToggler {
    private final Runnable toggle;

    BlinkToggler(Runnable toggle) {
        this.toggle = toggle;
    }
}
