/*
 * Every public entry point (text GET, form POST, download delegate and multipart upload delegate)
 * at most builds a request body and then calls the private enqueue. That method shares one static
 * OkHttpClient and picks GET or POST by whether a body was passed. The response is either read
 * whole as a string or streamed into a file, and the string or the file's absolute path goes to
 * ResultCallback.onResponse. Every failure path goes through sendFailed. The two delegates hold no
 * state, so each is one shared instance returned by its static getter.
 */
package com.branolor.woxiao.util.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * OkHttp 异步请求封装：请求在 OkHttp 线程执行（响应体在该线程读取、文件在该线程写入），
 * 结果通过主线程 Handler 回调。非 2xx 响应、无效地址均回调 onError。
 */
public class OkHttpClientManager {

	/**
	 * One client serves every call made here; nothing in this class changes its settings, so
	 * OkHttp's defaults apply to all requests.
	 */
	private static final OkHttpClient mOkHttpClient = new OkHttpClient();
	private static final DownloadDelegate mDownloadDelegate = new DownloadDelegate();
	private static final UploadDelegate mUploadDelegate = new UploadDelegate();

	/**
	 * GET 请求，回调响应文本
	 */
	public static void getAsyn(String url, ResultCallback<String> callback) {
		enqueue(url, null, null, callback, null);
	}

	/**
	 * POST 表单请求（params 可为 null，提交空表单），回调响应文本
	 */
	public static void postAsyn(String url, Param[] params, ResultCallback<String> callback) {
		// A non-null body always reaches enqueue, which is what makes this a POST even with no
		// params; a key given twice is added twice, not merged.
		FormEncodingBuilder builder = new FormEncodingBuilder();
		if (params != null) {
			for (Param param : params) {
				builder.add(param.key, param.value);
			}
		}
		enqueue(url, builder.build(), null, callback, null);
	}

	public static DownloadDelegate getDownloadDelegate() {
		return mDownloadDelegate;
	}

	public static UploadDelegate getUploadDelegate() {
		return mUploadDelegate;
	}

	/**
	 * 下载：文件保存为 destDir/fileName（目录不存在时创建），回调文件路径
	 */
	public static class DownloadDelegate {
		public void downloadAsyn(String url, String destDir, String fileName, ResultCallback<String> callback) {
			downloadAsyn(url, destDir, fileName, callback, null);
		}

		public void downloadAsyn(String url, String destDir, String fileName, ResultCallback<String> callback, Object tag) {
			// Only the path is built here; the parent directory is created later on the OkHttp
			// thread, just before the body is written.
			enqueue(url, null, new File(destDir, fileName), callback, tag);
		}
	}

	/**
	 * 上传：multipart/form-data，单个文件域 fileKey，文件名为 file.getName()，回调响应文本
	 */
	public static class UploadDelegate {
		public void postAsyn(String url, String fileKey, File file, ResultCallback<String> callback, Object tag) throws IOException {
			// Checked before the body is built, so an unreadable file fails at once on the
			// caller's thread with an exception instead of later through onError; the file's bytes
			// are read only when OkHttp sends the request.
			if (!file.canRead()) {
				throw new FileNotFoundException(file.getAbsolutePath());
			}
			RequestBody body = new MultipartBuilder().type(MultipartBuilder.FORM)
					.addFormDataPart(fileKey, file.getName(),
							RequestBody.create(MediaType.parse("application/octet-stream"), file))
					.build();
			enqueue(url, body, null, callback, tag);
		}
	}

	public static class Param {
		String key;
		String value;

		public Param(String key, String value) {
			this.key = key;
			this.value = value;
		}
	}

	/**
	 * Both methods run on the main thread via post; for a download the String given to onResponse
	 * is the saved file's absolute path, otherwise it is the response text.
	 */
	public static abstract class ResultCallback<T> {
		public abstract void onError(Request request, Exception e);

		public abstract void onResponse(T response);
	}

	/**
	 * body 为 null 时 GET；saveFile 不为 null 时把响应体写入该文件
	 */
	private static void enqueue(String url, RequestBody body, final File saveFile,
			final ResultCallback<String> callback, Object tag) {
		final Request request;
		try {
			// A malformed URL makes the builder throw IllegalArgumentException; it is reported
			// through onError with a null Request, since no request exists yet.
			Request.Builder builder = new Request.Builder().url(url).tag(tag);
			request = body == null ? builder.build() : builder.post(body).build();
		} catch (IllegalArgumentException e) {
			sendFailed(null, e, callback);
			return;
		}
		mOkHttpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Request req, IOException e) {
				sendFailed(req, e, callback);
			}

			@Override
			public void onResponse(Response response) {
				try {
					// A non-2xx body is closed before throwing so the connection is released, and
					// the thrown IOException is caught below like a network failure; e.g. a 404
					// reaches onError with message "HTTP 404 " plus the URL.
					if (!response.isSuccessful()) {
						response.body().close();
						throw new IOException("HTTP " + response.code() + " " + request.urlString());
					}
					final String result;
					// string() reads the whole body into memory; downloads instead stream in 8 KB
					// chunks so a large file never has to fit in memory at once.
					if (saveFile == null) {
						result = response.body().string();
					} else {
						// The result of mkdirs is not checked; if the directory cannot be created,
						// the FileOutputStream constructor throws FileNotFoundException, an
						// IOException caught below.
						saveFile.getParentFile().mkdirs();
						InputStream is = response.body().byteStream();
						OutputStream os = new FileOutputStream(saveFile);
						try {
							byte[] buf = new byte[8192];
							int len;
							while ((len = is.read(buf)) != -1) {
								os.write(buf, 0, len);
							}
						} finally {
							// Both streams are closed even when reading or writing throws, and
							// this happens before the path is reported.
							os.close();
							is.close();
						}
						result = saveFile.getAbsolutePath();
					}
					// The result is handed to the main thread only after the body has been fully
					// read or saved.
					post(new Runnable() {
						@Override
						public void run() {
							callback.onResponse(result);
						}
					});
				} catch (IOException e) {
					// Covers the HTTP status error above plus body-read and file-write failures;
					// each reaches onError together with the built request.
					sendFailed(request, e, callback);
				}
			}
		});
	}

	/**
	 * Posting even the invalid-URL error means onError never runs before the public call returns,
	 * whatever thread made it.
	 */
	private static void sendFailed(final Request request, final Exception e, final ResultCallback<String> callback) {
		post(new Runnable() {
			@Override
			public void run() {
				callback.onError(request, e);
			}
		});
	}

	private static void post(Runnable runnable) {
		// A new Handler on the main looper is made for each post; it holds no state, so the
		// runnable runs on the next pass of the main message loop.
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
