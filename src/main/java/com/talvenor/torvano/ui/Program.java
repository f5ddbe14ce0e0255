/*
 * Sets up static state that the whole app reads when the process starts: default preferences, the
 * decision database, a ranking calculator and the unlock and feature flags. If the external
 * "templates" directory exists and is empty, it is filled from the bundled "templates" assets.
 * onTerminate closes the database handle and its helper, then sets the statics to null, so code
 * that reads them after that gets null.
 */
package com.talvenor.torvano.ui;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;

import app.torvano.db.DecisionDatabase;
import app.ranking.RankingCalculator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

public class Program extends Application {

  public static SharedPreferences preferences;
  /**
   * The "#.#" pattern gives at most one fractional digit and drops a trailing zero, so 3.0 formats
   * as "3" and 2.46 as "2.5".
   */
  public static DecimalFormat oneDecimalFormat = new DecimalFormat("#.#");

  public static DecisionDatabase database;
  public static RankingCalculator rankingCalculator;
  /**
   * Defaults to false and is not set in this class; ProjectActivity checks it before import,
   * export and template features.
   */
  public static boolean unlocked;
  public static boolean featureEnabled = true;

  @Override
  public void onCreate() {
    super.onCreate();
    preferences = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
    database = new DecisionDatabase( getApplicationContext() );
    rankingCalculator = new RankingCalculator();
    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
      StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
      // A builder with nothing enabled installs a VM policy that detects nothing, replacing any
      // earlier VM policy on API 24 and later.
      StrictMode.setVmPolicy(builder.build());
    }
    // Copy templates from assets into external directory, if empty
    File templateDir = getExternalFilesDir( "templates" );
    // Copying only into an empty directory means existing files are never overwritten; templates
    // are seeded again only if every file has been removed.
    if( templateDir != null && templateDir.exists() && templateDir.list().length == 0 ) {
      AssetManager assetManager = getAssets();
      String[] templates = null;
      try {
        templates = assetManager.list( "templates" );
      } catch( Exception e ) {
        Log.e( "TorvaNo", "Failed to get asset file list.", e );
        // Without the asset list there is nothing to copy, and this is the last step of onCreate,
        // so returning here skips nothing else.
        return;
      }
      for( String fileName : templates ) {
        File file = new File( templateDir, fileName );
        // both streams are closed whether or not the copy fails
        try( InputStream in = assetManager.open( "templates/" + fileName );
             OutputStream out = new FileOutputStream( file ) ) {
          // Each pass writes only the bytes actually read, so the last partial chunk is not
          // padded; a failed file is logged and the loop moves on to the next asset.
          byte[] buffer = new byte[1024];
          int read;
          while( ( read = in.read(buffer) ) != -1 ) {
            out.write( buffer, 0, read );
          }
          out.flush();
        } catch( IOException e ) {
          Log.e( "TorvaNo", "Failed to copy asset file: " + fileName, e );
        }
      }
    }
  }

  @Override
  public void onTerminate() {
    // Terminate database
    if( database.db != null ) {
      database.db.close();
      database.db = null;
    }
    if( database.dbHelper != null ) {
      database.dbHelper.close();
    }
    database = null;
    preferences = null;
    rankingCalculator = null;
    super.onTerminate();
  }

}
