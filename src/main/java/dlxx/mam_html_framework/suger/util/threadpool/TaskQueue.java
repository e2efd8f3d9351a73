package dlxx.mam_html_framework.suger.util.threadpool;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 任务队列：等待任务列表和处理它们的工作线程
 */
public class TaskQueue {

	/**
	 * 空闲工作线程等待新任务的最长时间(毫秒)，超时后线程退出
	 */
	private static final long KEEP_ALIVE_TIME = 30000;

	/**
	 * 等待执行的任务
	 */
	private final LinkedList<TaskHandleImpl> taskList = new LinkedList<TaskHandleImpl>();

	/**
	 * 工作线程
	 */
	private final List<TaskThread> threadList = new ArrayList<TaskThread>();

	/**
	 * 最大线程数目
	 */
	private final int maxThreadCount;

	/**
	 * 空闲线程数目
	 */
	private int idleCount = 0;

	/**
	 * 任务队列构造方法
	 * @param maxThreadCount 最大线程数目
	 */
	public TaskQueue(int maxThreadCount) {
		this.maxThreadCount = maxThreadCount;
	}

	/**
	 * 添加任务
	 * @param task 任务对象
	 * @return 任务控制句柄
	 */
	public synchronized TaskHandle addTask(TaskObject task) {
		TaskHandleImpl handle = new TaskHandleImpl(this, task);
		handle.setState(TaskHandle.TASK_STATE_WAITING);
		taskList.add(handle);
		startThreadIfNeeded();
		notify();
		return handle;
	}

	/**
	 * 等待任务多于空闲线程且未达最大线程数时，启动新的工作线程
	 */
	private void startThreadIfNeeded() {
		// 任务抛出Error时线程直接结束，不会调用deleteThread，在此移除
		for (int i = threadList.size() - 1; i >= 0; i--) {
			if (!threadList.get(i).isAlive()) {
				threadList.remove(i);
			}
		}
		if (idleCount < taskList.size() && threadList.size() < maxThreadCount) {
			TaskThread thread = new TaskThread(this);
			threadList.add(thread);
			thread.start();
		}
	}

	/**
	 * 取出一个等待的任务，没有任务时等待
	 * @param thread 工作线程
	 * @return 任务，线程被终止或空闲超时返回null
	 * @throws InterruptedException 等待时线程被中断
	 */
	protected synchronized TaskHandleImpl obtainTask(TaskThread thread) throws InterruptedException {
		long deadline = System.currentTimeMillis() + KEEP_ALIVE_TIME;
		while (taskList.isEmpty()) {
			long left = deadline - System.currentTimeMillis();
			if (thread.isTerminate() || left <= 0) {
				return null;
			}
			wait(left);
		}
		if (thread.isTerminate()) {
			return null;
		}
		TaskHandleImpl handle = taskList.removeFirst();
		handle.setTaskThread(thread);
		handle.setState(TaskHandle.TASK_STATE_RUNNING);
		return handle;
	}

	/**
	 * 从等待列表中删除任务
	 * @param handle 任务
	 * @return 任务仍在等待并已删除返回true
	 */
	protected synchronized boolean removeTask(TaskHandleImpl handle) {
		boolean ret = taskList.remove(handle);
		if (ret) {
			handle.setState(TaskHandle.TASK_STATE_CANCEL);
		}
		return ret;
	}

	/**
	 * 终止执行中的任务：中断其线程，该线程不再处理其他任务
	 * @param thread 执行任务的线程
	 * @param handle 任务
	 */
	protected synchronized void terminateTaskRunning(TaskThread thread, TaskHandleImpl handle) {
		handle.setState(TaskHandle.TASK_STATE_CANCELRUNNING);
		if (thread != null) {
			thread.setTerminate(true);
			thread.interrupt();
		}
	}

	/**
	 * 工作线程退出时移除，仍有等待任务时补充线程
	 * @param thread 工作线程
	 */
	protected synchronized void deleteThread(TaskThread thread) {
		threadList.remove(thread);
		startThreadIfNeeded();
	}

	protected synchronized void increaseIdleCount() {
		idleCount++;
	}

	protected synchronized void decreaseIdleCount() {
		idleCount--;
	}

	protected synchronized int getThreadCount() {
		return threadList.size();
	}

	protected int getMaxThreadCount() {
		return maxThreadCount;
	}
}
