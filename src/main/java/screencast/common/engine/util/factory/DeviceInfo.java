package screencast.common.engine.util.factory;

import android.app.Activity;

import com.lornevan.virtualdisplay.VirtualDisplayPicType;

import app.projection.capture.RecorderListener;
import app.projection.capture.ScreenEncoder;
import app.projection.capture.VirtualDisplayHandler;

/**
 * Picks the cast engine, as com.lornevan.virtualdisplay.VirtualDisplayPicFactory did for the older
 * handlers: encoder 0 is the H.264 ScreenEncoder, any other value the raw-frame
 * VirtualDisplayHandler. Each is made once; later calls only update the decoder and render types
 * sent to the receiver (decoder 0/1/2 = H1/HF/SFC, render 0 = hardware, else software).
 */
public class DeviceInfo {

    public static RecorderListener createEngine(Activity activity, int encoder, int decoder, int render) {
        int decoderType = decoder == 0 ? VirtualDisplayPicType.TYPE_DECODER_H1 : decoder == 1 ? VirtualDisplayPicType.TYPE_DECODER_HF : VirtualDisplayPicType.TYPE_DECODER_SFC;
        int renderType = render == 0 ? VirtualDisplayPicType.TYPE_RENDER_HARDWARE : VirtualDisplayPicType.TYPE_RENDER_SOFTWARE;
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
