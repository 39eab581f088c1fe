/*
 * Lets the user pick a father and a mother picture, then shows a dialog with a composed baby image
 * that can be saved as a PNG. Each select button starts a content picker with its own request
 * code, and onActivityResult decodes the returned picture into the matching view and bitmap field.
 * The create button checks that neither view still shows the placeholder, then builds MyDialogs,
 * whose setDisplay calls createBitmap to pick a baby drawable from the two pictures' row byte
 * widths and the sex radio button. Saving goes through a file dialog that calls back OnOkClick,
 * which writes the result view's drawing cache via savePic and asks the media scanner to index the
 * file.
 */
package com.pelmetro.ForecaseBaby;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.youmi.android.AdManager;
import net.youmi.android.AdView;

public class ForecaseBabyActivity extends Activity implements MyDialogListener {
	private ImageView iv_baba, iv_mama;
	private ImageButton btn_baba, btn_mama, btn_create;
	/**
	 * Decoded pictures from the picker; createBitmap reads both, so they must be set before the
	 * result dialog is built.
	 */
	private Bitmap mp_baba, mp_mama;
	/**
	 * Created anew on each successful create click; OnOkClick reads its result view, so saving
	 * assumes a dialog has been built.
	 */
	private MyDialogs mydialogs;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case Menu_About:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle("关于");
			builder.setIcon(R.drawable.icon);
			builder.setMessage("本工具由小明整理制作，仅作为娱乐工具使用，请抱着正确的心态使用本工具。\n官方网站：http://www.babyforecast.example");
			builder.setNegativeButton("关闭",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}

					});
			builder.create().show();
			break;
		case Menu_Exit:
			// Ends the whole process rather than just finishing this activity.
			System.exit(0);
			break;
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, Menu_About, 0, "关于");
		menu.add(0, Menu_Exit, 0, "退出");
		return true;
	}

	/**
	 * Item ids for the options menu, starting from Menu.FIRST so they match the switch in
	 * onOptionsItemSelected.
	 */
	private static final int Menu_About = Menu.FIRST;
	private static final int Menu_Exit = Menu.FIRST + 1;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 fills the father slot and 2 the mother slot, matching the codes the
		// select buttons pass to startActivityForResult. If the stream cannot be opened or
		// decoded, the previous picture stays.
		if (resultCode == RESULT_OK) {
			Uri uri = data.getData();
			ContentResolver cr = this.getContentResolver();
			try {
				InputStream in = cr.openInputStream(uri);
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				in.close();
				if (bitmap != null) {
					// Defaults to the father view; the branches below also store the bitmap for
					// createBitmap.
					int viewId = R.id.iv_baba;
					if (requestCode == 1) {
						viewId = R.id.iv_baba;
						mp_baba = bitmap;
					} else if (requestCode == 2) {
						viewId = R.id.iv_mama;
						mp_mama = bitmap;
					}
					((ImageView) findViewById(viewId)).setImageBitmap(bitmap);
				}

			} catch (IOException e) {
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// 应用启动时请调用此初始化接口
		 AdManager.init(this, "YOUR_APP_ID", "YOUR_APP_SECRET", 30, false);
		 
		 AdView adView = new AdView(this);
		 // The ad view spans the full width at its own height and is pinned to the bottom right,
		 // over the main layout.
		 FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.BOTTOM | Gravity.RIGHT ;
		addContentView(adView, params);
		

		btn_baba = (ImageButton) findViewById(R.id.imgbtn_selectbaba);
		btn_baba.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// ACTION_GET_CONTENT with an image MIME type lets a picker app return a picture;
				// code 1 routes the result to the father slot.
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent, 1);
			}
		});
		// Swaps to the pressed background on down and back on up; returning false lets the click
		// listener still fire.
		btn_baba.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.selectbaba_a);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundResource(R.drawable.selectbaba);
				}
				return false;
			}
		});
		btn_mama = (ImageButton) findViewById(R.id.imgbtn_selectmama);
		btn_mama.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent, 2);
			}
		});
		btn_mama.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.selectmama_a);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundResource(R.drawable.selectmama);
				}
				return false;
			}
		});

		iv_baba = (ImageView) findViewById(R.id.iv_baba);
		iv_mama = (ImageView) findViewById(R.id.iv_mama);

		btn_create = (ImageButton) findViewById(R.id.imgbtn_create);
		btn_create.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				boolean selected_baba = false, selected_mama = false;
				// A picture counts as chosen when the view's drawable no longer shares its
				// constant state with the placeholder nopic drawable.
				if (!(iv_baba.getDrawable().getConstantState().equals(getResources().getDrawable(R.drawable.nopic).getConstantState()))) {
					selected_baba = true;
				}
				if (!(iv_mama.getDrawable().getConstantState().equals(getResources().getDrawable(R.drawable.nopic).getConstantState()))) {
					selected_mama = true;
				}
				if (selected_baba && selected_mama) {
					// A fresh dialog each time; setDisplay lays it out, composes the image and
					// shows it.
					mydialogs = new MyDialogs(ForecaseBabyActivity.this);
					mydialogs.setTitle("未来宝宝长相");
					mydialogs.setDisplay();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							ForecaseBabyActivity.this);
					builder.setTitle("提示");
					builder.setIcon(R.drawable.icon);
					builder.setMessage("爸爸和妈妈的照片都必须选择好！");
					builder.setNegativeButton("关闭",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					builder.create().show();
				}
			}
		});
		btn_create.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.create_a);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundResource(R.drawable.create);
				}
				return false;
			}
		});
	}
	/**
	 * Chooses a baby drawable named by sex prefix plus one digit, then draws it onto a copy of bg.
	 * The digit is the smaller row byte width times 10 divided by the larger, so 0 to 10. Example:
	 * father 1600 row bytes, mother 1200, boy checked: 12000 / 1600 = 7, giving drawable m7.
	 * Returns null when bg is null.
	 */
	private Bitmap createBitmap(Bitmap bg) {
		int baba_pix = Math.abs(mp_baba.getRowBytes());
		int mama_pix = Math.abs(mp_mama.getRowBytes());
		int big_int, small_int;
		String prefix;
		if (baba_pix >= mama_pix) {
			big_int = baba_pix;
			small_int = mama_pix;
		} else {
			big_int = mama_pix;
			small_int = baba_pix;
		}
		RadioButton rb = (RadioButton) findViewById(R.id.rb_nan);
		if (rb.isChecked()) {
			// 男孩
			prefix = "m";
		} else {
			// 女孩
			prefix = "w";
		}
		// Equal widths give 10, which is folded to 0 so names stay m0 to m9 or w0 to w9.
		int file_digit = (small_int * 10) / big_int;
		if (file_digit == 10) {
			file_digit = 0;
		}
		Bitmap baby = BitmapFactory.decodeResource(getResources(),
				getResources().getIdentifier(prefix + file_digit, "drawable",
						"com.pelmetro.ForecaseBaby"));
		Bitmap newb = null;
		if (bg != null) {
			newb = Bitmap.createBitmap(bg.getWidth(), bg.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas cv = new Canvas(newb);
			cv.drawBitmap(bg, 0, 0, null);
			// The background is copied first, then the baby picture is drawn over it with its top
			// left at (35, 40).
			cv.drawBitmap(baby, 35, 40, null);
			cv.save(Canvas.ALL_SAVE_FLAG);
			cv.restore();
		}
		return newb;
	}

	/**
	 * Result dialog; as an inner class it calls the activity's createBitmap and resources. Call
	 * setDisplay after construction to fill and show it.
	 */
	class MyDialogs extends Dialog implements View.OnClickListener {
		private Window window = null;
		private Button btn_close, btn_save;
		private ImageView iv_result;

		public MyDialogs(Context context) {
			super(context);
		}

		public void setDisplay() {
			setContentView(R.layout.mydialog);
			btn_close = (Button) findViewById(R.id.btn_close);
			btn_close.setOnClickListener(this);
			btn_save = (Button) findViewById(R.id.btn_save);
			// The save button opens a file dialog with this activity as its listener, so the
			// chosen path reaches OnOkClick.
			btn_save.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					FileOpenerDialog dlg = new FileOpenerDialog(
							ForecaseBabyActivity.this, 2, null, null,
							ForecaseBabyActivity.this);
					dlg.setTitle("保存宝宝图片");
					dlg.show();

				}
			});
			iv_result = (ImageView) findViewById(R.id.iv_result);
			// Composes the baby image onto the result background drawable and shows it.
			Bitmap bitmap = createBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.result));
			iv_result.setImageBitmap(bitmap);
			setProperty();
			this.show();

		}

		/**
		 * Anchors the dialog to the bottom of the screen, raised 180 pixels, fully opaque.
		 */
		public void setProperty() {
			window = this.getWindow();
			WindowManager.LayoutParams wl = window.getAttributes();
			wl.x = 0;
			wl.y = 180;
			wl.alpha = 1.0f;
			wl.gravity = Gravity.BOTTOM;
			window.setAttributes(wl);
		}

		/**
		 * Only the close button is registered with this listener, so any click here dismisses the
		 * dialog.
		 */
		public void onClick(View v) {
			this.dismiss();
		}
	}

	/**
	 * Writes baby as PNG to path, creating the file if needed; PNG is lossless, so the quality
	 * value 90 has no effect. Errors are only printed, so the caller is not told of a failed save.
	 */
	private void savePic(Bitmap baby, String path) {
		FileOutputStream fos = null;
		try {
			File file = new File(path);
			if (!file.exists()) {
				file.createNewFile();
			}
			fos = new FileOutputStream(file);
			baby.compress(Bitmap.CompressFormat.PNG, 90, fos);
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Called back with the chosen path without extension; .png is appended for both the write and
	 * the scan.
	 */
	public void OnOkClick(String resultPath) {
		Log.e("sss", resultPath);
		// Enabling the drawing cache lets getDrawingCache render the view, so the saved image is
		// what the dialog shows at its on-screen size.
		mydialogs.iv_result.setDrawingCacheEnabled(true);
		savePic(mydialogs.iv_result.getDrawingCache(), resultPath + ".png");
		// Turned off only after savePic, since that call reads the cached bitmap while
		// compressing.
		mydialogs.iv_result.setDrawingCacheEnabled(false);
		// The media scanner adds the new file, so it can show up in galleries.
		MediaScannerConnection.scanFile(this, new String[] { resultPath + ".png" }, null, null);
	}
}
