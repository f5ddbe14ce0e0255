/*
 * Lists projects with their option counts and lets the user create, rename, clone, remove, export,
 * import into, or save a project as a template. Two fields carry state between a dialog and its OK
 * handler: projectId and pendingAction, where 2 means create and 4 means rename. A row's popup
 * menu sets projectId from the tag on that row's menu icon. Clone, export, template save and
 * import run in AsyncTask inner classes; each shows a progress dialog, does the work off the UI
 * thread, then reports with a toast. Creating a project finishes with RESULT_OK and its id, while
 * back finishes with RESULT_CANCELED.
 */
package com.talvenor.torvano.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.talvenor.torvano.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.torvano.db.NameComparator;
import app.torvano.db.TemplateFileFilter;
import dialogs.SaveTemplateListener;
import model.Project;
import transfer.ProjectTransfer;
import util.ConfirmDialogs;
import util.FileShare;
import app.ratings.PermissionUtil;
import app.ratings.ProjectPickListener;
import app.ratings.RemoveProjectListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

public class ProjectActivity extends AppCompatActivity
implements DialogInterface.OnClickListener, SimpleCursorAdapter.ViewBinder, View.OnClickListener {
  
  /**
   * Passed as the target id when XML is imported from the options menu, in place of a row's
   * project id.
   */
  public static final int NO_PROJECT_ID = 0;
  public ListView listView;
  /**
   * The project the next dialog, popup action, permission result or import acts on. It is set from
   * a row tag, a new or cloned project, or NO_PROJECT_ID.
   */
  public int projectId;
  /**
   * Read only in onClick: 2 inserts a new project and 4 renames projectId. Any other value makes
   * OK just dismiss the dialog.
   */
  public int pendingAction;
  /**
   * The most recent project dialog. The OK handler reads edName and spTemplate from this field,
   * not from the DialogInterface it is given.
   */
  public AlertDialog dialog;
  /**
   * The same list object the spinner shows, with the "none" label at index 0, so a spinner
   * position indexes it directly. For files "b.xml" and "a.xml" the list is ["none", "a", "b"],
   * and position 2 yields "b".
   */
  public ArrayList<String> templateNames;


  @Override
  public void onCreate( Bundle savedInstanceState ) {
    super.onCreate( savedInstanceState );
    setContentView( R.layout.projects );
    Toolbar toolbar = findViewById( R.id.toolbar );
    setSupportActionBar( toolbar );
    listView = findViewById( android.R.id.list );
    // Maps by position to viewIds: project_name fills tvName, while option_count and _id go to
    // imgProject and imgMenu, which setViewValue binds itself.
    String[] fields = { "project_name", "option_count", "_id" };
    // The correlated subquery counts each project's Option rows, so a project with no options gets
    // 0. COLLATE NOCASE sorts names regardless of ASCII case.
    String query = "SELECT " +
                   "p._id, " +
                   "p.project_name, " +
                   "(SELECT COUNT(1) FROM Option o WHERE o.project_id = p._id) AS option_count " +
                   "FROM Project p ORDER BY p.project_name COLLATE NOCASE";
    Cursor contentCursor = Program.database.db.rawQuery( query, null );
    // The activity manages this cursor's lifecycle, and refreshList requeries this same cursor
    // instead of building a new adapter.
    startManagingCursor( contentCursor );
    int[] viewIds = { R.id.tvName, R.id.imgProject, R.id.imgMenu };
    SimpleCursorAdapter adapter = new SimpleCursorAdapter( this, R.layout.project_list_item, 
      contentCursor, fields, viewIds );
    listView.setAdapter( adapter );
    adapter.setViewBinder( this );
    listView.setEmptyView( findViewById( android.R.id.empty ) );
    listView.setOnItemClickListener( new ProjectPickListener( this ) );

    // With no projects yet, the create dialog opens at once, so the first visit leads straight to
    // making a project.
    if( listView.getCount() == 0 ) {
      // add new project
      pendingAction = 2;
      showProjectDialog( null );
    }

    // setup add floating button
    FloatingActionButton fabAdd = findViewById( R.id.fabAdd );
    fabAdd.setVisibility( View.VISIBLE );
    listView.setOnScrollListener( new FabScrollListener( fabAdd ) );
    fabAdd.setOnClickListener( new View.OnClickListener() {
      @Override
      public void onClick( View v ) {
        pendingAction = 2;
        showProjectDialog( null );
      }
    } );
  }

  // ViewBinder
  @Override
  public boolean setViewValue( View view, Cursor cursor, int columnIndex ) {
    // Returning true tells the adapter the view is already bound. Returning false lets it put
    // project_name into tvName as plain text.
    if( view.getId() == R.id.imgProject ) {
      ImageView imgProject = (ImageView)view;
      int colProjOpCount = cursor.getColumnIndexOrThrow( "option_count" );
      int optionCount = cursor.getInt( colProjOpCount );
      // A filled folder marks a project with at least one option; an outline marks one with none.
      if( optionCount > 0 ) {
        imgProject.setImageResource( R.drawable.ic_folder_black_36dp );
      } else {
        imgProject.setImageResource( R.drawable.ic_folder_outline_black_36dp );
      }
      return true;
    }
    if( view.getId() == R.id.imgMenu ) {
      int index = cursor.getColumnIndexOrThrow( "_id" );
      // The row's _id is stored as an Integer tag, and the popup handler later casts it back to
      // choose the project.
      view.setTag(cursor.getInt(index));
      view.setOnClickListener(this);
      return true;
    }   
    return false;
  }

  /**
   * A non-null defaultName gives a rename dialog with template selection hidden. Null gives a
   * new-project dialog whose spinner lists saved templates. Both buttons call this activity's
   * onClick, and the dialog is kept in the dialog field for that handler.
   */
  public void showProjectDialog( String defaultName ) {
    // create view
    AlertDialog.Builder builder = new AlertDialog.Builder( this );
    LayoutInflater inflater = LayoutInflater.from( this );
    View layout = inflater.inflate( R.layout.project_new_dialog, null );
    builder.setView( layout );
    TextView tvTemplate = layout.findViewById( R.id.tvTemplate );
    Spinner spTemplate = layout.findViewById( R.id.spTemplate );
    if( defaultName != null ) {
      // rename dialog
      builder.setTitle( R.string.rename_project );
      EditText edName = layout.findViewById( R.id.edName );
      edName.setText( defaultName );
      tvTemplate.setVisibility( View.GONE );
      spTemplate.setVisibility( View.GONE );
    } else {
      // new project dialog
      builder.setTitle( R.string.new_project );
      ArrayList<String> values = new ArrayList<String>();
      try {
        File dir = getExternalFilesDir( "templates" );
        // Only names accepted by TemplateFileFilter are listed, and the text from the last dot
        // onward is cut, so "Car purchase.xml" becomes "Car purchase". Any exception is caught
        // below, leaving whatever names were already added, unsorted.
        String[] names = dir.list( new TemplateFileFilter() );
        for( int i = 0; i < names.length; i++ ) {
          String fileName = names[i];
          fileName = fileName.substring( 0, fileName.lastIndexOf( "." ) );
          values.add( fileName );
        }
        Collections.sort( values, new NameComparator() );
      } catch( Exception e ) {
        e.printStackTrace();
      }
      templateNames = values;
      // "none" is inserted after sorting, so it stays first whatever the comparator does.
      values.add( 0, getString( R.string.none ) );
      ArrayAdapter<String> adapter = new ArrayAdapter<String>( this, android.R.layout.simple_spinner_item, values );
      adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
      spTemplate.setAdapter( adapter );
    }
    builder.setPositiveButton( R.string.ok, this );
    builder.setNegativeButton( R.string.cancel, this );
    dialog = builder.create();
    dialog.show();
  }
  
  @Override
  public void onClick( DialogInterface dialog, int which ) {
    // An empty name shows the dialog again with a hint toast and returns, leaving pendingAction
    // unchanged.
    if( which == DialogInterface.BUTTON_POSITIVE ) {
      EditText edName = this.dialog.findViewById( R.id.edName );
      String projectName = edName.getText().toString();
      if( projectName.length() == 0 ) {
        showProjectDialog( null );
        Toast.makeText( this, R.string.enter_project_name, Toast.LENGTH_LONG ).show();
        return;
      }
      if( pendingAction == 2 ) {
        // create project
        Project project = new Project();
        project.name = projectName;
        // After insertProject, the id on project is what the default opinion row, projectId and
        // the result intent use.
        Program.database.insertProject( project );
        // create default opinion
        String opinionName = getString( R.string.my_opinion );
        ContentValues values = new ContentValues();
        values.put( "project_id", project.id );
        values.put( "opinion_name", opinionName );
        // Every new project gets one opinion, named from a string resource, with weight 3.
        values.put( "weight", 3 );
        Program.database.db.insert( "Opinion", null, values );
        projectId = project.id;
        // import template, if selected
        Spinner spTemplate = this.dialog.findViewById( R.id.spTemplate );
        // Position 0 is the "none" entry, so only a real template triggers an import.
        if( spTemplate.getSelectedItemPosition() > 0 ) {
          int pos = spTemplate.getSelectedItemPosition();
          String filename = templateNames.get(pos);
          try {
            File dir = getExternalFilesDir("templates");
            File file = new File(dir, filename + ".xml");
            InputStream inputStream = new FileInputStream(file.getAbsolutePath());
            ProjectTransfer.importXml(inputStream, projectId);
          } catch( Exception e ) {
            e.printStackTrace();
            Toast.makeText( this, R.string.project_import_error, Toast.LENGTH_LONG ).show();
          }
          // limit imported criteria when not unlocked
          if( !Program.unlocked ) {
            int maxCount = 10;
            // Keeps the first maxCount criteria by _id and deletes the rest. With 14 criteria
            // whose ids are 101 to 114, ids 101 to 110 stay and 111 to 114 are deleted. This runs,
            // and the toast shows, even when the import failed or brought in fewer than 10
            // criteria.
            String sql = "delete from Criterion where project_id = {0} and _id not in (select _id from Criterion where project_id = {0} order by _id limit {1})"
              .replace( "{0}", "" + projectId ).replace( "{1}", "" + maxCount );
            Program.database.db.execSQL( sql );
            String msg = getString( R.string.import_template_limit );
            Toast.makeText( this, String.format( msg, maxCount ), Toast.LENGTH_LONG ).show();
          }
        }
        // The caller receives the new project's id, and the list is not refreshed because the
        // activity closes.
        Intent res = new Intent();
        res.putExtra( "projectId", projectId );
        setResult( Activity.RESULT_OK, res );
        finish();
      } else if( pendingAction == 4 ) {
        // rename project
        Project project = Program.database.getProject( projectId );
        project.name = projectName;
        ContentValues values = new ContentValues();
        values.put( "project_name", project.name );
        // The row to rename is chosen by concatenating the id into the where clause. The requery
        // below then shows the new name in the list.
        Program.database.db.update( "Project", values, "_id = " + project.id, null );
        refreshList();
      }
    } else if( which != DialogInterface.BUTTON_NEGATIVE ) {
      return;
    }
    this.dialog.dismiss();
  }

  /**
   * Re-runs the managed cursor's query so the list shows current names and option counts.
   */
  public void refreshList() {
    ((SimpleCursorAdapter)listView.getAdapter()).getCursor().requery();
  }

  @Override
  public void onActivityResult( int requestCode, int resultCode, Intent data ) {
    // Code 20 is an XML pick from the options menu, and code 21 is a CSV pick from a row's popup.
    // Only content-scheme URIs are handled; others are ignored without a message.
    if( requestCode == 20 ) {
      // import xml
      if( resultCode == Activity.RESULT_OK && data != null ) {
        Uri uri = data.getData();
        if( "content".equals( uri.getScheme() ) ) {
          try {
            InputStream inputStream = getContentResolver().openInputStream( uri );
            // projectId here is NO_PROJECT_ID, set by the options menu just before the picker
            // opened.
            new ImportTask().execute( requestCode, inputStream, projectId );
          } catch( Exception e ) {
            Toast.makeText( this, R.string.import_error, Toast.LENGTH_LONG).show();
          }
        }
      }
    } else if( requestCode == 21 ) {
      // import csv
      if( resultCode == Activity.RESULT_OK && data != null ) {
        Uri uri = data.getData();
        if( "content".equals( uri.getScheme() ) ) {
          AlertDialog.Builder builder = new AlertDialog.Builder( this );
          LayoutInflater inflater = LayoutInflater.from( this );
          View layout = inflater.inflate( R.layout.csv_dialog, null );
          builder.setView( layout );
          builder.setTitle( R.string.import_options );
          // The positive button's listener is replaced in onShow, because getButton returns null
          // until the dialog is shown. That listener reads the chosen options and then dismisses
          // the dialog itself.
          builder.setPositiveButton( android.R.string.ok, null );
          builder.setNegativeButton( android.R.string.cancel, null );
          AlertDialog dialog = builder.create();
          dialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow( DialogInterface dialogInterface ) {
              Button button = dialog.getButton( AlertDialog.BUTTON_POSITIVE );
              button.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View view ) {
                  RadioButton rbOptionsAsRows = dialog.findViewById( R.id.rbOptionsAsRows );
                  CheckBox chkAddCriteria = dialog.findViewById( R.id.chkAddCriteria );
                  CheckBox chkAddOptions = dialog.findViewById( R.id.chkAddOptions );
                  try {
                    InputStream inputStream = getContentResolver().openInputStream( uri );
                    // The argument order must match ImportTask: request code, stream, projectId,
                    // then options-as-rows, add-criteria and add-options. projectId is the row
                    // whose popup chose the CSV import.
                    new ImportTask().execute(
                      requestCode,
                      inputStream,
                      projectId,
                      rbOptionsAsRows.isChecked(),
                      chkAddCriteria.isChecked(),
                      chkAddOptions.isChecked()
                    );
                  } catch( Exception e ) {
                    Toast.makeText( ProjectActivity.this, R.string.import_error, Toast.LENGTH_LONG).show();
                  }
                  dialog.dismiss();
                }
              });
            }
          });
          dialog.show();
        }
      }
    }
    super.onActivityResult( requestCode, resultCode, data );
  }

  /**
   * Copies the project whose id is params[0] and returns the copy, or null if copying threw. On
   * success it points projectId at the copy and sets pendingAction to 4, so OK in the rename
   * dialog renames the copy.
   */
  public final class CloneTask extends AsyncTask<Integer, Void, Project> {
  
    public ProgressDialog progressDialog;

    @Override
    public Project doInBackground( Integer... params ) {
      Project clone = null;
      try {
        // clone project
        int projectId = params[0];
        clone = Program.database.copyProject( projectId );
      } catch( Exception e ) {
        String msg = getString( R.string.error_cloning_project ) + ": " + e.getMessage();
        android.util.Log.e( "TorvaNo", msg );
      }
      return clone;
    }
   
    @Override
    public void onPreExecute() {
      progressDialog = ProgressDialog.show( ProjectActivity.this, null, 
        getString( R.string.cloning_project ), true );
    }

    @Override
    public void onPostExecute( Project clone ) {
      try {
        if( progressDialog != null ) {
          progressDialog.dismiss();
          progressDialog = null;
        }
        if( clone != null ) {
          // the copy is listed whether or not it is renamed
          refreshList();
          // show rename dialog for the cloned project
          projectId = clone.id;
          pendingAction = 4;
          showProjectDialog( clone.name );
        } else {
          Toast.makeText( ProjectActivity.this, R.string.clone_project_error, Toast.LENGTH_LONG ).show();
        }
      } catch( Exception ignore ) {}
    }

  }

  /**
   * Exports the project with id params[0] under its own name, with a timestamp, and returns the
   * file path, or null on failure. A returned path is shown in a toast and offered to other apps
   * as text/xml.
   */
  public final class ExportTask extends AsyncTask<Integer, Void, String> {
  
    public ProgressDialog progressDialog;

    @Override
    public String doInBackground( Integer... params ) {
      String filePath = null;
      try {
        Project project = Program.database.getProject( params[0] );
        boolean timestamp = true;
        filePath = ProjectTransfer.exportProject( ProjectActivity.this, params[0], project.name, timestamp,
                                                  true, true, true, false );
      } catch( Exception e ) {
        String msg = "Error exporting project: " + e.getMessage();
        android.util.Log.e( "TorvaNo", msg );
      }
      return filePath;
    }
  
    @Override
    public void onPreExecute() {
      progressDialog = ProgressDialog.show( ProjectActivity.this, null, 
        getString( R.string.exporting_project ), true );
    }

    @Override
    public void onPostExecute( String filePath ) {
      try {
        if( progressDialog != null ) {
          progressDialog.dismiss();
          progressDialog = null;
        }
        if( filePath != null ) {
          Toast.makeText( ProjectActivity.this, getString( R.string.project_exported_to ) + filePath, 
            Toast.LENGTH_LONG ).show();
          // The share name is the text after the last '/', so "/files/export/Plan.xml" gives
          // "Plan.xml". A path with no '/' is used whole.
          String fileName = filePath.substring( filePath.lastIndexOf("/") + 1 );
          FileShare.share( ProjectActivity.this, filePath, "text/xml", fileName );
        } else {
          Toast.makeText( ProjectActivity.this, R.string.project_export_error, Toast.LENGTH_LONG ).show();
        }
      } catch( Exception ignore ) {}
    }

  }

  @Override
  public void onBackPressed() {
     // RESULT_CANCELED lets the caller tell that no project was created.
     setResult( Activity.RESULT_CANCELED );
     finish();
  }

  @Override
  public boolean onCreateOptionsMenu( Menu menu ) {
    super.onCreateOptionsMenu( menu );
    MenuInflater inflater = getMenuInflater();
    inflater.inflate( R.menu.projects_menu, menu );
    return true;
  }

  @Override
  public boolean onOptionsItemSelected( MenuItem item ) {
    switch( item.getItemId() ) {
      // Locked installs get the upgrade dialog. Otherwise the picker opens, and its result comes
      // back to onActivityResult with code 20.
      case R.id.menImportXML : {
        if( !Program.unlocked ) {
          PermissionUtil.showUpgradeDialog( this );
        } else {
          Intent intent = new Intent( Intent.ACTION_OPEN_DOCUMENT );
          intent.addCategory( Intent.CATEGORY_OPENABLE );
          intent.setType( "text/xml" );
          // imported as a new project, not into the one a row's menu chose last
          projectId = NO_PROJECT_ID;
          startActivityForResult( intent, 20 );
        }
        return true;
      }
    }
    return false;
  }

  @Override
  public void onClick( View view ) {
    PopupMenu popupMenu = new PopupMenu( this, view );
    MenuInflater inflater = popupMenu.getMenuInflater();
    inflater.inflate( R.menu.context_project, popupMenu.getMenu() );
    popupMenu.setOnMenuItemClickListener(
      new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick( MenuItem menuItem ) {
          // The tag is read when an item is chosen, so every action below acts on the row whose
          // menu icon was tapped.
          projectId = (Integer)view.getTag();
          switch( menuItem.getItemId() ) {
            case R.id.menRename: {
              pendingAction = 4;
              Project project = Program.database.getProject( projectId );
              showProjectDialog( project.name );
              return true;
            }
            case R.id.menRemove: {
              ConfirmDialogs.show( ProjectActivity.this, R.string.remove_project, R.string.operation_cannot_undone,
                R.string.yes, R.string.cancel, new RemoveProjectListener( ProjectActivity.this ), null );
              return true;
            }
            case R.id.menClone: {
              new CloneTask().execute( projectId );
              return true;
            }
            case R.id.menExport: {
              if( !Program.unlocked ) {
                PermissionUtil.showUpgradeDialog( ProjectActivity.this );
              } else {
                // Code 16 matches the case in onRequestPermissionsResult that starts the same
                // export once permission is granted.
                if( PermissionUtil.hasPermission( ProjectActivity.this, 16 ) ) { 
                  new ExportTask().execute( projectId );
                }
              }             
              return true;
            }
            case R.id.menSaveTemplate: {
              if( !Program.unlocked ) {
                PermissionUtil.showUpgradeDialog( ProjectActivity.this );
                return true;
              }
              Project project = Program.database.getProject( projectId );
              String title = getString( R.string.save_as_template );
              String message = getString( R.string.name );
              String defaultValue = project.name;
              SaveTemplateClickListener positiveListener = new SaveTemplateClickListener( ProjectActivity.this );
              final EditText edInput = new EditText( ProjectActivity.this );
              // The dialog is built only while the activity is not finishing, since showing it on
              // a finishing activity would fail.
              if( !isFinishing() ) {
                AlertDialog alert = new AlertDialog.Builder( ProjectActivity.this ).create();
                if( defaultValue != null ) {
                  edInput.setText( defaultValue );
                }
                alert.setTitle( title );
                alert.setMessage( message );
                // The input field gets 10 pixels of spacing on the left, right and bottom, and
                // none on top.
                alert.setView( edInput, 10, 0, 10, 10 );
                alert.setButton( ProjectActivity.this.getString( R.string.ok ), new SaveTemplateListener( 
                  positiveListener, edInput ) );
                alert.setButton2( ProjectActivity.this.getString( R.string.cancel ), new CancelClickListener() );
                alert.show();
              }
              return true;
            }
            case R.id.menImportCSV: {
              if( !Program.unlocked ) {
                PermissionUtil.showUpgradeDialog( ProjectActivity.this );
                return true;
              }
              Intent intent = new Intent( Intent.ACTION_OPEN_DOCUMENT );
              intent.addCategory( Intent.CATEGORY_OPENABLE );
              intent.setType( "text/csv" );
              startActivityForResult( intent, 21 );
              return true;
            }
          }
          // Items without a case are still reported as handled.
          return true;
        }
      }
    );
    popupMenu.show();
  }

  @Override
  public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
    switch( requestCode ) {
      case 16: {
        // grantResults is empty when the request was cancelled, so the length check comes before
        // reading the first entry.
        if( ( grantResults.length > 0 ) && ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) ) {
          new ExportTask().execute( projectId );
        }
      }
    }
  }

  /**
   * params[0] is the project id as an Integer and params[1] is the template name. The project is
   * exported under that name without a timestamp, with the final flag set, and the task returns
   * "ok", or null if anything threw.
   */
  public final class SaveTemplateTask extends AsyncTask<Object, Void, String> {
  
    public ProgressDialog progressDialog;

    @Override
    public String doInBackground( Object... params ) {
      String res = null;
      try {
        // get project id
        int projectId = (Integer)params[0];
        String templateName = (String)params[1];
        // The returned project is discarded; the call only runs the lookup before the export.
        Program.database.getProject( projectId );
        ProjectTransfer.exportProject( ProjectActivity.this, projectId, templateName, false,
                                       false, false, false, true );
        res = "ok";
      } catch( Exception e ) {
        String msg = "Error saving template: " + e.getMessage();
        android.util.Log.e( "TorvaNo", msg );
      }
      return res;
    }
   
    @Override
    public void onPreExecute() {
      progressDialog = ProgressDialog.show( ProjectActivity.this, null, "Saving template...", true );
    }

    @Override
    public void onPostExecute( String res ) {
      try {
        if( progressDialog != null ) {
          progressDialog.dismiss();
          progressDialog = null;
        }
        if( res != null ) {
          Toast.makeText( ProjectActivity.this, R.string.template_saved, Toast.LENGTH_SHORT ).show();
        } else {
          Toast.makeText( ProjectActivity.this, R.string.template_save_error, Toast.LENGTH_LONG ).show();
        }
      } catch( Exception ignore ) {}
    }

  }

  /**
   * Picks XML or CSV import by the request code in params[0] and returns "ok" when the import call
   * did not throw. The list is requeried after success or failure, so any rows that were written
   * appear either way.
   */
  public final class ImportTask extends AsyncTask<Object, Object, String> {

    public ProgressDialog progressDialog;

    @Override
    public String doInBackground( Object... params ) {
      String res = null;
      try {
        int requestCode = (Integer)params[0];
        InputStream inputStream = (InputStream)params[1];
        int projectId = (Integer)params[2];
        if( requestCode == 20 ) {
          // import xml file
          ProjectTransfer.importXml( inputStream, projectId );
        } else {
          // import csv file
          boolean optionsAsRows = (boolean)params[3];
          boolean addCriteria = (boolean)params[4];
          boolean addOptions = (boolean)params[5];
          ProjectTransfer.importCsv( ProjectTransfer.readCsv( inputStream ), projectId, optionsAsRows,
                                     addCriteria, addOptions );
        }
        res = "ok";
      } catch( Exception e ) {
        android.util.Log.e( "TorvaNo", "Error importing: " + e.getMessage() );
      }
      return res;
    }

    @Override
    public void onPreExecute() {
      progressDialog = ProgressDialog.show( ProjectActivity.this, null, 
        getString( R.string.importing ), true );
    }

    @Override
    public void onPostExecute( String param ) {
      try {
        if( progressDialog != null ) {
          progressDialog.dismiss();
          progressDialog = null;
        }
        Toast toast;
        if( param != null ) {
          toast = Toast.makeText( ProjectActivity.this, R.string.project_imported, Toast.LENGTH_SHORT );
        } else {
          toast = Toast.makeText( ProjectActivity.this, R.string.project_import_error, Toast.LENGTH_LONG );
        }
        toast.show();
        refreshList();
      } catch( Exception ignore ) {}
    }

  }

}
