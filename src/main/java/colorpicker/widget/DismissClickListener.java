package colorpicker.widget;

import android.view.View;

/**
 * 点击监听器: 仅关闭弹窗，不触发颜色选择回调。
 */
public class DismissClickListener implements View.OnClickListener {
	public final ColorPickerDialog dialog;

	public DismissClickListener(ColorPickerDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		// Closes the popup window that ColorPickerClickListener built.
		dialog.popupWindow.dismiss();
	}
}
