/*
 * Activity that lets the user browse the device's folders and pick one file, returning its path in
 * the result intent under RETURN_PATH_RESULT. The launching intent may supply a start folder under
 * CURRENT_PATH, defaulting to "/", and a file name suffix under FILTER. browseFolder refills
 * mFileFolderList, which FileListAdapter shares by reference, sorts it with
 * FileFolderItem.compareTo and tells the adapter to redraw. A click on a readable folder descends
 * into it. A click on a file larger than MINIMUM_FILESIZE_BYTES remembers that file and enables
 * the select button, and pressing that button sets RESULT_OK and finishes.
 */
package com.evnolin.blescale;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;

public class ChooseImageFileDialog extends Activity
{
	/**
	 * Sort rank among items with the same image id: the "/" entry first, then "../", then the
	 * folder's contents.
	 */
	private static final int ROOT_FOLDER_LEVEL = 0;
	private static final int PARENT_FOLDER_LEVEL = 1;
	private static final int FILES_IN_FOLDER_LEVEL = 2;
	
	private static final String ROOTPATH = "/";
	private static final String PARENTPATH = "../";

	// Folders sort before files
	private static final int FILE_IMAGE_ID = 1;
	private static final int FOLDER_IMAGE_ID = 0;

	public static final String CURRENT_PATH = "CURRENT_PATH";
	public static final String FILTER = "FILTERTYPE_FILTER";
	public static final String RETURN_PATH_RESULT = "RETURN_PATH_RESULT";

	/**
	 * A file must be strictly larger than this, so a file of exactly 1024 bytes is rejected with a
	 * dialog.
	 */
	private static final int MINIMUM_FILESIZE_BYTES = 1024;
	
	private ListView mListView;
	private FileListAdapter mAdaptor;
	private ArrayList<FileFolderItem> mFileFolderList;
	private TextView mFilePathView;
	private Button mChooseButton;

	private String mCurrentPath = ROOTPATH;
	private String mFileTypeFilter;
	
	private File mSelectedFile;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        setContentView(R.layout.choose_image_file_dialog);

		mListView = (ListView) findViewById(R.id.file_list);
		mFilePathView = (TextView) findViewById(R.id.path);
		mChooseButton = (Button) findViewById(R.id.select_button);
		// Stays disabled until a file that passes the size check is clicked, and is disabled again
		// whenever a folder is clicked.
		mChooseButton.setEnabled(false);
		mChooseButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mSelectedFile != null)
				{
					// Puts the path into the launching intent and returns that same intent, so any
					// extras the caller sent come back along with the result.
					getIntent().putExtra(RETURN_PATH_RESULT, mSelectedFile.getPath());
					setResult(RESULT_OK, getIntent());
					finish();
				}
			}
		});

		mFileFolderList = new ArrayList<FileFolderItem>();
		mAdaptor = new FileListAdapter(this, mFileFolderList);
		
		String path = getIntent().getStringExtra(CURRENT_PATH);
		if (path == null)
		{
			path = ROOTPATH;
		}
		mFileTypeFilter = getIntent().getStringExtra(FILTER);
		
		// Must run after the list and adapter exist, since browseFolder fills the list and
		// notifies the adapter.
		browseFolder(path);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> listview, View view, int position, long id)
			{
				// position indexes the same list the adapter displays, so it maps directly to the
				// clicked entry.
				FileFolderItem item = mFileFolderList.get(position);
				if (item != null)
				{
					File file = new File(item.getFilePath());
					
					// Every click is highlighted, including a click on a folder that can't be read
					// and on a file that is then rejected.
					highlightSelectedItem(listview, view);

					// Clicked item points to a directory
					if (file.isDirectory())
					{	
						mChooseButton.setEnabled(false);
						// check if file can be read
						if (file.canRead())
						{
							// Only reached for a readable folder; otherwise the current listing
							// stays as it is.
							browseFolder(item.getFilePath());
						}
					}
					else		// Clicked item points to a file 	
					{	
						// check filesize is bigger then 1 Kb
						if (file.length() <= MINIMUM_FILESIZE_BYTES)
						{
							// display dialog that file is invalid
							showDialog(file.getName());
						}
						else	
						{
							// The file is only remembered here; its path is returned when the
							// select button is pressed.
							mSelectedFile = file;
							view.setSelected(true);
							mChooseButton.setEnabled(true);
						}
					}
				}
			}
		});
        mListView.setAdapter(mAdaptor);
	}
	
	private void browseFolder(final String path)
	{		
		mFileFolderList.clear();

		mCurrentPath = path;

		File file = new File(mCurrentPath);
		File[] files;
		if (!file.exists())
		{   // The folder doesn't exist, goto root folder.
			// Falls back to listing the root, and the filter is not applied in this case.
			file = new File(ROOTPATH);
			files = file.listFiles();
		}
		else
		{
			if (mFileTypeFilter == null)
			{
				files = file.listFiles();
			}
			else
			{	
				files = file.listFiles(new FileFilter()
				{
					@Override
					public boolean accept(File pathname)
					{
						// Folders always pass so the user can still navigate. Files must end with
						// the suffix, and the match is case-sensitive: a filter ".bin" keeps
						// "app.bin" but drops "app.BIN".
						return pathname.isDirectory() ? true : pathname.getName().endsWith(mFileTypeFilter);
					}
				});
			}
		}

		// listFiles gives null for a folder that can't be read or a plain file; nothing is listed then.
		if (files == null)
		{
			files = new File[0];
		}

		mFilePathView.setText(getText(R.string.location) + ": " + mCurrentPath);
		
		// At the root, no "/" or "../" entries are added. "../" points at the given path's parent.
		if (! mCurrentPath.equals(ROOTPATH))
		{
			FileFolderItem fileItem = new FileFolderItem(ROOTPATH, ROOTPATH, FOLDER_IMAGE_ID, ROOT_FOLDER_LEVEL);
			mFileFolderList.add(fileItem);
			// For "/data/local", getParent gives "/data", so the "../" entry browses one level up.
			fileItem = new FileFolderItem(PARENTPATH, new File(mCurrentPath).getParent(), FOLDER_IMAGE_ID, PARENT_FOLDER_LEVEL);
			mFileFolderList.add(fileItem);
		}
		
		for (File currentFile : files)
		{
			if (currentFile.isDirectory())
			{
				FileFolderItem fileItem = new FileFolderItem(currentFile.getName(),
															 currentFile.getPath(),
															 FOLDER_IMAGE_ID,
															 FILES_IN_FOLDER_LEVEL);
				mFileFolderList.add(fileItem);				
			}
			else
			{
				FileFolderItem fileItem = new FileFolderItem(currentFile.getName(),
															 currentFile.getPath(),
															 FILE_IMAGE_ID,
															 FILES_IN_FOLDER_LEVEL);
				mFileFolderList.add(fileItem);				
			}
		}

		// Example at "/sdcard": "/" (folder, level 0) comes first, then "../" (folder, level 1),
		// then subfolders by name, then files by name.
		Collections.sort(mFileFolderList);	
		// Needed because the adapter holds the same list; without this call the ListView keeps
		// drawing the old rows.
		mAdaptor.notifyDataSetChanged();
	}
	
	/**
	 * The dialog's OK button only closes it; the file list and the current selection stay
	 * unchanged.
	 */
	private void showDialog(String fileName)
	{
		new AlertDialog.Builder(this)
		.setIcon(R.drawable.icon)
		.setTitle( "[" + fileName + "] " + getText(R.string.cant_load_selected_file) )
		.setPositiveButton("OK",
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton) { }
					})
			.show();
	}

	private void highlightSelectedItem(AdapterView<?> listview, View selectedItem)
	{
		// Resets only the rows currently attached to the ListView, then marks the clicked row
		// blue.
		for (int i=0; i<listview.getChildCount(); i++)
		{
			listview.getChildAt(i).setBackgroundColor(Color.BLACK);
		}
		selectedItem.setBackgroundColor(Color.BLUE);
	}

	private class FileFolderItem implements Comparable<FileFolderItem>
	{
		public String fileName = null;
		public String filePath = null;
		public int imageId;
		public int level;
		
		public FileFolderItem(String filename, String filepath, int imageid, int level)
		{
			fileName = filename;
			filePath = filepath;
			imageId = imageid;
			this.level = level;
		}
		
		public String getFileName()
		{
			return this.fileName;
		}

		public int getImageid()
		{
			return this.imageId;
		}
		
		public String getFilePath()
		{
			return this.filePath;
		}
		
		@Override
		public int compareTo(FileFolderItem another)
		{
			int otherImageId = another.getImageid();
			if (imageId > otherImageId)
			{
				return 1;
			}
			else if(imageId < otherImageId)
			{
				return -1;
			}
			else
			{
				if (level == another.level)
				{
					return fileName.toLowerCase().compareTo(another.getFileName().toLowerCase());
				}
				else if (level > another.level)
				{
					return 1;
				}
				else
				{
					return -1;
				}
			}
		}		
	}
	
	private class FileListAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		/**
		 * The same ArrayList instance as mFileFolderList, so browseFolder's changes appear here
		 * directly.
		 */
		private ArrayList<FileFolderItem> mList = null;
		
		public FileListAdapter(Context context, ArrayList<FileFolderItem> fileFolderList)
		{
			mList = fileFolderList;
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount()
		{
			return mList == null ? 0 : mList.size();
		}

		@Override
		public Object getItem(int index)
		{
			return mList == null ? null : mList.get(index);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder viewHolder;
			
			// Rows are inflated once and then recycled; the ViewHolder stored as the tag avoids
			// repeating findViewById when a row is reused.
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.choose_image_listview_item, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.fileName = (TextView) convertView.findViewById(R.id.file_folder_name);
				viewHolder.imageView = (ImageView) convertView.findViewById(R.id.file_folder_image);
				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			FileFolderItem fileFolderItem = mList.get(position);
			viewHolder.fileName.setText(fileFolderItem.getFileName());
			
			int imageid = fileFolderItem.getImageid();
			// Each item is created with one of these two ids, so a recycled row always gets its
			// icon reset.
			if (imageid == FILE_IMAGE_ID)
			{
				viewHolder.imageView.setImageResource(R.drawable.file_image);
			}
			else if (imageid == FOLDER_IMAGE_ID)
			{
				viewHolder.imageView.setImageResource(R.drawable.folder_image);
			}
			
			return convertView;
		}
		
		private class ViewHolder
		{
			TextView fileName;
			ImageView imageView;
		}

	 }
	
}
