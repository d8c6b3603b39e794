/*
 * Runnable that runs the subclass's doWork and then tells every registered listener, even when
 * doWork throws.
 */
package com.brimetia.librarycomponent;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class ObservableTask implements Runnable
{
	/**
	 * With a copy-on-write set, adding a listener during notification is allowed, and a duplicate
	 * is stored once.
	 */
	private final Set<TaskListener> listeners = new CopyOnWriteArraySet<TaskListener>();

	public abstract void doWork();

	public final void addListener(TaskListener listener)
	{
		listeners.add(listener);
	}

	private void notifyListeners()
	{
		for (TaskListener listener : listeners)
		{
			listener.onTaskFinished(this);
		}
	}

	@Override
	public final void run()
	{
		try
		{
			doWork();
		}
		finally
		{
			notifyListeners();
		}
	}
}
