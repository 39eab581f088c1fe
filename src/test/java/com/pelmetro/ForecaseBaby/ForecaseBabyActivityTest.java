/*
 * Drives the activity through its real views under Robolectric. launch sets the activity field
 * that every helper uses, so each test starts with it, and some tests call it again to get a fresh
 * screen. pick hands a generated PNG back as the picker's result, create picks both parents and
 * reads the result dialog's picture, and openSaveDialog goes on to the save dialog. The
 * save-dialog helpers find the folder label and name field by their order in FileChooserDirLayout.
 */
package com.pelmetro.ForecaseBaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;
import java.util.Collections;

import net.youmi.android.AdView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class ForecaseBabyActivityTest {
	/**
	 * Holds the PNGs handed back by pick and is deleted after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private ForecaseBabyActivity activity;

	/** Starts the launcher activity of the manifest, as Android does. */
	@SuppressWarnings("unchecked")
	private void launch() throws Exception {
		// Resolves the launcher through the package manager, so a change to the manifest's
		// launcher shows up here.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent
				.getComponent().getClassName());
		// setup takes the activity through create, start and resume, so its views and menu are
		// ready.
		activity = (ForecaseBabyActivity) Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Drawables loaded from the same resource share one ConstantState, so this tells which
	 * resource a view shows without comparing pixels.
	 */
	private boolean shows(Drawable drawable, int resId) {
		return drawable.getConstantState() == activity.getResources().getDrawable(resId)
				.getConstantState();
	}

	/**
	 * The corner pixel stands for the colour of a whole result drawable.
	 */
	private int color(int resId) {
		return BitmapFactory.decodeResource(activity.getResources(), resId).getPixel(0, 0);
	}

	/** Taps a select button and hands back a picture of the given width, or cancels. */
	private IntentForResult pick(int buttonId, int width, boolean ok) throws Exception {
		activity.findViewById(buttonId).performClick();
		// Takes the request the button started; receiveResult below sends its request code back to
		// the activity.
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		File file = tmp.newFile();
		FileOutputStream out = new FileOutputStream(file);
		// Only the width varies; create's tests choose widths so the row-size ratio picks the
		// drawable.
		Bitmap.createBitmap(width, 20, Bitmap.Config.ARGB_8888).compress(
				Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(activity).receiveResult(request.intent,
				ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
				new Intent().setData(Uri.fromFile(file)));
		return request;
	}

	/** Picks both parents and taps create; hands back the result dialog's picture. */
	private Bitmap create(int fatherWidth, int motherWidth, int genderId) throws Exception {
		pick(R.id.imgbtn_selectbaba, fatherWidth, true);
		pick(R.id.imgbtn_selectmama, motherWidth, true);
		activity.findViewById(genderId).performClick();
		activity.findViewById(R.id.imgbtn_create).performClick();
		// Runs posted work so the result dialog is showing before it is read.
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ImageView result = (ImageView) dialog.findViewById(R.id.iv_result);
		return ((BitmapDrawable) result.getDrawable()).getBitmap();
	}

	private FileOpenerDialog openSaveDialog() throws Exception {
		create(30, 40, R.id.rb_nan);
		// The save button of the result dialog opens the file dialog, which becomes the latest
		// dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_save).performClick();
		return (FileOpenerDialog) ShadowDialog.getLatestDialog();
	}

	private View dirLayoutChild(Dialog dialog, int index) {
		return ((LinearLayout) dialog.findViewById(R.id.FileChooserDirLayout)).getChildAt(index);
	}

	private void openListed(Dialog dialog, String name) {
		ListView list = (ListView) dialog.findViewById(R.id.FileChooserDirList);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(list.getAdapter().getItem(i))) {
				// The view argument is null; the dialog's onItemClick reads only the position. A
				// name that is not listed leaves the folder unchanged.
				list.performItemClick(null, i, i);
				return;
			}
		}
	}

	private String folderShown(Dialog dialog) {
		return ((TextView) dirLayoutChild(dialog, 0)).getText().toString();
	}

	@Test
	public void launchShowsMainScreenWithEmptySlotsAndAd() throws Exception {
		launch();
		assertTrue(shows(((ImageView) activity.findViewById(R.id.iv_baba)).getDrawable(), R.drawable.nopic));
		assertTrue(shows(((ImageView) activity.findViewById(R.id.iv_mama)).getDrawable(), R.drawable.nopic));
		assertTrue(shows(activity.findViewById(R.id.imgbtn_create).getBackground(), R.drawable.create));
		assertTrue(activity.findViewById(R.id.rb_nv).isShown());
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// The ad banner comes after the main layout in the content view.
		assertTrue(content.getChildAt(1) instanceof AdView);
	}

	@Test
	public void pickFillsEachSlotAndCancelLeavesNopic() throws Exception {
		launch();
		IntentForResult father = pick(R.id.imgbtn_selectbaba, 30, true);
		assertEquals(Intent.ACTION_GET_CONTENT, father.intent.getAction());
		assertEquals("image/*", father.intent.getType());
		// Request code 1 is the father and 2 the mother.
		assertEquals(1, father.requestCode);
		ImageView iv_baba = (ImageView) activity.findViewById(R.id.iv_baba);
		assertEquals(30, ((BitmapDrawable) iv_baba.getDrawable()).getBitmap().getWidth());

		// A cancelled pick leaves the slot on nopic.
		assertEquals(2, pick(R.id.imgbtn_selectmama, 40, false).requestCode);
		ImageView iv_mama = (ImageView) activity.findViewById(R.id.iv_mama);
		assertTrue(shows(iv_mama.getDrawable(), R.drawable.nopic));
		pick(R.id.imgbtn_selectmama, 40, true);
		assertEquals(40, ((BitmapDrawable) iv_mama.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void buttonsSwapToPressedFaceOnTouch() throws Exception {
		launch();
		int[][] buttons = { { R.id.imgbtn_selectbaba, R.drawable.selectbaba, R.drawable.selectbaba_a },
				{ R.id.imgbtn_selectmama, R.drawable.selectmama, R.drawable.selectmama_a },
				{ R.id.imgbtn_create, R.drawable.create, R.drawable.create_a } };
		for (int[] button : buttons) {
			View view = activity.findViewById(button[0]);
			// Arguments are down time, event time, action, x, y and meta state.
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
			assertTrue(shows(view.getBackground(), button[2]));
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
			assertTrue(shows(view.getBackground(), button[1]));
		}
	}

	@Test
	public void createShowsBabyOnResultAndCloseDismisses() throws Exception {
		launch();
		Bitmap result = create(30, 40, R.id.rb_nan);
		Bitmap background = BitmapFactory.decodeResource(activity.getResources(), R.drawable.result);
		assertEquals(background.getWidth(), result.getWidth());
		// The pixel just above and left of (35, 40) still has the background's colour, so the
		// baby's corner sits at (35, 40); widths 30 and 40 with a boy give m7.
		assertEquals(background.getPixel(0, 0), result.getPixel(34, 39));
		assertEquals(color(R.drawable.m7), result.getPixel(35, 40));

		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.btn_close).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void createRuleUsesGenderAndRowSizeRatio() throws Exception {
		// Ratio of the smaller row to the larger, in tenths, whichever parent is larger.
		launch();
		// Smaller 30 over larger 40 is 7.5 tenths, cut to 7, and the girl button gives w7.
		assertEquals(color(R.drawable.w7), create(40, 30, R.id.rb_nv).getPixel(40, 50));
		launch();
		// 10 over 40 is 2.5 tenths, cut to 2: m2. (40, 50) lies inside the baby picture.
		assertEquals(color(R.drawable.m2), create(10, 40, R.id.rb_nan).getPixel(40, 50));
		// Equal rows give ten tenths, folded to 0.
		launch();
		assertEquals(color(R.drawable.w0), create(40, 40, R.id.rb_nv).getPixel(40, 50));
	}

	@Test
	public void createWithPhotoMissingShowsAlert() throws Exception {
		launch();
		pick(R.id.imgbtn_selectbaba, 30, true);
		// Only the father is picked, so create must refuse.
		activity.findViewById(R.id.imgbtn_create).performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("爸爸和妈妈的照片都必须选择好！", shadowOf(alert).getMessage().toString());
	}

	@Test
	public void saveWritesPngInChosenFolderAndScansIt() throws Exception {
		launch();
		File folder = new File(Environment.getExternalStorageDirectory(), "pics");
		// Made before the dialog opens, because the list is read when a folder is opened.
		folder.mkdirs();
		FileOpenerDialog dialog = openSaveDialog();
		openListed(dialog, "pics");
		((EditText) dirLayoutChild(dialog, 1)).setText("baby");
		dialog.findViewById(R.id.FileChooserOkBtn).performClick();
		assertFalse(dialog.isShowing());

		// The activity adds ".png" to the path the dialog hands back.
		Bitmap saved = BitmapFactory.decodeFile(new File(folder, "baby.png").getPath());
		assertEquals(color(R.drawable.m7), saved.getPixel(40, 50));
		// Android 4.4 and later refuse the media-mounted broadcast; the scanner takes the file.
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
		assertEquals(Collections.singleton(folder + "/baby.png"), ShadowMediaScannerConnection.getSavedPaths());
	}

	@Test
	public void saveDialogBranches() throws Exception {
		launch();
		String home = Environment.getExternalStorageDirectory().getAbsolutePath();
		new File(home, "pics").mkdirs();
		FileOpenerDialog dialog = openSaveDialog();
		// The dialog starts at external storage whatever was saved before.
		assertEquals(home + "/", folderShown(dialog));

		// OK with no name stays open and saves nothing.
		dialog.findViewById(R.id.FileChooserOkBtn).performClick();
		assertTrue(dialog.isShowing());

		openListed(dialog, "pics");
		assertEquals(home + "/pics/", folderShown(dialog));
		dialog.findViewById(R.id.FileChooserBackBtn).performClick();
		assertEquals(home + "/", folderShown(dialog));
		// A second Back leaves external storage for its parent folder.
		dialog.findViewById(R.id.FileChooserBackBtn).performClick();
		assertEquals(new File(home).getParent() + "/", folderShown(dialog));
		dialog.findViewById(R.id.FileChooserHomeBtn).performClick();
		assertEquals(home + "/", folderShown(dialog));

		((EditText) dirLayoutChild(dialog, 1)).setText("baby");
		dialog.findViewById(R.id.FileChooserCancelBtn).performClick();
		assertFalse(dialog.isShowing());
		// Cancel runs no save, so nothing is scanned and no file appears.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
		assertFalse(new File(home, "baby.png").exists());
	}

	@Test
	public void aboutShowsDialog() throws Exception {
		launch();
		// Menu.FIRST is About and Menu.FIRST + 1 is Exit.
		shadowOf(activity).clickMenuItem(Menu.FIRST);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		assertEquals("关于", shadowOf(about).getTitle().toString());
	}

	@Test
	@SuppressWarnings("removal")
	public void exitEndsTheProcess() throws Exception {
		launch();
		// Turns System.exit into an exception carrying its status, so the test run survives; the
		// empty checkPermission lets every other check pass.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission permission) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			shadowOf(activity).clickMenuItem(Menu.FIRST + 1);
			// Reached only if Exit returned without calling System.exit.
			throw new AssertionError("Exit did not end the process");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Removed in finally so later tests run without it.
			System.setSecurityManager(null);
		}
	}
}
