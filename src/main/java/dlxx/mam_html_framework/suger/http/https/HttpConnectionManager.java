/*
 * Process-wide singleton that runs HTTP request tasks on a TaskQueue sized for five threads. It
 * also hands out a new HttpClient for each request, built by HttpConnectionTask.
 */
package dlxx.mam_html_framework.suger.http.https;

import dlxx.mam_html_framework.suger.util.threadpool.TaskHandle;
import dlxx.mam_html_framework.suger.util.threadpool.TaskQueue;

import org.apache.http.client.HttpClient;
import org.apache.http.params.HttpParams;

/**
 * HTTP请求管理：请求任务在线程池的工作线程上执行
 */
public class HttpConnectionManager {

	/**
	 * 同时执行请求的最大线程数
	 */
	private static final int MAX_THREAD_COUNT = 5;

	private static HttpConnectionManager instance;

	/**
	 * Created together with the singleton, so every request added through any caller shares this
	 * one queue.
	 */
	private TaskQueue mTaskQueue = new TaskQueue(MAX_THREAD_COUNT);

	private HttpConnectionManager() {
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized HttpConnectionManager getInstance() {
		if (instance == null) {
			instance = new HttpConnectionManager();
		}
		return instance;
	}

	/**
	 * 添加请求任务
	 * @param task 请求任务
	 * @return 任务控制句柄
	 */
	public TaskHandle addRequestTask(HttpConnectionTask task) {
		return mTaskQueue.addTask(task);
	}

	/**
	 * 获取请求所用的连接，每次新建，调用方用完后关闭其 ConnectionManager
	 * @param url 请求地址
	 * @param params 连接参数
	 */
	public HttpClient getClientFromUrl(String url, HttpParams params) {
		// Each call builds a new client from params through HttpConnectionTask; nothing is cached
		// here.
		return HttpConnectionTask.getNewHttpClient(params);
	}
}
