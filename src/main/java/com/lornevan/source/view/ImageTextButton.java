/*
 * A horizontal button made of an icon and a label, inflated from R.layout.image_text into this
 * layout and set up from the XML attributes listed in ResourceIds.ids. The constructor reads each
 * attribute present, matched by its position in that array, and applies icon, text, color and
 * size; the two setters change the icon or label later.
 */
package com.lornevan.source.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.resources.ResourceIds;

import com.lornevan.projector_source.R;

public class ImageTextButton extends LinearLayout {
    public ImageView icon;
    public TextView text;
    public LinearLayout rootLayout;

    public ImageTextButton(Context context, AttributeSet attrs) {
        super(context,attrs);
        // With attachToRoot true, inflate returns this view itself, so rootLayout and this are the
        // same layout holding the inflated children.
        rootLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.image_text,this, true   );
        rootLayout.setOrientation(HORIZONTAL);
        icon=rootLayout.findViewById(R.id.cImage);
        text=rootLayout.findViewById(R.id.cText);
        // The icon does not take clicks, so presses reach the whole button.
        icon.setClickable(false);
        TypedArray typedArray=context.obtainStyledAttributes(attrs, ResourceIds.ids);
        if (typedArray == null){
            return;
        }
        String s;
        for(int i=0;i<typedArray.getIndexCount();i++){
            // getIndex gives the position within ResourceIds.ids, so these cases depend on that
            // array's order; position 0 and any position above 5 are ignored.
            int attr=typedArray.getIndex(i);
            switch (attr){
                case 1:
                   // The attribute at position 1 is only printed, not shown.
                   s = typedArray.getText(attr).toString();
                    System.out.println(s);
                    break;
                case 2:
                    // Falls back to ic_launcher if the attribute is not a resource reference.
                    int id = typedArray.getResourceId(attr, R.drawable.ic_launcher);
                    icon.setImageResource(id);
                    break;
                case 3:
                   s = typedArray.getText(attr).toString();

                    text.setText(s);
                    break;
                case 4:
                    int color = 0;
                    // Context.getColor exists from API 23, so older versions go through Resources.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        color = context.getResources().getColor(R.color.bottom_text);
                    } else {
                        color = context.getColor(R.color.bottom_text);
                    }
                    // The bottom_text color is the fallback if the attribute holds no color.
                    color = typedArray.getColor(attr, color);
                    text.setTextColor(color);
                    break;
                case 5:
                    int size = typedArray.getInteger(attr, -1);
                    // setTextSize with one argument reads the value as scaled pixels.
                    text.setTextSize(size);
                    break;
            }
        }
        // The array is returned to its pool once all attributes are read.
        typedArray.recycle();
    }
    public void setImageResource(int resId){
        icon.setImageResource(resId);
    }
    public void setTextViewText(String s){
        text.setText(s);
    }

}
