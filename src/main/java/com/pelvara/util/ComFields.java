/*
 * Gathers device identifiers (serial number, account open id, app version name) plus a stored
 * cVersion, and keeps them in a properties file under the given directory. Values saved on the
 * last run are loaded first. Live values from the factory manager, the account provider and the
 * package manager then override them, and the merged map is written back. Each live source sits in
 * its own try block, so one failing source keeps the earlier value for that field only.
 */
package com.pelvara.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.pelvara.SDK.ConfigRead;
import com.pelvara.SDK.ConfigWrite;
import com.konka.account.provider.UUCProvider;
import com.konka.android.tv.KKFactoryManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ComFields {


	/**
	 * Like sn and app_version, starts as the literal string "null" when nothing is restored or
	 * read.
	 */
	private String open_id;
	private String sn;
	private String app_version;
	/**
	 * Restored only from the properties file, never from a live source.
	 */
	private int cVersion;
	private String confSavePath;

	public String getOpen_id() {
		return open_id;
	}

	public String getSn() {
		return sn;
	}

	public String getApp_version() {
		return app_version;
	}
	

	public int getCVersion() {
		return cVersion;
	}


	
	public ComFields(Context mContext, ContentResolver mContentResolver, final String setSavePath) {
		this.open_id = "null";
		this.sn = "null";
		this.app_version = "null";
		this.cVersion = 0;
		initFields(mContext, mContentResolver, setSavePath);
	}


	/**
	 * savePath is joined to the file name with no separator in between, so it needs a trailing
	 * separator for the file to sit inside that directory.
	 */
	public void initFields(Context mContext, ContentResolver mContentResolver, final String savePath){
		confSavePath = savePath;
		File com_config = new File(savePath + "ComFields.properties");

		// When no saved file exists this stays empty, so a cVersion key is written back only if
		// one was read.
		Map<String, String> config = new HashMap<String, String>();
		if(com_config.exists()){
			LogUtils.d("CFS: read last prop");
			ConfigRead cr = new ConfigRead();
			config = cr.ReadProperties("ComFields", savePath);
			if(!config.isEmpty()){
				if(config.containsKey("cVersion")){
					try {
						// A non-numeric stored value such as "abc" throws here and resets cVersion
						// to 0.
						this.cVersion = Integer.parseInt(config.get("cVersion"));
					} catch(Exception e) {
						LogUtils.e("Get cVersion Error:" + e.toString());
						this.cVersion = 0;
					}
					LogUtils.d("config cVersion : " + this.cVersion);
				}
				if(config.containsKey("sn")) {
					this.sn = config.get("sn");
					LogUtils.d("config sn : " + this.sn);
				}
				if(config.containsKey("open_id")) {
					this.open_id = config.get("open_id");
					LogUtils.d("config open_id : " + this.open_id);

				}
				if(config.containsKey("app_version")) {
					this.app_version = config.get("app_version");
					LogUtils.d("config app_version : " + this.app_version);
				}
			}
		}

		try{
			byte[] bytes = KKFactoryManager.getInstance(mContext).getSerialNumber();
			String sn_str = new String(bytes, "UTF-8");

			// new String never yields null, so this test only skips an empty serial.
			if(sn_str != null && !sn_str.equals("")){
				if(sn_str.contains("_")){
					// Keeps the text before the first underscore, e.g. "ABC123_X9" becomes
					// "ABC123"; this branch does not trim.
					this.sn = sn_str.split("_")[0];
				}
				else this.sn = sn_str.trim();
			}
			// Runs even when the serial was empty, so the restored or default sn is written back.
			config.put("sn", this.sn);
		}
		catch(Exception e){
			LogUtils.e("CFS: S E");
			e.printStackTrace();
		}

		try{
			UUCProvider uucProvider = new UUCProvider(mContext, mContentResolver);
			String uID = uucProvider.getOpenID();
			if(uID != null && !"".equals(uID)){
				this.open_id = uID.trim();
			}
			// An empty or null open id keeps the restored value, which is still saved.
			config.put("open_id", this.open_id);
		}
		catch(Exception e){
			LogUtils.e("CFS: OI E");
			e.printStackTrace();
		}

		try{
			PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			this.app_version = packageInfo.versionName;
			// The field and the properties file get "null" when the package reports no version name.
			if(this.app_version != null && !"".equals(this.app_version)){
				config.put("app_version", this.app_version);
			}
			else {
				this.app_version = "null";
				config.put("app_version", "null");
			}
		}
		catch(PackageManager.NameNotFoundException e){
			LogUtils.e("CFS: app v E");
			e.printStackTrace();
		}
		ConfigWrite cw = new ConfigWrite();
		cw.WriteProperties("ComFields", config, savePath);
	}

	
}
