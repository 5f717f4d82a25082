/*
 * Shows one conversation row per chat partner. getListData builds the rows from the per-user log
 * in JApplication.msgLogMap. getMessage then recounts unread messages and the latest text from the
 * pending queue JApplication.messageQueen. Both run on creation and on restart, while a broadcast
 * runs getMessage alone. Swiping a row offers a delete button that removes that user's log, queued
 * messages and notification, and tapping a row opens SendActivity for that partner.
 */
package com.solvonex.im;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;

import com.solvonex.im.adapter.CustomerAdapter;
import com.solvonex.im.entity.MessageEntity;
import com.solvonex.im.notification.Notice;
import com.solvonex.im.view.swipemenulistview.SwipeMenu;
import com.solvonex.im.view.swipemenulistview.SwipeMenuCreator;
import com.solvonex.im.view.swipemenulistview.SwipeMenuItem;
import com.solvonex.im.view.swipemenulistview.SwipeMenuListView;
import com.solvonex.im.view.swipemenulistview.SwipeMenuView;
import com.solvonex.jiajumap.R;
import com.solvonex.jiajumap.activity.BaseActivity;
import com.solvonex.jiajumap.app.JApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * 
 * @descrition 会话列表
 * 
 */
public class HomeActivity extends BaseActivity
{
    private SwipeMenuListView swipeMenuListView;
    
    private CustomerAdapter contactAdapter = null;

    /**
     * The adapter shares this list instance, so each method changes it in place and then calls
     * notifyDataSetChanged to redraw.
     */
    private List<MessageEntity> contactListData = null;
    
    /**
     * 接收消息的广播
     * */
    public BroadcastReceiver msgBroad = new BroadcastReceiver()
    {
        // Only the unread counts and latest texts are refreshed here; the rows are not rebuilt
        // from the log.
        @Override
        public void onReceive(Context arg0, Intent arg1)
        {
            // 更新消息列表
            getMessage();
        }
    };
    
    /**
     * 注销广播
     * */
    protected void onDestroy()
    {
        // Unregisters the receiver registered in initData, then persists the message log through
        // JApplication.inLocalMsgLog.
        unregisterReceiver(msgBroad);
        /** 缓存消息记录 */
        JApplication.inLocalMsgLog();
        
        super.onDestroy();
    }
    
    /**
     * 返回消息列表时刷新列表
     * */
    protected void onRestart()
    {
        super.onRestart();
        // The order matters: getListData clears and refills the rows, so running it after
        // getMessage would discard the counts getMessage just applied.
        getListData();
        getMessage();
    }
    
    protected void onCreate(Bundle savedInstanceState)
    {
        // The layout id is assigned before super.onCreate so it is already set during the base
        // class's creation step.
        mViewId = R.layout.home;
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected void initView()
    {
        super.initView();
        swipeMenuListView = (SwipeMenuListView)findViewById(R.id.home_contact_list);
        
        mTitleTv.setText("消息列表");
        
        contactListData = new LinkedList<MessageEntity>();
        contactAdapter = new CustomerAdapter(getApplicationContext(), contactListData);
        swipeMenuListView.setAdapter(contactAdapter);
        
        // Each row gets a single grey delete button 90dp wide, so any menu click below means
        // delete.
        SwipeMenuCreator creator = new SwipeMenuCreator()
        {
            
            @Override
            public void create(SwipeMenu menu)
            {
                SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(201, 201, 206)));
                deleteItem.setWidth(dp2px(90));
                deleteItem.setTitle("删除");
                deleteItem.setTitleSize(18);
                deleteItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(deleteItem);
            }
        };
        swipeMenuListView.setMenuCreator(creator);
        swipeMenuListView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener()
        {
            
            @Override
            public void onSwipeStart(int position)
            {
                // swipe start
            }
            
            @Override
            public void onSwipeEnd(int position)
            {
                // swipe end
            }
        });
        swipeMenuListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener()
        {
            
            @Override
            public boolean onMenuItemClick(SwipeMenuView view, int position, SwipeMenu menu, int index)
            {
                deleteListData(position);
                return false;
            }
        });
        swipeMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                MessageEntity sendEntity = contactListData.get(position);
                Intent intent = new Intent(HomeActivity.this,SendActivity.class);
                // The count is copied into the intent before num is zeroed, so SendActivity
                // receives the count that was shown, and the row reads 0 on the next redraw.
                intent.putExtra("sendEntity", sendEntity);
                intent.putExtra("num", sendEntity.num);
                sendEntity.num = 0;//清除未读消息数
                startActivity(intent);
            }
        });
    }
    
    @Override
    protected void initData()
    {
        super.initData();
        registerReceiver(msgBroad, new IntentFilter("com.solvonex.im.receverMsg"));
        getListData();
        getMessage();
    }
    
    private int dp2px(int dp)
    {
        // Converts dp to pixels for this screen and truncates the result; for example, 90dp at
        // density 2.0 gives 180px, and at 1.5 gives 135px.
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
    
    /**
     * 
     * <p>
     * 获取消息内容
     * </p>
     */
    public void getMessage()
    {
        LinkedList<MessageEntity> msgList = JApplication.messageQueen;
        int count = msgList.size();
        // 先刷一下消息数
        if (contactListData != null)
        {
            // Every count is reset to 0 first, so each call recounts the whole queue rather than
            // adding to counts from earlier calls.
            Iterator<MessageEntity> iterator = contactListData.iterator();
            while (iterator.hasNext())
            {
                MessageEntity send = iterator.next();
                send.num = 0;
            }
        }
        
        if (msgList != null && count > 0)
        {
            for (int i = 0; i < count; i++)
            {
                boolean falg = true;
                // Rows are matched by uid. A match adds one to the count and takes this message's
                // text. Example: rows [A] and queue [A1, B1, A2] give A with num 2 and text A2,
                // plus a new row B with num 1.
                for (MessageEntity sendEntity : contactListData)
                {
                    if (msgList.get(i).userInfo.getUid().equals(sendEntity.userInfo.getUid()))
                    {
                        falg = false;
                        sendEntity.num += 1;
                        sendEntity.msg = msgList.get(i).msg;
                        break;
                    }
                }
                
                if (falg)//消息不在用户列表中
                {
                    MessageEntity sendEntity = new MessageEntity();
                    sendEntity = msgList.get(i).clone();
                    sendEntity.num = 1;//当前消息数为1
                    // The new row is appended inside the loop, so later queued messages from the
                    // same user match it instead of adding another row.
                    contactListData.add(sendEntity);
                }
            }
            
        }
        // 视图刷新
        contactAdapter.notifyDataSetChanged();
    }
    
    /**
     * 
     * <p>
     * 显示会话列表
     * </p>
     */
    private void getListData()
    {
        HashMap<String, ArrayList<MessageEntity>> msgLogMap = JApplication.msgLogMap;
        
        // 列表类中所有用户消息
        if (msgLogMap != null)
        {
            if (contactListData != null)
            {
                contactListData.clear();
            }
            
            // One summary row per map key; HashMap iteration order is unspecified, so the row
            // order does not follow message time.
            Set<String> set = msgLogMap.keySet();// 获取到用户id,于是想到的利用map中的get(key)来获取
            for (String key : set)
            {
                // 用最后一条消息作为该会话的摘要
                ArrayList<MessageEntity> meList = msgLogMap.get(key);
                // The first logged message supplies the partner's identity and the last supplies
                // the text; a log [m1, m2, m3] yields a copy of m1 showing m3's text. Each list
                // must hold at least one message.
                MessageEntity summary = meList.get(0).clone();
                summary.msg = meList.get(meList.size() - 1).msg;
                contactListData.add(summary);
            }
        }
        // 视图刷新
        contactAdapter.notifyDataSetChanged();
    }
    
    /**
     * 
     * <p>
     * 删除用户会话信息
     * </p>
     */
    private void deleteListData(int position)
    {
        String id = contactListData.get(position).userInfo.getUid();
        
        // 1.删除此数据消息
        HashMap<String, ArrayList<MessageEntity>> msgLogMap = JApplication.msgLogMap;
        
        // 2.列表类中所有用户消息
        if (msgLogMap != null)
        {
            Set<String> set = msgLogMap.keySet();// 获取到用户id,于是想到的利用map中的get(key)来获取
            for (String key : set)
            {
                // 判断是否为该用户的会话
                if (msgLogMap.get(key).get(0).userInfo.getUid().equals(id))
                {
                    msgLogMap.remove(key);
                    // Stopping right after remove avoids iterating further over the key set of a
                    // map that was just changed, which would throw
                    // ConcurrentModificationException.
                    break;
                }
            }
        }
        
        // 3.删除队列中该用户的消息
            
        // 存放要删除的
        LinkedList<MessageEntity> removeList = new LinkedList<MessageEntity>();
            
        LinkedList<MessageEntity> msgList = JApplication.messageQueen;
        if (msgList != null)
        {
            for (MessageEntity me : msgList)
            {   // 找出发送方会话
                if (me.userInfo.getUid().equals(id))
                {
                    removeList.add(me);
                }
            }
        }
        
        if (removeList != null)
        {
            // Messages are removed in a second loop over the collected list, because removing from
            // msgList during the for-each over it would throw ConcurrentModificationException.
            for (MessageEntity me : removeList)
            {
                msgList.remove(me);
            }
        }
            
        // 4.取消该用户的通知
        Notice.getInstance().cancel(Integer.valueOf(id));
        // The uid also serves, through Integer.valueOf, as the notification id, so it must be a
        // decimal integer. A non-numeric uid throws before this row is removed.
        contactListData.remove(position);
        
        // 视图刷新
        contactAdapter.notifyDataSetChanged();
    }
}
