// Stand-in for the colour picker library's callback, which no registry serves: the three calls
// EvroToColourWheelView takes, each with red, green and blue as floats from 0 to 1.
package org.superdry.util.colorpicker.lib;

public interface ColorPickHSVCallback {
    void didStartChangingColor(float[] rgb);

    void onChangeColor(float[] rgb);

    void didFinishChangingColor(float[] rgb);
}
