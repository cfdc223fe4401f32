package pl.evrelia.mbook.task.view;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import pl.evrelia.mbook.task.node.VisualNode;

/**
 * Sorts in place into reading order: rows top to bottom, then left to right within each row.
 */
public class FieldSortHelper<T extends VisualNode> {
	public void sortFields(Vector<T> input) {
		Vector<T> r = input;
		Vector<T> result = new Vector<T>();
		Comparator mhc = new MyHeightComparator();
		Comparator mwc = new MyWidthComparator();
		while (r.size() > 0) {
			Collections.sort(r, mhc);
			Vector<T> line = new Vector<T>();
			T mrc = r.remove(0);
			line.add(mrc);
			Utils.log("new line" );
			// A row takes every element whose (Y+H)/2 value is within the same truncated tenth of
			// the first one. E.g. 105 and 114 share a row (9/10=0), but 105 and 115 do not.
			while (r.size() > 0 && mhc.compare(mrc, r.firstElement()) / MyHeightComparator.DIVIDER == 0) {
				line.add(r.remove(0));
				Utils.log("element" );
			}
			Collections.sort(line, mwc);
			for (Object m : line)
				result.add((T) m);

		}
		// The input is refilled in place, so holders of the vector see the new order.
		input.removeAllElements();
		for (Object t : result)
			input.add((T) t);
	}

	class MyHeightComparator implements Comparator<VisualNode> {
		private static final int DIVIDER = 10;

		@Override
		public int compare(VisualNode o1, VisualNode o2) {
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
