/*
 * Asks the user whether to send the phone's contacts to the web client. No reports the denial
 * through FileSender with the stored cookie, stores false under REMEMBER_CHOICE and closes the
 * screen. Yes shows a progress dialog and starts a LoadContact AsyncTask; progress arrives through
 * DownloadReceiver and the final outcome through setResult. While the task runs and the screen is
 * paused, onPause posts a notification that the same callbacks keep updating, and onResume removes
 * it. The isCancelled flag and mBuilder are shared by the dialog, the callbacks and the lifecycle
 * methods to decide what to update.
 */
package core.pedius.contacts;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import com.client.pedius.R;
import com.client.pedius.util.SharedPreferencesManagerImpl;

public class SendContactsToWebClientActivity extends AppCompatActivity implements View.OnClickListener  {

	public static final String REMEMBER_CHOICE = "remember_get_contacts_choise";

	private ProgressDialog mProgressDialog;	
	private Button btn_yes, btn_no;
	private CheckBox chk_remember_phone;
	private LoadContact loadContact;
	/**
	 * Set by the dialog's cancel button and reset on each Yes; while true, setResult and
	 * DownloadReceiver only remove the notification and leave the dialog alone.
	 */
	private boolean isCancelled = false;
	/**
	 * Non-null only from onPause (with the task running) until onResume or a cancel; every
	 * notification update checks it first.
	 */
	private NotificationCompat.Builder mBuilder;
	NotificationManager mNotifyManager;
	/**
	 * One fixed id, so each notify replaces the same notification and each cancel removes it.
	 */
	int notifyID = 1;
	private ActionBar actionBar;

	/**
	 * Rebuilt on every Yes, and must run before LoadContact starts so the receiver and setResult
	 * have a dialog to update. Its cancel button clears the load_contact_is_running preference,
	 * cancels the task with interruption, raises isCancelled, removes the notification and
	 * discards the dialog.
	 */
	public void init_progress_dialog() {
		
	    final SharedPreferences sharedPref = new SharedPreferencesManagerImpl(getApplicationContext()).getEncryptedSharedPreferences();

		
		Log.d("SyncTagFile"," Init the dialog" );
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setTitle(getResources().getString(R.string.sync_contact_title));
		mProgressDialog.setMessage(getString(R.string.sync_contact_in_progress));
		// A null number format hides the "current/max" text, leaving only the percentage.
		mProgressDialog.setProgressNumberFormat(null);
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Back and outside touches do not close it; only the cancel button or a finished run does.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sharedPref.edit().putBoolean("load_contact_is_running", false).commit();
							loadContact.cancel(true);
							Log.d("WEBCLIENT","<====> QUI ELIMINO");
							isCancelled = true;
							NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
							mNotifyManager.cancel(notifyID);
							mBuilder = null;
						mProgressDialog.dismiss();
						mProgressDialog = null;
						}
					});	
		
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		ColorDrawable newColor = new ColorDrawable(getResources().getColor(R.color.blue_pedius));
		actionBar.setBackgroundDrawable(newColor);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			actionBar.setElevation(10);
		}
		
	    setContentView(R.layout.send_contact_to_webclient);
        Window window = getWindow();
		// These flags let the screen show over the lock screen and switch the display on.
		window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	    
		    chk_remember_phone = findViewById(R.id.check_remeber_phone);
		    
		    final SharedPreferences sharedPref = new SharedPreferencesManagerImpl(getApplicationContext()).getEncryptedSharedPreferences();

		    boolean remember = sharedPref.getBoolean(SendContactsToWebClientActivity.REMEMBER_CHOICE, true);
		    // The checkbox always starts unchecked, whatever is stored.
		    chk_remember_phone.setChecked(false);
		    
		    chk_remember_phone.setOnClickListener(this);
		    
		        
		    btn_yes = findViewById(R.id.button_yes);
		    btn_no = findViewById(R.id.button_no);
		    
		    btn_yes.setOnClickListener(this);
		    btn_no.setOnClickListener(this);
		    
	}
	@Override
	public void onClick(final View v) {
		final SharedPreferences sharedPref = new SharedPreferencesManagerImpl(getApplicationContext()).getEncryptedSharedPreferences();
		SharedPreferences.Editor editor;
		
		int id = v.getId();
		if (id == R.id.button_no) {
			
			// The cookie is null when none was stored; it is passed through unchanged.
			String cookie = sharedPref.getString("COOKIE", null);
			FileSender fs = new FileSender(cookie,false,this);
			fs.deniedRequest();
			
			editor = sharedPref.edit();
			editor.putBoolean(REMEMBER_CHOICE, false);
			editor.commit();
			finish();
		} else if (id == R.id.button_yes) {
			Log.d("SyncTagFile"," If you see me and there is no messages before I'm creating a dialog without starting it " );
			
			// A previous cancelled run may have left the flag true, which would make this run
			// ignore its progress and result.
			isCancelled = false;
			init_progress_dialog();
			mProgressDialog.show();
			sharedPref.edit().putBoolean(REMEMBER_CHOICE, chk_remember_phone.isChecked()).commit();

			// The DownloadReceiver's Handler is created here on the UI thread, so onReceiveResult
			// runs on the main thread and may touch the dialog and notification.
			loadContact = new LoadContact(this, true, this, chk_remember_phone.isChecked(),new DownloadReceiver(new Handler()));
	        loadContact.execute(new Void[0]);
			
			editor = sharedPref.edit();
			editor.putBoolean(REMEMBER_CHOICE, chk_remember_phone.isChecked());
			editor.commit();
		}
	    
		
	}

	/**
	 * Overloads Activity.setResult with a boolean and does not set an activity result code. If not
	 * cancelled, it dismisses the dialog, shows the end dialog, and, when a notification exists,
	 * rewrites its text and tap intent with a RESULT extra; if cancelled, it only removes the
	 * notification.
	 */
	public void setResult(boolean result) {
		if(!isCancelled){
			Log.d("WEBCLIENT","get res: " + result);
			mProgressDialog.dismiss();

			if(result) {
				showDialogEnd(getResources().getString(R.string.sync_contact_compleate_success));
				if(mBuilder != null) {
					mBuilder.setContentText(getResources().getString(R.string.sync_contact_pop_up_compleate_success));
					Intent intent = new Intent(getApplicationContext(), SendContactsToWebClientActivity.class);
					intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
					intent.putExtra("RESULT",true);
					// The "RESULT" extra is read in onResume to show the end dialog when the
					// notification is tapped. FLAG_IMMUTABLE is required for PendingIntents on
					// recent Android versions; FLAG_UPDATE_CURRENT puts the extra into a
					// PendingIntent already made for this screen.
					PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
					mBuilder.setContentIntent(pendingIntent);
					mNotifyManager.notify(notifyID, mBuilder.build());
				}

			} else {

				if(mBuilder != null) {
					mBuilder.setContentText(getResources().getString(R.string.sync_contact_compleate_error));
					Intent intent = new Intent(getApplicationContext(), SendContactsToWebClientActivity.class);
					intent.putExtra("RESULT",false);
					intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
					PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
					mBuilder.setContentIntent(pendingIntent);
					mNotifyManager.notify(notifyID, mBuilder.build());
				}

				showDialogEnd(getResources().getString(R.string.sync_contact_compleate_error));
			}
		}else{
			NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNotifyManager.cancel(notifyID);
			mBuilder = null;
		}
	}

	/**
	 * Pressing Close finishes the activity, so any end dialog also ends this screen.
	 */
	private void showDialogEnd(String message) {
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.sync_contact_title))
				.setMessage(message)
				.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				})

				.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("ASYNCK","======================================================> ON DESTROY");
	} 
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The action-bar up arrow behaves like the back button.
				onBackPressed();
                return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The notification is only created while the task is running; a paused screen with no task
		// or a finished task gets none.
		if (loadContact != null && loadContact.getStatus() == AsyncTask.Status.RUNNING) {
			mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Posted on the "default" notification channel id.
			mBuilder = new NotificationCompat.Builder(this, "default");
			mBuilder.setContentTitle(getResources().getString(R.string.sync_contact_title))
					.setContentText(getResources().getString(R.string.sync_contact_in_progress))
					.setSmallIcon(R.drawable.icona_app)
					.setAutoCancel(true);
			// Starts the bar at 1 of 100; DownloadReceiver moves it to the reported percentage.
			mBuilder.setProgress(100, 1, false);
			mNotifyManager.notify(notifyID, mBuilder.build());
			Log.d("ASYNCK", "======================================================> IS RUNNING");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The screen is visible again, so the background notification is removed and no longer
		// updated.
		NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotifyManager.cancel(notifyID);
		mBuilder = null;
		// The RESULT extra is only present when the screen was opened from the intent built in
		// setResult; a normal launch shows no end dialog here.
		if(getIntent().hasExtra("RESULT")){

			if(getIntent().getBooleanExtra("RESULT",false)) {
				showDialogEnd(getResources().getString(R.string.sync_contact_compleate_success));
			}else{
				showDialogEnd(getResources().getString(R.string.sync_contact_compleate_error));
			}

		}
	}

	/**
	 * A resultCode of 0 carries an int "progress" in the bundle, used as a percentage; other codes
	 * change nothing. For example, progress 40 sets the dialog to 40 and, if paused, the
	 * notification bar to 40 of 100.
	 */
	private class DownloadReceiver extends ResultReceiver {
		public DownloadReceiver(Handler handler) {
			super(handler);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			super.onReceiveResult(resultCode, resultData);
			if(!isCancelled) {
				if (resultCode == 0) {
					mProgressDialog.setIndeterminate(false);
					int res = resultData.getInt("progress");
					Log.d("WEBCLIENT", "get res: " + resultCode + " " + res);
					mProgressDialog.setProgress(res);
					if (mBuilder != null) {
						mBuilder.setProgress(100, res, false);
						mNotifyManager.notify(notifyID, mBuilder.build());
					}
					// At 100 the dialog closes; setProgress(0, 0, false) removes the bar from the
					// notification and its text switches to success. This tap intent has no RESULT
					// extra, so opening it shows no end dialog.
					if (res == 100) {
						mProgressDialog.dismiss();
						if (mBuilder != null) {
							mBuilder.setProgress(0, 0, false);
							mBuilder.setContentText(getResources().getString(R.string.sync_contact_pop_up_compleate_success));
							Intent intent = new Intent(getApplicationContext(), SendContactsToWebClientActivity.class);
							intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
							PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
							mBuilder.setContentIntent(pendingIntent);
							mNotifyManager.notify(notifyID, mBuilder.build());

						}
					}
				}
			}else{
				// After a cancel, late progress only removes any notification and never touches
				// the discarded dialog.
				NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				mNotifyManager.cancel(notifyID);
				mBuilder = null;
			}

		}
	}
}
