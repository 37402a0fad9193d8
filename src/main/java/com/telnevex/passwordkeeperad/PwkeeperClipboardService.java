package com.telnevex.passwordkeeperad;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.ClipboardManager;
import android.widget.Toast;

/**
 * Started by the clipboard alarm or the clipboard notification: clears the clipboard, takes the
 * notification down, cancels the pending alarm and stops.
 */
public class PwkeeperClipboardService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		if (clipboard != null) {
			clipboard.setText("");
		}
		PwkeeperStatusBarNotification.getInstance(this).endClearClipboard();
		PwkeeperClipboard.getInstance(this).cancel();
		Toast.makeText(this, R.string.clipboard_cleared, Toast.LENGTH_SHORT).show();

		stopSelf(startId);
	}
}
