/*
 * Worker thread that repeatedly takes task handles from a shared TaskQueue, runs each task's
 * runTask, and marks it finished. It keeps the queue's idle-thread count accurate by raising it
 * while waiting for work and lowering it while a task runs. The thread exits when the queue has
 * more threads than its maximum, when obtainTask returns null, or when it is interrupted while
 * waiting; it then removes itself from the queue.
 */
package dlxx.mam_html_framework.suger.util.threadpool;

/**
 * 任务处理工作线程
 */
public class TaskThread extends Thread {

	private static final String TAG = "===============TaskThread===============";
	
	/**
	 * 任务队列
	 */
	private TaskQueue taskQueue = null;
	
	/**
	 * 任务是否终止
	 */
	private boolean isTerminate = false;
	
	/**
	 * TaskThread构造方法
	 * 
	 * @param queue 任务队列
	 */
	protected TaskThread(TaskQueue queue) {
		taskQueue = queue;
	}

	@Override
	public void run() {
		TaskHandleImpl handle = null;
		
		// 增加空闲线程数目
		taskQueue.increaseIdleCount();
		
		// Each pass starts with this thread counted as idle; every path that re-enters or leaves
		// the loop first restores that count.
		do {
			try {
				// 判断运行线程数目
				if (taskQueue.getThreadCount() > taskQueue.getMaxThreadCount()) {
					break;
				}
				
				// 获取单个任务
				handle = taskQueue.obtainTask(this);
				if (handle == null) {
					break;
				}
			} catch (InterruptedException e) {
				break;
			}
			
			// 空闲线程数目递减
			taskQueue.decreaseIdleCount();
				
			// 运行任务对象
			try {
				TaskObject task = handle.getTaskObject();
				if (task != null) {
					// 休眠1ms
					Thread.sleep(1);
					
					// 调用任务方法
					task.runTask();
					handle.setState(TaskHandle.TASK_STATE_FINISHED);
					// 空闲线程数目递增
					taskQueue.increaseIdleCount();
				}
			} catch (InterruptedException e) {
				// An interrupt during a task counts as a stop only when setTerminate(true) was
				// called first; otherwise the thread goes back to take another task.
				if (!isTerminate()) {
					// 空闲线程数目递增
					taskQueue.increaseIdleCount();
					continue;
				}
				taskQueue.increaseIdleCount();
				break;
			} catch (RuntimeException e) {
				// 任务抛出运行时异常同样结束，线程继续处理其他任务
				handle.setState(TaskHandle.TASK_STATE_FINISHED);
				taskQueue.increaseIdleCount();
			}
		} while (true);
		
		taskQueue.decreaseIdleCount();
		taskQueue.deleteThread(this);
	}
	
	/**
	 * 获取是否终止任务执行
	 * @return 终止返回true, 否则返回false
	 */
	synchronized public boolean isTerminate() {
		return isTerminate;
	}
	
	/**
	 * 设置终止任务执行
	 * @param flag true: 终止; false: 不终止
	 */
	public void setTerminate(boolean flag) {
		// Locks the same monitor as the synchronized isTerminate, so a flag written by another
		// thread is visible to the worker.
		synchronized (this) {
			isTerminate = flag;
		}
	}
}
