/**
 * Keeps NoteGroup entries for a subclass that renders and draws itself: newEntry creates the
 * current entry, copyState attaches duplicated GridNodes to it, and pushCurrent resets it and
 * pushes it onto the active stack. removeById moves an entry to the free list, where cullExpired
 * clears and drops those whose update returns false. copyState and pushCurrent need newEntry to be
 * called first.
 */
abstract public class Stage {
	abstract void render(Canvas dest);

	abstract void draw(Canvas dest);

	Stage parent = null;
	NoteGroup current, activeList, freeList;

	{ // Start with empty lists
		current = null;
		activeList = freeList = null;
	}

	Stage() {
	}

	void releaseAll() {
		NoteGroup next;
		if (current != null) {
			current.clearNotes();
			current = null;
		}
		while (activeList != null) {
			next = activeList.next;
			activeList.clearNotes();
			activeList = next;
		}
		while (freeList != null) {
			next = freeList.next;
			freeList.clearNotes();
			freeList = next;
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

	void removeById(short kind) {
		NoteGroup previous, entry;
		previous = null;
		for (entry = activeList; entry != null; entry = entry.next) {
			if (entry.kind == kind) {
				if (previous != null) {
					previous.next = entry.next;
				} else {
					activeList = activeList.next;
				}
				entry.next = freeList;
				freeList = entry;
				break;
			} else {
				previous = entry;
			}
		}
	}

	NoteGroup takeById(short kind) {
		NoteGroup previous, entry;
		previous = null;
		for (entry = activeList; entry != null; entry = entry.next) {
			if (entry.kind == kind) {
				if (previous != null) {
					previous.next = entry.next;
				} else {
					activeList = activeList.next;
				}
				// The entry is unlinked but not put on the free list, and its next still refers
				// into the active stack.
				return entry;
			} else {
				previous = entry;
			}
		}
		return null;
	}

	void cullExpired(float dt) {
		NoteGroup previous, entry, expired;
		previous = null;
		entry = freeList;
		while (entry != null) {
			if (entry.update(dt) == true) {
				previous = entry;
				entry = entry.next;
			} else {
				if (previous != null) {
					expired = entry;
					previous.next = entry.next;
					entry = entry.next;
					expired.clearNotes();
				} else {
					expired = entry;
					freeList = entry.next;
					entry = freeList;
					expired.clearNotes();
				}
			}
		}
	}
}
