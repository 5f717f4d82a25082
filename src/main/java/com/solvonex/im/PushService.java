/*
 * Runs an Android service that holds an MQTT push connection and tries to turn each pushed message
 * into a notification. Start and stop requests arrive as intents from actionStart and actionStop,
 * and onStart sends them to start and stop, which create, reconnect or drop the shared MainMQTT
 * client. Each published message has its topic parsed into a MessageEntity. That entity then
 * passes through a chain of Volley requests: shop or commodity details, then the sender's account,
 * after which it is queued, broadcast, acknowledged and shown as a notice. All requests go through
 * the one queue made in onCreate and stopped in onDestroy.
 */
package com.solvonex.im;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;
import com.google.protobuf.InvalidProtocolBufferException;
import com.solvonex.im.entity.MessageEntity;
import com.solvonex.im.mqtt.MainMQTT;
import com.solvonex.im.notification.Notice;
import com.solvonex.jiajumap.app.JApplication;
import com.solvonex.jiajumap.entity.CommodityEntity;
import com.solvonex.jiajumap.entity.NewStoreInfo;
import com.solvonex.jiajumap.utils.Logger;
import com.solvonex.jiajumap.volley.FastJsonRequest;

import java.util.HashMap;
import java.util.Map;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.mqtt.client.Listener;

public class PushService extends Service {
	public static final String TAG = "PushService";
	private SharedPreferences mPrefs;
	/**
	 * Key read in start from the preferences file named after TAG; when it is absent, null is
	 * passed to MainMQTT.init as the device ID.
	 */
	public static final String PREF_DEVICE_ID = "deviceID";
	
	// Constants
	private static final String ACTION_START = ".START";
	private static final String ACTION_STOP = ".STOP";
	/**
	 * Only cancelReconnect uses this action, to rebuild a PendingIntent that matches a scheduled
	 * reconnect alarm.
	 */
	private static final String ACTION_RECONNECT = ".RECONNECT";

	public static String NOTIF_TITLE="家居助手";
	
	// Member variables
	private boolean mStarted;
	
	
	@Override
	public IBinder onBind(Intent arg0) {
		// Binding is not supported, so callers control the service only through startService
		// intents.
		return null;
	}
	
	/**
	 * Also stores ctx in the static context, which requestAccountInfo later passes to Notice, so
	 * notices depend on the service having been started through this method.
	 */
	public static void actionStart(Context ctx) {
		context = ctx;
		Intent i = new Intent(ctx, PushService.class);
		i.setAction(ACTION_START);
		ctx.startService(i);
	}

	/**
	 * Stopping also goes through startService; onStart then calls stop and stopSelf.
	 */
	public static void actionStop(Context ctx) {
		Intent i = new Intent(ctx, PushService.class);
		i.setAction(ACTION_STOP);
		ctx.startService(i);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Logger.d(TAG, "Creating service");
		System.currentTimeMillis();
		// Every request method adds to this queue, so it must exist before the MQTT client can
		// deliver messages or finish connecting.
		mQueue = Volley.newRequestQueue(getApplicationContext());
		mPrefs = getSharedPreferences(TAG, MODE_PRIVATE);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Logger.d(TAG, "Service started with intent=" + intent);
		// A null intent does nothing, and any action other than START or STOP, RECONNECT included,
		// is ignored here.
		if (intent != null) {
			if (intent.getAction().equals(ACTION_STOP) == true) {
				stop();
				stopSelf();
			} else if (intent.getAction().equals(ACTION_START) == true) {
				start();
			}
		}
	}

	private synchronized void start() {
		Logger.d(TAG, "Starting service...");
		// Do nothing, if the service is already running.
		if (mStarted == true) {
			Logger.w(TAG, "Attempt to start connection that is already active");
			return;
		}
		String deviceID = mPrefs.getString(PREF_DEVICE_ID, null);
		// mqtt is static and can outlive a service instance, so an existing client is reconnected
		// rather than initialised a second time.
		if (mqtt == null) {
			mqtt = new MainMQTT();
			mqtt.init(listener, mcListener, deviceID);
			
		} else {
			mqtt.connect();
		}
		mStarted = true;
	}
	
	private synchronized void stop() {
	
		// Do nothing, if the service is not running.
		if (mStarted == false) {
			Logger.w(TAG, "Attempt to stop connection not active.");
			return;
		}
		if (mqtt != null) {
			mqtt.disconnect();
			// Clearing the client makes the next start build a fresh one through init instead of
			// calling connect.
			mqtt = null;
		}
		mStarted = false;
	}

	@Override
	public void onDestroy() {
		Logger.d(TAG, "Service destroyed (started=" + mStarted + ")");
		if (mStarted == true) {
			stop();
		}
		// The queue is stopped after the MQTT client is dropped, so requests that pushed messages
		// start while shutting down may be lost.
		mQueue.stop();
	}
	
	/**
	 * AlarmManager cancels any alarm whose PendingIntent matches this component, action and
	 * request code 0, so a pending RECONNECT alarm is removed.
	 */
	public void cancelReconnect(){
		Intent i = new Intent();
		i.setClass(this, PushService.class);
		i.setAction(PushService.ACTION_RECONNECT);
		PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
		AlarmManager alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		alarmMgr.cancel(pi);
		
	}

	

	/**
	 * Static, so one client is shared by every instance of the service.
	 */
	private static MainMQTT mqtt;
	
	/**
	 * Passed to MainMQTT.init; the MQTT client invokes these callbacks for connection events and
	 * incoming messages.
	 */
	Listener listener = new Listener() {
		@Override
		public void onConnected() {
			System.out.println("====mqtt connected=====");
		}

		@Override
		public void onDisconnected() {
			System.out.println("====mqtt disconnected=====");
		}

		@Override
		public void onPublish(UTF8Buffer topic, Buffer payload, Runnable onComplete) {
			String msg="";
			try {
				Logger.d(getApplicationContext(),"=============receive msg================"+new String(payload.toByteArray()));
				msg = new String(payload.toByteArray());
				Logger.d(TAG, "Got message: " +msg);
				Logger.d(TAG, "Got topic: " + topic.toString());
				// Completion is signalled before the topic is parsed, so a malformed topic still
				// counts as handled and is then dropped by the catch below.
				onComplete.run();
				// Topic segments: id, guid, mid, timestamp, then entity type + two-digit length + entity id
				String[]segments=topic.toString().split("\\/");
				MessageEntity se=new MessageEntity();
				se.id=segments[2];
				se.guid=segments[3];
				se.mid=segments[4];
				// A non-numeric timestamp throws NumberFormatException, which the catch below
				// absorbs.
				se.timespan=Long.parseLong(segments[5]);
				char[]extra=segments[6].toCharArray();
				se.etype=String.valueOf(extra[0]);
				String number=String.valueOf(extra[1])+String.valueOf(extra[2]);
				int lgh=Integer.parseInt(number);
				String eid="";
				for (int i = 3; i < lgh+3; i++) {
					eid+=extra[i];
				}
				se.eid=eid;
				se.msg=msg;
				// Type "1" selects shop details; any other type is treated as a commodity.
				if(se.etype.equals("1")){
					requestShopInfo(se);
				}else{
					requestCommodityInfo(se);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(Throwable value) {
			System.out.println("===========connect failure===========");
			// On a connection failure the static connection is disconnected with no completion
			// callback.
			MainMQTT.callbackConnection.disconnect(null);
		}

	};
	
	/**
	 * Set only by actionStart; used as the Context for Notice in requestAccountInfo.
	 */
	private static Context context;
	
	/**
	 * Handed to MainMQTT.init; when the connection is done, the service asks the message server
	 * for offline messages.
	 */
	MQTTConnectListener mcListener = new MQTTConnectListener() {
		
		@Override
		public void connectDone() {
			requestIMOfflines();
		}
	};
	
	public interface MQTTConnectListener {
		public void connectDone();
	}
	
	/**
	 * Only logs whether the network is connected; it does not start, stop or reconnect the client.
	 */
	private BroadcastReceiver mConnectivityChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get network info
			
			NetworkInfo info = (NetworkInfo) intent .getParcelableExtra (android.net.ConnectivityManager.EXTRA_NETWORK_INFO);
			boolean hasConnectivity = (info != null && info.isConnected()) ? true : false;
			Logger.d(TAG, "Connectivity changed: connected="+ hasConnectivity);
			
		}
	};
	
	private RequestQueue mQueue;
	/**
	 * Acknowledges a message ID to the message server; called only after its account lookup
	 * succeeds.
	 */
	void received(String mid){
		Logger.d("FastJsonRequest", "https://msg.host.example/afanty/received");
		Request<Output.received> request = new Request<Output.received>(Request.Method.POST,
				"https://msg.host.example/afanty/received",
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
					}
				}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {

				Map<String, String> mParams = new HashMap<String, String>();
				mParams.put("z_key", JApplication.Z_KEY);
				mParams.put("z_ticket", JApplication.Z_TICKET);
				mParams.put("mid", mid);
				if (mParams != null) Logger.d("FastJsonRequest", mParams.toString());
				return mParams;
			}

			@Override
			protected Response<Output.received> parseNetworkResponse(NetworkResponse response) {
				byte[] data = response.data;
				Response<Output.received> result;
				try {
					Output.received receivedOutput = Output.received.parseFrom(data);
					result = Response.success(receivedOutput, HttpHeaderParser.parseCacheHeaders(response));
				} catch (InvalidProtocolBufferException e) {
					e.printStackTrace();
					result = Response.error(new ParseError(e));
				}
				return result;
			}

			@Override
			protected void deliverResponse(Output.received response) {
				// The result is only logged; a non-zero errorno is not retried.
				Logger.d("getErrorno", response.getErrorno() + "");
			}
		};
		mQueue.add(request);
	}
	
	/**
	 * Last step of the message chain: fetches the sender's account by the topic's guid and, on
	 * errorno 0, publishes the entity.
	 */
	void requestAccountInfo(final MessageEntity se){
		Request<Output.accountInfo> request = new Request<Output.accountInfo>(Request.Method.POST,
				"https://msg.host.example/afanty/accountinfo",
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
					}
				}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {

				Map<String, String> mParams = new HashMap<String, String>();
				mParams.put("z_key", JApplication.Z_KEY);
				mParams.put("z_ticket", JApplication.Z_TICKET);
				mParams.put("uid", se.guid);
				if (mParams != null) Logger.d("FastJsonRequest", mParams.toString());
				return mParams;
			}

			@Override
			protected Response<Output.accountInfo> parseNetworkResponse(NetworkResponse response) {
				byte[] data = response.data;
				Response<Output.accountInfo> result;
				try {
					Output.accountInfo accountInfo = Output.accountInfo.parseFrom(data);
					result = Response.success(accountInfo, HttpHeaderParser.parseCacheHeaders(response));
				} catch (InvalidProtocolBufferException e) {
					e.printStackTrace();
					result = Response.error(new ParseError(e));
				}
				return result;
			}

			@Override
			protected void deliverResponse(Output.accountInfo response) {
				int error=response.getErrorno();
				if(error==0){
					// Only the first user in the reply is used.
					se.userInfo=response.getUser(0);
					Logger.d(getApplication(), "Username:"+se.userInfo.getName());
					// The entity is queued before the broadcast so receivers of the broadcast can
					// find it in messageQueen; then the message is acknowledged, logged under the
					// sender's uid and shown as a notice. On a non-zero errorno none of this
					// happens and the message is never acknowledged.
					JApplication.messageQueen.add(se);
					Intent intent=new Intent();
					intent.setAction("com.solvonex.im.receverMsg");
					sendBroadcast(intent);
					received(se.mid);
					JApplication.setMsgLog(se.userInfo.getUid(),se);
					Notice.getInstance().show(context, se);
				}
			}
		};
		mQueue.add(request);
	}
	
	/**
	 * First step for shop messages: looks up the shop by eid, stores it on the entity and
	 * continues to requestAccountInfo; a non-zero errno shows the server's message as a toast and
	 * ends the chain.
	 */
	public void requestShopInfo(final MessageEntity se) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("shop_id", se.eid);
		map.put("own_uid", JApplication.UID);
		FastJsonRequest<NewStoreInfo> request = new FastJsonRequest<NewStoreInfo>(Request.Method.POST,
				"http://e.host.example/city/shop/get", NewStoreInfo.class, map,
				new Response.Listener<NewStoreInfo>() {

					@Override
					public void onResponse(NewStoreInfo response) {
						if (response.getErrno() == 0) {
							se.storeInfo = response.getData();
							Logger.d(getApplicationContext(), "se.storeInfo.Name" + se.storeInfo.getName());
							requestAccountInfo(se);
						} else {
							Toast.makeText(getApplicationContext(), response.getErrmsg(), Toast.LENGTH_SHORT)
									.show();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
					}
				});
		mQueue.add(request);
	}

	/**
	 * Commodity counterpart of requestShopInfo; it sends the eid as id with z_key and z_ticket
	 * instead of own_uid, and stores the reply data in commodityInfo before the account lookup.
	 */
	public void requestCommodityInfo(final MessageEntity se) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("id", se.eid);
		map.put("z_key", JApplication.Z_KEY);
		map.put("z_ticket", JApplication.Z_TICKET);
		FastJsonRequest<CommodityEntity> request = new FastJsonRequest<CommodityEntity>(Request.Method.POST,
				"https://e.host.example/city/item/info", CommodityEntity.class, map,
				new Response.Listener<CommodityEntity>() {

					@Override
					public void onResponse(CommodityEntity response) {
						if (response.getErrno() == 0) {
							se.commodityInfo = response.data;
							Logger.d(getApplicationContext(), "commodityInfo.Name" + se.commodityInfo.name);
							requestAccountInfo(se);
						} else {
							Toast.makeText(getApplicationContext(), response.getErrmsg(), Toast.LENGTH_SHORT)
									.show();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
					}
				});
		mQueue.add(request);
	}
	
	/**
	 * Sent after each completed connection; the reply is only checked for errorno 0 and logged,
	 * and no messages are read from it here.
	 */
	public  void requestIMOfflines() {
		Request<Output.offlines> request = new Request<Output.offlines>(Request.Method.POST,
				"https://msg.host.example/afanty/offlines",
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
					}
				}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {

				Map<String, String> mParams = new HashMap<String, String>();
				mParams.put("z_key", JApplication.Z_KEY);
				mParams.put("z_ticket", JApplication.Z_TICKET);
				if (mParams != null) Logger.d("FastJsonRequest", mParams.toString());
				return mParams;
			}

			@Override
			protected Response<Output.offlines> parseNetworkResponse(NetworkResponse response) {
				byte[] data = response.data;
				Response<Output.offlines> result;
				try {
					Output.offlines offlines = Output.offlines.parseFrom(data);
					result = Response.success(offlines, HttpHeaderParser.parseCacheHeaders(response));
				} catch (InvalidProtocolBufferException e) {
					e.printStackTrace();
					result = Response.error(new ParseError(e));
				}
				return result;
			}

			@Override
			protected void deliverResponse(Output.offlines response) {
				int error=response.getErrorno();
				if(error==0){
					Logger.d(getApplication(), "offlines:success");
				}
			}
		};
		mQueue.add(request);
	}
}
