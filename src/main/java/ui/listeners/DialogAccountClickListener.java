/*
 * Click handler that hides the activity's arrowDown view and opens DialogAccount for a result with
 * request code 200. The reply therefore reaches the activity's onActivityResult under that code.
 */
package ui.listeners;

import android.content.Intent;
import android.view.View;

import com.lornevan.showscreen.activity.DialogAccount;
import com.lornevan.source.activity.SourceMainNewActivity;

public class DialogAccountClickListener implements View.OnClickListener {

    public final SourceMainNewActivity activity;

    public DialogAccountClickListener(SourceMainNewActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.arrowDown.setVisibility(View.INVISIBLE);
        Intent intent = new Intent();
        intent.setClass(activity.getApplicationContext(), DialogAccount.class);
        activity.startActivityForResult(intent, 200);
    }
}
