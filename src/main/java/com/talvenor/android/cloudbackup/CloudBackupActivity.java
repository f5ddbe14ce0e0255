/*
 * Runs one cloud backup operation per launch. onCreate reads the service keys, provider number and
 * local file path from the intent, builds a Dropbox or Google Drive client in the shared
 * cloudStorage field, restores any saved token, then starts the authenticate, upload or download
 * task matching the intent action. Each task works off the main thread, stores the client's token
 * back into default shared preferences, then sets the activity result and finishes. onNewIntent
 * passes browsable intents to CloudRail.
 */
package com.talvenor.android.cloudbackup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.cloudrail.si.CloudRail;
import com.cloudrail.si.exceptions.ParseException;
import com.cloudrail.si.interfaces.CloudStorage;
import com.cloudrail.si.services.Dropbox;
import com.cloudrail.si.services.GoogleDrive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CloudBackupActivity extends Activity {
	public CloudStorage cloudStorage;

	/**
	 * Only checks that a token string exists under the key the tasks write; the value is not
	 * parsed.
	 */
	public static boolean hasSavedToken(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString("cloudBackupToken", null) != null;
	}

	/**
	 * Once the key is gone, the next onCreate skips loadAsString and the client starts without a
	 * restored session.
	 */
	public static void clearSavedToken(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.remove("cloudBackupToken").commit();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final String cloudRailKey = getIntent().getStringExtra("cloudRailKey");
		final String appKey = getIntent().getStringExtra("appKey");
		final String appSecret = getIntent().getStringExtra("appSecret");
		// Provider 1 selects Dropbox and 2 Google Drive; a missing extra falls back to 1.
		final int provider = getIntent().getIntExtra("provider", 1);
		final String filePath = getIntent().getStringExtra("filePath");

		CloudRail.setAppKey(cloudRailKey);

		switch (provider) {
		case 1:// dropbox
			cloudStorage = new Dropbox(this.getApplicationContext(), appKey,
					appSecret, "https://com.cloudrailauth.com/auth",
					"someState");
			break;
		case 2:// google
			// Google Drive gets an empty secret and a redirect built from the package name, e.g.
			// com.example.app:/oauth2redirect.
			GoogleDrive googleDrive = new GoogleDrive(getApplicationContext(), appKey, "", getApplication().getPackageName() + ":/oauth2redirect", "someState");
			googleDrive.useAdvancedAuthentication();
			cloudStorage = googleDrive;
			break;
		}
		// The token is restored before any task starts, so upload and download can reuse the
		// earlier session; a token that fails to parse is ignored and the client stays as built.
		String tokenStr = PreferenceManager.getDefaultSharedPreferences(
				this.getApplicationContext()).getString("cloudBackupToken",
				null);
		if (tokenStr != null) {
			try {
				cloudStorage.loadAsString(tokenStr);
			} catch (ParseException e) {

			}
		}
		// Exactly one task runs per launch, and each one calls finish itself in onPostExecute.
		if ("com.talvenor.action_BACKUP_AUTH"
				.equals(getIntent().getAction()))
			new AuthenticateTask().execute();
		else if ("com.talvenor.action.BACKUP_UPLOAD".equals(
				getIntent().getAction()))
			new UploadTask().execute(filePath);
		else if ("com.talvenor.action_BACKUP_DOWNLOAD".equals(
				getIntent().getAction()))
			new DownloadTask().execute(filePath);
		else {
			// Any other action returns RESULT_CANCELED at once without touching storage.
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	public class UploadTask extends AsyncTask<String, Void, String> {
		public final void uploadFile(String localFile) throws FileNotFoundException {
			InputStream inputStream = null;
			try {
				File file = new File(localFile);
				inputStream = new FileInputStream(file);
				// Only the file name is kept, so /data/x/backup.db is stored at the root as
				// /backup.db; the true argument allows overwriting an existing remote file.
				String remoteFile = "/" + file.getName();
				cloudStorage.upload(remoteFile, inputStream, file.length(),
						true);
				// Runs only after upload returns without throwing, storing whatever session state
				// the client now holds.
				String tokenStr = cloudStorage.saveAsString();
				PreferenceManager.getDefaultSharedPreferences(
						getApplicationContext()).edit()
						.putString("cloudBackupToken", tokenStr).commit();
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
					}
				}
			}
		}

		@Override
		public String doInBackground(String... localFile) {
			try {
				// Any exception, including a missing local file, becomes the returned message so
				// onPostExecute can report it on the main thread.
				uploadFile(localFile[0]);
				return null;
			} catch (Exception e) {
				Log.e("CloudRail API", "Error uploading " + localFile[0], e);
				return e.getMessage();
			}
		}

		@Override
		public void onPostExecute(String errorMsg) {
			try {
				if (errorMsg == null)
					setResult(RESULT_OK);
				else {
					Toast.makeText(
							CloudBackupActivity.this,
							getString(R.string.upload_failed) + errorMsg,
							Toast.LENGTH_LONG).show();
					setResult(RESULT_CANCELED);
				}
			} catch (Exception e) {
			}
			// Placed after the try block, so the activity finishes even if building the toast
			// throws.
			finish();
		}

	}

	@Override
	public void onNewIntent(Intent intent) {
		// Only intents in the browsable category reach CloudRail; everything else gets the default
		// handling.
		if (intent != null && intent.getCategories() != null
				&& intent.getCategories().contains(Intent.CATEGORY_BROWSABLE))
			CloudRail.setAuthenticationResponse(intent);
		super.onNewIntent(intent);
	}

	public class DownloadTask extends AsyncTask<String, Void, String> {
		public final void downloadFile(String localFile) throws IOException {
			InputStream inputStream = null;
			FileOutputStream outputStream = null;
			try {
				File file = new File(localFile);
				// Missing parent folders are created first so FileOutputStream can open the target
				// path.
				File dir = file.getParentFile();
				if (!dir.exists())
					dir.mkdirs();
				String remoteFile = "/" + file.getName();
				inputStream = cloudStorage.download(remoteFile);
				// opened only once the storage hands the file, so a failed download leaves it
				outputStream = new FileOutputStream(file);
				String tokenStr = cloudStorage.saveAsString();
				PreferenceManager.getDefaultSharedPreferences(
						getApplicationContext()).edit()
						.putString("cloudBackupToken", tokenStr).commit();
				// Copies in 8192-byte chunks until read returns -1; a 20000-byte file takes reads
				// of 8192, 8192 and 3616 bytes.
				byte[] buffer = new byte[8192];
				int length;
				while ((length = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, length);
				}
			} finally {
				try {
					if (outputStream != null) {
						outputStream.close();
					}
					if (inputStream != null) {
						inputStream.close();
					}
				} catch (IOException e) {
				}
			}
		}

		@Override
		public void onPreExecute() {

		}

		@Override
		public String doInBackground(String... localFile) {
			try {
				downloadFile(localFile[0]);
				return null;
			} catch (Exception e) {
				Log.e("CloudRail API", "Error downloading file " + localFile[0],
						e);
				return e.getMessage();
			}
		}

		@Override
		public void onPostExecute(String errorMsg) {
			try {
				if (errorMsg == null)
					setResult(RESULT_OK);
				else {
					Toast.makeText(
							CloudBackupActivity.this,
							getString(R.string.download_failed) + errorMsg,
							Toast.LENGTH_LONG).show();
					setResult(RESULT_CANCELED);
				}
			} catch (Exception e) {
			}
			finish();
		}

	}

	public class AuthenticateTask extends AsyncTask<String, Void, String> {
		@Override
		public String doInBackground(String... params) {
			try {
				// Runs off the main thread; after it succeeds, the client's session is serialized
				// and stored under the key that onCreate reads on later launches.
				cloudStorage.login();
				String tokenStr = cloudStorage.saveAsString();
				PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext())
						.edit().putString("cloudBackupToken", tokenStr)
						.commit();
				return null;
			} catch (Exception e) {
				Log.e("CloudRail API", "Error authenticating", e);
				return e.getMessage();
			}
		}

		@Override
		public void onPostExecute(String errorMsg) {
			try {
				if (errorMsg == null) {
					// Success shows a short toast and failure a long one that carries the
					// exception message.
					Toast.makeText(CloudBackupActivity.this,
							R.string.auth_sucessful, Toast.LENGTH_SHORT).show();
					setResult(RESULT_OK);
				} else {
					Toast.makeText(
							CloudBackupActivity.this,
							getString(R.string.auth_failed) + errorMsg,
							Toast.LENGTH_LONG).show();
					setResult(RESULT_CANCELED);
				}
			} catch (Exception e) {
			}
			finish();
		}
	}
}
