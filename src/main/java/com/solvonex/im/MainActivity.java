/*
 * Starts the push service when the screen is created and stops it when the screen is destroyed.
 * The class also defines Volley POST requests for login, for sending a message with tid, msg and
 * guid, for posting a mid, and for fetching contacts and staff. Each reply is decoded as a
 * protocol buffer on Volley's worker thread. A decoding failure becomes a ParseError for the error
 * listener, which only prints the stack trace, and a successful reply is only logged on the main
 * thread. requestSend and requestReceived attach form parameters through getParams.
 */
package com.solvonex.im;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;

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
import com.solvonex.jiajumap.R;
import com.solvonex.jiajumap.utils.Logger;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends Activity
{
    private RequestQueue mQueue; // Volley请求对象
    
    private String mDeviceID;
    
    Context mContext = this;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mQueue = Volley.newRequestQueue(mContext);// 初始化请求队列
        mDeviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Unlike LoginActivity, this starts the push service with no login step. The device ID is
        // read first because startMqtt stores it.
        startMqtt();
    }
    
    void startMqtt()
    {
        SharedPreferences sp = getSharedPreferences("PushService", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("deviceID", mDeviceID);
        editor.commit();
        // commit is synchronous, so the ID is saved before the service is started.
        PushService.actionStart(getApplicationContext());
    }
    
    void stopMqtt()
    {
        PushService.actionStop(getApplicationContext());
    }
    
    @Override
    protected void onDestroy()
    {
        // The push service and the request queue both end with this activity.
        stopMqtt();
        mQueue.stop();
        super.onDestroy();
    }
    
    void requestLogin()
    {
        // Same shape as LoginActivity.requestLogin, but with no follow-up: a complete reply is
        // only logged and nothing is started or opened.
        Request<Output.login> request = new Request<Output.login>(Request.Method.POST,
            "https://im-server.example/gordo/login",
            new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    error.printStackTrace();
                }
            })
        {
            @Override
            protected Response<Output.login> parseNetworkResponse(NetworkResponse response)
            {
                // Runs on a Volley worker thread; the whole body is parsed as one Output.login
                // message.
                byte[] data = response.data;
                Response<Output.login> success = null;
                try
                {
                    Output.login result = Output.login.parseFrom(data);
                    success = Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
                }
                catch (InvalidProtocolBufferException e)
                {
                    e.printStackTrace();
                    success = Response.error(new ParseError(e));
                }
                return success;
            }
            
            @Override
            protected void deliverResponse(Output.login response)
            {
                Logger.d(mContext, response.getHost());
                Logger.d(mContext, response.getTopic());
                Logger.d(mContext, response.getPort());
                
                // Requires at least one auth entry and one user entry, since index 0 of each is
                // read below.
                if (response.getAuthCount() == 0 || response.getUserCount() == 0)
                {
                    return;
                }
                Output.login.authInfo auth = response.getAuth(0);
                Logger.d(mContext, auth.getUser());
                
                Output.login.userInfo user = response.getUser(0);
                Logger.d(mContext, user.getUid() + "");
                Logger.d(mContext, user.getName());
                Logger.d(mContext, user.getAvator());
            }
        };
        // 将请求加入全局队列中
        mQueue.add(request);
    }
    
    void requestSend(final String tid, final String msg, final String guid)
    {
        // The map is made once per call and captured by getParams. Each call to getParams puts the
        // same keys again, so repeated calls leave the same content.
        Map<String, String> mParams = new HashMap<String, String>();
        Request<Output.sendMsg> request = new Request<Output.sendMsg>(Request.Method.POST,
            "http://im-server.example/gordo/send",
            new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    error.printStackTrace();
                }
            })
        {
            
            @Override
            protected Map<String, String> getParams()
                throws AuthFailureError
            {
                // Volley's default getBody encodes this map as a UTF-8 form body for the POST. For
                // example, tid "7", msg "hi" and guid "g1" become tid=7&msg=hi&guid=g1, in the
                // map's iteration order.
                mParams.put("tid", tid);
                mParams.put("msg", msg);
                mParams.put("guid", guid);
                return mParams;
            }
            
            @Override
            protected Response<Output.sendMsg> parseNetworkResponse(NetworkResponse response)
            {
                byte[] data = response.data;
                Response<Output.sendMsg> success = null;
                try
                {
                    Output.sendMsg result = Output.sendMsg.parseFrom(data);
                    success = Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
                }
                catch (InvalidProtocolBufferException e)
                {
                    e.printStackTrace();
                    success = Response.error(new ParseError(e));
                }
                return success;
            }
            
            @Override
            protected void deliverResponse(Output.sendMsg response)
            {
                // The reply's fields are only logged; mid and timespan are not stored.
                Logger.d("getMid", response.getMid());
                Logger.d("getTimespan", response.getTimespan());
                Logger.d("getErrorno", response.getErrorno() + "");
            }
        };
        // 将请求加入全局队列中
        mQueue.add(request);
    }
    
    void requestReceived(final String mid)
    {
        // Same parameter pattern as requestSend, with the single key mid.
        Map<String, String> mParams = new HashMap<String, String>();
        Request<Output.received> request = new Request<Output.received>(Request.Method.POST,
            "http://im-server.example/gordo/received",
            new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    error.printStackTrace();
                }
            })
        {
            @Override
            protected Map<String, String> getParams()
                throws AuthFailureError
            {
                mParams.put("mid", mid);
                return mParams;
            }
            
            @Override
            protected Response<Output.received> parseNetworkResponse(NetworkResponse response)
            {
                byte[] data = response.data;
                Response<Output.received> success = null;
                try
                {
                    Output.received result = Output.received.parseFrom(data);
                    success = Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
                }
                catch (InvalidProtocolBufferException e)
                {
                    e.printStackTrace();
                    success = Response.error(new ParseError(e));
                }
                return success;
            }
            
            @Override
            protected void deliverResponse(Output.received response)
            {
                // Only the reply's error number is read.
                Logger.d("getErrorno", response.getErrorno() + "");
            }
        };
        // 将请求加入全局队列中
        mQueue.add(request);
    }
    
    void requestContacts()
    {
        // Same request and handling as LoginActivity.requestContacts.
        Request<Output.contacts> request = new Request<Output.contacts>(Request.Method.POST,
            "http://im-server.example/gordo/contacts",
            new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    error.printStackTrace();
                }
            })
        {
            
            @Override
            protected Response<Output.contacts> parseNetworkResponse(NetworkResponse response)
            {
                Response<Output.contacts> success = null;
                byte[] data = response.data;
                try
                {
                    Output.contacts result = Output.contacts.parseFrom(data);
                    success = Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
                }
                catch (InvalidProtocolBufferException e)
                {
                    e.printStackTrace();
                    success = Response.error(new ParseError(e));
                }
                return success;
            }
            
            @Override
            protected void deliverResponse(Output.contacts response)
            {
                Logger.d("getErrorno", response.getErrorno() + "");
                // errorno is logged either way; the guard keeps getUser(0) from reading an empty
                // list.
                if (response.getUserCount() == 0)
                {
                    return;
                }
                Logger.d("getId", response.getUser(0).getUid() + "");
                Logger.d("getName", response.getUser(0).getName() + "");
                Logger.d("getAvator", response.getUser(0).getAvator() + "");
            }
        };
        // 将请求加入全局队列中
        mQueue.add(request);
    }
    
    void requestShopstaff()
    {
        // Same pattern for the staff endpoint; failures only print a stack trace.
        Request<Output.shopstaff> request = new Request<Output.shopstaff>(Request.Method.POST,
            "http://im-server.example/gordo/shopstaff",
            new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    error.printStackTrace();
                }
            })
        {
            
            @Override
            protected Response<Output.shopstaff> parseNetworkResponse(NetworkResponse response)
            {
                byte[] data = response.data;
                Response<Output.shopstaff> success = null;
                try
                {
                    Output.shopstaff result = Output.shopstaff.parseFrom(data);
                    success = Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
                }
                catch (InvalidProtocolBufferException e)
                {
                    e.printStackTrace();
                    success = Response.error(new ParseError(e));
                }
                return success;
                
            }
            
            @Override
            protected void deliverResponse(Output.shopstaff response)
            {
                Logger.d("getErrorno", response.getErrorno() + "");
                // Only the first returned user is logged, and only when the list is non-empty.
                if (response.getUserCount() == 0)
                {
                    return;
                }
                Logger.d("getId", response.getUser(0).getUid() + "");
                Logger.d("getName", response.getUser(0).getName() + "");
                Logger.d("getAvator", response.getUser(0).getAvator() + "");
            }
        };
        // 将请求加入全局队列中
        mQueue.add(request);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returns true without adding items, so the options menu has no entries.
        return true;
    }
    
}
