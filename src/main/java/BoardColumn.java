/**
 * Keeps a falling stack of GridNode blocks as a doubly linked list running from head (lowest
 * gridPos) through left links to tail, with right links pointing back. layout applies gravity so
 * that each node rests one unit above the one before it, merges blocks delivered by its Lane, sways
 * and shakes the stack, removes dead nodes, and collapses everything once heat reaches 10. insert,
 * absorb and remove keep head, tail and count consistent.
 */
public class BoardColumn {
	/**
	 * Stack size at which heat starts to build; a quarter of it, 3, is the count above which
	 * pressure builds.
	 */
	static int capacity = 12;

	static GridNode firstNodeCache = null;
	static GridNode secondNodeCache = null;
	static GridNode thirdNodeCache = null;

	static BoardColumn touchedColumn = null;
	static ColumnGroup lastOwner = null;

	boolean enabled;
	boolean started;

	float offsetX = 0f;
	float offsetY = 0f;
	float offsetZ = 0f;
	float pendingDelta;

	float originX = 0f;
	float originY = 0f;
	float scale = 1f;
	float acceleration = 0.5f;

	int count = 0;
	GridNode head = null;
	GridNode tail = null;
	ColumnGroup host = null;
	BoardColumn previous = null;
	BoardColumn next = null;

	float width;
	float height;

	float pressure = 0f;
	float phase = 0f;
	float drift = 0f;
	float heat = 0f;

	Countdown effect = null;
	Lane lane = null;
	boolean frozen = false;

	void onTick() {}

	static void resetStatics() {
		thirdNodeCache = null;
		secondNodeCache = null;
		firstNodeCache = null;
		touchedColumn = null;
		lastOwner = null;
	}

	BoardColumn() {
		this.enabled = true;
		this.started = true;
		width = 72f;
		height = 36f;
		this.phase = AppletState.nextFloatUpTo(2f * 3.1415927f);
	}

	void clear() {
		while (this.head != null) {
			// Walks from head to tail by left, releasing each node; setLane also resets the old
			// lane.
			GridNode next = this.head.left;
			this.head.release();
			this.head = next;
		}

		this.tail = null;
		this.count = 0;
		this.setEffect((Countdown) null);
		this.setLane((Lane) null);
	}

	boolean layout(float delta, boolean tickGame) {
		if (GameMode.stopped) {
			tickGame = false;
		}

		// pendingDelta is the floor for the head node and stays 0 unless the lane is still
		// travelling.
		this.pendingDelta = 0f;

		GridNode gridNode;
		NoteGroup group;
		if (tickGame) {
			if (this.lane != null) {
				this.lane.baseX = this.originX;
				this.lane.baseY = this.originY + this.lane.minGap;
				float oldTravel = this.lane.travel;
				boolean oldActive = this.lane.active;
				if (this.lane.update(delta)) {
					// When the lane finishes, its backBlocks list is placed in front of head: the
					// walk finds its last node and points every node at this board, then the
					// source list is emptied so that no node is owned twice.
					gridNode = null;

					for(GridNode node = this.lane.backBlocks.head; node != null; node = node.left) {
						node.board = this;
						gridNode = node;
					}

					gridNode.left = this.head;
					if (this.head != null) {
						this.head.right = gridNode;

					} else {
						this.tail = gridNode;
					}

					this.head = this.lane.backBlocks.head;
					this.count += this.lane.backBlocks.count;
					this.lane.backBlocks.tail = null;
					this.lane.backBlocks.head = null;
					this.lane.backBlocks.count = 0;

				} else if (this.lane.travel < this.lane.backBlocks.count) {
					// A lane that has just gone inactive gets a fresh default sprite at its front.
					if (oldActive && !this.lane.active) {
						this.lane.addToFront(this.host.game.createDefaultSprite());
					}

					this.pendingDelta = this.lane.travel;
				}
			}

			if (this.effect != null) {
				this.effect.tick(delta);
			}
		}

		float extraHeat = 0f;
		// With capacity 12 and count 5, extraHeat is 2, and pressure moves 10% of the way toward
		// it each step.
		if (this.count > capacity >> 2) {
			extraHeat = (this.count - (capacity >> 2)) * 1f;
		}

		this.pressure = this.pressure * 0.9f + extraHeat * 0.1f;
		// Sway slows as the stack grows: count 4 gives spin 11, so phase gains 0.055 per step, and
		// a count of 48 or more stops it.
		float spin = capacity - this.count * 0.25f;
		if (spin < 0f) {
			spin = 0f;
		}

		this.phase += spin * 0.005f;
		float cosPhase = Util.cos(this.phase);
		gridNode = this.head;

		GridNode last = null;
		GridNode lastLanded = null;

		while (gridNode != null) {
			float speed = gridNode.speed;
			// Each node's floor is one unit above the node before it, or pendingDelta for the
			// head.
			float prevLimit = this.pendingDelta;
			float prevSpeed = 0f;
			if (last != null) {
				prevSpeed = last.speed;
				prevLimit = last.gridPos + 1f;
			}

			boolean hitBottom = false;
			// A node that starts above its floor, with its support at rest or with no support,
			// counts as landing if it reaches the floor this step.
			if (gridNode.gridPos > prevLimit) {
				if (last != null) {
					if (last.speed == 0f) {
						hitBottom = true;
					}

				} else {
					hitBottom = true;
				}
			}

			if (!GameMode.stopped) {
				gridNode.speed += this.acceleration * delta;
				gridNode.gridPos -= gridNode.speed * delta * 60f;
			}

			if (gridNode.gridPos < prevLimit) {
				gridNode.gridPos = prevLimit;
				if (hitBottom) {
					SoundLibrary.playSound(SoundLibrary.wood);
					// When several nodes land on one another together, only the lowest of them
					// spawns sparks.
					if (!this.frozen && (lastLanded == null || lastLanded != last)) {
						float effectX = gridNode.worldX + gridNode.offsetX;
						float effectY = this.originY - prevLimit * GridNode.tileHeight + gridNode.offsetY + gridNode.itemDef.uv.bottom * GridNode.tileHeight * 1.5f;
						SpecialEffects.spawnSparkBurst(effectX, effectY, 1f, 1f);
					}

					lastLanded = gridNode;
				}

				// A landed node takes its support's speed, which is 0 for the head.
				gridNode.speed = prevSpeed;
			}

			// linked blocks drag the block on top of them along
			for (GridNode linked = gridNode; linked != null && linked.copy == null && (linked.flags & 1) != 0; linked = linked.left) {
				// Dereferences linked.left, so flag 1 must only be set on a node that has a left
				// neighbour.
				if (linked.left.gridPos < linked.gridPos + 1f) {
					linked.left.gridPos = linked.gridPos + 1f;
					linked.left.speed = linked.speed;
				}
			}

			gridNode.worldX = this.originX + this.scale * gridNode.offsetX;
			gridNode.worldY = this.originY - this.scale * (gridNode.gridPos * GridNode.tileHeight - gridNode.offsetY);
			// Sway grows with the square of height: gridPos 6 with capacity 12 gives an offset of
			// 0.25 * cos(phase) * pressure.
			float width = gridNode.gridPos / capacity;
			if (width > 1f) {
				width = 1f;
			}

			gridNode.worldX += this.scale * (width * width * cosPhase * this.pressure);
			if (this.count >= capacity) {
				// A full stack shakes by up to 5 pixels per axis as heat approaches 10.
				float heat = this.heat / 10f;
				if (heat > 0f) {
					gridNode.worldX += (-1f + AppletState.nextFloatUpTo(2f)) * 5f * heat;
					gridNode.worldY += (-1f + AppletState.nextFloatUpTo(2f)) * 5f * heat;
				}
			}

			boolean alive = gridNode.step(delta);
			// fuse: when it runs out, the node bursts, activates its item, sets fuse to 1 and
			// dies.
			if (alive && gridNode.fuse > 0f) {
				gridNode.fuse -= delta;
				if (gridNode.fuse <= 0f) {
					Effect effect = new PopEffect(gridNode.worldX, gridNode.worldY - 15f, 74f, 510f, 32f, 32f);
					effect.delay = 0.25f;
					EffectLayers.addEffect(effect, 6, true);
					gridNode.itemDef.activate();
					Context.soundPlayer.play();
					gridNode.fuse = 1f;
					SoundLibrary.playSound(SoundLibrary.boom);
					gridNode.clearFlags(15);
					gridNode.drawIcon(0f);
					alive = false;
				}
			}

			if (!alive) {
				if (gridNode.widgetId != 0 && gridNode.itemDef.isHead()) {
					// A node that burst skips onSpriteRemoved because its fuse was just set to 1;
					// the callback discards the slot unless the game accepts the sprite.
					if (gridNode.widgetId != 0 && gridNode.fuse <= 0f) {
						this.host.game.onSpriteRemoved(gridNode.itemDef.sheet.id, gridNode);
					}

					boolean add = true;
					if (this.host != null && this.host.game != null) {
						add = !this.host.game.addSprite(gridNode.itemDef.sheet.id, gridNode);
					}

					if (add && gridNode.callback != null) {
						gridNode.callback.removeById(gridNode.slot);

					} else if (gridNode.callback != null) {
						group = gridNode.callback.takeById(gridNode.slot);
						this.host.game.releaseGroup(group);
					}
				}

				// Unlinking keeps last unchanged and resumes at its new left neighbour, so no node
				// is skipped.
				if (last != null) {
					last.left = gridNode.left;
					if (gridNode.left != null) {
						gridNode.left.right = last;

					} else {
						this.tail = last;
					}

					gridNode.release();
					gridNode = last.left;

				} else {
					this.head = gridNode.left;
					if (this.head != null) {
						this.head.right = null;

					} else {
						this.tail = null;
					}

					gridNode.release();
					gridNode = this.head;
				}

				--this.count;
				continue;
			}

			last = gridNode;
			gridNode = gridNode.left;
		}

		if (GameMode.stopped) {
			return true;
		}

		// heat builds up while the board is full and collapses the stack at 10
		if (!this.frozen) {
			// A full stack gains 1 heat per unit of delta, up to 10; otherwise heat falls by 2 per
			// unit, and a frozen board stays at 0.
			if (this.count < capacity) {
				this.heat -= 2f * delta;
				if (this.heat < 0f) {
					this.heat = 0f;
				}
			} else {
				this.heat += delta;
				if (this.heat > 10f) {
					this.heat = 10f;
				}
			}
		} else {
			this.heat = 0f;
		}

		// After the game has ended, heat is held at 9.9 so the stack never collapses.
		if (this.heat >= 10f && GameMode.isEnded()) {
			this.heat = 9.9f;
		}

		if (this.heat >= 10f) {
			// Collapse removes nodes head first, each with an icon delay of half a falling
			// fraction: with 4 nodes the delays are 0.5, 0.375, 0.25 and 0.125.
			float delay = 1f;
			float delta2 = 1f / this.count;

			for(gridNode = this.head; gridNode != null; gridNode = this.head) {
				gridNode.drawIcon(delay * 0.5f);
				remove(gridNode, true);
				gridNode.release();
				delay -= delta2;
			}
		}

		return this.heat < 10f;
	}

	void drawBackground(Canvas canvas) {
		for(GridNode node = this.head; node != null; node = node.left) {
			node.render(canvas, 0f, 0f, this.scale);
		}
	}

	void draw(Canvas canvas) {
		if (this.lane != null) {
			this.lane.draw(canvas);
		}

		for(GridNode node = this.head; node != null; node = node.left) {
			node.renderSimple(canvas, 0f, 0f, this.scale);
		}
	}

	/**
	 * Searches from tail toward head, so the highest matching node wins. The bounds fields are
	 * offsets from the world position scaled by scale, and a negative x matches on y alone.
	 */
	GridNode findNodeAt(float x, float y) {
		for(GridNode node = this.tail; node != null; node = node.right) {
			float minX = node.worldX + node.bounds.x * this.scale;
			float minY = node.worldY + node.bounds.y * this.scale;
			float maxX = node.worldX + node.bounds.width * this.scale;
			float maxY = node.worldY + node.bounds.height * this.scale;
			if (y >= minY && y <= maxY) {
				if (x < 0f || x >= 0f && x >= minX && x <= maxX) {
					return node;
				}
			}
		}

		return null;
	}

	GridNode findNodeAtTime(float time) {
		for(GridNode node = this.tail; node != null; node = node.right) {
			// Each node owns the half-open slot [gridPos, gridPos + 1).
			if (time >= node.gridPos && time < node.gridPos + 1f) {
				return node;
			}
		}

		return null;
	}

	/**
	 * Returns where the chain reached by left from block would fit. start is kept if it lies above
	 * the previous node's top with room below the next node; otherwise it is raised to the top of
	 * a node that has a large enough gap after it, or to just above the last node. Example: nodes
	 * at 0 and 5, length 2 and start 0.5 give 1.
	 */
	float findFreeStart(GridNode block, float start) {
		int length = 1;

		for(GridNode node = block; node.left != null; node = node.left) {
			++length;
		}

		float needed = length;
		float cursor = 0f;
		if (this.head != null) {
			for(GridNode base = this.head; base != null; base = base.left) {
				float blockX = base.gridPos;
				if (start > cursor && start + needed <= blockX) {
					break;
				}

				if (start + needed <= blockX && blockX - cursor >= needed) {
					start = cursor;
					break;
				}

				cursor = base.gridPos + 1f;
			}
		}

		if (cursor > start) {
			start = cursor;
		}

		return start;
	}

	/**
	 * Uses the same gap search as findFreeStart but remembers anchor, the node the chain will
	 * follow; when start must be raised, velocity becomes half the anchor's speed. Nodes get
	 * consecutive positions from start, or, if relative, start is added to their own gridPos.
	 */
	void insert(GridNode block, float start, float velocity, boolean relative) {
		int length = 1;

		GridNode last;
		for(last = block; last.left != null; last = last.left) {
			++length;
		}

		float needed = length;
		float cursor = 0f;
		GridNode anchor = null;
		if (this.head != null) {
			for(GridNode base = this.head; base != null; base = base.left) {
				float blockX = base.gridPos;
				if (start > cursor && start + needed <= blockX) {
					break;
				}

				if (start + needed <= blockX && blockX - cursor >= needed) {
					start = cursor;
					break;
				}

				cursor = base.gridPos + 1f;
				anchor = base;
			}
		}

		if (cursor > start) {
			start = cursor;
			if (anchor != null) {
				velocity = anchor.speed * 0.5f;
			}
		}

		for(GridNode node = block; node != null; node = node.left) {
			node.board = this;
			if (!relative) {
				node.gridPos = start;
				start += 1f;

			} else {
				node.gridPos += start;
			}

			node.speed = velocity;
		}

		// The chain is spliced in after anchor, toward tail; with no anchor it becomes the new
		// head.
		if (anchor != null) {
			if (anchor.left != null) {
				GridNode left = anchor.left;
				block.right = anchor;
				anchor.left = block;
				last.left = left;
				left.right = last;

			} else {
				anchor.left = block;
				block.right = anchor;
				this.tail = last;
			}

		} else if (this.head != null) {
			last.left = this.head;
			this.head.right = last;
			this.head = block;

		} else {
			this.head = block;
			this.tail = last;
		}

		this.count += length;
	}

	void absorb(BoardColumn other, float start, float velocity, boolean relative) {
		// Moves all of other's nodes into this board and empties other without releasing them.
		if (other.head != null) {
			insert(other.head, start, velocity, relative);
		}

		other.tail = null;
		other.head = null;
		other.count = 0;
	}

	boolean remove(GridNode block, boolean detach) {
		// Checks membership first, so a node from another list returns false and is left
		// untouched.
		for(GridNode node = this.head; node != null; node = node.left) {
			if (node == block) {
				if (block.right != null) {
					// Detaching clears the neighbours' link bits toward block: 1 on the right
					// neighbour, 2 on the left, 8 on the node above and 4 on the node below.
					if (detach) {
						block.right.clearFlags(1);
					}

					block.right.left = block.left;

				} else {
					this.head = block.left;
				}

				if (block.left != null) {
					if (detach) {
						block.left.clearFlags(2);
					}

					block.left.right = block.right;

				} else {
					this.tail = block.right;
				}

				if (detach) {
					if (block.up != null) {
						block.up.clearFlags(8);
					}

					if (block.down != null) {
						block.down.clearFlags(4);
					}
				}

				block.right = null;
				block.left = null;
				--this.count;
				return true;
			}
		}

		return false;
	}

	void setEffect(Countdown effect) {
		this.effect = effect;
		if (this.effect != null) {
			this.effect.target = this;
		}
	}

	void setLane(Lane overlay) {
		if (this.lane != null) {
			// The old lane is reset before it is replaced, and the new one gets a back-reference
			// to this board.
			this.lane.reset();
		}

		this.lane = overlay;
		if (this.lane != null) {
			this.lane.column = this;
		}
	}

	/**
	 * For each node with vertical links (flags 4 or 8), moves its whole up/down chain to the
	 * gridPos of base.topmost() and pushes the nodes stacked above each moved one to stay a unit
	 * apart. With flag 2, it also lifts the right neighbour to one unit below base. Returns true
	 * if the chain pass moved any node.
	 */
	boolean alignChains() {
		boolean altered = false;

		for(GridNode base = this.head; base != null; base = base.left) {
			if ((base.flags & 12) != 0) {
				GridNode top = base.topmost();
				float targetY = top.gridPos;

				GridNode cur;
				for(cur = base; cur.up != null; cur = cur.up) {
					;
				}

				while(cur != null) {
					if (targetY != cur.gridPos) {
						altered = true;
						cur.gridPos = targetY;
						cur.worldY = this.originY - this.scale * (cur.gridPos * GridNode.tileHeight - cur.offsetY);
						cur.speed = top.speed;

						GridNode node = cur.left;
						for(float offset = targetY + 1f; node != null && node.gridPos < offset; node = node.left) {
							node.gridPos = offset;
							node.speed = cur.speed;
							node.worldY = this.originY - this.scale * (node.gridPos * GridNode.tileHeight - node.offsetY);
							++offset;
						}
					}

					cur = cur.down;
				}

				if ((base.flags & 2) != 0) {
					GridNode node = base.right;
					if (node.gridPos < base.gridPos - 1f) {
						node.gridPos = base.gridPos - 1f;
						node.speed = base.speed;
						node.worldY = this.originY - this.scale * (node.gridPos * GridNode.tileHeight - node.offsetY);
					}
				}
			}
		}

		return altered;
	}
}
