/*
 * Static entry point that holds at most one Client. initInsClient builds, initializes and starts
 * it, and sentLog and setCheckTime forward to it. sentLog refuses data until initialization
 * succeeds and gStatus is true.
 */
package com.pelvara.SDK;

import android.content.ContentResolver;
import android.content.Context;

import com.pelvara.util.LogUtils;

import java.util.Map;

/**
 * SDK全局类,相当于一个全局变量
 */
public class SDKClient {

	private static Client sdkClient = null;

	/**
	 * Set true by a successful init. It can also be cleared from MapParse.updateRule, after which
	 * sentLog refuses data even though a client exists.
	 */
	private static boolean gStatus = false;

	private SDKClient() {
	}

	public static void setStatus(boolean status) {
		gStatus = status;
	}

	private static Object lock = new Object();

	/**通过初始化LY类
	 * @param ctx 用户上下文
	 * @param cr 内容解析器
	 * @param token 注册的token值
	 */
	public static void initInsClient(Context ctx, ContentResolver cr,
			String token,boolean isDebugMode) {

		LogUtils.i("main CT start initialize");
		LogUtils.i("use sdk version is [ 10 ]");
		if (token == null || token.isEmpty()) {
			LogUtils.e("token Is null Or empty");
			return;
		}
		// The lock lets concurrent calls create only one Client. A failed init resets it to null,
		// so a later call can try again.
		synchronized (lock) {

			if (sdkClient != null) {

				LogUtils.d("main CT had been initialized");
				return;
			}
			sdkClient = new Client(ctx, cr, token,isDebugMode);
			if(sdkClient.init()){
				gStatus = true;
				LogUtils.i("sdkClient Init Success");
				sdkClient.start();
			}else{
				gStatus = false;
				sdkClient = null;
				LogUtils.e("stdClient Init Faild");
			}
		}
	}

	/**待发送的采集内容
	 * @param logname 对应表名
	 * @param dataMap 采集到的数据
	 * @return
	 */
	public synchronized static Boolean sentLog(String logname,Map<String,String> dataMap) {

		if (sdkClient == null || !gStatus) {
			LogUtils.e("main CT uninitialized");
			return false;
		}
		return sdkClient.sentLog(logname,dataMap);
	}

	//设置检查时间
	public synchronized static void setCheckTime(long time){

		if (sdkClient == null) {
			LogUtils.e("main CT uninitialized");
			return ;
		}
		sdkClient.setCheckTime(time);

	}
}
