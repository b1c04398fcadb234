/**
 * Keeps Visitor entries for a subclass that renders and updates itself: newEntry creates the
 * current entry, copyState attaches duplicated GridNodes to it, and pushCurrent resets it and
 * pushes it onto the active stack. removeById moves an entry to the free list, where cullExpired
 * clears and drops those whose update returns false. copyState and pushCurrent need newEntry to be
 * called first.
 */
abstract public class Stage {
	abstract void render(Canvas dest);

	abstract void update(Canvas dest);

	Stage parent = null;
	NoteGroup current, activeList, freeList;

	{ // Start with empty lists
		current = null;
		activeList = freeList = null;
	}

	Stage() {
	}

	void releaseAll() {
		NoteGroup farm;
		if (current != null) {
			current.clearNotes();
			current = null;
		}
		while (activeList != null) {
			farm = activeList.next;
			activeList.clearNotes();
			activeList = farm;
		}
		while (freeList != null) {
			farm = freeList.next;
			freeList.clearNotes();
			freeList = farm;
		}
	}

	NoteGroup newEntry(short kind) {
		current = new NoteGroup(kind);
		return current;
	}

	void copyState(GridNode node) {
		GridNode view = node.duplicate(true);
		current.addNote(view);
		// The original node is pointed at its copy, which the current entry now holds as well.
		node.copy = view;
	}

	void pushCurrent() {
		// Press current item onto the stack
		current.reset();
		current.next = activeList;
		activeList = current;
		current = null;
	}

	void removeById(short x) {
		NoteGroup hold, farm;
		hold = null;
		for (farm = activeList; farm != null; farm = farm.next) {
			if (farm.kind == x) {
				if (hold != null) {
					hold.next = farm.next;
				} else {
					activeList = activeList.next;
				}
				farm.next = freeList;
				freeList = farm;
				break;
			} else {
				hold = farm;
			}
		}
	}

	NoteGroup takeById(short kind) {
		NoteGroup hold, farm;
		hold = null;
		for (farm = activeList; farm != null; farm = farm.next) {
			if (farm.kind == kind) {
				if (hold != null) {
					hold.next = farm.next;
				} else {
					activeList = activeList.next;
				}
				// The entry is unlinked but not put on the free list, and its next still refers
				// into the active stack.
				return farm;
			} else {
				hold = farm;
			}
		}
		return null;
	}

	void cullExpired(float dt) {
		NoteGroup hold, farm, t;
		hold = null;
		farm = freeList;
		while (farm != null) {
			if (farm.update(dt) == true) {
				hold = farm;
				farm = farm.next;
			} else {
				if (hold != null) {
					t = farm;
					hold.next = farm.next;
					farm = farm.next;
					t.clearNotes();
				} else {
					t = farm;
					freeList = farm.next;
					farm = freeList;
					t.clearNotes();
				}
			}
		}
	}
}
