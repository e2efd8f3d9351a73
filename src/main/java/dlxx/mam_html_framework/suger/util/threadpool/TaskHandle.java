package dlxx.mam_html_framework.suger.util.threadpool;

/**
 * 任务控制接口
 */
public interface TaskHandle {

	/**
	 * 任务初始化状态
	 */
	int TASK_STATE_INITIALIZE = 0;
	
	/**
	 * 任务等待状态
	 */
	int TASK_STATE_WAITING = 1;
	
	/**
	 * 任务运行状态
	 */
	int TASK_STATE_RUNNING = 2;
	
	/**
	 * 任务完成状态
	 */
	int TASK_STATE_FINISHED = 3;
	
	/**
	 * 任务取消状态
	 */
	int TASK_STATE_CANCEL = 4;
	
	/**
	 * 取消执行中的任务
	 */
	int TASK_STATE_CANCELRUNNING = 5;
	
	/**
	 * 获取任务对象
	 * @return 任务对象
	 */
	public TaskObject getTaskObject();
	
	/**
	 * 取消任务
	 * @return 成功返回true,否则返回false
	 */
	public boolean cancel();
	
	/**
	 * 获取当前任务状态
	 * @return 任务状态 <br>
	 */
	public int getState();
}
