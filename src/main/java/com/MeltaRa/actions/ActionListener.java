package com.MeltaRa.actions;

/**
 * Callback notified when an action started by {@link SLActionExecutor} has finished.
 */
public interface ActionListener 
{
	/**
	 * Called at most once per started action; for note and web-prompt actions it comes only when
	 * the dialog is dismissed.
	 */
	public void actionFinished();
}
