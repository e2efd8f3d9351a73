package dlxx.mam_html_framework.suger.util.threadpool;

/**
 * 任务控制类
 */
public class TaskHandleImpl implements TaskHandle {

	/**
	 * 任务队列
	 */
	private TaskQueue taskQueue = null;
	
	/**
	 * 任务对象
	 */
	private TaskObject taskObject = null;
	
	/**
	 * 任务处理线程
	 */
	private TaskThread taskThread = null;
	
	/**
	 * 任务状态
	 */
	private int state = TaskHandle.TASK_STATE_INITIALIZE;
	
	/**
	 * 任务控制类构造方法
	 * @param queue 任务队列
	 * @param task 任务对象
	 */
	protected TaskHandleImpl(TaskQueue queue, TaskObject task) {
		taskQueue = queue;
		taskObject = task;
	}

	/**
	 * 取消任务执行
	 * 
	 * @return 成功返回true, 失败返回false.
	 */
	@Override
	public boolean cancel() {
		boolean ret = false;
		if (taskQueue == null) {
			return ret;
		}
		
		// Only WAITING, RUNNING and CANCEL are handled; INITIALIZE and FINISHED fall through and
		// return false.
		switch (state) {
			case TaskHandle.TASK_STATE_WAITING: {
				// A waiting task still gets onCancelTask even when removeTask reports false.
				ret = taskQueue.removeTask(this);
				taskObject.onCancelTask();
				break;
			}
			case TaskHandle.TASK_STATE_RUNNING: {
				taskQueue.terminateTaskRunning(taskThread, this);
				taskObject.onCancelTask();
				ret = true;
				break;
			}
			case TaskHandle.TASK_STATE_CANCEL: {
				ret = true;
				break;
			}
		}
		// Cleared on every path, so a later getTaskObject returns null and a worker thread skips
		// running it.
		taskObject = null;
		return ret;
	}

	/**
	 * 获取TaskObject
	 * 
	 * @return TaskObject
	 */
	@Override
	public TaskObject getTaskObject() {
		return taskObject;
	}
	
	/**
	 * 获取TaskThread
	 * 
	 * @return TaskThread
	 */
	protected TaskThread getTaskThread() {
		return taskThread;
	}
	
	/**
	 * 设置TaskThread
	 * 
	 * @param taskThread TaskThread
	 */
	protected void setTaskThread(TaskThread taskThread) {
		this.taskThread = taskThread;
	}
	
	/**
	 * 获取当前任务状态
	 * @return 任务状态
	 */
	@Override
	public int getState() {
		return state;
	}
	
	/**
	 * 设置当前任务状态
	 * @param state 任务状态
	 */
	protected void setState(int state) {
		this.state = state;
	}
}
