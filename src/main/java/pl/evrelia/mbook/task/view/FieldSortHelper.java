/*
 * Reorders nodes in place into reading order. It repeatedly sorts the remaining nodes by a
 * vertical key and takes the smallest as the start of a row. Following nodes whose key is within 9
 * of that start join the row, because integer division by 10 truncates toward zero. Each row is
 * then ordered by horizontal centre and appended. For example, keys 100, 105 and 112 give the row
 * {100, 105}, and 112 starts the next row.
 */
package pl.evrelia.mbook.task.view;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import pl.evrelia.mbook.task.node.VisualNode;

public class FieldSortHelper<T extends VisualNode> {
	public void sortFields(Vector<T> input) {
		Vector<T> result = new Vector<T>();
		Comparator heightComparator = new MyHeightComparator();
		Comparator widthComparator = new MyWidthComparator();
		while (input.size() > 0) {
			Collections.sort(input, heightComparator);
			Vector<T> line = new Vector<T>();
			T lineStart = input.remove(0);
			line.add(lineStart);
			Utils.log("new line" );
			while (input.size() > 0 && heightComparator.compare(lineStart, input.firstElement()) / MyHeightComparator.DIVIDER == 0) {
				line.add(input.remove(0));
				Utils.log("element" );
			}
			Collections.sort(line, widthComparator);
			for (T m : line)
				result.add(m);

		}
		// The input vector is refilled with the result, so callers keep their own reference.
		input.removeAllElements();
		for (T t : result)
			input.add(t);
	}

	class MyHeightComparator implements Comparator<VisualNode> {
		private static final int DIVIDER = 10;

		@Override
		public int compare(VisualNode o1, VisualNode o2) {
			// The vertical key is (y + h) / 2 truncated to int.
			int centerAY = (int) ((o1.getY() + o1.getH()) / 2);
			int centerBY = (int) ((o2.getY() + o2.getH()) / 2);
			// exact, so the sort is consistent; sortFields puts values less than DIVIDER apart on
			// one line
			return centerAY - centerBY;
		}
	}

	class MyWidthComparator implements Comparator<VisualNode> {
		@Override
		public int compare(VisualNode o1, VisualNode o2) {
			int centerAX = (int) (o1.getX() + o1.getW() / 2);
			int centerBX = (int) (o2.getX() + o2.getW() / 2);
			return centerAX - centerBX;
		}
	}
}
