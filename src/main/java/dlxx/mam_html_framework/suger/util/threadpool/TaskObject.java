package dlxx.mam_html_framework.suger.util.threadpool;

/**
 * 任务对象接口
 */
public interface TaskObject {

	/**
	 * 操作成功
	 */
	int RESPONSE_SUCCESS = 0;
	
	/**
	 * 等待超时
	 */
	int RESPONSE_TIMEOUT_ONRUN = 1;
	
	/**
	 * 运行超时
	 */
	int RESPONSE_TIMEOUT_RUNNING = 2;
	
	/**
	 * 执行任务
	 * @throws InterruptedException 
	 */
	public void runTask() throws InterruptedException;
	
	/**
	 * 取消任务，清除等待任务列表中的任务
	 */
	public void onCancelTask();
}
