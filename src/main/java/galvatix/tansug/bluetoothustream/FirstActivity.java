/*
 * Menu screen that shows a banner ad, preloads an interstitial ad and opens one of two camera
 * screens over Bluetooth. Both buttons check for a Bluetooth adapter first and close the activity
 * if there is none. If Bluetooth is off, the chosen screen is saved in the "flag" preference and
 * an enable request is started. onActivityResult reads that preference back to open the chosen
 * screen once Bluetooth is on. Other returned results may show the interstitial, and onRestart
 * closes the activity whenever the static mflag is true.
 */
package galvatix.tansug.bluetoothustream;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Random;

public class FirstActivity extends Activity {

	/**
	 * Tells the enable-Bluetooth result apart from the camera screens, which are started with
	 * request code 0.
	 */
	private static final int REQUEST_ENABLE_BLUETOOTH = 1000;
	public static boolean mflag = false;
	private InterstitialAd interstitialAd;
	private String AdMobID = "YOUR_ADMOB_AD_UNIT_ID";
	private String EmulatorTestID = "ca-app-pub-3940256099942544/6300978111";
	private View viewAd = null;
	/**
	 * With 1, nextInt(1) is always 0, so every eligible return shows a loaded interstitial; 0
	 * turns it off.
	 */
	private int Interval = 1;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mflag = false;
		setContentView(R.layout.activity_first);
		try {Class.forName("android.os.AsyncTask");} catch (ClassNotFoundException ignored) {}
		AdView mAdView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		// Only created and given its unit id here; onStart, which runs after onCreate, does the
		// first load.
		interstitialAd = new InterstitialAd(getBaseContext());
		interstitialAd.setAdUnitId(AdMobID);
	}

	public void startButton(View v) {
		BluetoothAdapter Bt = BluetoothAdapter.getDefaultAdapter();
		// A null default adapter means the device has no Bluetooth, so the activity closes.
		if (Bt != null) {
			Log("Bluetooth???T?|?[?g????????B");
		} else {
			Log("Bluetooth???T?|?[?g?????????B");
			finish();
			return;
		}
		if (Bt.isEnabled()) {
			Intent intent = new Intent(this, CameraActivity.class);
			startActivityForResult(intent, 0);
		} else {
			// The choice must outlive the enable request, so it is saved, with true meaning
			// CameraActivity; commit writes synchronously before the request starts.
			SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
			SharedPreferences.Editor e = pref.edit();
			e.putBoolean("flag", true);
			e.commit();
			Intent btOn = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(btOn, REQUEST_ENABLE_BLUETOOTH);
		}
	}

	public void startSendButton(View v) {
		BluetoothAdapter Bt = BluetoothAdapter.getDefaultAdapter();
		if (Bt != null) {
			Log("Bluetooth???T?|?[?g????????B");
		} else {
			Log("Bluetooth???T?|?[?g?????????B");
			finish();
			return;
		}
		if (Bt.isEnabled()) {
			Intent intent = new Intent(this, CameraSendActivity.class);
			// Started without a request code, so returning from here never reaches
			// onActivityResult and never shows an interstitial.
			startActivity(intent);
		} else {
			SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
			SharedPreferences.Editor e = pref.edit();
			e.putBoolean("flag", false);
			e.commit();
			Intent btOn = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(btOn, REQUEST_ENABLE_BLUETOOTH);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == REQUEST_ENABLE_BLUETOOTH){
			if (resultCode == RESULT_OK) {
				Log("Bluetooth??ON??????????????B");
				SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
				// If the preference is missing, the default true opens CameraActivity.
				boolean flag = pref.getBoolean("flag", true);
				if (flag) {
					Intent intent = new Intent(this, CameraActivity.class);
					startActivityForResult(intent, 0);
				} else {
					Intent sendIntent = new Intent(this, CameraSendActivity.class);
					// Started with request code 0, so returning from this screen goes to the
					// interstitial branch below.
					startActivityForResult(sendIntent, 0);
				}
			} else {
				Log("Bluetooth??ON??????????????????B");
				finish();
			}
		}else{
			// Reached when a camera screen started with code 0 returns.
			showInterstitial(viewAd, Interval);
		}

	}

	@Override
	public void onRestart(){
		super.onRestart();
		if(mflag) finish();
	}

	private void Log(String string) {
		Log.v("BluetoothChat", "" + string);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.first, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}


	@Override
	protected void onStart(){
		super.onStart();
		// Runs on every start, so a new interstitial is requested each time the screen comes back.
		loadInterstitial(viewAd);
	}

	public void loadInterstitial(View v) {
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest);
	}

	public void showInterstitial(View v, int Interval) {
		if (Interval != 0) {
			Random r = new Random();
			// For example, with Interval 3, Rand is 0, 1 or 2, so about one return in three shows
			// the ad.
			int Rand = r.nextInt(Interval);
			Log.d("debug", "random=" + Rand);
			if (Rand == 0) {
				if (interstitialAd.isLoaded()) {
					interstitialAd.show();
				} else {
					Log.d("debug", "Interstitial ad was not ready to be shown...... ");
				}
			}
		}
	}
}
