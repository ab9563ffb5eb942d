/*
 * Chooses a VirtualDisplayHandler implementation by encoder type and passes the decoder and render
 * types through; the second overload only adds isAudioRecordStart.
 */
package com.lornevan.virtualdisplay;

import android.app.Activity;

public class VirtualDisplayPicFactory {
	public static VirtualDisplayHandler getInstance(Activity act,
			int type_encoder, int type_decoder,int type_render) {
		VirtualDisplayHandler vdh = null;
		// Encoder type 0 selects VirtualDisplayPicHandleH264; 1 and every other value select
		// VirtualDisplayPicHandle, so unknown types fall back to it.
		switch (type_encoder) {
		case 0:
			vdh = VirtualDisplayPicHandleH264.getInstance(act, type_decoder, type_render);
			break;
		case 1:
			vdh = VirtualDisplayPicHandle.getInstatnce(act, type_decoder,
					type_render);
			break;
		default:
			vdh = VirtualDisplayPicHandle.getInstatnce(act, type_decoder, type_render);
			break;
		}
		return vdh;
	}
	

	public static VirtualDisplayHandler getInstance(Activity act,
			int type_encoder, int type_decoder,int type_render,boolean isAudioRecordStart) {
		VirtualDisplayHandler vdh = null;
		// Same mapping as the first overload, with isAudioRecordStart forwarded to whichever
		// handler is chosen.
		switch (type_encoder) {
		case 0:
			vdh = VirtualDisplayPicHandleH264.getInstance(act, type_decoder, type_render,isAudioRecordStart);
			break;
		case 1:
			vdh = VirtualDisplayPicHandle.getInstatnce(act, type_decoder,
					type_render,isAudioRecordStart);
			break;
		default:
			vdh = VirtualDisplayPicHandle.getInstatnce(act, type_decoder, type_render,isAudioRecordStart);
			break;
		}
		return vdh;
	}
}
