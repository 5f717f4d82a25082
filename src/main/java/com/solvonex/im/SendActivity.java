/*
 * Runs one chat conversation screen: it shows logged history and queued incoming messages for the
 * peer named in the launching intent, sends typed messages, and shows an unread-count header.
 * initView builds the list and its adapter over listData. initData then reads the intent, loads
 * history with getHistoryData, drains this peer's entries from the shared application queue with
 * getData, and schedules the unread-header check. Sends go through requestSend as Volley POST
 * requests whose protobuf replies add a row to listData and to the application message log. A
 * broadcast receiver rings and calls getData again for each new message, and onDestroy unregisters
 * it and stops the request queue.
 */
package com.solvonex.im;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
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
import com.solvonex.im.adapter.SendAdapter;
import com.solvonex.im.entity.MessageEntity;
import com.solvonex.im.notification.Notice;
import com.solvonex.jiajumap.R;
import com.solvonex.jiajumap.activity.BaseActivity;
import com.solvonex.jiajumap.app.JApplication;
import com.solvonex.jiajumap.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SendActivity extends BaseActivity {

    private Context mContext;
    private RequestQueue mQueue;

    private EditText contentEditText; //发送消息输入框

    /**
     * Set by sendBtnOnClick just before it calls execute, which reads it as the message text to
     * send.
     */
    private String contentStr = null;

    private ListView sendListview; //消息列表
    private SendAdapter sendAdapter = null;

    /**
     * Peer and conversation read from the intent. Its userInfo uid keys the history lookup, queue
     * filtering and notification cancelling, and its guid, etype and eid go into each send.
     */
    private MessageEntity sendEntity; //跳转实体
    private LinkedList<MessageEntity> listData = null;
    /**
     * True only until the first getData call ends; while true, queued messages for this peer are
     * removed from the shared queue without being added to the list.
     */
    private boolean addFlag = true;

    private TextView unreadHead; //未读消息的头部View
    /**
     * Unread count from the intent extra, 0 when the extra is absent; the handler compares it with
     * the number of visible rows.
     */
    private int num; //头部View显示条数

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // mViewId is assigned before the base onCreate runs, so it is already set during that
        // call.
        mViewId = R.layout.send;
        super.onCreate(savedInstanceState);
        mContext = this;
    }

    @Override
    protected void initView() {
        super.initView();

        unreadHead = (TextView)findViewById(R.id.send_unread_head);

        // init view
        contentEditText = (EditText) findViewById(R.id.send_content_edit);
        sendListview = (ListView) findViewById(R.id.send_listview);

        // listData backs the adapter, so each later add or clear needs notifyDataSetChanged before
        // the list shows it.
        listData = new LinkedList<MessageEntity>();
        sendAdapter = new SendAdapter(SendActivity.this, listData);

        sendListview.setAdapter(sendAdapter);
    }

    @SuppressLint("NewApi")
	@Override
    protected void initData() {
        super.initData();
        // The queue is built before the intent check, so onDestroy can still stop it when the
        // activity finishes early below.
        mQueue = Volley.newRequestQueue(getApplicationContext());
        //注册广播
        registerReceiver(msgBroad, new IntentFilter("com.solvonex.im.receverMsg"));
        //获取信息实体
        Intent intent = getIntent();
        // The "num" extra defaults to 0, which keeps the unread header hidden unless the sender
        // supplied a count.
        if (intent != null) {
            sendEntity = (MessageEntity) intent
                    .getSerializableExtra("sendEntity");
            num = intent.getIntExtra("num", 0);
        }

        // Without an entity nothing below can work, so the activity finishes and returns before
        // history or the queue are touched. A null name leaves the title to be filled by
        // requestAccountInfo's reply.
        if (sendEntity != null) {
            if (sendEntity.userInfo.getName() != null) {
                mTitleTv.setText(sendEntity.userInfo.getName());
            } else {
                requestAccountInfo(String.valueOf(sendEntity.userInfo.getUid()));
            }
        } else {
            Toast.makeText(getApplicationContext(), "消息不存在!",
                    Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        //取历史消息记录
        getHistoryData(sendEntity.userInfo.getUid());

        // 最新消息 -> 显示列表
        getData();

        // History is loaded before getData, because getHistoryData clears listData. The delayed
        // post means the visible positions are read after this setup pass has returned; onRestart
        // posts the same check again.
        handler.postDelayed(tash, 500);
    }

    public void sendBtnOnClick(View view) {//发送消息的按钮点击

        // Empty input shows a toast and returns without sending.
        if (!TextUtils.isEmpty(contentEditText.getText())) {
            contentStr = contentEditText.getText().toString();
        } else {
            Toast.makeText(getApplicationContext(), "发送消息不可为空！",
                    1000).show();
            return;
        }
        // The box is cleared before the request goes out; the text survives in contentStr.
        contentEditText.setText("");
        // 发送请求
        execute();

    }

    /**
     * Always a fresh send: flag true adds the result row, and position 0 means no existing row is
     * updated.
     */
    public void execute() {
        requestSend(sendEntity.guid, contentStr, sendEntity.etype, sendEntity.eid, true, 0);
    }

    void requestAccountInfo(String uid) {
        // uid goes into the query string as is, with no encoding.
        String params = String.format("?uid=%s", uid);

        Request<Output.accountInfo> request = new Request<Output.accountInfo>(
                Request.Method.GET, "https://msg.chat-service.example/afanty/accountinfo"+params,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                }) {

            @Override
            protected Response<Output.accountInfo> parseNetworkResponse(NetworkResponse response) {
                byte[] data = response.data;
                Response<Output.accountInfo> result;
                try {
                    // The body is a protobuf message. A parse failure becomes a ParseError, which
                    // Volley passes to the error listener above, where it is only printed.
                    Output.accountInfo accountInfo = Output.accountInfo.parseFrom(data);
                    result = Response.success(
                            accountInfo,
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                    result = Response.error(new ParseError(e));
                }

                return result;
            }

            @Override
            protected void deliverResponse(Output.accountInfo response) {
                // Only errorno 0 changes the title, using the name of the first user in the reply;
                // any other code leaves the title as it was.
                int error = response.getErrorno();
                if( error == 0 ){
                    sendEntity.name = response.getUser(0).getName();
                    mTitleTv.setText(sendEntity.name);
                }
            }
        };

        mQueue.add(request);
    }

    /**
     * flag true means a new message: its result row is appended to listData and stored with
     * setMsgLog. flag false means a resend of the row at position, which is marked sent on success
     * without adding a row.
     */
    public void requestSend(final String tid, final String msg,
                            final String etype, final String eid, final boolean flag, final int position) {
        Request<Output.sendMsg> request = new Request<Output.sendMsg>(
                Request.Method.POST, "https://msg.chat-service.example/afanty/send",
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // On a network failure no reply exists, so the row is built from
                        // sendEntity with local time in seconds and sendFlag -1.
                        MessageEntity se = new MessageEntity();
                        se.etype = sendEntity.etype;
                        se.eid = sendEntity.eid;
                        se.guid = String.valueOf(sendEntity.id);
                        se.id = sendEntity.guid;
                        se.name = sendEntity.name;
                        se.msg = msg;
                        se.avator = JApplication.imLoginEntity.getUser(0).getAvator();
                        se.timespan = System.currentTimeMillis()/1000;
                        se.sendFlag = -1;
                        // Only a new send adds the failed row; a failed resend leaves the list
                        // unchanged and just refreshes it.
                        if(flag){
                            listData.add(se);
                            JApplication.setMsgLog(sendEntity.userInfo.getUid(), se);
                        }
                        sendAdapter.notifyDataSetChanged();
                        sendListview.setSelection(listData.size() - 1);

                        error.printStackTrace();
                    }
                }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> mParams = new HashMap<String, String>();
                // Credentials come from application-wide state. The log line is built from a copy
                // with both removed, so only msg, tid, etype and eid are printed.
                mParams.put("z_key", JApplication.Z_KEY);
                mParams.put("z_ticket", JApplication.Z_TICKET);
                mParams.put("msg", msg);
                mParams.put("tid", tid);
                mParams.put("etype", etype);
                mParams.put("eid", eid);
                if ( mParams != null) {
                    // 日志中不输出凭据
                    Map<String, String> logParams = new HashMap<String, String>(mParams);
                    logParams.remove("z_key");
                    logParams.remove("z_ticket");
                    Logger.d("FastJsonRequest", logParams.toString());
                }
                return mParams;
            }

            @Override
            protected Response<Output.sendMsg> parseNetworkResponse(NetworkResponse response) {
                byte[] data = response.data;
                Response<Output.sendMsg> result;
                try {
                    Output.sendMsg sendMsg = Output.sendMsg.parseFrom(data);
                    result = Response.success(
                            sendMsg,
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                    result = Response.error(new ParseError(e));
                }

                return result;
            }

            @Override
            protected void deliverResponse(Output.sendMsg response) {

                int error = response.getErrorno();
                MessageEntity se = new MessageEntity();
                se.etype = sendEntity.etype;
                se.eid = sendEntity.eid;
                se.guid = String.valueOf(sendEntity.id);
                se.id = sendEntity.guid;
                se.name = sendEntity.name;
                // The server-assigned mid is kept on the row only here, because the failure path
                // has no reply to take it from.
                se.mid = response.getMid();
                se.msg = msg;
                se.avator = JApplication.imLoginEntity.getUser(0).getAvator();
                // An error reply may come without a timespan: the row then takes the local time in
                // seconds, as a failed network send does.
                se.timespan = TextUtils.isEmpty(response.getTimespan()) ? System.currentTimeMillis()/1000 : Long.parseLong(response.getTimespan());

                // Success gives sendFlag 0 for a new send and 1 for a resend. Any non-zero errorno
                // gives -1, the same value a network failure produces.
                if( error == 0 ){//成功
                    //重新发送成功的情况
                    if(flag)
                        se.sendFlag = 0;
                    else
                        se.sendFlag = 1;
                    // Index 0 doubles as "no row", so a resend of the first row in listData does
                    // not update that row here.
                    if(position != 0)
                        listData.get(position).sendFlag = 1;
                }else{
                    se.sendFlag = -1;
                }
                if(flag){
                    //正常发送的情况
                    listData.add(se);
                    JApplication.setMsgLog(sendEntity.userInfo.getUid(), se);
                }

                //刷新发送列表
                sendAdapter.notifyDataSetChanged();
                // Scrolls to the newest row, which is the one just added on a new send.
                sendListview.setSelection(listData.size() - 1);
            }
        };

        mQueue.add(request);
    }

    /**
     * 收到新消息的广播：响铃并刷新消息列表
     */
    public BroadcastReceiver msgBroad = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            // 收到消息
            ring();
            // Sounds first, then moves this peer's queued messages into the list.
            getData();
        }
    };

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in initData. Stopping the queue ends its dispatch threads
        // when the screen goes away.
        this.unregisterReceiver(msgBroad);
        mQueue.stop();
        super.onDestroy();
    }

    /**
     * Scans the shared JApplication.messageQueen for entries whose uid matches this peer and then
     * removes them from that queue. On the first call, after getHistoryData, they are only
     * removed. On later calls, made from the broadcast, they are also appended to listData. It
     * then cancels this peer's notification, using the uid parsed as an int, so the uid must be
     * numeric.
     */
    public void getData() {
        LinkedList<MessageEntity> msgList = JApplication.messageQueen;
        int count = msgList.size();
        List<MessageEntity> guidList = new ArrayList<MessageEntity>();
        int i;
        for (i = 0; i < count; i++) {
            if (msgList.get(i).userInfo.getUid().equals(sendEntity.userInfo.getUid())) {
                Log.d("CESHI", "addFlag:"+addFlag);
                if(addFlag){
                    guidList.add(msgList.get(i));
                }else{
                    listData.add(msgList.get(i));
                    guidList.add(msgList.get(i));
                }
            }
        }
        // From here on, each call appends matching queued messages to the list.
        addFlag = false;
        boolean addDatafalg = false;
        for (MessageEntity me : guidList) {
            // For each collected entry this removes the first queue entry with the same uid.
            // Example: with a queue [A uid 5, B uid 7, C uid 5] and peer 5, guidList is [A, C];
            // the first pass removes A, the second removes C, and the queue is left as [B].
            for (i = 0; i < msgList.size(); i++) {
                if (me.userInfo.getUid().equals(msgList.get(i).userInfo.getUid())) {
                    addDatafalg = true;
                    msgList.remove(msgList.get(i));
                    break;
                }
            }
        }
        // Refreshes and scrolls only if something was taken from the queue.
        if (addDatafalg) {
            // 改变数据源内容
            sendAdapter.notifyDataSetChanged();
            sendListview.setSelection(listData.size() - 1);
        }

        // 取消该用户的通知
        Notice.getInstance().cancel(Integer.parseInt(sendEntity.userInfo.getUid()));
    }


    /**
     * Replaces listData with the logged conversation whose first message has the given uid, then
     * appends sendEntity. When the log map exists but holds no such conversation, the list is left
     * empty and sendEntity is not shown.
     */
    public void getHistoryData(String id) {
        boolean addDatafalg = false;
        HashMap<String, ArrayList<MessageEntity>> msgLogMap = JApplication.msgLogMap;
        if( msgLogMap != null ) {
            listData.clear();
            Set<String> set = msgLogMap.keySet();
            for( String key : set ){
                // Only element 0 of each logged list is checked, so each list in msgLogMap must
                // hold at least one message.
                if( msgLogMap.get(key).get(0).userInfo.getUid().equals(id) ) {
                    addDatafalg = true;
                    listData.addAll(msgLogMap.get(key));
                    break;
                }
            }
        }
        if (addDatafalg) {
            // 改变数据源内容
            sendEntity.addFlag=false;
            // The launching entity becomes the last row, flagged with addFlag false.
            listData.add(sendEntity);
            sendAdapter.notifyDataSetChanged();
            sendListview.setSelection(listData.size() - 1);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to the screen re-runs the unread-header check after the same delay.
        handler.postDelayed(tash, 500);
    }

    // 点击EditView的时候显示最新的一条记录
    public void onCLickSendEdit(View v) {
        sendListview.setSelection(listData.size() - 1);
    }

    /**
     * Plays the default notification sound once on the notification stream. Any exception, such as
     * a missing sound, is printed and ignored.
     */
    public void ring() {
        try {
            Uri alert = RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            MediaPlayer mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(SendActivity.this, alert);
            final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // At zero notification volume nothing plays, and the player is released at once.
            if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                mMediaPlayer.setLooping(false);
                mMediaPlayer.prepare();
                // Releasing on completion frees the player after its single play.
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                mMediaPlayer.start();
            } else {
                mMediaPlayer.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //点开离线消息滑动适配器
    Runnable tash = new Runnable() {
        @Override
        public void run() {
            handler.sendEmptyMessage(0);
        }
    };

    /**
     * Created with the default constructor as a field, so it uses the looper of the thread that
     * builds the activity. readNum is the visible row count minus one. Example: rows 3 to 10
     * visible gives readNum 6; with num 8 the header shows "8条新消息".
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int readNum = sendListview.getLastVisiblePosition() -  sendListview.getFirstVisiblePosition() -1;
            if(num > readNum){
                unreadHead.setVisibility(View.VISIBLE);
                String str = new StringBuilder(String.valueOf(num)).append("条新消息").toString();
                unreadHead.setText(str);
                unreadHead.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Jumps to the first unread row: with 20 rows and num 8 it selects index
                        // 11. The header then hides and its listener is dropped so it runs only
                        // once.
                        sendListview.setSelection(listData.size() - num - 1);
                        unreadHead.setVisibility(View.GONE);
                        unreadHead.setOnClickListener(null);
                    }
                });

            }else{
                // When every unread message already fits on screen, the header stays hidden and
                // the list scrolls to the newest row.
                unreadHead.setVisibility(View.GONE);
                unreadHead.setOnClickListener(null);
                if(sendListview != null){
                    sendListview.setSelection(listData.size() - 1);
                }
            }
        }
    };
}
