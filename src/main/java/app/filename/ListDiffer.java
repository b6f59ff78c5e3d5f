/*
 * Keeps a list of items with unique keys in step with a newer list and reports each edit through
 * the abstract callbacks removeRange, changeRange, insertRange and moveRange. indexByKey maps each
 * key from the subclass's keyOf to its current position and is the state every step relies on.
 * updateItems first removes runs of items missing from the new list and replaces unequal ones
 * (applyEdits). It then inserts new items and moves kept ones into the new order (syncWith).
 * itemsEqual decides what counts as changed.
 */
package app.filename;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public abstract class ListDiffer {
	private final List items;
	/**
	 * Maps a key to its item's current position in items and is updated on each removal, insert
	 * and move.
	 */
	private final HashMap indexByKey = new HashMap();

	public ListDiffer(final List items) {
		if (items == null) {
			this.items = new ArrayList();
		} else {
			this.items = items;
		}
		// A later item whose key was already seen is removed in place, so the first occurrence
		// wins and keys stay unique.
		for (int i = 0; i < this.items.size(); ) {
			final Object key = keyOf(this.items.get(i));
			Object originalIndex = indexByKey.get(key);
			if (originalIndex == null) {
				indexByKey.put(key, i);
				i++;
			} else {
				items.remove(i);
			}
		}
	}

	public abstract void insertRange(int start, int count);

	public abstract void moveRange(int fromPosition, int toPosition);

	public abstract void changeRange(int start, int count);

	public abstract void removeRange(int start, int count);

	/**
	 * Bounds of the open run of consecutive items whose keys are absent from the new list, or -1
	 * when no run is open.
	 */
	private int newRunStart = -1;
	private int newRunEnd = -1;
	/**
	 * Bounds of the open run of consecutive kept items whose new value differs.
	 */
	private int changedRunStart = -1;
	private int changedRunEnd = -1;

	public Object getItem(int index) {
		return items.get(index);
	}

	public int getSize() {
		return items.size();
	}

	// Reports every item as changed.
	public void clear() {
		changeRange(0, items.size());
	}

	public boolean itemsEqual(final Object oldItem, final Object newItem) {
		return oldItem.equals(newItem);
	}

	public abstract Object keyOf(Object item);

	// Reports the item with the same key as changed.
	public void refreshItem(Object item) {
		Object key = keyOf(item);
		if (key != null) {
			// An unknown or null key reports nothing.
			Integer originalIndex = (Integer) indexByKey.get(key);
			if (originalIndex != null) {
				changeRange(originalIndex, 1);
			}
		}
	}

	/**
	 * Deduplicates newItems in place as the constructor does, then edits items and reports each
	 * step. With testInternalState it also returns whether items and indexByKey now match newItems
	 * and its key positions.
	 */
	public boolean updateItems(final List newItems, final boolean testInternalState) {
		final HashMap newItemIndexMap = new HashMap();
		for (int i = 0; i < newItems.size(); ) {
			final Object key = keyOf(newItems.get(i));
			final Object originalIndex = newItemIndexMap.get(key);
			if (originalIndex == null) {
				newItemIndexMap.put(key, i);
				i++;
			} else {
				newItems.remove(i);
			}
		}
		applyEdits(newItems, newItemIndexMap);
		syncWith(newItems);
		if (!testInternalState) {
			return true;
		}
		return sameContents(newItems, newItemIndexMap);
	}

	private void applyEdits(final List newItems, final HashMap newItemIndexMap) {
		newRunStart = -1;
		changedRunStart = -1;
		// removeNewRun() moves index back to the start of the removed run
		for (index = 0; index < items.size(); index++) {
			final Object item = items.get(index);
			final Integer originalIndex = (Integer) newItemIndexMap.get(keyOf(item));
			if (originalIndex == null) {
				if (newRunStart == -1) {
					newRunStart = index;
					newRunEnd = index;
				} else if (index == newRunEnd + 1) {
					newRunEnd = index;
				} else {
					removeNewRun();
				}
			} else {
				if (newRunStart != -1) {
					removeNewRun();
				}
				if (!itemsEqual(item, newItems.get(originalIndex))) {
					if (changedRunStart == -1) {
						changedRunStart = index;
						changedRunEnd = index;
					} else if (index == changedRunEnd + 1) {
						changedRunEnd = index;
					} else {
						updateChangedRun(newItems, newItemIndexMap);
					}
				} else if (changedRunStart != -1) {
					updateChangedRun(newItems, newItemIndexMap);
				}
			}
		}
		if (newRunStart != -1) {
			removeNewRun();
		}
		if (changedRunStart != -1) {
			updateChangedRun(newItems, newItemIndexMap);
		}
	}

	/**
	 * Removes the run one item at a time at newRunStart, drops each key and reports a single
	 * removeRange, so run 2..4 gives removeRange(2, 3). index is then reset to newRunStart, where
	 * the current item has shifted.
	 */
	private void removeNewRun() {
		for (int i = newRunEnd; i >= newRunStart; i--) {
			Object key = keyOf(items.get(newRunStart));
			indexByKey.remove(key);
			items.remove(newRunStart);
		}
		removeRange(newRunStart, newRunEnd - newRunStart + 1);
		index = newRunStart;
		newRunStart = -1;
	}

	/**
	 * Position examined by applyEdits; it is a field so that removeNewRun can rewind it.
	 */
	private int index;

	/**
	 * Replaces each item in the run with the new-list item of the same key and reports one
	 * changeRange for the whole run.
	 */
	private void updateChangedRun(final List newItems, final HashMap newItemIndexMap) {
		for (int j = changedRunStart; j <= changedRunEnd; j++) {
			final Integer originalIndex = (Integer) newItemIndexMap.get(keyOf(items.get(j)));
			if (originalIndex != null) {
				items.set(j, newItems.get(originalIndex));
			}
		}
		changeRange(changedRunStart, changedRunEnd - changedRunStart + 1);
		changedRunStart = -1;
	}

	private int gapStart = -1;
	private int gapEnd = -1;

	/**
	 * After applyEdits, items holds only keys that also occur in newItems. Walking newItems in
	 * order, absent keys collect in a gap that is inserted before the next kept item, and a kept
	 * item found elsewhere is moved to newIndex. Example: items [A, C] and new [B, A, C] insert B
	 * at 0, after which A and C already sit at 1 and 2.
	 */
	private void syncWith(final List newItems) {
		indexByKey.clear();
		for (int i = 0; i < items.size(); i++) {
			indexByKey.put(keyOf(items.get(i)), i);
		}
		gapStart = -1;

		for (int newIndex = 0; newIndex < newItems.size(); newIndex++) {
			final Object item = newItems.get(newIndex);
			Integer originalIndex = (Integer) indexByKey.get(keyOf(item));
			if (originalIndex == null) {
				if (gapStart == -1) {
					gapStart = newIndex;
					gapEnd = newIndex;
				} else if (newIndex == gapEnd + 1) {
					gapEnd = newIndex;
				} else {
					insertGap(newItems);
				}
			} else {
				if (gapStart != -1) {
					// Inserting the gap shifts the found item right by the gap length: with a gap
					// of 0..1, an item at 0 ends up at 2.
					int nextOriginalIndex = originalIndex + (gapEnd - gapStart + 1);
					insertGap(newItems);
					originalIndex = nextOriginalIndex;
				}
				if (originalIndex != newIndex) {
					moveItem(originalIndex, newIndex);
				}
			}
		}
		if (gapStart != -1) {
			insertGap(newItems);
		}
	}

	private void insertGap(final List newItems) {
		for (int i = gapStart; i <= gapEnd; i++) {
			final Object item = newItems.get(i);
			items.add(i, item);
			indexByKey.put(keyOf(item), i);
		}
		for (int i = gapEnd + 1; i < items.size(); i++) {
			indexByKey.put(keyOf(items.get(i)), i);
		}
		insertRange(gapStart, gapEnd - gapStart + 1);
		gapStart = -1;
	}

	/**
	 * The keys of the items between newIndex and originalIndex shift up by one before the list
	 * changes. Example: [A, B] with B moved from 1 to 0 sets B to 0 and A to 1, then reports
	 * moveRange(1, 0).
	 */
	private void moveItem(final int originalIndex, final int newIndex) {
		indexByKey.put(keyOf(items.get(originalIndex)), newIndex);
		for (int i = newIndex; i < originalIndex; i++) {
			indexByKey.put(keyOf(items.get(i)), i + 1);
		}
		if (newIndex == items.size()) {
			items.add(items.remove(originalIndex));
		} else {
			items.add(newIndex, items.remove(originalIndex));
		}
		moveRange(originalIndex, newIndex);
	}

	/**
	 * Checks equal sizes, pairwise itemsEqual, and that both key maps hold the same keys at the
	 * same positions.
	 */
	private boolean sameContents(final List newItems, final HashMap newItemIndexMap) {
		if (items.size() != newItems.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!itemsEqual(items.get(i), newItems.get(i))) {
				return false;
			}
		}
		if (indexByKey.size() != newItemIndexMap.size()) {
			return false;
		}
		for (final Object key : indexByKey.keySet()) {
			if (!Objects.equals(indexByKey.get(key), newItemIndexMap.get(key))) {
				return false;
			}
		}
		for (final Object key : newItemIndexMap.keySet()) {
			if (!Objects.equals(indexByKey.get(key), newItemIndexMap.get(key))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Passes items itself as the new list, so every key is found and nothing is removed, inserted
	 * or moved. Change ranges appear only where itemsEqual of an item with itself is false.
	 */
	public boolean refresh(final boolean testInternalState) {
		return updateItems(items, testInternalState);
	}

	public List getItems() {
		return items;
	}

}
