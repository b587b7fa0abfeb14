/*
 * Runs video downloads on one background thread, at most MAX_DOWNLOAD_TASK_COUNT at a time.
 * addTask builds a VideoDownloadTask, records it in taskMap by videoId and, unless it is paused or
 * completed, offers it to TaskQueue. run() then blocks in TaskQueue.poll until runningTasks has
 * room, and starts the task. Each task reports back through taskListener, which relays progress to
 * the listeners and, on finish, frees its runningTasks slot so the next queued task can start.
 * startManage also reloads the task info files saved on disk, so earlier downloads reappear.
 */
package in.renvalio.Yuki.tablet.download;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import in.renvalio.Yuki.tablet.data.deserializer.DeserializerUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import tv.renvalio.hhdownloadmanager.utils.StorageUtils;

public class VideoDownloadManager extends Thread {
	/**
	 * Created lazily by getInstance; the Context from the first call is kept for all later calls.
	 */
	private static VideoDownloadManager instance = null;
	public static final int MAX_DOWNLOAD_TASK_COUNT = 1; // 最大同时下载的任务数量
	
	private boolean isRunning = false; // 下载管理器是否处于运行状态
	private TaskQueue taskQueue;
	/**
	 * Keyed by videoId, so one video has at most one task; LinkedHashMap keeps insertion order
	 * when iterating.
	 */
	private Map<String, VideoDownloadTask> taskMap; // 保存当前的下载任务
	private List<VideoDownloadTask> runningTasks; // 同时执行的下载任务列表
	private Context context;
	private final List<VideoDownloadManagerListener> listeners; // 任务状态监听器
	
	public VideoDownloadManager(Context context) {
		this.context = context;
		this.taskQueue = new TaskQueue();
		this.taskMap = new LinkedHashMap<String, VideoDownloadTask>();
		// Wrapped as synchronized because it is read by run and poll on the manager thread and
		// changed by pauseTask and finishDownload.
		this.runningTasks = Collections.synchronizedList(new ArrayList<VideoDownloadTask>());
		this.listeners = new LinkedList<VideoDownloadManagerListener>();
	}
	
	public static VideoDownloadManager getInstance(Context context) {
		if (instance == null) {
			instance = new VideoDownloadManager(context);
		}
		return instance;
	}

	public void addTask(VideoDownloadTaskInfo videoDownloadTaskInfo) {
		// Tasks without a video or anime id are dropped silently, since videoId is the key for
		// both the map and the queue.
		if (videoDownloadTaskInfo == null || TextUtils.isEmpty(videoDownloadTaskInfo.getVideoId())
				|| TextUtils.isEmpty(videoDownloadTaskInfo.getAnimeId())) {
			return; 
		}
		
		// 检查是否重复添加下载任务，若是则转向继续下载
		if (taskMap.containsKey(videoDownloadTaskInfo.getVideoId())) {
			// continueTask restarts that video from section 0 and wipes its downloaded files.
			continueTask(videoDownloadTaskInfo.getVideoId());
			return;
		}
		
		VideoDownloadTask videoDownloadTask = new VideoDownloadTask(context, videoDownloadTaskInfo, taskListener);
		videoDownloadTask.init(); // 初始化下载任务
		taskMap.put(videoDownloadTaskInfo.getVideoId(), videoDownloadTask); // 保存下载任务
		
		// Paused or finished tasks stay in taskMap so they can be listed and continued, but they
		// are not queued.
		if (!videoDownloadTaskInfo.isPaused() && !videoDownloadTaskInfo.isCompleted()){
			taskQueue.offer(videoDownloadTask);
			startManage();
		}
	}

	/**
	 * 开启下载管理器，并恢复已保存的下载任务
	 */
	public void startManage() {
		if (isRunning) {
			return;
		}
		Log.v("VideoDownloadManager", "startManage");
		// isRunning is set before resumeAllTasks, so the addTask calls made during the resume
		// return from startManage at once instead of recursing.
		isRunning = true;
		if (!this.isAlive()) this.start();
		resumeAllTasks();
	}

	// 暂停所有下载任务并关闭下载管理器
	public void close() {
		// The run loop only sees the cleared flag after its current poll returns, since poll
		// itself never checks isRunning.
		isRunning = false;
		pauseAllTasks();
	}
	
    /**
     * 下载管理器线程的执行体：每隔一段时间检查当前下载线程的个数，若少于MAX_DOWNLOAD_TASK_COUNT，则从TASK_QUEUE中取出队首的任务添加到当前正在下载的线程列表中
     */
	@Override
	public void run() {
		super.run();
		while (isRunning) {
			// Blocks until a download slot is free and a task is waiting.
			VideoDownloadTask task = taskQueue.poll();
			Log.v("VideoDownloadManager", task.getTaskInfo().getAnimeName()+task.getTaskInfo().getEpNumber()+","+task.getTaskInfo().isCompleted());
			// A task paused or completed after it was queued is dropped here rather than started;
			// continueTask can queue it again.
			if (task.getTaskInfo().isPaused() || task.getTaskInfo().isCompleted()) {
				continue;
			}
			// Added before start so that poll already counts the slot as taken and does not hand
			// out another task.
			runningTasks.add(task);
			task.start();
		}
	}

    /**
     * 获取所有下载过的记录
     * @return 所有下载过的记录
     */
	public synchronized List<VideoDownloadTaskInfo> getAllTaskInfos() {
		Log.v("VideoDownloadManager", "getAllTaskInfos");
		List<VideoDownloadTaskInfo> ret = new ArrayList<VideoDownloadTaskInfo>();
		// 遍历videoDownloadTaskInfoPath，查看当前目录下所有video_info.json文件，有则读取，若无此文件，则删除
		File videoDownloadTaskInfoPathFile = new File(VideoDownloadUtils.getDownloadInfoPath());
		// listFiles returns null when the path is not a directory or cannot be read.
		if (!videoDownloadTaskInfoPathFile.exists() || videoDownloadTaskInfoPathFile.listFiles() == null) {
			return ret;
		}
		// Each subdirectory should hold one task's INFO_FILE_NAME. Subdirectories without it, and
		// loose files, are deleted.
		for (File file : videoDownloadTaskInfoPathFile.listFiles()) {
			File taskInfoFile = null;
			if (file.isDirectory()) {
				taskInfoFile = new File(file.getAbsoluteFile(), VideoDownloadTask.INFO_FILE_NAME);
			}
			if (taskInfoFile != null && taskInfoFile.exists()) {
				try {
					// A file that still fails to parse is logged and skipped, and it stays on
					// disk.
					VideoDownloadTaskInfo videoDownloadTaskInfo = DeserializerUtils.DEFAULT_OBJECT_MAPPER.readValue(taskInfoFile, VideoDownloadTaskInfo.class);
					ret.add(videoDownloadTaskInfo);
				} catch (JsonParseException e) {
					e.printStackTrace();
				} catch (JsonMappingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				// 删除
				try {
					if (file.isDirectory()) {
						FileUtils.deleteDirectory(file);
					} else if (file.isFile()) {
						FileUtils.deleteQuietly(file);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}
	
	// 继续所有下载任务
	private synchronized void resumeAllTasks() {
		Log.v("VideoDownloadManager", "resumeAllTasks");
		List<VideoDownloadTaskInfo> videoDownloadTaskInfos = getAllTaskInfos();
		for (VideoDownloadTaskInfo videoDownloadTaskInfo : videoDownloadTaskInfos) {
			videoDownloadTaskInfo.currentDownloadingSection = 0; // 恢复时从分段0重新开始下载
			// A videoId already in taskMap is kept as it is: addTask would continue it, which
			// discards its downloaded data and queues it again, even if it was paused.
			if (!taskMap.containsKey(videoDownloadTaskInfo.getVideoId())) {
				addTask(videoDownloadTaskInfo);
			}
		}
	}
	
	// 暂停所有下载任务
	public synchronized void pauseAllTasks() {
		// Paused tasks stay in taskMap, so they can still be listed and continued later.
		for (String videoId : taskMap.keySet()) {
			VideoDownloadTask task = taskMap.get(videoId);
			task.pause();
		}
		for (int i = 0; i < runningTasks.size(); i++) {
			VideoDownloadTask task = runningTasks.get(i);
			if (task != null) {
				task.pause();
			}
		}
	}

	// 继续视频下载
	public synchronized void continueTask(String videoId) {
		// Only tasks already in taskMap can be continued; an unknown id is ignored.
		if (TextUtils.isEmpty(videoId) || !taskMap.containsKey(videoId)) return;
		System.out.println("VideoDownloadManager continueTask: " + videoId);

		VideoDownloadTask task = taskMap.get(videoId);
        task.getTaskInfo().setPaused(false);
        task.getTaskInfo().currentDownloadingSection = 0; // 设置当前需要从头开始下载
        // The section list is cleared, and the folder at basePath + path is deleted and recreated
        // empty, so nothing already downloaded is reused.
        task.getTaskInfo().setSectionTaskInfos(new LinkedList<>());
        try {
        	String path = task.getTaskInfo().getBasePath() + task.getTaskInfo().getPath();
        	FileUtils.deleteDirectory(new File(path)); // 删除已下载的数据
        	StorageUtils.mkdir(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        task.updateTaskInfoFile(); // 更新下载信息文件

        // offer skips a videoId that is already waiting, so repeated continues queue the task
        // once.
        taskQueue.offer(task); // 将任务添加回任务队列等待执行
		for (VideoDownloadManagerListener listener : listeners) {
			listener.onVideoDownloadTaskProgressChanged(task.getTaskInfo());
		}
	}
	
	// 暂停视频下载
	public synchronized void pauseTask(String videoId) {
		if (TextUtils.isEmpty(videoId)) return;
		System.out.println("VideoDownloadManager pauseTask: " + taskMap.size());

		// 暂停taskMap中的任务，并从runningTasks中移除
		if (taskMap.containsKey(videoId)) {
			// Paused through taskMap first so listeners see the paused state; it is then also
			// removed from runningTasks, which frees its slot for the next queued task.
			taskMap.get(videoId).pause();
			for (VideoDownloadManagerListener listener : listeners) {
				listener.onVideoDownloadTaskProgressChanged(taskMap.get(videoId).getTaskInfo());
			}
		}
		VideoDownloadTask pauseVideoDownloadTask = null;
		for (int i = 0; i < runningTasks.size(); i++) {
			VideoDownloadTask task = runningTasks.get(i);
			if (task != null && task.getTaskInfo().getVideoId().equals(videoId)) {
				pauseVideoDownloadTask = task;
				break;
			}
		}
		if (pauseVideoDownloadTask != null) {
			runningTasks.remove(pauseVideoDownloadTask);
			pauseVideoDownloadTask.pause();
		}
	}

	// 删除视频下载
	public synchronized void deleteTask(String videoId) {
		if (TextUtils.isEmpty(videoId)) return;

		// pauseTask runs first, so the task is stopped and out of runningTasks before its files
		// are deleted.
		pauseTask(videoId);
		// 按videoId查找taskMap中的任务并直接删除
		System.out.println("VideoDownloadManager deleteTask: " + taskMap.size());
		Iterator<String> keyIterator = taskMap.keySet().iterator();
		while (keyIterator.hasNext()) {
			String key = keyIterator.next();
			VideoDownloadTask task = taskMap.get(key);
			// Keys are videoIds, so this matches at most the one entry for videoId.
			if (task == null || !task.getTaskInfo().getVideoId().equals(videoId)) {
				continue;
			}
			// 删除任务文件
			System.out.println("VideoDownloadManager deleteTask: " + task.getTaskInfo().getVideoId());
			task.delete();
			// Removed through the iterator, because calling taskMap.remove while iterating its key
			// set would throw ConcurrentModificationException.
			keyIterator.remove();
			taskQueue.remove(task); // else a later add of this video finds it queued and is never run
			break;
		}
	}

	// 任务状态监听器，当发生任务状态变化时通知VideoDownloadManager
	private VideoDownloadTaskListener taskListener = new VideoDownloadTaskListener() {
		
		@Override
		public void updateProcess(VideoDownloadTask videoDownloadTask) {
			for (VideoDownloadManagerListener listener : listeners) {
				listener.onVideoDownloadTaskProgressChanged(videoDownloadTask.getTaskInfo());
			}
		}
		
		@Override
		public void finishDownload(VideoDownloadTask videoDownloadTask) {
			int location = 0;
			// Removes null entries and the entry with the finished videoId from runningTasks,
			// which frees the slot that poll waits on.
			while(location < runningTasks.size()) {
				VideoDownloadTask task = runningTasks.get(location);
				if (task == null || task.getTaskInfo().getVideoId().equals(videoDownloadTask.getTaskInfo().getVideoId())) {
					runningTasks.remove(location);
				}
				location++;
			}
			for (VideoDownloadManagerListener listener : listeners) {
				listener.onVideoDownloadTaskFinished(videoDownloadTask.getTaskInfo());
			}
		}
	};
	
    public void addListener(VideoDownloadManagerListener listener) {
        // Duplicates are ignored, so one listener is not called twice for the same event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(VideoDownloadManagerListener listener) {
        listeners.remove(listener);
    }

	/**
	 * 下载任务缓冲队列
	 * 
	 */
	private class TaskQueue {
		private LinkedList<VideoDownloadTask> taskQueue = new LinkedList<VideoDownloadTask>();

		public TaskQueue() {
		}

		public VideoDownloadTask get(int position) {
			// Returns null at or past the end instead of throwing.
			return position >= size() ? null : taskQueue.get(position);
		}

		// 插入值
		public synchronized void offer(VideoDownloadTask task) {
			// A linear scan by videoId keeps each video queued at most once. For example,
			// continuing a video twice before it starts queues it once.
			for(int i = 0; i < size(); i++){
				VideoDownloadTask queuedTask = get(i);
				if(task.getTaskInfo().getVideoId().equals(queuedTask.getTaskInfo().getVideoId())){
					return;
				}
			}

			taskQueue.offer(task);
			
		}

		/**
		 * Synchronized so removal does not interleave with offer or with the locked poll step.
		 */
		public synchronized void remove(VideoDownloadTask task) {
			taskQueue.remove(task);
		}

		// 获取并删除队首元素
		public VideoDownloadTask poll() {
			while (true) {
				// Takes a task only while a slot is free; with a limit of 1, nothing is taken
				// while one task runs. Otherwise it sleeps one second and retries, so a freed slot
				// or a new task is noticed within about a second.
				if (runningTasks.size() < MAX_DOWNLOAD_TASK_COUNT) {
					VideoDownloadTask task;
					synchronized (this) { // offer runs on other threads
						task = taskQueue.poll();
					}
					if (task != null) {
						return task;
					}
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		public int size() {
			return taskQueue.size();
		}

	}

}
