package screencast.common.engine.util.factory;

import android.app.Activity;

import app.projection.capture.RecorderListener;
import app.projection.capture.ScreenEncoder;
import app.projection.capture.VirtualDisplayHandler;

/**
 * Picks the cast engine, as com.lornevan.virtualdisplay.VirtualDisplayPicFactory did for the older
 * handlers: encoder 0 is the H.264 ScreenEncoder, any other value the raw-frame
 * VirtualDisplayHandler. Each is made once; later calls only update the decoder and render types
 * sent to the receiver (decoder 0/1/2 = 520/521/519, render 0 = 523, else 522).
 */
public class DeviceInfo {

    public static RecorderListener createEngine(Activity activity, int encoder, int decoder, int render) {
        int decoderType = decoder == 0 ? 520 : decoder == 1 ? 521 : 519;
        int renderType = render == 0 ? 523 : 522;
        if (encoder == 0) {
            synchronized (ScreenEncoder.class) {
                if (ScreenEncoder.instance == null) {
                    ScreenEncoder.instance = new ScreenEncoder(activity);
                }
            }
            ScreenEncoder.instance.decoderType = decoderType;
            ScreenEncoder.instance.renderType = renderType;
            return ScreenEncoder.instance;
        }
        VirtualDisplayHandler handler = VirtualDisplayHandler.getInstance(activity);
        handler.decoderType = decoderType;
        handler.renderType = renderType;
        return handler;
    }
}
