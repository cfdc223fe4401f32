/*
 * Models a source point that is linked to destination point nodes. It holds the ids of the
 * expected destinations (destIds) and the destination nodes the user has actually connected. check
 * compares the two, then locks the node and switches the linked Correct indicator to its correct
 * or error image. showAnswer replaces the connections with the expected ones, resolving each id by
 * a search from the tree root, while storeCurrentAnswer and restoreCurrentAnswer keep the user's
 * own connections aside during that hint. getState and setState serialise the connections as a
 * ';'-joined id string plus a normal, checked or hint state.
 */
package pl.evrelia.mbook.task.node;

import java.util.StringTokenizer;
import java.util.Vector;

import pl.evrelia.mbook.Utils;
import pl.evrelia.mbook.task.view.Checkable;
import pl.evrelia.mbook.task.view.Correct;
import pl.evrelia.mbook.task.view.Correctable;

public class SourcePointNode extends VisualNode implements Checkable,
		Correctable {

	/**
	 * The user's current connections; addDestination skips a node already present, while
	 * showAnswer and setState append directly.
	 */
	private Vector<DestinationPointNode> destinationsConnected = new Vector<DestinationPointNode>();
	/**
	 * Expected destination ids; the constructor keeps the caller's vector itself, so clean clears
	 * that same vector.
	 */
	private Vector<String> destIds = new Vector<String>();
	private String groupId;
	private boolean answered;
	private Correct correct;
	private String correctId;
	private boolean locked;
	/**
	 * Non-null only between storeCurrentAnswer and restoreCurrentAnswer; getState reads it to tell
	 * that a hint is being shown.
	 */
	private Vector<DestinationPointNode> savedDestinationsConnected;

	public SourcePointNode(Node parent, double x, double y, double w, double h,
			String id, Vector<String> destIds, String groupId)
			throws IllegalArgumentException {
		super(parent, id, x, y, w, h);
		this.groupId = groupId;
		this.destIds = destIds;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setCorrectId(String correctId) {
		this.correctId = correctId;
	}

	@Override
	public void clean() {

		destinationsConnected.clear();
		destIds.clear();
		if (correct != null) {
			correct.clean();
			correct = null;
		}

	}

	@Override
	public String getCorrectId() {
		return correctId;
	}

	public Vector<DestinationPointNode> getDestinationsConnected() {
		return destinationsConnected;
	}

	public void addDestination(DestinationPointNode dpn) {
		if (!destinationsConnected.contains(dpn))
			destinationsConnected.add(dpn);
	}

	/**
	 * True only when the counts match and every expected id is found among the connected nodes.
	 * Example: destIds [a, b] with connections [b, a] passes, while connections [a, c] have the
	 * right count but fail when b is not found.
	 */
	public boolean isAnswerCorrect() {
		boolean result = false;
		if (destinationsConnected.size() == destIds.size()) {
			for (String d : destIds) {
				boolean exists = false;
				Utils.log("SPN:isAnswerCorrect d:" + d);
				for (DestinationPointNode dp : destinationsConnected) {
					if (dp.getId().compareTo(d) == 0) {
						log("exists!");
						exists = true;
						break;
					}
				}
				if (!exists) {
					Utils.log("SPN:isAnswerCorrect d:" + d + " doesntexist");
					return result;
				}
			}
			result = true;
		} else {
			Utils.log("SPN:isAnswerCorrect false:" + destinationsConnected.size()
					+ "  " + destIds.size());

		}
		return result;
	}

	@Override
	public boolean check() {

		boolean ret = isAnswerCorrect();
		if (ret) {
			lock();
			if (correct != null) {
				correct.setCorrect();
			}
		} else {
			if (correct != null)
				correct.setError();
		}

		return ret;
	}

	@Override
	public void toggleAnswer() {
		// answered is set only by showAnswer and cleared by reset, so this flips between the
		// expected answer and no connections; any saved user answer is not brought back here.
		if (answered)
			reset();
		else
			showAnswer();

	}

	@Override
	public void reset() {
		if (correct != null)
			correct.reset();
		destinationsConnected.clear();
		answered = false;
		unlock();
	}

	@Override
	public void showAnswer() {
		answered = true;
		if (correct != null)
			correct.reset();
		destinationsConnected.clear();
		for (String s : destIds) {
			destinationsConnected.add(getDestinationPointNode(s));
		}

	}

	/**
	 * Climbs the parent chain to the root and searches the whole tree from there, so destinations
	 * anywhere in the task are found; the result is null when no node matches.
	 */
	public DestinationPointNode getDestinationPointNode(String id) {
		Node node = this;
		log("SourcePointNode getDestinationPointNodes() searching root "
				+ node.getId());
		while (node.getParent() != null) {
			node = node.getParent();
			log("SourcePointNode getDestinationPointNodes() searching root "
					+ node.getId());
		}

		return getDestinationPointNode(node, id);

	}

	// depth-first search for the destination point with the given id
	private DestinationPointNode getDestinationPointNode(Node node, String id) {
		// Pre-order: the node itself is tested before its children, and the first match in child
		// order wins.
		if ((node instanceof DestinationPointNode)
				&& (node.getId().compareTo(id) == 0)) {

			return (DestinationPointNode) node;

		} else {
			for (Node n : node.getChildren()) {
				DestinationPointNode dpn = getDestinationPointNode(n, id);
				if (dpn != null)
					return dpn;
			}
		}

		return null;

	}

	@Override
	public void setCorrect(Correct c) {
		correct = c;

	}

	@Override
	public void storeCurrentAnswer() {

		// Copies the elements into a new vector, so clearing destinationsConnected later leaves
		// the saved answer intact.
		savedDestinationsConnected = new Vector<DestinationPointNode>();
		for (DestinationPointNode d : destinationsConnected)
			savedDestinationsConnected.add(d);

	}

	@Override
	public void restoreCurrentAnswer() {

		destinationsConnected.clear();
		for (DestinationPointNode d : savedDestinationsConnected)
			destinationsConnected.add(d);
		// Dropping the saved vector makes getState report normal or checked again instead of hint.
		savedDestinationsConnected.clear();
		savedDestinationsConnected = null;

	}

	@Override
	public boolean isAnswerVisible() {

		return answered;
	}

	@Override
	public void lock() {
		locked = true;

	}

	@Override
	public void unlock() {
		locked = false;

	}

	@Override
	public boolean isLocked() {
		return locked;
	}

	@Override
	public NodeStateBean getState() {

		Utils.log("SourcePointNode: getState(): start");
		// Ids are joined with a trailing ';', e.g. connections d1 and d2 give "d1;d2;"; while a
		// hint is shown the saved user answer is written, not the displayed expected one.
		String stateString = "";
		if (savedDestinationsConnected != null) {
			for (DestinationPointNode dpn : savedDestinationsConnected) {
				stateString += dpn.getId() + ";";
			}
		} else {
			for (DestinationPointNode dpn : destinationsConnected) {
				stateString += dpn.getId() + ";";
			}
		}
		// Locked takes precedence over a shown hint; neither gives normal.
		NodeStateBean.State s = NodeStateBean.State.normal;
		if (isLocked())
			s = NodeStateBean.State.checked;
		else if (savedDestinationsConnected != null)
			s = NodeStateBean.State.hint;

		NodeStateBean nsb = new NodeStateBean(getId(), stateString, s);
		Utils.log("SourcePointNode: getState(): end: " + nsb);
		return nsb;
	}

	@Override
	public void setState(NodeStateBean nsb) {
		Utils.log("SourcePointNode: setState(): start " + nsb);
		String value = nsb.getValue();
		// StringTokenizer skips empty tokens, so the trailing ';' and an empty value add nothing.
		StringTokenizer st = new StringTokenizer(value, ";");
		while (st.hasMoreElements()) {
			String connectedDestId = st.nextToken();
			// Resolved nodes are appended to whatever connections already exist.
			destinationsConnected.add(getDestinationPointNode(connectedDestId));
		}

		// checked re-runs check so the node locks again and the indicator is set; hint stores the
		// restored connections as the user answer and then displays the expected ones, rebuilding
		// what getState saw.
		if (nsb.getState() == NodeStateBean.State.checked) {
			check();
		} else if (nsb.getState() == NodeStateBean.State.hint) {
			storeCurrentAnswer();
			showAnswer();
		}
		Utils.log("SourcePointNode: setState(): end");

	}
}
