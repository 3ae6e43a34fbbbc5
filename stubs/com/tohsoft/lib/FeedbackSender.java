// Stand-in for FeedbackSender of the maker's library (com.tohsoft.lib): opens a mail composer for feedback; offers no exit prompt of its own.
package com.tohsoft.lib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.utility.DebugLog;

public final class FeedbackSender {
    private static boolean pending;

    private FeedbackSender() {
    }

    /**
     * The exit-time feedback prompt is the maker's own service and is not rebuilt: nothing is
     * shown, and false lets the caller go on with its own exit dialog.
     */
    public static boolean showFeedback(Activity activity, int mode, String emailOrId, String appName) {
        return false;
    }

    public static boolean isPending() {
        return pending;
    }

    public static void setPending(boolean value) {
        pending = value;
    }

    public static void sendFeedback(Context context, String email, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (email == null ? "" : email)));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            DebugLog.loge(e);
        }
    }
}
