/*
 * Stand-in for the IndicatorSeekBar library's SeekParams: what one progress change carries, in
 * the fields LockConfigActivity reads.
 */
package com.warkiz.widget;

public class SeekParams {

    public IndicatorSeekBar seekBar;
    public int progress;
    public float progressFloat;
    public boolean fromUser;
    /** Horizontal centre of the thumb, in pixels inside the bar. */
    public int thumbPosition;
    /** The progress as the text shown at the thumb. */
    public String tickText;

    SeekParams(IndicatorSeekBar seekBar) {
        this.seekBar = seekBar;
    }
}
