/*
 * Finds the device position through LocationManager. initData seeds mLocation from the last known
 * fix of the first enabled provider that has one, then asks every enabled provider for updates
 * with no minimum time or distance. Each update overwrites mLocation and the text, so the latest
 * fix from any provider wins. The right button returns latitude and longitude as strings with
 * RESULT_OK, or shows a toast while there is no fix yet, and onDestroy unregisters the listener.
 */
package com.solvonex.jiajumap.activity;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.solvonex.jiajumap.R;

/**
 * 定位：取设备当前位置，点“确定”后把 latitude、longitude 返回给 CreateShopActvity
 */
public class PositionActivity extends BaseActivity implements LocationListener {

	private TextView mPositionTv;
	private LocationManager mLocationManager;
	private Location mLocation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mViewId = R.layout.poiaroundsearch_activity;
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initView() {
		super.initView();
		mPositionTv = (TextView) findViewById(R.id.position);
	}

	@Override
	protected void initData() {
		super.initData();
		mTitleTv.setText("定位");
		mRightBtn.setText("确定");
		mRightBtn.setVisibility(View.VISIBLE);
		mPositionTv.setText("正在定位，请稍等...");

		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		for (String provider : mLocationManager.getProviders(true)) {
			Location location = mLocationManager.getLastKnownLocation(provider);
			// Only the first provider with a cached fix seeds mLocation; later cached fixes are
			// ignored even when they are newer.
			if (location != null && mLocation == null) {
				onLocationChanged(location);
			}
			// Every enabled provider is registered whether or not it had a cached fix; 0 and 0 ask
			// for updates as often as the provider gives them.
			mLocationManager.requestLocationUpdates(provider, 0, 0, this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_rigth_btn:
			if (mLocation == null) {
				Toast.makeText(getApplicationContext(), "正在定位，请稍等...", Toast.LENGTH_SHORT).show();
				break;
			}
			Intent data = new Intent();
			// Each coordinate is the double turned into a string, such as "31.2304".
			data.putExtra("latitude", String.valueOf(mLocation.getLatitude()));
			data.putExtra("longitude", String.valueOf(mLocation.getLongitude()));
			setResult(RESULT_OK, data);
			finish();
			break;
		}
		super.onClick(v);
	}

	@Override
	public void onLocationChanged(Location location) {
		mLocation = location;
		mPositionTv.setText("纬度：" + location.getLatitude() + "\n经度：" + location.getLongitude());
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	protected void onDestroy() {
		// Stops updates from all providers, so the listener is not called after the activity is
		// gone.
		mLocationManager.removeUpdates(this);
		super.onDestroy();
	}
}
