/*
 * Hashtable of NodeStateBean entries keyed by string, plus one state value for the whole task.
 */
package pl.evrelia.mbook.task.node;

import java.util.Hashtable;

public class TaskStateTable extends Hashtable<String, NodeStateBean> {

	private NodeStateBean.State taskState;

	public void setTaskState(NodeStateBean.State taskState) {
		this.taskState = taskState;
	}

	public NodeStateBean.State getTaskState() {
		return taskState;
	}
}
