/*
 * Holds process-wide static state for the app and keeps a per-user message log across runs. On
 * create it reloads the log from a serialized file on external storage, then tries to tune the
 * Dalvik heap by reflection. setMsgLog appends entries in memory, and inLocalMsgLog writes the
 * whole map back to the same file, so only what inLocalMsgLog last wrote is restored at the next
 * start. Reads go through an ObjectInputStream that resolves only the classes isMsgLogClass
 * accepts.
 */
package com.solvonex.jiajumap.app;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.solvonex.im.Output;
import com.solvonex.im.entity.MessageEntity;
import com.solvonex.jiajumap.entity.ActiveTypeListEntity;
import com.solvonex.jiajumap.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class JApplication extends Application {
	
	private static final float TARGET_HEAP_UTILIZATION = 0.75f;  
	/**
	 * 32 * 1024 * 1024 = 33,554,432 bytes. It is passed as an int to setMinimumHeapSize(long), and
	 * Method.invoke widens it to long.
	 */
	private static final int CWJ_HEAP_SIZE = 32 * 1024 * 1024;
	public static final String APP_KEY = "YOUR_IM_APP_KEY";//IM的app key
	public static String UID;
	public static String Z_TICKET;
	public static String Z_KEY;
	public static String MOBILE;//用户注册手机号
	
	public static ActiveTypeListEntity activeTypeList;//活动类型列表实体类
	
	public static Map<String,String> sActiveType;//活动名称，key值，用于传值，以实体类的形式
	
	public static List<String> pictrueList;//选中的本地图片路径列表集合
	
	public static int pictrueSelectIdx;//选中的本地图片路径集合下标
	
	public static boolean activeIsFrush = false;//是否要刷新活动列表，开启新活动上传成功后将此值置为true，发起列表fragment可见时重新请求网络数据

	@Override
	public void onCreate() {
		super.onCreate();
		//从本地恢复消息记录
		outLocalMsgLog();
		// Runs after the log restore. Neither step depends on the other, and both catch their own
		// exceptions, so startup continues if either fails.
		setHeapSize();  
	}
	
	public static String storeID = null;
	public static String storeName = null;
	public static String storeAddress = null;
	public static String storeUrl = null;
	
	/**
	 * 获取店铺id
	 */
	public static String getStoreID(Context context) {
		// Returns storeID as currently set; the field starts null.
		return storeID;
	}
	
	/**
	 * Keyed by uid; each list holds that user's messages in the order setMsgLog received them. It
	 * is initialised here, so it is non-null even when restoring from the file fails.
	 */
	public static HashMap<String, ArrayList<MessageEntity>> msgLogMap = new HashMap<String, ArrayList<MessageEntity>>();
	/**
	 * 设置map，保存每次的消息记录
	 * @param uid
	 * @param msgEntity
	 */
	public static  void setMsgLog(String uid ,MessageEntity msgEntity){
		ArrayList<MessageEntity> list = msgLogMap.get(uid);
		// The first message for a uid creates its list, and later ones append to it. A null uid is
		// a valid HashMap key and gets its own list.
		if(null == list){
			list = new ArrayList<MessageEntity>();
			list.add(msgEntity);
			msgLogMap.put(uid,list);
		}else
				list.add(msgEntity);
	}
	
	/**
	 * 将msgLogMap存入到本地
	 */
	public static void inLocalMsgLog(){
		File extDir = Environment.getExternalStorageDirectory();
		String filename = "msg_logs.ser";
		File fullFilename = new File(extDir, filename);
		try{
			// createNewFile does nothing if the file already exists. The stream then truncates the
			// file and rewrites it with the whole map. An IOException is only printed and can
			// leave the file empty.
			fullFilename.createNewFile();
			fullFilename.setWritable(true);
			try (ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(fullFilename))) {
				os.writeObject(msgLogMap);
			}
		}catch(IOException e){
			e.printStackTrace();
		}
	}
	
	
	public static void outLocalMsgLog(){
		File extDir = Environment.getExternalStorageDirectory();
		String filename = "msg_logs.ser";
		File fullFilename = new File(extDir, filename);
		try {
			// Creating the file when it is absent means a first run reads an empty file. The
			// ObjectInputStream constructor then throws for the missing stream header, the catch
			// prints it, and msgLogMap keeps its empty initial map.
			fullFilename.createNewFile();
			fullFilename.setReadable(true);
			try (FileInputStream in = new FileInputStream(fullFilename)) {
				// Replaces the whole map. A class refused by the filter, or an object that is not
				// a HashMap, ends in the catch and leaves the previous map in place.
				msgLogMap =(HashMap<String, ArrayList<MessageEntity>>) openMsgLogStream(in).readObject();
			}
			//如果msgLogMap为null需要重新new一个
			if(null == msgLogMap)
				msgLogMap = new HashMap<String, ArrayList<MessageEntity>>();
			Logger.d("JAapplication", msgLogMap.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static ObjectInputStream openMsgLogStream(InputStream in) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				// Called for each class descriptor in the stream, including the classes of nested
				// elements, so every type stored in the map must pass isMsgLogClass.
				if (!isMsgLogClass(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "unexpected class in msg log");
				}
				return super.resolveClass(desc);
			}
		};
	}
	
	private static boolean isMsgLogClass(String name) {
		// Reduces an array descriptor to its element name. "[Ljava.util.ArrayList;" becomes
		// "java.util.ArrayList", which passes on its package. "[I" becomes "I", which passes the
		// length check as a primitive code.
		while (name.startsWith("[")) {
			name = name.substring(1);
		}
		if (name.startsWith("L") && name.endsWith(";")) {
			name = name.substring(1, name.length() - 1);
		}
		if (name.length() <= 1) {
			return true;
		}
		int dot = name.lastIndexOf('.');
		// Only an exact package counts: a class in java.util.concurrent yields that package and is
		// refused, while any name starting with com.solvonex. is accepted by prefix.
		String pkg = dot < 0 ? "" : name.substring(0, dot);
		return "java.lang".equals(pkg) || "java.util".equals(pkg) || name.startsWith("com.solvonex.")
				|| "com.google.protobuf.GeneratedMessageLite$SerializedForm".equals(name)
				|| "com.google.protobuf.GeneratedMessageV3".equals(name);
	}
public static LinkedList<MessageEntity> messageQueen = new LinkedList<MessageEntity>();
	
	//im sdk登陆需要的用户信息
	public static Output.login imLoginEntity;

	public static void setHeapSize() {  
        try {  
            // VMRuntime is looked up by name at runtime. Where the class or its methods are
            // absent, the checked exception is printed and the heap settings are left unchanged.
            Class<?> cwjClass = Class.forName("dalvik.system.VMRuntime");  
              
            // 获取当前的VMRuntime对象
            Method currentVminstance = cwjClass.getMethod("getRuntime");  
            Object vmRuntimeObj = currentVminstance.invoke(null);  
            if(vmRuntimeObj == null){  
                System.err.println("obj is null");  
            } else {  
                System.out.println(vmRuntimeObj.getClass().getName());  
                Class<?> runtimeClass = vmRuntimeObj.getClass();
                Method sMHSizeMethod = runtimeClass.getMethod("setMinimumHeapSize", long.class);  
                Method sHUtilMethod = runtimeClass.getMethod("setTargetHeapUtilization", float.class);  
                sMHSizeMethod.invoke(vmRuntimeObj, CWJ_HEAP_SIZE);  
                sHUtilMethod.invoke(vmRuntimeObj, TARGET_HEAP_UTILIZATION);  
            }  
        } catch (ClassNotFoundException e) {  
            e.printStackTrace();  
        } catch (NoSuchMethodException e) {  
            e.printStackTrace();  
        } catch (IllegalArgumentException e) {  
            e.printStackTrace();  
        } catch (IllegalAccessException e) {  
            e.printStackTrace();  
        } catch (InvocationTargetException e) {  
            e.printStackTrace();  
        }
    }
}
