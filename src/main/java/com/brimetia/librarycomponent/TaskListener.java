/*
 * Callback that ObservableTask.run calls after doWork returns or throws.
 */
package com.brimetia.librarycomponent;

public interface TaskListener
{
	public void onTaskFinished(ObservableTask task);
}
