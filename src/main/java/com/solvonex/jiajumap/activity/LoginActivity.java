/*
 * Logs a user in by posting the mobile number and password from two text fields to a login
 * endpoint through a Volley queue. It can fill the fields from saved credentials and log in on its
 * own. The response is parsed into a user id, and the outcome is handed to this activity's own
 * Handler callback as a success or failure message. That callback closes the loading dialogs and
 * opens the home screen when the application holds a store id; otherwise it asks the user to
 * create a shop first.
 */
package com.solvonex.jiajumap.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.solvonex.jiajumap.R;
import com.solvonex.jiajumap.app.JApplication;
import com.solvonex.jiajumap.entity.RongEntity;
import com.solvonex.jiajumap.json.ActiveSubmitParse;
import com.solvonex.jiajumap.json.LoginParse;
import com.solvonex.jiajumap.utils.UtilTools;
import com.solvonex.jiajumap.view.LoadingDialog;
import com.solvonex.jiajumap.view.WinToast;

import java.util.HashMap;
import java.util.Map;

/**
 * 登录页面
 *
 */
@SuppressLint("NewApi") public class LoginActivity extends BaseActivity implements Handler.Callback {

	/**
	 * Message codes sent through mRongHandler from the Volley listeners and told apart in
	 * handleMessage.
	 */
	private static final int HANDLER_LOGIN_SUCCESS = 1;
	private static final int HANDLER_LOGIN_FAILURE = 2;
	private static final int REQUEST_CODE_REGISTER = 2001;
	private Handler mRongHandler;
	private String mDeviceID;
	private String mDeviceId;
	private AlertDialog mAlertLoading;
	private LoadingDialog mDialog;

	private EditText mNameEdt;
	private EditText mPwdEdt;
	private Button mLoginBtn;
	private Context mContext = this;
	private ImageView mWelLog;
	
	RequestQueue mQueue;
	private RongEntity entity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the value is already set when the base class's
		// onCreate runs.
		mViewId = R.layout.new_login;
		super.onCreate(savedInstanceState);
		addActivity(this);
	}

	@Override
	protected void onDestroy() {
		// mQueue is created in initData; stopping it here ends the queue's dispatch threads along
		// with the screen.
		mQueue.stop();
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_login_btn:
			request();
			break;

		default:
			break;
		}
		super.onClick(v);
	}

	@Override
	protected void initView() {
		mLoginBtn = (Button) findViewById(R.id.login_login_btn);
		mAlertLoading = new AlertDialog.Builder(this).create();
		mNameEdt = (EditText) findViewById(R.id.login_username_edt);
		mPwdEdt = (EditText) findViewById(R.id.login_password_edt);
		mWelLog = (ImageView) findViewById(R.id.login_wel_log_iv);
		mLoginBtn.setOnClickListener(this);
	}

	@SuppressLint("NewApi")
	@Override
	protected void initData() {
		super.initData();
		// An "exit" extra of true turns off the automatic login below, so stored credentials are
		// not replayed.
		boolean exit = getIntent().getBooleanExtra("exit", false);
		mQueue = Volley.newRequestQueue(mContext);
		String[] info = UtilTools.getUserInfo(mContext);
		// info[0] holds the saved user name and info[1] the saved password; a request is sent only
		// when both are non-empty.
		if (!exit&&info != null&&!info[0].isEmpty()) {
			mNameEdt.setText(info[0]);
			if (info != null&&!info[1].isEmpty()) {
				mPwdEdt.setText(info[1]);
				request();
			}
		}
	};

	/**
	 * Sends the login POST only when both fields hold text; otherwise it shows a centred toast and
	 * sends nothing.
	 */
	private void request() {
		final String name = mNameEdt.getText().toString();
		final String password = mPwdEdt.getText().toString();
		if (name != null && !"".equals(name) && password != null
				&& !"".equals(password)) {
			UtilTools.showLoadingDialog(this, mAlertLoading);
			ActiveSubmitParse.createLoginJson(name, password);
			// Built with this activity as its Callback on the calling thread, so the listeners'
			// messages are handled in handleMessage on that thread.
			mRongHandler = new Handler(this);
			 TelephonyManager mTelephonyManager = (TelephonyManager)
			 this.getSystemService(Context.TELEPHONY_SERVICE);
			 mDeviceId= mTelephonyManager.getDeviceId();
			mDialog = new LoadingDialog(this);
			mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
				}
			});
			
			StringRequest request = new StringRequest(Request.Method.POST,"https://e.shopmap.example/city/user/login", new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					Log.d("LoginActivity",response);
					// A null uid counts as a failed login; any other value saves the credentials
					// for the next automatic login.
					String uid = LoginParse.parseLoginResult(mContext,response);
					Log.e("LoginActivity","uid : "+uid);
					if (uid != null) {
						UtilTools.saveInfo2Prefence(LoginActivity.this, "USER_INFO", "USER_NAME", mNameEdt.getText().toString());
						UtilTools.saveInfo2Prefence(LoginActivity.this, "USER_INFO", "USER_PASSWORD", mPwdEdt.getText().toString());
						mRongHandler.obtainMessage(HANDLER_LOGIN_SUCCESS).sendToTarget();
					} else {
						mRongHandler.obtainMessage(HANDLER_LOGIN_FAILURE).sendToTarget();
					}
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					// Network and HTTP errors end the same way as a rejected login: one failure
					// message.
					Log.e("LoginActivity", error.getMessage(), error);
					mRongHandler.obtainMessage(HANDLER_LOGIN_FAILURE).sendToTarget();
				}
			}){
				
				@Override
				protected Map<String, String> getParams()
						throws AuthFailureError {
					Map<String,String> map=new HashMap<String,String>();
					map.put("mobile", name);
					map.put("password", password);
					return  map;
				}
				
			};
			mQueue.add(request);
		} else {
			Toast toast = Toast.makeText(this,
					getString(R.string.account_and_password_isnot_empty),
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}
	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == HANDLER_LOGIN_FAILURE) {
			WinToast.toast(this,R.string.login_failure);
			if (mDialog != null) {
				mDialog.dismiss();
			}
			if (mAlertLoading != null) {
				mAlertLoading.dismiss();
			}
		} else if (msg.what == HANDLER_LOGIN_SUCCESS) {
			
			if (mDialog != null) {
				mDialog.dismiss();
			}
			if (mAlertLoading != null) {
				mAlertLoading.dismiss();
			}
			if (JApplication.storeID != null&&!"".equals(JApplication.storeID)) {
				Intent intent = new Intent(LoginActivity.this,HomeActivity.class);
				startActivity(intent);
				finish();
			}else{
				onConfirm();
			}
		}
		return false;
	
	}

	
	/**
	 * Shows a confirmation dialog whose only button opens CreateShopActvity with createFlag set to
	 * true and closes this screen.
	 */
	private void onConfirm() {
		new  AlertDialog.Builder(mContext)  
	    .setTitle("店铺提示")  
	    .setMessage("您当前没有店铺需要创建")  
	    .setPositiveButton("确定", new DialogInterface.OnClickListener() {  
	        @Override  
	        public void onClick(DialogInterface dialog, int which) { 
	        	Intent intent = new Intent(LoginActivity.this,
    					CreateShopActvity.class);
    			intent.putExtra("createFlag", true);
    			startActivity(intent);
	          finish();  
	        }  
	    })  
	    .create()  
	    .show();  
	}
}
