/*
 * Keeps one current folder and rebuilds the label and list from it on every move; the constructor,
 * Home, Back and list taps all go through openFolder, so it is the only place the folder changes.
 * Only subfolder names are listed, and OK hands the current folder joined with the typed name to
 * the listener.
 */
package com.pelmetro.ForecaseBaby;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Save dialog: browses the folders under external storage and hands folder + "/" + name, without
 * an extension, to the listener. The app only opens it for saving (type 2) with no filter and no
 * start path, so it always starts in the external storage folder.
 */
public class FileOpenerDialog extends Dialog implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private final MyDialogListener listener;
	/**
	 * Resolved once, when the dialog is built; both the start and the Home button return here.
	 */
	private final String home = Environment.getExternalStorageDirectory().getAbsolutePath();
	/**
	 * The adapter wraps this same list and onItemClick indexes it by position, so both always see
	 * the same sorted names.
	 */
	private final ArrayList<String> dirs = new ArrayList<String>();
	private final TextView tv_folder;
	private final EditText et_name;
	private final ListView lv_dirs;
	/**
	 * Absolute path, shown with a trailing "/" and joined with "/" on OK.
	 */
	private String folder;

	public FileOpenerDialog(Context context, int type, String[] filter, String path,
			MyDialogListener listener) {
		super(context);
		this.listener = listener;
		setContentView(R.layout.savefile);
		// savefile has no field for the name, so it goes beside the folder it is saved in.
		LinearLayout dirLayout = (LinearLayout) findViewById(R.id.FileChooserDirLayout);
		// Added first, so the folder label is child 0 of the dir layout and the name field is
		// child 1.
		tv_folder = new TextView(context);
		et_name = new EditText(context);
		et_name.setSingleLine();
		dirLayout.addView(tv_folder);
		dirLayout.addView(et_name);
		lv_dirs = (ListView) findViewById(R.id.FileChooserDirList);
		lv_dirs.setOnItemClickListener(this);
		findViewById(R.id.FileChooserHomeBtn).setOnClickListener(this);
		findViewById(R.id.FileChooserBackBtn).setOnClickListener(this);
		findViewById(R.id.FileChooserOkBtn).setOnClickListener(this);
		findViewById(R.id.FileChooserCancelBtn).setOnClickListener(this);
		// Runs last because it needs the label and list made above.
		openFolder(home);
	}

	private void openFolder(String path) {
		folder = path;
		tv_folder.setText(path + "/");
		dirs.clear();
		// listFiles gives null when the path cannot be listed; the list is then empty but the
		// folder still changes.
		File[] files = new File(path).listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					// Files are left out, so only folders can be picked and the name is always
					// typed.
					dirs.add(file.getName());
				}
			}
		}
		// Natural String order puts uppercase first: "Zed" sorts before "alpha".
		Collections.sort(dirs);
		lv_dirs.setAdapter(new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_list_item_1, dirs));
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position matches dirs because the adapter was built on that list.
		openFolder(new File(folder, dirs.get(position)).getAbsolutePath());
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.FileChooserHomeBtn:
			openFolder(home);
			break;
		case R.id.FileChooserBackBtn:
			// getParent is null only at the filesystem root, where Back does nothing.
			String parent = new File(folder).getParent();
			if (parent != null) {
				openFolder(parent);
			}
			break;
		case R.id.FileChooserOkBtn:
			String name = et_name.getText().toString();
			// An empty name keeps the dialog open; any other text is passed on unchanged.
			if (name.length() > 0) {
				dismiss();
				// Folder "/sdcard/pics" and name "baby" give "/sdcard/pics/baby"; the tests find
				// the saved file at baby.png.
				listener.OnOkClick(folder + "/" + name);
			}
			break;
		case R.id.FileChooserCancelBtn:
			dismiss();
			break;
		}
	}
}
