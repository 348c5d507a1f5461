/*
 * Lets the user choose a lock-screen background from one grid that mixes images bundled in the
 * "bg" assets folder, images already saved in the app's private BackGround folder, and remote
 * theme items supplied by ThemeListLoader. Tapping a local item decodes it at about screen size,
 * and SaveBackgroundTask writes it to lock_bg.jpg before the activity finishes. Tapping a remote
 * item first downloads it; the download callback then marks it local, so a second tap applies it.
 * Unless launched with fromLock, a gallery button picks an image and hands its path to
 * CropBgActivity. A banner ad follows the activity's pause, resume and destroy calls.
 */
package ph.zennolix.calculatorvault.applock;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import ph.zennolix.calculatorvault.AppHelper;
import ph.zennolix.calculatorvault.MyApplication;
import ph.zennolix.calculatorvault.R;
import ph.zennolix.calculatorvault.activity.CropBgActivity;
import ph.zennolix.calculatorvault.adapter.MediaAdapter;
import ph.zennolix.calculatorvault.adapter.MediaItem;
import ph.zennolix.calculatorvault.themes.FileDownloader;
import ph.zennolix.calculatorvault.themes.FileDownloader.DownloadCallback;
import ph.zennolix.calculatorvault.themes.ThemeListCallback;
import ph.zennolix.calculatorvault.themes.ThemeListLoader;

public class BackGroundsActivity extends Activity implements AdapterView.OnItemClickListener{
	ArrayList<MediaItem> backgrounds;
	MediaAdapter adapter;
	String folderName;
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	boolean fromLock;
	String backgroundDir;
	ArrayList<String> savedPaths;
	AdView adView;
	MyApplication app;
	/**
	 * Set in onItemClick before a download starts, so that downloadCallback knows which grid entry
	 * to turn into a local item.
	 */
	private int selectedPosition;
	private DownloadCallback downloadCallback;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_back_grounds);
		adView = (AdView) findViewById(R.id.adView);
		app = (MyApplication) getApplication();
		AppHelper.loadNightMode(BackGroundsActivity.this);
		AppHelper.applyNightMode(findViewById(R.id.viewNightMode));
		AdRequest adRequest = new AdRequest.Builder().build();

		adView.loadAd(adRequest);
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				findViewById(R.id.rl_ad).setVisibility(View.VISIBLE);
				super.onAdLoaded();
			}
		});

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		prefsEditor = prefs.edit();
		backgrounds = new ArrayList<MediaItem>();
		savedPaths = new ArrayList<String>();

			// On success the item is rewritten in place: its path becomes backgroundDir plus the
			// old file name, so ".../sky.jpg" becomes backgroundDir+"/sky.jpg", and remoteUrl is
			// cleared.
			downloadCallback = new DownloadCallback() {
				@Override
				public void onSuccess() {
					MediaItem item = backgrounds.get(selectedPosition);
					item.local = true;
					item.localPath = backgroundDir+"/"+new File(item.localPath).getName();
					item.remoteUrl = null;
					adapter.notifyDataSetChanged();
					Toast.makeText(BackGroundsActivity.this.getApplicationContext(),
							"Select again to apply background", Toast.LENGTH_LONG).show();
				}

				@Override
				public void onFailure() {
				}
			};

		// fromLock hides the gallery button and makes SaveBackgroundTask return RESULT_OK to the
		// caller.
		fromLock = getIntent().getBooleanExtra("fromLock", false);
		AppHelper.applyNightMode(findViewById(R.id.viewNightMode));
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// These static values are read later in onItemClick, which decodes to this width and to
		// this height minus 100 pixels.
		AppHelper.screenWidth = metrics.widthPixels;
		AppHelper.screenHeight = metrics.heightPixels;

		TextView textView = (TextView)findViewById(R.id.textView1);
		GridView gridView = (GridView)findViewById(R.id.gridView1);
		folderName = "bg";

		String files[] = null;
		try {
			// list the bundled backgrounds in the assets folder
			files = this.getAssets().list(folderName);

			for(String s:files){
				// The asset URI prefix is how onItemClick tells bundled images apart; it strips
				// the prefix to get an assets-relative path such as "bg/<name>".
				backgrounds.add(new MediaItem("file:///android_asset/"+folderName+"/"+s, null, true));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		backgroundDir = getFilesDir().getAbsolutePath()+"/BackGround";
		File backDir = new File(backgroundDir);
		// The folder is created first so that the listFiles call below sees an existing directory.
		if (!backDir.exists()) {
			backDir.mkdirs();
		}
		File[] saved = backDir.listFiles();
		for (File savedFile: saved) {
			// savedPaths lets the theme loader skip remote items whose files are already in
			// backgroundDir.
			savedPaths.add(savedFile.getAbsolutePath());
			backgrounds.add(new MediaItem(savedFile.getAbsolutePath(), null, true));
			Log.d("bgPath", savedFile.getAbsolutePath());

		}

		adapter = new MediaAdapter(this, backgrounds, folderName);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);

		ThemeListLoader themeListLoader = new ThemeListLoader(this,"applock", new ThemeListCallback() {
			@Override
			public void onLoaded(ArrayList<?> items) {
				for (MediaItem item:(ArrayList<MediaItem>)items) {
					// Remote items are matched to saved files by file name only: an item is added
					// unless backgroundDir+"/"+its name is already in savedPaths.
					String localPath = backgroundDir+"/"+new File(item.localPath).getName();
					if (!savedPaths.contains(localPath)) {
						backgrounds.add(item);
					}
				}
				Log.d("main", "size"+1+":"+backgrounds.size());
				adapter.notifyDataSetChanged();

			}

			@Override
			public void onFailure() {
			}
		});

		findViewById(R.id.rlBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		if (fromLock) {
			findViewById(R.id.rlBtnGallery).setVisibility(View.GONE);
		}
		else {
			findViewById(R.id.rlBtnGallery).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent pickIntent = new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					// Request code 556 is matched in onActivityResult to start the crop step.
					startActivityForResult(pickIntent, 556);
				}
			});
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Two-step flow: a picked image (556) is sent to CropBgActivity (789), and a successful
		// crop closes this screen.
		if (requestCode == 556 && resultCode == Activity.RESULT_OK) {
			if (null != data) {
				try {
					// Any exception while resolving the path or starting the crop shows a toast
					// and closes the activity.
					String path = getPathFromUri(data.getData());
					Intent toCrop = new Intent(getApplicationContext(),CropBgActivity.class);
					toCrop.putExtra("path",path);
					startActivityForResult(toCrop,789);
				}
				catch (Exception ex) {
					Toast.makeText(BackGroundsActivity.this, "Error setting gallry background\n try again", Toast.LENGTH_LONG).show();
					finish();
				}
			}
		}
		else if (requestCode == 789 && resultCode == Activity.RESULT_OK) {
			// RESULT_OK from CropBgActivity only triggers a toast and finish here; nothing is
			// saved in this activity.
			Toast.makeText(BackGroundsActivity.this, "Lock Background has been set", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/**
	 * Returns null for a null URI, the URI's own path when the query gives no cursor, and
	 * otherwise the DATA column of the first row.
	 */
	public String getPathFromUri(Uri contentUri) {
		if (contentUri == null){
			return null;
		}
		String res = null;
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		if (cursor == null) {
			res = contentUri.getPath();
		}
		else {
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			res = cursor.getString(column_index);
		}

		return res;
	}
	public void saveLockBackground(Bitmap bitmap) {
		new SaveBackgroundTask(bitmap).execute();
	}

/**
 * Writes the chosen bitmap off the UI thread as a quality-100 JPEG named lock_bg.jpg in the files
 * directory, replacing any earlier one. The toasts run on the UI thread before and after, and the
 * activity finishes once the write is done.
 */
class SaveBackgroundTask extends AsyncTask<Void, Void, Void> {
	private final Bitmap bitmap;
	SaveBackgroundTask(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	@Override
	protected void onPreExecute() {
		Toast.makeText(BackGroundsActivity.this,
				"Saving..", Toast.LENGTH_SHORT).show();
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			// An IOException here is only printed, so onPostExecute still reports a change and
			// finishes.
			FileOutputStream out = new FileOutputStream(new File(getFilesDir()+ "/lock_bg.jpg"));
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// In fromLock mode the caller receives RESULT_OK, and the toast says the new background
		// shows on the next load.
		if (fromLock) {
			Toast.makeText(BackGroundsActivity.this,
					"Lock Background Changed! \n It Will Display On Next Load.", Toast.LENGTH_LONG).show();
			setResult(Activity.RESULT_OK, new Intent());
		}
		else
			Toast.makeText(getApplicationContext(),"Applock background changed", Toast.LENGTH_SHORT).show();
		finish();
	}
}
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		MediaItem item = backgrounds.get(position);
		// Non-local items are downloaded instead of applied, so applying a remote background takes
		// two taps.
		if (!item.local) {
			selectedPosition = position;
			new FileDownloader(BackGroundsActivity.this, downloadCallback).download(item.localPath);
		}
		else
		{
			Bitmap bitmap;
			// Asset images need AppHelper's asset decoder with a relative path; saved files are
			// decoded from their absolute path.
			if (item.localPath.contains("android_asset")) {
				String filePath = backgrounds.get(position).localPath.replace("file:///android_asset/", "");
				bitmap = AppHelper.decodeSampledAsset(getApplicationContext(),filePath,AppHelper.screenWidth,AppHelper.screenHeight-100);
			}
			else {
				bitmap = AppHelper.decodeSampledBitmap(item.localPath,AppHelper.screenWidth,AppHelper.screenHeight-100);
			}
			saveLockBackground(bitmap);
		}
	}

	@Override
	protected void onDestroy() {
		if (adView!=null)
			adView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// The ad is paused with the activity and resumed in onResume; the transition overrides set
		// the enter and exit animations.
		if (adView!=null)
			adView.pause();
		overridePendingTransition(0, R.anim.slideout);
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (adView!=null)
			adView.resume();
		overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);
		super.onResume();
	}
}
