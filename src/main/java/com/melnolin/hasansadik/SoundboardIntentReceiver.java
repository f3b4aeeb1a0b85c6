/*
 * Accepts broadcasts, but onReceive ignores them, so receiving one has no effect.
 */
package com.melnolin.hasansadik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
