/*
 * Holds a loader thread's pending tasks in three lists: trickle tasks are low priority, and the
 * other tasks are split by whether their processor loads data. getTasks flattens the lists into a
 * new list in priority order, so callers iterate a snapshot.
 */
package au.com.dranedex.Pdr.Loader;

import java.util.ArrayList;
import java.util.List;

public class pdrLoaderWorkQueue {
	private boolean itsFIFO = true;
	private List<pdrLoaderTask> itsHighPriorityDataTasks;
	private List<pdrLoaderTask> itsHighPriorityOtherTasks;
	private List<pdrLoaderTask> itsLowPriorityTasks;
	
	public pdrLoaderWorkQueue() {
		itsHighPriorityDataTasks = new ArrayList<pdrLoaderTask>();
		itsHighPriorityOtherTasks = new ArrayList<pdrLoaderTask>();
		itsLowPriorityTasks = new ArrayList<pdrLoaderTask>();
	}

	public void setFIFO(boolean fifo) {
		itsFIFO = fifo;
	}
	
	public void addTask(pdrLoaderTask task) {
		List<pdrLoaderTask> tasks = null;
		
		if (task.getIsTrickle())
			tasks = itsLowPriorityTasks;
		else if (task.getProcessor().loadsData())
			tasks = itsHighPriorityDataTasks;
		else
			tasks = itsHighPriorityOtherTasks;
		
		// FIFO mode appends to the end of the list; otherwise the newest task goes to the front,
		// so adding A and then B gives the order B, A.
		if (itsFIFO)
			tasks.add(task);
		else 
			tasks.add(0, task);
	}

	/**
	 * Tries each list in priority order and removes the first equal entry found; an absent task
	 * changes nothing.
	 */
	public void removeTask(pdrLoaderTask task) {
		if (!itsHighPriorityDataTasks.remove(task))
			if (!itsHighPriorityOtherTasks.remove(task))
				itsLowPriorityTasks.remove(task);
	}

	public boolean hasTasks() {
		return (!itsHighPriorityDataTasks.isEmpty() || !itsHighPriorityOtherTasks.isEmpty() || !itsLowPriorityTasks.isEmpty());
	}
	
	public int getNoHighPriorityTasks() {
		return itsHighPriorityDataTasks.size() + itsHighPriorityOtherTasks.size();
	}
	
	public int getNoLowPriorityTasks() {
		return itsLowPriorityTasks.size();
	}
	
	public List<pdrLoaderTask> getTasks() {
		List<pdrLoaderTask> tasks = new ArrayList<pdrLoaderTask>();
		
		tasks.addAll(itsHighPriorityDataTasks);
		tasks.addAll(itsHighPriorityOtherTasks);
		tasks.addAll(itsLowPriorityTasks);
		
		return tasks;
	}
}
