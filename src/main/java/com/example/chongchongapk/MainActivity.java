/*
 * Offers one image button that launches a target package when it is installed, or installs it from
 * an APK bundled in assets when it is not. If a zipped data or obb asset is present, a background
 * thread first unzips both into this app's data directory and external storage behind a
 * non-cancelable progress dialog. That thread then posts an empty message to mHandler, which
 * starts the install on the main thread. installCCplay copies the APK asset to external storage in
 * an AsyncTask and opens it with a package-archive view intent. isinstall is rechecked in onCreate
 * and onRestart, so returning from the installer swaps the button image.
 */
package com.example.chongchongapk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MainActivity extends Activity {
	/**
	 * Drives both the button image and the click action, and is only refreshed in onCreate and
	 * onRestart.
	 */
	private boolean isinstall = false;
	private String packagename = "com.mfplay.pbak.egame";
	private String assetsApk = "com.mfplay.pbak.egame1498034346025.apk";
	private String assetsData = "data.cfbe";
	private String assetsObb = "obb.cfbe";
	ImageButton imageButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// 检查虫虫是否安装
		isinstall = MainActivity.checkApkExist(MainActivity.this, packagename);

		imageButton = findViewById(R.id.imageButton1);
		if (isinstall) {
			imageButton.setImageResource(R.drawable.luanch);
		} else {
			imageButton.setImageResource(R.drawable.install);
		}
		// Only the image stays visible because the button background is made fully transparent.
		imageButton.getBackground().setAlpha(0);
		imageButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (isinstall) {
					// 打开虫虫
					MainActivity.openApk(MainActivity.this, packagename);
				} else {
					try {
						// list("") returns only top-level asset names, which contains compares as
						// exact file names.
						List<String> assetNames = Arrays.asList(getAssets().list(""));
						// 判断是否存在数据包
						if (assetNames.contains(assetsData) || assetNames.contains(assetsObb)) {
							final ProgressDialog pd = new ProgressDialog(MainActivity.this);
							pd.setProgress(0);
							pd.setProgress(1);
							pd.setTitle("请等待");
							pd.setMessage("正在拷贝数据...");
							// 设置按返回键时Dialog不会消失
							pd.setCancelable(false);
							pd.show();

							// Unzipping runs off the main thread, and the install is handed to
							// mHandler because AsyncTask must be started from the main thread.
							new Thread() {
								public void run() {
									super.run();
									// 拷贝ccplay数据
									ccplaydata();
									// 关闭进度条
									pd.dismiss();
									// The message carries nothing; its arrival alone triggers the
									// install, so extraction always finishes before installation
									// starts.
									MainActivity.this.mHandler.sendMessage(new Message());
								}
							}.start();
						} else {
							installCCplay(MainActivity.this, assetsApk);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// 检查虫虫是否安装
		isinstall = MainActivity.checkApkExist(MainActivity.this, packagename);
		if (isinstall) {
			imageButton.setImageResource(R.drawable.luanch);
		} else {
			imageButton.setImageResource(R.drawable.install);
		}
	}

	// 数据拷贝完成后安装APK
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// This runs on the main thread, so it is safe to start the AsyncTask and show its
			// toast here.
			installCCplay(MainActivity.this, assetsApk);
		}
	};

	// 保存从assets文件夹中获得文件流的常量。
	private static final int BUFFER_SIZE = 8192;

	// 写入文件
	public static void copyStream(InputStream input, OutputStream output)
			throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		int len;
		// read returns -1 at end of stream and may fill less than the buffer, so only len bytes
		// are written; the caller owns and closes both streams.
		while ((len = input.read(buffer, 0, BUFFER_SIZE)) != -1) {
			output.write(buffer, 0, len);
		}
	}

	/**
	 * 解压安装虫虫游戏平台
	 */
	public void installCCplay(final Context mContext, final String apkName) {
		AsyncTask<Object, Object, String> asyncTask = new AsyncTask<Object, Object, String>() {
			// 设置目标路径
			private String apkPath = Environment.getExternalStorageDirectory()
					+ "/lionMarket/apk/";

			private File apkFile;

			@Override
			protected void onPreExecute() {

				// For example, an asset named a.apk becomes <external
				// storage>/lionMarket/apk/a.apk.
				apkFile = new File(apkPath + apkName);
				File file = new File(apkPath);

				if (!file.exists()) {
					file.mkdirs();
				}
				Toast.makeText(mContext, "请稍候....", Toast.LENGTH_SHORT).show();
			}

			@Override
			protected String doInBackground(Object... params) {
				// 每次都从assets重新拷贝，覆盖目录里已有的同名文件（别的应用放的或上次没拷完的）
				try {
					apkFile.createNewFile();
					try (InputStream in = mContext.getApplicationContext()
							.getAssets().open(apkName);
							OutputStream out = new FileOutputStream(apkFile)) {
						copyStream(in, out);
					}
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
				// The path goes to onPostExecute, where a null return means the copy failed.
				return apkFile.getPath();
			}

			@Override
			protected void onPostExecute(String result) {
				if (result != null) {
					// 安装apk,途径是通过mContext.startActivity()
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setDataAndType(Uri.fromFile(new File(result)),
							"application/vnd.android.package-archive");
					// NEW_TASK is required because mContext is typed as a plain Context rather
					// than an Activity.
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(i);
				} else {
					Toast.makeText(mContext, "安装失败，请重试", Toast.LENGTH_SHORT)
							.show();
				}
			}
		};

		asyncTask.execute();
	}

	public static void openApk(Context context, String packagename) {
		PackageManager packageManager = context.getPackageManager();
		// 这里的packagename可以是根据全局变量或者是,你要打开应用的包名
		Intent intent = packageManager.getLaunchIntentForPackage(packagename);
		// Called only after checkApkExist has reported the package as installed.
		context.startActivity(intent);
	}

	public static boolean checkApkExist(Context context, String packagename) {
		// A null or empty name counts as not installed without asking the package manager.
		if (packagename == null || "".equals(packagename))
			return false;
		try {
			// Reaching the next line means the package exists; a missing package throws
			// NameNotFoundException instead.
			context.getPackageManager().getApplicationInfo(packagename, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	// 将路径中的占位符替换为实际目录
	public String getPath(String path) {
		// Example: "$$Da/$$pack/" becomes "/data/data/<this app's package>/", and "$$Sd/" becomes
		// the external storage root plus "/".
		String path2 = path.replace("$$Da", "/data/data");
		path2 = path2.replace("$$Sd", Environment.getExternalStorageDirectory()
				.toString());
		return path2.replace("$$pack", getPackageName());
	}

	/**
	 * 拷贝ccplay平台程序数据
	 */
	private void ccplaydata() {
		copyfile("$$Da/$$pack/", assetsData);
		copyfile("$$Sd/", assetsObb);
	}

	/**
	 * 粘贴数据
	 */
	private void copyfile(String PATH, String assetName) {
		AssetManager mAssetManager = getAssets();
		// Both callers pass paths ending in "/", so entry names are appended directly.
		String data2dir = getPath(PATH);

		File path = new File(data2dir);
		if (!path.exists()) {
			path.mkdirs();
		}

		InputStream in;
		ZipInputStream zin;
		try {
			in = mAssetManager.open(assetName);
			zin = new ZipInputStream(in);
			ZipEntry ze = null;
			try {
				while ((ze = zin.getNextEntry()) != null) {
					File f = new File(data2dir + ze.getName());
					// Existing entries are skipped, so a rerun only extracts what is missing; this
					// relies on partly written files being deleted below.
					if (!f.exists()) {
						if (ze.isDirectory()) {
							f.mkdirs();
						} else {
							int size;
							byte[] buffer = new byte[2048];

							// 得到该文件所在的路径，并创建该路径
							File file = new File(f.getParent());
							if (!file.exists()) {
								file.mkdirs();
							}
							// 创建该文件
							try (BufferedOutputStream bos = new BufferedOutputStream(
									new FileOutputStream(f), buffer.length)) {
								// zin.read returns only the current entry's bytes and -1 at that
								// entry's end.
								while ((size = zin.read(buffer, 0, buffer.length)) != -1) {
									bos.write(buffer, 0, size);
								}
								// 回调flush函数，将剩余的数据提交操作系统
								bos.flush();
							} catch (IOException e) {
								// 没写完的文件删掉，下次重新解压
								f.delete();
								// Rethrowing stops the whole extraction; the outer catch logs it
								// and finally closes the zip stream.
								throw e;
							}
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				zin.close();
			}
		} catch (Exception e) {
			// Failures are only logged, and the caller still goes on to install the APK.
			e.printStackTrace();
		}
	}
}
