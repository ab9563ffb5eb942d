/*
 * Integer codes for encoder, decoder and render types; onFrame passes TYPE_ENCODER_H1 to
 * jniUtil.sendMsg with every encoded buffer.
 */
package com.lornevan.virtualdisplay;

public class VirtualDisplayPicType {

    public final static int TYPE_ENCODER_SFC     = 515;
    public final static int TYPE_ENCODER_H1      = 516;

    public final static int TYPE_DECODER_SFC     = 519;
    public final static int TYPE_DECODER_H1      = 520;
    public final static int TYPE_DECODER_HF      = 521;

    public final static int TYPE_RENDER_SOFTWARE = 522;
    public final static int TYPE_RENDER_HARDWARE = 523;
}
