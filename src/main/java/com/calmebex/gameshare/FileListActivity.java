/*
 * Shows the media files in GlobalData.SHARE_VIEW_DIR as a checkable list and lets the user delete
 * the checked files or open one of them in another app. A refresh message to mUiHandler rereads
 * the folder into mFileListViewData. The SimpleAdapter binds that data to the checkbox in each
 * row, and the refresh resets checkStatusFlag to one false entry per file. Tapping a row flips its
 * entry in checkStatusFlag, adds or removes its name in mSelectedFiles and sets which buttons
 * show. The scroll listener copies checkStatusFlag back onto the rows the ListView reuses, and
 * delete and play build paths from the names in mSelectedFiles.
 */
package com.calmebex.gameshare;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class FileListActivity extends Activity {

	private static final String LOG_TAG = "FileListActivity";
	
	/**
	 * One map per listed file, holding only the "name" key. The adapter reads this list directly,
	 * so a refresh clears and refills it in place rather than replacing it.
	 */
	private ArrayList<HashMap<String, Object>> mFileListViewData = new ArrayList<HashMap<String, Object>>();
	
	private SimpleAdapter mAdapter;
	
	/**
	 * Binds each row map's "name" entry to the text of the row's cb_file_item checkbox. The item
	 * click listener reads that text back as the file name.
	 */
	private final int[] mAdapterTo = { R.id.cb_file_item };
	private final String[] mAdapterFrom = { "name" };
	
	// Check state per list position, kept apart from the recycled row views
	private boolean[] checkStatusFlag;
	
	/**
	 * Holds the names of checked files, which delete and play append to SHARE_VIEW_DIR. Names, not
	 * the row views, since a view is reused for another file when the list scrolls.
	 */
	private ArrayList<String> mSelectedFiles = new ArrayList<String>();
	
	public ArrayList<Boolean> checkedStates;
	
	/**
	 * Message codes for mUiHandler: the two dialog codes show confirmations, and the refresh code
	 * rereads the folder.
	 */
	private static final int UI_DIALOG_CONFIRM_DELETE_FILES = 0;
	private static final int UI_DIALOG_CONFIRM_PLAY_FILE = 1;
	private static final int UI_REFRESH_FILE_LIST = 2;
	
	@SuppressLint("HandlerLeak")
	private Handler mUiHandler = new Handler() {

		// Passed to listFiles during a refresh, so only these file types reach the list and
		// mSelectedFiles.
		private final FilenameFilter mFilenameFilter = new FilenameFilter() {
			
			// The name must end with one of these, as play maps only those endings to a type.
			// Matching is case-sensitive. "clip.mp4.bak" and "photo.JPG" are not accepted.
			private final String[] filters = {
					".avi", 
					".mp3", 
					".mp4", 
					".png",
					".jpg"
			};
			
			@Override
			public boolean accept(File dir, String filename) {
				boolean acceptFlag = false;
				// Stops at the first ending that matches. A name that matches none of them returns
				// false.
				for (String filter : filters) {
					int start = filename.lastIndexOf(filter);
					if (-1 != start) {
						// Only the last occurrence counts, and nothing may follow it.
						if (filename.substring(start).equals(filter)) {
							acceptFlag = true;
							break;
						}
					}
				}
				return acceptFlag;
			}
	    };
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UI_DIALOG_CONFIRM_DELETE_FILES:
				// Puts each selected name on its own indented line after the prompt, e.g. prompt +
				// "\n\ta.mp4\n\tb.jpg" for two files.
				String deleteFileMessage = getString(R.string.Do_you_want_to_delete_following_file);
				for (String chFile : mSelectedFiles) {
					deleteFileMessage += "\n\t" + chFile;
				}
				// The same builder is reused for every request, so setMessage replaces the
				// previous text before show creates a new dialog.
				mConfirmDeleteDialog.setMessage(deleteFileMessage);
				mConfirmDeleteDialog.show();
				break;
			case UI_DIALOG_CONFIRM_PLAY_FILE:
				// Takes the first selected name. get(0) throws if mSelectedFiles is empty.
				String fileNameToPlay = mSelectedFiles.get(0);
				mConfirmPlayDialog.setTitle(fileNameToPlay);
				mConfirmPlayDialog.setMessage(getString(R.string.Open_the_file) + " \"" + fileNameToPlay + "\"?");
				mConfirmPlayDialog.show();
				break;
			case UI_REFRESH_FILE_LIST:
				File shareViewDir = new File(GlobalData.SHARE_VIEW_DIR);
				// listFiles returns null when the folder is missing or can't be read, and then the
				// list keeps its previous contents.
				File[] files = shareViewDir.listFiles(mFilenameFilter);
				if (null == files) {
					Log.i(LOG_TAG, "No file in ShareView folder :(");
				}
				else {
					
					// File sorts by path, so the rows appear in name order within the one folder.
					Arrays.sort(files);
					
					mFileListViewData.clear();
					for (File file : files) {
						
						HashMap<String, Object> tmp = new HashMap<String, Object>();
						tmp.put("name", file.getName());
						
						mFileListViewData.add(tmp);
					}
					
					// Creates a new all-false array sized to the new list. Check marks from before
					// the refresh are dropped, while mSelectedFiles is left as it is.
					checkStatusFlag = new boolean[mFileListViewData.size()];
					
					// An empty but readable folder hides both buttons and shows a notice with a
					// single button.
					if (0 == mFileListViewData.size()) {
						mIbDelete.setVisibility(View.INVISIBLE);
						mIbPlayFile.setVisibility(View.INVISIBLE);
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(FileListActivity.this);
						String alertMsg = getString(R.string.No_file);
						alertDialog.setTitle(getString(R.string.Information));
						alertDialog.setMessage(alertMsg);
						alertDialog.setCancelable(false);
						alertDialog.setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						alertDialog.show();
					}
					
					// A delete clears mSelectedFiles before it asks for a refresh, so after a
					// delete this branch hides the buttons.
					if (0 == mSelectedFiles.size()) {
						mIbDelete.setVisibility(View.INVISIBLE);
						mIbPlayFile.setVisibility(View.INVISIBLE);
					}
					
					// Makes the ListView rebind its rows from the refilled mFileListViewData.
					mAdapter.notifyDataSetChanged();
				}
				break;
			default:
				Log.wtf(LOG_TAG, "Invalid msg.what: " + msg.what);
			}
		}
	};

	private AlertDialog.Builder mConfirmDeleteDialog;
	private AlertDialog.Builder mConfirmPlayDialog;
	
	private ListView mFileListView;
	private ImageButton mIbDelete;
	private ImageButton mIbPlayFile;
	
	private boolean NoRefreshFlag = false;
	
	private int lastFirstVisibleItem = 0;
	private int lastVisibleItemCount = 0;
	private int lastTotalItemCount = 0;
	
	/**
	 * Only posts the request. The handler then builds and shows the confirmation from
	 * mSelectedFiles.
	 */
	public void onClickDelete(View v) {
		mUiHandler.sendEmptyMessage(UI_DIALOG_CONFIRM_DELETE_FILES);
	}
	
	public void onClickFileItem(View v) {
		
		ListView temp = (ListView)v;
		int adapterCounts = temp.getCount();
		for (int i=0; i<adapterCounts; i++){
			CheckBox ck = (CheckBox) temp.getItemAtPosition(i);
			ck.setChecked(true);
		}
	}
	
	/**
	 * Opens the first selected file in whatever app handles ACTION_VIEW for its type, with no
	 * confirmation step.
	 */
	public void onClickPlayFile(View v) {
		
		String fileName = mSelectedFiles.get(0);
		Log.d(LOG_TAG, "Name of file to play: " + fileName);
		
		String filePath = GlobalData.SHARE_VIEW_DIR + "/" + mSelectedFiles.get(0);
		Intent i = new Intent(android.content.Intent.ACTION_VIEW);
		Uri uri = Uri.parse("file://" + filePath);
		// Each test checks that the ending sits at the very end of the path. For "<dir>/clip.mp4"
		// of length n, lastIndexOf(".mp4") is n-4, and n-4+4 equals n. If no test matches, the
		// intent carries no data or type.
		if ((filePath.lastIndexOf(".avi") + 4) == filePath.length()) {
			i.setDataAndType(uri, "video/avi");
		} 
		else if ((filePath.lastIndexOf(".mp4") + 4) == filePath.length()) {
			i.setDataAndType(uri, "video/mp4");
		}
		else if ((filePath.lastIndexOf(".mp3") + 4) == filePath.length()) {
			i.setDataAndType(uri, "audio/mp3");
		}
		else if ((filePath.lastIndexOf(".png") + 4) == filePath.length()) {
			i.setDataAndType(uri, "image/png");
		}
		else if ((filePath.lastIndexOf(".jpg") + 4) == filePath.length()) {
			i.setDataAndType(uri, "image/jpg");
		}
		// Set so that onResume does not reload the folder when the user comes back from the
		// viewer.
		NoRefreshFlag = true;
		startActivity(i);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_list);
		
		// The builders are created once here and reused by the handler, which only sets the text
		// before each show.
		mConfirmDeleteDialog = new AlertDialog.Builder(this);
		mConfirmDeleteDialog.setTitle(getString(R.string.Warning));
		mConfirmDeleteDialog.setCancelable(false);
		mConfirmDeleteDialog.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The refresh below rebuilds the list from the folder, so a file that could not be
				// deleted stays listed.
				for (int c = 0; c < mFileListView.getChildCount(); c++) {
					((CheckBox) mFileListView.getChildAt(c).findViewById(R.id.cb_file_item)).setChecked(false);
				}
				// Deletes each selected name in turn. A failed delete is only logged, and the loop
				// goes on with the rest.
				for (String fileName: mSelectedFiles) {
					String filePath = GlobalData.SHARE_VIEW_DIR + "/" + fileName;
					File file = new File(filePath);
					if (file.delete()) {
						Log.w(LOG_TAG, "\"" + fileName + "\" deleted!");
					} else {
						Log.e(LOG_TAG, "\"" + fileName + "\" could not be deleted!");
					}
				}
				// Cleared before the refresh so the handler hides the buttons and no deleted name
				// stays selected.
				mSelectedFiles.clear();
				mUiHandler.sendEmptyMessage(UI_REFRESH_FILE_LIST);
			}
		});
		mConfirmDeleteDialog.setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		// The handler sets this builder's title and message just before each show.
		mConfirmPlayDialog = new AlertDialog.Builder(this);
		mConfirmPlayDialog.setCancelable(false);
		mConfirmPlayDialog.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Uses the same ending-to-type mapping as onClickPlayFile, applied to the first
				// selected name.
				String filePath = GlobalData.SHARE_VIEW_DIR + "/" + mSelectedFiles.get(0);
				Intent i = new Intent(android.content.Intent.ACTION_VIEW);
				Uri uri = Uri.parse("file://" + filePath);
				if ((filePath.lastIndexOf(".avi") + 4) == filePath.length()) {
					i.setDataAndType(uri, "video/avi");
				} 
				else if ((filePath.lastIndexOf(".mp4") + 4) == filePath.length()) {
					i.setDataAndType(uri, "video/mp4");
				}
				else if ((filePath.lastIndexOf(".mp3") + 4) == filePath.length()) {
					i.setDataAndType(uri, "audio/mp3");
				}
				else if ((filePath.lastIndexOf(".png") + 4) == filePath.length()) {
					i.setDataAndType(uri, "image/png");
				}
				else if ((filePath.lastIndexOf(".jpg") + 4) == filePath.length()) {
					i.setDataAndType(uri, "image/jpg");
				}
				startActivity(i);
			}
		});
		mConfirmPlayDialog.setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		checkedStates = new ArrayList<Boolean>();
		
		mFileListView = (ListView)findViewById(R.id.lv_file_list);
		// The adapter holds mFileListViewData itself, so edits to that list show up after
		// notifyDataSetChanged.
		mAdapter = new SimpleAdapter(this, mFileListViewData, R.layout.an_item_in_file_list, 
				mAdapterFrom, mAdapterTo);
		mFileListView.setAdapter(mAdapter);
		
		// Restore check marks on recycled rows from checkStatusFlag
		mFileListView.setOnScrollListener(new AbsListView.OnScrollListener(){
			
			@Override
			public void onScrollStateChanged(AbsListView view,
					int scrollState) {
				
				if (scrollState == SCROLL_STATE_FLING) {
				}
				else if (scrollState == SCROLL_STATE_IDLE) {
					
					// Once scrolling stops, puts the saved check state back on each visible child.
					// It uses the position range last reported by onScroll.
					ListView lv = (ListView)view; 
					
					for (int i=lastFirstVisibleItem; i < lastFirstVisibleItem + lastVisibleItemCount; i++ ) { 
						// The child index is the position minus the first visible position, e.g.
						// first visible 10 and position 12 give child 2.
						View wantedView = lv.getChildAt(i-lastFirstVisibleItem); 

						if (wantedView != null){ 
							CheckBox ck = (CheckBox)((LinearLayout)wantedView).findViewById(R.id.cb_file_item); 
							
							if (false == checkStatusFlag[i]){
								ck.setChecked(false);
							}
							else {
								ck.setChecked(true);
							}
						} 
					} 		
					
				}
			} 

	        @Override
	        public void onScroll(AbsListView view, int firstVisibleItem,
	                int visibleItemCount, int totalItemCount) {
	        	
	        	// Saved for onScrollStateChanged, which receives no positions of its own.
	        	lastFirstVisibleItem = firstVisibleItem;
	        	lastVisibleItemCount = visibleItemCount;
	        	lastTotalItemCount = totalItemCount;
	        	
	        	ListView lv = (ListView)view; 
				
				// Puts the flags back on every scroll callback, so a row reused for another file
				// shows that file's state and not the previous one's.
				for (int i=lastFirstVisibleItem; i < lastFirstVisibleItem + lastVisibleItemCount; i++ ) { 
					View wantedView = lv.getChildAt(i-lastFirstVisibleItem); 

					if (wantedView != null){ 
						CheckBox ck = (CheckBox)((LinearLayout)wantedView).findViewById(R.id.cb_file_item); 
						
						if (false == checkStatusFlag[i]){
							ck.setChecked(false);
						}
						else {
							ck.setChecked(true);
						}
					} 
				} 	
	        	
	        }
			
		});
		
		mFileListView.setOnItemClickListener(
			
			new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					ListView lv = (ListView)parent;
				    // Subtracts header rows to turn the adapter position into a child index, e.g.
				    // position 7 with first visible 5 and no headers is child 2. A row that is off
				    // screen gives null and is ignored.
				    int firstPosition = lv.getFirstVisiblePosition() - lv.getHeaderViewsCount();
				    int wantedPosition = position;
				    int wantedChild = wantedPosition - firstPosition;
			
				    View wantedView = lv.getChildAt(wantedChild);
					
					if (null != wantedView) {
					
					 	CheckBox cbFileItem = (CheckBox) (((LinearLayout) wantedView).findViewById(R.id.cb_file_item));
						
						// Flips the saved flag and the checkbox together, so the scroll listener
						// later restores the same value.
						if (false == checkStatusFlag[position]){
							checkStatusFlag[position] = true;
							cbFileItem.setChecked(true);
						}
						else{
							checkStatusFlag[position] = false;
							cbFileItem.setChecked(false); 
						}
				
						// The name comes from the checkbox text bound from "name", so it matches
						// the file name in the folder.
						String fileNameBeenChecked = (String) cbFileItem.getText();
		
						if (cbFileItem.isChecked()) {
							mSelectedFiles.add(fileNameBeenChecked);
							Log.d(LOG_TAG, fileNameBeenChecked + " selected!");
						}
						else {
							// Removes the first entry equal to this name.
							mSelectedFiles.remove(fileNameBeenChecked);
							Log.d(LOG_TAG, fileNameBeenChecked + " removed!");
						}
						
						// The button rules are: no selection hides both; exactly one shows delete
						// and play; more than one hides play and leaves delete as it was.
						if (0 == mSelectedFiles.size()) {
							Log.d(LOG_TAG, "No file selected!");
							mIbDelete.setVisibility(View.INVISIBLE);
							mIbPlayFile.setVisibility(View.INVISIBLE);
						}
						else if (1 == mSelectedFiles.size()) {
							Log.d(LOG_TAG, "Exactly one file (" + fileNameBeenChecked + ") selected!");
							mIbDelete.setVisibility(View.VISIBLE);
							mIbPlayFile.setVisibility(View.VISIBLE);
						}
						else {
							Log.d(LOG_TAG, mSelectedFiles.size() + " files selected!");
							mIbPlayFile.setVisibility(View.INVISIBLE);
						}
					}
					
				}});
			
		// The buttons are looked up after the listeners are attached, because the listeners read
		// them only on later events.
		mIbDelete = (ImageButton) findViewById(R.id.ib_delete);
		mIbPlayFile = (ImageButton) findViewById(R.id.ib_play_file);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Refreshes only if no pause has happened since creation. onPause and onClickPlayFile set
		// the flag, and no shown code clears it.
		if (!NoRefreshFlag) {
			mUiHandler.sendEmptyMessage(UI_REFRESH_FILE_LIST);
		}
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		NoRefreshFlag = true;
	}
	
}
