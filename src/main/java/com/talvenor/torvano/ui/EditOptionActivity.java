/*
 * Edits one option of a project: its name, notes, category, image, a fact value per criterion and
 * a set of web links. Fact and link changes are staged in memory, in factStates and linkStates,
 * with a state code per item, and nothing reaches the database until save. onCreate reads the
 * project id, and for an existing option loads its facts and links with state 0; a saved instance
 * state then replaces those maps. Switching criterion in factSpinner first calls saveFact, which
 * stages the text typed for the previous criterion. save writes the option row, stores or deletes
 * the image, and then SaveOptionTask applies the staged rows in the background, recomputes
 * formulas and automatic ratings, broadcasts an update and calls the base class save.
 */
package com.talvenor.torvano.ui;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ResourceCursorAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvenor.torvano.R;
import com.cunoraz.tagview.Tag;
import com.cunoraz.tagview.TagView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import base.BaseEditActivity;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import common.CategoryItem;
import common.ImageCallback;
import app.ratings.OptionsFragment;
import app.ratings.PermissionUtil;
import util.ConfirmDialogs;
import util.FileShare;
import util.FocusRunnable;
import model.Answer;
import model.Criterion;
import model.Link;
import model.Option;
import app.ranking.RankingCalculator;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class EditOptionActivity extends BaseEditActivity implements OnClickListener,
		OnItemSelectedListener {
	/**
	 * Sentinel for "no id", used for a missing project, option, criterion or category id and for a
	 * link not yet in the database.
	 */
	public static final int NONE = 0;

	/**
	 * Null while a new option is being created, until save builds it; titles, menus and the
	 * optionId used as a fact key all test for null.
	 */
	public Option option;
	public EditText nameEdit;
	public Spinner categorySpinner;
	public EditText notesEdit;
	public AutoCompleteTextView factEdit;
	public Spinner factSpinner;
	public ImageView optionImage;
	public FloatingActionButton fabImage;
	public CollapsingToolbarLayout collapsingToolbar;
	public AppBarLayout appBar;
	public TagView tagGroup;
	/**
	 * Taken from the launching intent; onCreate finishes at once when it is missing.
	 */
	public int projectId;
	// 4 when editing an existing option, 2 when creating a new one
	public int mode;
	/**
	 * Image shown in the header and stored on save; null means no image, so save deletes any
	 * stored image file of the option.
	 */
	public Uri imageUri;
	/**
	 * File provider Uri handed to the camera app; it is kept across recreation through the saved
	 * state and copied into imageUri only when request 9 returns RESULT_OK.
	 */
	public Uri pendingPhotoUri;
	// pending database state per item: 0 unchanged, 2 to insert, 4 to update, 5 to delete
	public HashMap<Answer, Integer> factStates = new HashMap<Answer, Integer>();
	/**
	 * A LinkedHashMap keeps links in insertion order, so refreshLinkTags lists them in the order
	 * they were loaded or added.
	 */
	public HashMap<Link, Integer> linkStates = new LinkedHashMap<Link, Integer>();
    /**
     * Maps a tag position to its link; position 0 is the fixed " + " tag, so links start at 1;
     * refreshLinkTags rebuilds it.
     */
    public HashMap<Integer, Link> linkPositions = new HashMap<Integer, Link>();
    /**
     * Criterion whose fact is shown in factEdit; saveFact stores the field text under this id, so
     * it must still hold the previous criterion when saveFact runs.
     */
    public int selectedCriterionId = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.option_edit);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		// capture the back button to return to the activity that called
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		Intent intent = getIntent();
		// A missing extra yields NONE, which stops the setup below; only the else branch finds the
		// views and wires their listeners.
		projectId = intent.getIntExtra("projectId", NONE);
		if ( projectId == NONE ) {
			// an intent is invalid
			Toast.makeText( this, R.string.no_option_edited, Toast.LENGTH_LONG )
			.show();
			finish();
		}
		else {
			
			nameEdit = findViewById(R.id.edName);
			
			factSpinner = findViewById(R.id.spFact);
			factSpinner.setOnItemSelectedListener(this);
			factEdit = findViewById(R.id.edFact);
			optionImage = findViewById(R.id.imgOption);
			optionImage.setOnClickListener(this);
			ImageButton factSearchButton = findViewById(R.id.btnSearchFact);
			factSearchButton.setOnClickListener(this);
			notesEdit = findViewById(R.id.edNotes);
			collapsingToolbar = findViewById(R.id.collapsingLayout);
			appBar = findViewById(R.id.appbar);
			appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
				@Override
				public void onOffsetChanged(AppBarLayout appBarLayout, int offset)
				{
					// Zero only when fully collapsed, e.g. total scroll range 300 and offset -300;
					// then the title shows and the image button hides, while any other offset
					// clears the title and shows the button.
					if (Math.abs(offset) - appBarLayout.getTotalScrollRange() == 0)
					{
						collapsingToolbar.setTitle(getString(option == null ? R.string.new_option : R.string.edit_option ));
						fabImage.setVisibility(View.GONE);
					}
					else {
						collapsingToolbar.setTitle("");
						fabImage.setVisibility(View.VISIBLE);
					}
				};
			});
			fabImage = findViewById(R.id.fabImage);
			fabImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The popup offers taking a photo, picking a document, searching an image by
					// the option name, or clearing the image.
					PopupMenu popup = new PopupMenu( EditOptionActivity.this, fabImage );
					popup.getMenuInflater().inflate( R.menu.image_menu,
                            popup.getMenu() );
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							switch (item.getItemId())
							{
								case R.id.menTakePic:
									launchCamera();
									return true;
								case R.id.menSelectImg:
									// Picker result comes back as request 1 with a content Uri in
									// the result data.
									Intent pickIntent = new Intent( Intent.ACTION_OPEN_DOCUMENT );
									pickIntent.addCategory( Intent.CATEGORY_OPENABLE );
									pickIntent.setType("image/*");
									startActivityForResult(pickIntent, 1);
									return true;
								case R.id.menSearchImg:
									// The option name is the search query, so an empty name only
									// shows a hint; SearchImageActivity also answers on request
									// code 1, so onActivityResult reads its result the same way as
									// the picker's.
									if ( nameEdit.getText().length() == 0 )
										Toast.makeText( EditOptionActivity.this, R.string.inform_option_name, Toast.LENGTH_LONG )
											.show();
									else {
										Intent intent1 = new Intent(EditOptionActivity.this, SearchImageActivity.class);
										intent1.putExtra("query", nameEdit.getText().toString());
										startActivityForResult(intent1, 1);
									}
									return true;
								case R.id.menClearImage:
									// With imageUri null, save deletes the stored image file of
									// the option.
									imageUri = null;
									loadImage(imageUri, null);
									return true;
							}
							return false;
						}
					});
					popup.show();
				}
	        });
			categorySpinner = findViewById(R.id.spCategory);
			ImageButton catButton = findViewById(R.id.btnNewCat);
			catButton.setOnClickListener( new OnClickListener() {
				public void onClick( View view ) {
					// CategoryActivity is opened to add a category of type 1 for this project; its
					// result arrives as request 18 with the new category id.
					Intent catIntent = new Intent(EditOptionActivity.this, CategoryActivity.class);
					
					catIntent.putExtra("addFromItem", true);
					catIntent.putExtra("projectId", projectId);
					catIntent.putExtra("type", 1);
					startActivityForResult(catIntent, 18);
				}
			} );
			// NONE here means no category is selected after filling.
			loadCategories(0);
			
			tagGroup = findViewById(R.id.tagGroup);
			// Fixed first tag used to add a link; refreshLinkTags never removes index 0, so link
			// tags always start at position 1.
			Tag tag = new Tag(" + ");
            tag.backgroundColor = Color.BLUE;
	        tag.deletable = false;
	        tagGroup.addTag(tag);
	        
	        tagGroup.setOnTagClickListener(new TagView.OnTagClickListener() {
	            @Override
	            public void onTagClick(Tag tag, int position) {
	            	// Position 0 opens the dialog on a blank link with id NONE; since it is not in
	            	// linkStates yet, OK stages it for insertion.
	            	if ( position == 0 ) {
	            		Link link = new Link();
	            		link.id = NONE;
	            		link.title = "";
	            		link.url = "";
	            		showLinkDialog( link );
	            	}
	            	else {
	            		// Any other tag opens its URL in a viewer app; a failure such as no app
	            		// for the scheme only shows the exception message.
	            		Link link = linkPositions.get(position);
	            		Intent intent = new Intent( Intent.ACTION_VIEW );
	            		intent.setData( Uri.parse(link.url) );
	            		try {
	            		startActivity( intent );
	            		}
	            		catch ( Exception e ) {
	            			Toast.makeText(EditOptionActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
	            		}
	            	}
	            }
	        });
	        tagGroup.setOnTagDeleteListener(new TagView.OnTagDeleteListener() {
	            @Override
	            public void onTagCrossClick(int position) {
	            	// The link is found through the positions refreshLinkTags recorded for the
	            	// tags now shown.
	            	Link link = linkPositions.get(position );
	            	Integer itemState = linkStates.get(link);
	            	// A link not saved yet is dropped; a saved one is deleted on save.
	            	if (itemState == 2)
	            		linkStates.remove(link);
	            	else
	            		linkStates.put(link, 5);
	            	
	            	refreshLinkTags();
	            }
	        });
	        // Long click edits the link itself, so the dialog changes the same object that keys
	        // linkStates.
	        tagGroup.setOnTagLongClickListener(new TagView.OnTagLongClickListener() {
	            @Override
	            public void onTagLongClick(final Tag tag, final int position) { 
	            	if ( position == 0 ) {
	            		Link link = new Link();
	            		link.id = NONE;
	            		link.title = "";
	            		link.url = "";
	            		showLinkDialog( link );
	            	}
	            	else {
	            		Link link = linkPositions.get(position);
	            		showLinkDialog( link );
	            	}
	            }
	        });
			
			if ( getIntent().hasExtra("optionId") ) {
				// Loads the stored option and its image, facts and links; all of them start in
				// state 0.
				mode = 4;
				int optionId = getIntent().getIntExtra("optionId", NONE);
				option = Program.database.getOption(optionId);
				setTitle( R.string.edit_option );
				nameEdit.setText(option.name);
				notesEdit.setText(option.notes);
				FileShare.selectItem(categorySpinner, option.catId);
				// The signature joins the file length and modification time, so after the file is
				// rewritten with a new size or time Glide loads it again instead of reusing the
				// cache entry of the old file.
				File imageFile = FileShare.imageFile(getApplicationContext(), option.id);
				if ( imageFile.exists() ) {
					imageUri = Uri.fromFile( imageFile );
					String sig = imageFile.length() + "@" + imageFile.lastModified();
					loadImage(imageUri, sig);
				}
				// Each stored fact of this option becomes an Answer with state 0, keyed by option
				// and criterion.
				Cursor cursor = Program.database.queryFacts(0, option.id, NONE, false, false);
				while  (cursor.moveToNext() ) {
					Answer answer = new Answer();
					answer.id = cursor.getInt( cursor.getColumnIndexOrThrow( "_id" ) );
					answer.optionId = option.id;
					answer.criterionId = cursor.getInt( cursor.getColumnIndexOrThrow( "criterion_id" ) );
					answer.value = cursor.getString( cursor.getColumnIndexOrThrow( "value" ) );
					factStates.put(answer, 0);
				}
				cursor.close();
				// Runs after factStates is filled, because loadCriteria selects the first
				// criterion and onItemSelected copies its staged value into factEdit.
				loadCriteria( projectId );
				
				// Stored links start in state 0 and become tags in refreshLinkTags.
				cursor = Program.database.queryLinks(option.id);
				while (cursor.moveToNext()) {
					int id = cursor.getInt( cursor.getColumnIndexOrThrow( "_id" ) );
					String title = cursor.getString( cursor.getColumnIndexOrThrow( "title" ) );
					String url = cursor.getString( cursor.getColumnIndexOrThrow( "url" ) );
					Link link = new Link();
					link.id = id;
					link.url = url;
					link.title = title;
					linkStates.put(link, 0);
				}
				cursor.close();
				
				// An optional criterionId preselects that criterion and focuses its field;
				// onItemSelected is called directly so the field is filled right away.
				int criterionId = getIntent().getIntExtra("criterionId", NONE);
				if ( criterionId != NONE ) {
					for ( int i = 0; i < factSpinner.getCount(); i++ ) {
						if ( factSpinner.getAdapter().getItemId(i) == criterionId ) {
							factSpinner.setSelection(i);
							// saveFact runs first for the previous criterion; its field still
							// holds the unchanged value, so nothing new is staged.
							onItemSelected(factSpinner, factSpinner, i, factSpinner.getSelectedItemId() );
							factEdit.requestFocus();
							break;
						}
					}
				}
			}
			else {
				// New option: no facts or links to load; the name field gets focus through a
				// posted runnable, which runs after the view is laid out.
				mode = 2;
				setTitle( getString( R.string.new_option ) );
				loadCriteria( projectId );
				nameEdit.post( new FocusRunnable( nameEdit ) );
			}
			
			// After recreation the restored maps replace those just built from the database, so
			// changes staged before recreation survive.
			if ( savedInstanceState != null ) {
				selectedCriterionId = savedInstanceState.getInt("lastCriterionId");
				String img = savedInstanceState.getString("imageUri");
				if ( img != null )
					imageUri = Uri.parse( img );
				// the camera may still be writing the photo there
				String photo = savedInstanceState.getString("photoUri");
				if ( photo != null )
					pendingPhotoUri = Uri.parse( photo );
				factStates = (HashMap<Answer, Integer>)savedInstanceState.getSerializable("facts");
				linkPositions = (HashMap<Integer, Link>)savedInstanceState.getSerializable("linkPos");
				linkStates = (HashMap<Link, Integer>)savedInstanceState.getSerializable("links");
			}
			
			// Builds the link tags from whichever linkStates is now in place.
			refreshLinkTags();
			
			// Passing the launching intent lets a shared image or text be handled when the
			// activity is first created, not only on later intents.
			onNewIntent(getIntent());
		}
	}
	
	/**
	 * Removes every tag but the " + " at index 0, going backwards so the remaining indices stay
	 * valid, then adds one tag per link not marked 5 and records its position from 1. Example:
	 * links A(0), B(5), C(2) give A at position 1 and C at position 2; B is hidden.
	 */
	public final void refreshLinkTags() {
		List<Tag> tags = tagGroup.getTags();
		for (int i = tags.size() - 1; i > 0; i--) {
			tagGroup.remove(i);
		}
		int pos = 0;
		for (Link link : linkStates.keySet()) {
			if ( linkStates.get(link) == 5 )
				continue;
			String text = link.title;
			// Titles longer than 20 characters are cut to their first 20 for the tag text.
			if ( text.length() > 20 )
				text = text.substring(0, 20);
			Tag tag = new Tag(text);
			tag.deletable = true;
			tag.backgroundColor = getResources().getColor(R.color.accent);
			tagGroup.addTag(tag);
			linkPositions.put( ++pos, link );
		}
	}

	/**
	 * Edits the given link in place when OK is pressed and stages it; Cancel leaves both the link
	 * and its state untouched.
	 */
	public final void showLinkDialog( final Link linkInformed ) {
		if ( linkInformed == null )
			return;
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		LayoutInflater inflater = LayoutInflater.from( this );
		View dialogView = inflater.inflate( R.layout.link_dialog, null );
		builder.setView( dialogView );
		final EditText titleEdit = dialogView.findViewById( R.id.edTitle );
		final EditText urlEdit = dialogView.findViewById( R.id.edUrl );
	
		titleEdit.setText( linkInformed.title );
		urlEdit.setText( linkInformed.url );
		builder
			.setPositiveButton( R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialog,
								int which ) {
							String title = titleEdit.getText().toString();
							String url = urlEdit.getText().toString();
		
							// Empty title or URL only shows a hint, and the link and its state
							// stay as they were.
							if (title.length() == 0 || url.length() == 0) {
								Toast.makeText( EditOptionActivity.this,
										R.string.inform_title_url,
										Toast.LENGTH_LONG ).show();
								return;
							}
							linkInformed.title = title;
							linkInformed.url = url;
							// A link not yet in the map is staged for insertion (2). One already
							// present is staged for update (4), unless it is still to be inserted.
							if (linkStates.get(linkInformed) == null)
								linkStates.put( linkInformed,
										2 );
							else if (linkStates.get(linkInformed) != 2)
								linkStates.put( linkInformed,
										4 );
							refreshLinkTags();
						}
					} )
			.setNegativeButton( R.string.cancel, new CancelClickListener() );
	
		AlertDialog alertDialog = builder.create();
	
		alertDialog.show();
	}
	
	/**
	 * skipMemoryCache makes a new image at the same Uri show up instead of a bitmap held in
	 * memory; the camera drawable serves both as placeholder and on error.
	 */
	public final void loadImage(Uri imageUri, String signatureKey) {
		DrawableRequestBuilder<Uri> request;
		if (signatureKey != null) {
			request = Glide.with(this).load(imageUri).skipMemoryCache(true)
					.placeholder(R.drawable.ic_camera_image_white_48dp)
					.signature(new StringSignature(signatureKey));
		} else {
			request = Glide.with(this).load(imageUri).skipMemoryCache(true)
					.placeholder(R.drawable.ic_camera_image_white_48dp);
		}
		request.error(R.drawable.ic_camera_image_white_48dp);
		request.into(optionImage);
	}
	
	/**
	 * The three maps are stored with putSerializable, so their keys and values must be
	 * serializable for the state to be saved.
	 */
	@Override
	public final void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
		outState.putInt("lastCriterionId", selectedCriterionId);
		if ( imageUri != null )
			outState.putString("imageUri", imageUri.toString());
		if ( pendingPhotoUri != null )
			outState.putString("photoUri", pendingPhotoUri.toString());
		outState.putSerializable("facts", factStates);
		outState.putSerializable("linkPos", linkPositions);
		outState.putSerializable("links", linkStates);
	}
	
	/**
	 * Stages the text in factEdit for the option and selectedCriterionId. Example: stored "10" in
	 * state 0 typed as "12" becomes state 4; cleared it becomes 5; a new fact typed as "x" is
	 * added in state 2, and cleared again before save it is dropped from the map.
	 */
	public final void saveFact() {
		// A new option has no id yet, so its facts are keyed with NONE; SaveOptionTask replaces an
		// optionId of 0 with the real id.
		int optionId = option == null ? NONE : option.id;
		final String txt = factEdit.getText().toString().trim();
		Answer stateKey = null;
		for ( Answer answer : factStates.keySet() )
			if ( answer.optionId == optionId && answer.criterionId == selectedCriterionId ) {
				stateKey = answer;
				break;
			}
        if ( stateKey == null ) {
        	// Fact not from the database...
        	if ( txt.length() <= 0 )
        		return;
        	// An untouched criterion with text gets a new Answer, staged for insertion.
        	stateKey = new Answer(optionId, selectedCriterionId, txt );
        	stateKey.value = txt;
        	factStates.put(stateKey, 2);
        }
        else {
        	// Fact comes fron the database (maybe not saved yet)...
        	if ( txt.length() == 0 ) {
        		// ...that must be removed...
        		if ( factStates.get(stateKey) == 2 ) {
        			factStates.remove(stateKey);
        			return;
        		}
        		// ...that must be deleted.
        		factStates.put(stateKey, 5);
        	}
        	else {
        		// ...that has not changed...
        		if ( txt.equals(stateKey.value) ) {
        			return;
        		}
        		// ...that must be updated; a fact not saved yet stays marked for insertion.
        		stateKey.value = txt;
        		// Text in an insert-pending fact is only changed; marking it 4 would turn its
        		// insert into an update.
        		if ( factStates.get(stateKey) != 2 )
        			factStates.put(stateKey, 4);
        	}
        }
	}

	/**
	 * Without permission 17 this returns; onRequestPermissionsResult calls it again once that
	 * request is granted.
	 */
	public final void launchCamera() {
		if ( !PermissionUtil.hasPermission(this, 17) )
			return;
		Intent cameraIntent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
		// resolveActivity is null when no app handles image capture, and then nothing happens.
		if (cameraIntent.resolveActivity(getPackageManager()) != null) {
			// Create the File where the photo should go; the camera app gets it through the
			// app's file provider
			pendingPhotoUri = null;
			try {
				// The photo file is made by createImageFile and shared through the file provider
				// whose authority is the package name plus ".files".
				pendingPhotoUri = FileProvider.getUriForFile( this, getPackageName() + ".files", createImageFile( this ) );
			} catch (IOException ex) {
				// Error occurred while creating the File
				Toast.makeText( this, ex.getMessage(), Toast.LENGTH_LONG ).show();
			}
			// Continue only if there is a file for the photo
			if (pendingPhotoUri != null) {
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
						pendingPhotoUri );
				// The photo comes back as request 9, where pendingPhotoUri becomes the option
				// image.
				startActivityForResult(cameraIntent, 9);
			}
		}
	}
	
	/**
	 * Creates an empty file in the app's own Pictures directory, named JPEG_yyyyMMdd_HHmmss_
	 * followed by digits from createTempFile and ".jpg".
	 */
	public static File createImageFile( Context context ) throws IOException {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		// getExternalFilesDir may return null, and createTempFile then uses the default temporary
		// directory.
		File storageDir = context.getExternalFilesDir( Environment.DIRECTORY_PICTURES );
		File image = File.createTempFile(imageFileName, /* prefix */
							".jpg", /* suffix */
							storageDir /* directory */
		);
		return image;
	}

    /**
     * Fills the category spinner with the project's type 1 categories after a leading "none"
     * entry, so position 0 means no category; catId, if given, is then selected.
     */
    public final void loadCategories(int catId) {
    	Cursor currCursor = Program.database.queryCategories(projectId, 1);

    	FileShare.fillSpinner( this, categorySpinner, currCursor, "name", 
    			new String[] {
    				getString(R.string.none)
    			} );
    	if ( catId != NONE )
    		FileShare.selectItem(categorySpinner, catId);
    }
    
    /**
     * Binds the project's criteria to factSpinner and selects the first, calling onItemSelected
     * directly so the fact field is set up now; with no criteria the spinner is disabled.
     */
    public final void loadCriteria( int projectId ) {
		String displayFields[] = { "criterion_name" };
		int[] viewIds = new int[] { android.R.id.text1 };

		Cursor currCursor = Program.database.queryCriteria(projectId, 0, false, false, false);
		
		ResourceCursorAdapter criteriaAdapter = new SimpleCursorAdapter(this,
				android.R.layout.simple_spinner_item, currCursor, displayFields, viewIds);

		criteriaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		factSpinner.setAdapter( criteriaAdapter );
		if ( factSpinner.getCount() > 0 ) {
			factSpinner.setSelection(0);
			// On the first call selectedCriterionId is still 0, so saveFact finds no staged fact
			// and the empty field adds nothing.
			onItemSelected(factSpinner, factSpinner, 0, factSpinner.getSelectedItemId());
		}
		else
			factSpinner.setEnabled(false);
    }

	/**
	 * saveFact must run before selectedCriterionId changes, so the typed text goes to the
	 * criterion it was typed for.
	 */
	@Override
	public final void onItemSelected( AdapterView<?> parent, View view, int pos,
			long id ) {
		
		saveFact();

		int optionId = option == null ? NONE : option.id;
		
		selectedCriterionId = (int)id;

		// Suggestions are values already stored for the selected criterion; the managed cursor
		// follows the activity's lifecycle.
		Cursor facts = Program.database.queryFactValues(selectedCriterionId);
		startManagingCursor(facts);

		SimpleCursorAdapter factsAdapter = new SimpleCursorAdapter(this,
				android.R.layout.simple_dropdown_item_1line, facts,
				new String[] { "value" },
				new int[] { android.R.id.text1 });
		// Picking a suggestion puts the text of cursor column 1 into the field.
		factsAdapter.setStringConversionColumn(1);

		factEdit.setAdapter(factsAdapter);
		// Cleared first, so a criterion with no staged fact for this option shows an empty field.
		factEdit.setText("");
		
		for ( Answer answer : factStates.keySet() ) {
			if ( answer.optionId == optionId && answer.criterionId == selectedCriterionId ) {
			factEdit.setText(answer.value);
				break;
			}
		}
		// A fact that a formula computes is not typed in.
		Criterion criterion = Program.database.getCriterion(selectedCriterionId);
		// FileShare.isFreeText decides from the criterion's formula whether the field may be
		// edited.
		factEdit.setEnabled(FileShare.isFreeText(criterion.formula));
	}

	@Override
	public final void onNothingSelected( AdapterView<?> parent ) {
	}

	@Override
	public void onClick( View v ) {
		// With imageUri null, toString throws and the catch shows the cannot-display message.
		if (v.getId() == R.id.imgOption) {
			try {
				Intent i = new Intent(this, ShowImageActivity.class);
				i.putExtra("imageUri", imageUri.toString());
				i.setAction(Intent.ACTION_VIEW);
				startActivity(i);
			} catch (Exception e) {
				Toast.makeText(EditOptionActivity.this, R.string.cannot_display_image,
						Toast.LENGTH_LONG).show();
			}
		}
		else if ( v.getId() == R.id.btnSearchFact &&
				nameEdit.getText().length() > 0 &&
				factSpinner.getSelectedItemPosition() > -1 ) {
			try
			{
				Uri uri = Uri.parse("https://www.google.com/search?q=" +
						URLEncoder.encode(nameEdit.getText().toString() + " " + 
							((TextView)factSpinner.getSelectedView()).getText().toString(), "utf-8"));
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(i);
			}
			catch (Exception e) {
				Log.e("TorvaNo", getString(R.string.error_searching_fact) + ": " + e.getMessage());
			}
		}
	}
	
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes: 1 for a picked or searched image, 9 for a camera photo, 18 for a new
		// category.
		switch (requestCode) {

			case 1:
	            if ( resultCode == RESULT_OK &&
	            	 data.getData() != null ) {
	            	 imageUri = data.getData();//Data will be a content:// Uri
	            	 loadImage(imageUri, null);
	            	 // The header is expanded so the new image can be seen.
	            	 appBar.setExpanded(true);
	            }
	            break;
			case 9:	// photo
				if ( resultCode == RESULT_OK ) {
					if ( pendingPhotoUri != null ) {
						imageUri = pendingPhotoUri;
						loadImage(imageUri, null);
						appBar.setExpanded(true);
						// The saved photo is announced to the media scanner by its Uri.
						Intent mediaScanIntent = new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE );
						mediaScanIntent.setData( pendingPhotoUri );
						sendBroadcast(mediaScanIntent);
					}
				}
				break;
			case 18:
				if (resultCode == RESULT_OK) {
					// Reloads categories so the new one appears and selects it; NONE leaves the
					// selection unset.
					int id = data != null ? data.getIntExtra("categoryId", NONE) : NONE;
					loadCategories( id );
				}
				break;
        }
    }

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// a new option can't be cloned or removed yet
		if ( option == null ) {
			menu.findItem(R.id.menClone).setVisible(false);
			menu.findItem(R.id.menRemove).setVisible(false);
		}
		return true;
	}

	@Override
	public final void remove() {
		// After confirmation, deletes the option's facts and ratings, then the option row; the
		// image file goes only if that row was deleted, and then the base class save runs.
		ConfirmDialogs.show( this, R.string.remove_option, R.string.remove_option_warning,
				R.string.yes, R.string.no, new OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = option.id;
				Program.database.db.delete("Fact", "option_id = " + id, null);
				Program.database.db.delete("Rating", "option_id = " + id, null);
				boolean success = Program.database.db.delete("Option", "_id = " + id, null) > 0;
				if ( success ) {
					// get the image filename
					File imageFile = FileShare.imageFile(getApplicationContext(), id);
					if ( imageFile.exists() )
						imageFile.delete();
					EditOptionActivity.super.save();
				}
			}
		}, null);
	}
	
	@Override
	public final void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
		// Only the first result is checked, and only request 17 restarts the camera.
		if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED &&
				requestCode == 17) {
            launchCamera();
        }
	}
	
	@Override
	public final void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if ( intent == null || !Intent.ACTION_SEND.equals(intent.getAction()) )
				return;
		if ( intent.getType().startsWith("image/") ) {
				imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
				loadImage(imageUri, null);
				return;
		}
		if ( intent.getType().startsWith("text/plain") ) {
			String subject = intent.getStringExtra( Intent.EXTRA_SUBJECT );
			String url = intent.getStringExtra( Intent.EXTRA_TEXT );			
			Link link = new Link();
			link.id = NONE;
			link.url = url;
			link.title = subject;
			showLinkDialog( link );
        }
	}

	/**
	 * Applies staged changes off the main thread, using the option id passed as the first
	 * parameter, and then tells other screens to refresh.
	 */
	public final class SaveOptionTask extends AsyncTask<Integer, Integer, Void> {
		
		@Override
		public final Void doInBackground(Integer... params) {
			// save values from database
			for ( Answer item : factStates.keySet() ) {
				int state = factStates.get( item );
				// Facts staged while the option was new carry optionId 0 and get the id save just
				// obtained.
				if ( item.optionId == 0 )
					item.optionId = option.id;
	            switch (state) {
		            case 2:
		            	Program.database.insertFact( item );
		            	break;
		            case 4:
		            	Program.database.updateFact( item );
		            	break;
	            	case 5:
	            		Program.database.db.delete("Fact", "_id = " + item.id, null);
	            		break;
	            }
			}
			// Cleared so the applied states are not replayed; the formulas and automatic ratings
			// are recomputed after the facts are written, so they see the new values.
			factStates.clear();
			RankingCalculator.evaluateFormulas(projectId, NONE, params[0] );
			RankingCalculator.updateAutoRatings( projectId, NONE );
			
			// Links are applied by state: 2 inserts, 4 updates title, url and option by id, 5
			// deletes by id, 0 is skipped.
			for ( Link link : linkStates.keySet() ) {
				if ( linkStates.get(link) == 2 ) {
					link.optionId = option.id;
					Program.database.insertLink( link );
				}
				else if ( linkStates.get(link) == 4 ) {
					link.optionId = option.id;
					ContentValues values = new ContentValues();
					values.put("option_id", link.optionId);
					values.put("title", link.title);
					values.put("url", link.url);
					Program.database.db.update("Link", values, "_id = " + link.id, null);
				}
				else if ( linkStates.get(link) == 5 ) {
					Program.database.db.delete("Link", "_id = " + link.id, null);
				}
			}
			return null;
		}

		@Override
	    public final void onPostExecute(Void result) {
			//publish the value of option id
			Intent intent = new Intent( EditOptionActivity.this, OptionsFragment.class );
	        intent.setAction( "com.talvenor.contrack.event.UPDATE" );
	        LocalBroadcastManager.getInstance(EditOptionActivity.this).sendBroadcast(intent);
	        EditOptionActivity.super.save();
	    }
	}
	
	@Override
	public final void save() {
		// An option needs a name; without one nothing is saved.
		if (nameEdit.getText().length() == 0) {
			Toast.makeText( this, R.string.enter_option_name, Toast.LENGTH_LONG )
					.show();
			return;
		}
		// Stages text still in the fact field, which was never passed through onItemSelected; the
		// field is read here, on the main thread, before a new option gets its id.
		saveFact();
		// A new option is built here; mode decides below whether its row is inserted or updated.
		if (option == null) {
			option = new Option();
			option.projectId = projectId;
		}
		option.name = nameEdit.getText().toString();
		option.notes = notesEdit.getText().toString();
		int position = categorySpinner.getSelectedItemPosition();
        // Position 0 is the "none" entry and gives catId 0; other positions read the id of the
        // chosen CategoryItem.
        option.catId = position > 0 ? ((CategoryItem)categorySpinner.getSelectedItem()).id : 0;
        
        if ( mode == 4 ) {
        	Program.database.updateOption( option );
        }
        else {
        	Program.database.insertOption(option, true);
        }
       
        // save the new image...
        if ( imageUri != null ) {
			// The image file and SaveOptionTask both use option.id, read after the row is written,
			// so a new option uses the id it got from insertOption.
			final int optionId = option.id;
			Glide.with(this).load(imageUri).asBitmap().skipMemoryCache(true)
					.into(new ImageCallback( this, optionId ) );
		}
		else {
			// No image selected, so an image file stored for this option is removed.
			final File imageFile = FileShare.imageFile(this, option.id);
			if ( imageFile.exists() )
				imageFile.delete();
		}
        
        // save all counted items value...
        new SaveOptionTask().execute( option.id );
	}

	@Override
	public final void duplicate() {
		final int originalOptionId = option.id;
		
		Option copy = Program.database.getOption(originalOptionId);
		copy.name = Program.database.context.getString(R.string.copy_of) + " " + copy.name;
		Program.database.insertOption(copy, false);
		
		Cursor cursor = Program.database.queryFacts(0, originalOptionId, 0, false, false);
		// A single Answer, and below a single Link, is reused; each loop sets every field it
		// inserts from the current cursor row.
		Answer answer = new Answer();
		while (cursor.moveToNext()) {
			answer.optionId = copy.id;
			answer.criterionId = cursor.getInt( cursor.getColumnIndexOrThrow("criterion_id") );
			answer.value = cursor.getString( cursor.getColumnIndexOrThrow("value") );
			Program.database.insertFact(answer);
		}
		cursor.close();
		cursor = Program.database.queryLinks(originalOptionId);
		Link link = new Link();
		while (cursor.moveToNext()) {
			link.optionId = copy.id;
			link.title = cursor.getString( cursor.getColumnIndexOrThrow( "title" ) );
			link.url = cursor.getString( cursor.getColumnIndexOrThrow( "url" ) );
			Program.database.insertLink(link);
		}
		cursor.close();
		// Ratings are copied column by column, with the copy's option id in place of the
		// original's.
		cursor = Program.database.queryRatingsForOption(originalOptionId, false);
		while (cursor.moveToNext()) {
			int newOptionId = copy.id;
			int criterionId = cursor.getInt( cursor.getColumnIndexOrThrow( "criterion_id" ) );
			int opinionId = cursor.getInt( cursor.getColumnIndexOrThrow( "opinion_id" ) );
			float value = cursor.getFloat( cursor.getColumnIndexOrThrow( "value" ) );
			ContentValues values = new ContentValues();
			values.put("criterion_id", criterionId);
			values.put("option_id", newOptionId);
			values.put("opinion_id", opinionId);
			values.put("value", value);
			Program.database.db.insert("Rating", null, values);
		}
		cursor.close();
		
		Intent intent = new Intent( this, EditOptionActivity.class );
		intent.putExtra("projectId", projectId);
		intent.putExtra("optionId", copy.id );
		startActivityForResult(intent, 4);
		finish();
	}
}
