/*
 * Logs a user in and moves on to the conversation list. The login button posts a request through a
 * Volley queue, and the protocol-buffer reply is decoded on Volley's worker thread. On the main
 * thread, a reply with at least one auth entry and one user saves the device ID, starts the push
 * service and opens HomeActivity. Network and decoding failures reach the error listener, which
 * shows a failure toast. requestContacts and requestShopstaff follow the same pattern and only log
 * the first returned user.
 */
package com.solvonex.im;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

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

public class LoginActivity extends Activity
{
    private RequestQueue mQueue; // Volley请求对象
    
    /**
     * Settings.Secure.ANDROID_ID, read in onCreate; startMqtt saves it for the push service.
     */
    private String mDeviceID;
    
    Context mContext = this;
    
    private EditText userNameEditText, passWordEditText;

    private String usreNameStr = null;
    
    private String passWordStr = null;
    
    private ProgressDialog dialog = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        initView();
        // The queue must exist before requestLogin can add to it; onDestroy stops it.
        mQueue = Volley.newRequestQueue(mContext);// 初始化请求队列
        mDeviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }
    
    @Override
    protected void onDestroy()
    {
        // Stopping the queue halts its dispatcher threads, so requests still pending are no longer
        // processed.
        mQueue.stop();
        super.onDestroy();
    }
    
    void startMqtt()
    {
        // commit writes synchronously, so the device ID is in the "PushService" preferences before
        // PushService.actionStart runs.
        SharedPreferences sp = getSharedPreferences("PushService", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("deviceID", mDeviceID);
        editor.commit();
        PushService.actionStart(getApplicationContext());
    }
    
    /**
     * 
     * <p>
     * 初始化布局组件
     * </p>
     */
    private void initView()
    {
        userNameEditText = (EditText)findViewById(R.id.main_login_userser_edit);
        passWordEditText = (EditText)findViewById(R.id.main_login_password_edit);
    }
    
    /**
     * Takes a View, the signature required of a handler named by a layout's onClick attribute.
     */
    public void loginOnClick(View view)
    {
        execute();
    }
    
    public void execute()
    {
        requestLogin();
        
    }
    
    void requestLogin()
    {
        Request<Output.login> request = new Request<Output.login>(Request.Method.POST,
            "https://im-server.example/afanty/login",
            new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    // Receives both network errors and the ParseError built in
                    // parseNetworkResponse. In either case the user sees the login-failure toast
                    // and stays on this screen.
                    error.printStackTrace();
                    Toast.makeText(mContext, R.string.login_failure, Toast.LENGTH_SHORT).show();
                }
            })
        {
            
            @Override
            protected Response<Output.login> parseNetworkResponse(NetworkResponse response)
            {
                // Runs on a Volley worker thread, so it only decodes bytes; all UI work is left to
                // deliverResponse.
                Logger.d(mContext, "parseNetworkResponse----------->");
                Response<Output.login> success = null;
                byte[] data = response.data;
                try
                {
                    Output.login result = Output.login.parseFrom(data);
                    // The response's cache headers are attached so Volley can apply its caching
                    // rules to this entry.
                    success = Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
                }
                catch (InvalidProtocolBufferException e)
                {
                    e.printStackTrace();
                    // A malformed body becomes an error response, which Volley routes to the error
                    // listener above instead of deliverResponse.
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
                
                // Runs on the main thread. Index 0 of both lists is read below, so an empty list
                // in either ends the method silently: no toast, no push service and no navigation.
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
                
                // startMqtt saves the device ID and starts the push service before HomeActivity
                // opens.
                startMqtt();
                
                final Intent intent = new Intent(getApplicationContext(),HomeActivity.class);
                // This activity is not finished, so going back from HomeActivity returns to the
                // login screen.
                startActivity(intent);
            }
        };
        // 将请求加入全局队列中
        mQueue.add(request);
    }
    
    /**
     * 
     * <p>
     * 获取联系人
     * </p>
     */
    void requestContacts()
    {
        // Same request pattern as requestLogin, but failures show no toast and a reply is only
        // logged.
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
                // errorno is logged before the guard, so it appears even for an empty user list;
                // the guard keeps getUser(0) from reading an empty list.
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
    
    /**
     * 
     * <p>
     * 获取所有客服
     * </p>
     */
    void requestShopstaff()
    {
        // Same flow as requestContacts for a different endpoint and message type; errors are only
        // printed.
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
}
