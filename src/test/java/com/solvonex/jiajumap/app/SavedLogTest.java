/*
 * Checks the persistence of the chat log that JApplication keeps in msgLogMap. The first test
 * sends a customer message through ChatCase's helpers and tears down a HomeActivity. It then
 * empties the in-memory state, reloads with outLocalMsgLog, and expects the message, its user and
 * store names, and the contact list row to come back. The second test writes a HashMap holding
 * another class to msg_logs.ser on external storage and expects the load to leave the existing map
 * in place.
 */
package com.solvonex.jiajumap.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Environment;
import android.widget.ListView;

import com.solvonex.im.ChatCase;
import com.solvonex.im.HomeActivity;
import com.solvonex.im.entity.MessageEntity;
import com.solvonex.jiajumap.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SavedLogTest extends ChatCase {

    @Test
    public void conversationsComeBackAfterRestart() throws Exception {
        customerSends("明天送货吗", "1", "1");
        startPush();
        awaitQueued(1);
        // leaving the message list saves the log
        Robolectric.buildActivity(HomeActivity.class).setup().pause().stop().destroy();

        // a new process starts empty and reads it back, as JApplication.onCreate does
        JApplication.msgLogMap = new HashMap<String, ArrayList<MessageEntity>>();
        JApplication.messageQueen.clear();
        JApplication.outLocalMsgLog();
        MessageEntity back = JApplication.msgLogMap.get("2001").get(0);
        assertEquals("明天送货吗", back.msg);
        assertEquals("张顾客", back.userInfo.getName());
        assertEquals("木语家居旗舰店", back.storeInfo.getName());
        ListView list = Robolectric.buildActivity(HomeActivity.class).setup().get().findViewById(R.id.home_contact_list);
        assertEquals("张顾客", shown(row(list, 0), R.id.customer_item_name_txt));
    }

    @Test
    public void logHoldingOtherClassesIsRefused() throws Exception {
        HashMap<String, Object> foreign = new HashMap<String, Object>();
        // File is Serializable, so the write below succeeds; refusing the object is left wholly to
        // outLocalMsgLog.
        foreign.put("2001", new File("msg"));
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(
                new File(Environment.getExternalStorageDirectory(), "msg_logs.ser")))) {
            out.writeObject(foreign);
        }
        HashMap<String, ArrayList<MessageEntity>> before = JApplication.msgLogMap;
        JApplication.outLocalMsgLog();
        // assertSame, not assertEquals: the very map object from before must remain, not merely an
        // equal one.
        assertSame(before, JApplication.msgLogMap);
    }
}
