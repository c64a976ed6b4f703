/*
 * Opens Home when a Parse push notification is tapped, carrying the push's extras along. NEW_TASK
 * is needed because a receiver's context is not an activity, and CLEAR_TOP drops activities
 * stacked above an existing Home.
 */
package in.syterio.TFI;

import android.content.Context;
import android.content.Intent;

import com.parse.ParsePushBroadcastReceiver;

public class PushReceiver extends ParsePushBroadcastReceiver {

    @Override
    protected void onPushOpen(Context context, Intent intent) {
        Intent i = new Intent(context, Home.class);
        i.putExtras(intent.getExtras());
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
    }
}
