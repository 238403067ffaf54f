/*
 * Keeps a shared application Context and turns resource paths into input streams, with wrappers
 * for method tracing. setContext must be called before getResourceAsStream or startTrace, since
 * both read the stored Context. getResourceAsStream tries three sources in turn: a drawable
 * resource under a derived name, then an asset at the path, then GLLib. debugEnabled only decides
 * whether steps are logged.
 */
package com.dorverel.app;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Debug;
import android.util.Log;

import com.dorverel.lib.GLLib;

import java.io.IOException;
import java.io.InputStream;

public class Utils {
	public static boolean debugEnabled = true;

	private static Context mContext = null;

	public static Context getContext() {
		return mContext;
	}

	/**
	 * 获取资源文件流：先查找以forward lock方式保护的资源，再读取assets，最后交给GLLib。
	 * 
	 * @param resource
	 *            需操作的资源文件
	 * @return 返回所获取的资源文件流
	 */
	public static final InputStream getResourceAsStream(String resource) {
		InputStream is = null;

		// 构造资源名称：目录 + "res_" + 去扩展名的小写文件名，例如 "a/Background.png" 变为 "a/res_background"
		String fileName;
		String resName;
		String location;

		// Asset paths are relative, so the leading slash is dropped here and added back only for
		// GLLib.
		if (resource.startsWith("/")) {
			resource = resource.substring(1);
		}

		fileName = resource
				.substring(resource.lastIndexOf((int) '/') + 1)
				.toLowerCase();

		// Cuts at the first dot, so "a.b.png" becomes "a".
		int to = fileName.indexOf((int) '.');
		if (to != -1) { // 文件名称去扩展名
			fileName = fileName.substring(0, to);
		}
		// Keeps the trailing slash; for "Background.png" with no slash, lastIndexOf gives -1,
		// location is empty and resName is "res_background".
		location = resource.substring(0,
				resource.lastIndexOf((int) '/') + 1);
		resName = location + "res_" + fileName;

		// 判断是否存在以forward lock方式保护的同名资源。
		if (debugEnabled) {
			Log.d("getResourceAsStream",
					"Trying to get protected resource using forward lock. Resource: "
							+ resName);
		}

		// getIdentifier returns 0 when no drawable has this name, which leads to the asset lookup.
		int id = mContext.getResources().getIdentifier(resName, "drawable",
				mContext.getPackageName());

		if (id != 0) {
			if (debugEnabled) {
				Log.d("getResourceAsStream",
						"Forward lock protection ok. Protected resource exists: "
								+ resName + " with ID=" + id);
			}
			is = mContext.getResources().openRawResource(id);

			if (is != null) {
				return is;
			}
		}

		if (debugEnabled) {
			Log.w("getResourceAsStream", "Resource: " + resource
					+ " is not protected using forward lock");
		}

		// 如果该资源文件未采用forward lock加密。

		AssetManager am = mContext.getAssets();
		try {
			if (debugEnabled) {
				Log.d("getResourceAsStream", "Reading asset: " + resource);
			}
			is = am.open(resource);
		} catch (IOException e) {
			// A missing asset throws IOException, so is stays null and GLLib is tried next.
			if (debugEnabled) {
				Log.e("getResourceAsStream", "Error reading asset: " + resource
						+ " :: " + e);
			}
		}

		if (is == null) {
			return GLLib.GetResourceAsStream("/" + resource);
		}

		return is;
	}

	public static void setContext(Context context) {
		mContext = context;
	}

	public static final void startTrace() {
		if (debugEnabled) {
			Log.d("TRACE", "Start tracing methods calls.");
		}
		// The trace file is named after the package name.
		Debug.startMethodTracing(mContext.getPackageName());
	}

	public static final void stopTrace() {
		if (debugEnabled) {
			Log.d("TRACE", "Stop tracing methods calls.");
		}
		Debug.stopMethodTracing();
	}
}
