/*
 * Models one tile of a board column: a node linked sideways to left and right neighbours, and
 * vertically to nodes in the previous and next columns through up and down links. An activation
 * first runs checkLinks over every node reachable through the item definition's rules, stamping
 * each one. Only if all pass does propagate mark them resolved (0x8000), store the code and
 * optionally set link bits. step then slides offsetX toward its layout target and advances fade
 * until the node asks to be deleted. render and renderSimple draw the back and main layers, and
 * the static slotMask and popOffset are shared by all nodes during one activation.
 */
import java.awt.Color;

/**
 * liveCount, slotMask and popOffset are static, so every node and every activation share them.
 */
public class GridNode
{
	/** Number of live GridNodes that have animation. */
	static int liveCount = 0;
	/** Unit tile width. */
	static float tileWidth = 57.600002f;
	/** Unit tile height. */
	static float tileHeight = 28.800001f;

	/** Id of the linked widget, or 0 for none. */
	int widgetId;
	/**
	 * Horizontal slide offset; step moves it toward a layout target at 64 units per second while
	 * flag 0x8000 or 0x10 is set.
	 */
	float offsetX;
	/** Dynamic y offset. */
	float offsetY = 0;
	/** The cell's x offset in the layout (PieceCell.layoutX). */
	float layoutX;
	/** Position along the grid. */
	float gridPos = 0;
	/**
	 * Filled by setDef from the definition's uv, relative to the tile's bottom-centre point.
	 */
	Rect bounds = new Rect();
	float previousX;
	/**
	 * step zeroes it when gridPos is 0; checkLinks fails on a negative speed, and linkUp and
	 * linkDown refuse a partner whose speed is not exactly 0.
	 */
	float speed = 0;
	/** Pixel x position. */
	float worldX = 0;
	/** Pixel y position. */
	float worldY = 0;
	/**
	 * Supplies the previous and next columns for vertical lookups, the host gap used for slide
	 * targets and the scale used by drawIcon.
	 */
	BoardColumn board;
	/**
	 * setDef overwrites this with Listeners.defaultCallback whenever it receives a non-null
	 * definition.
	 */
	Stage callback;
	/** Fade progress while activated. */
	float fade;
	/** Highlight flash timer. */
	float cooldown;
	/**
	 * Acquired and released by setDef unless flag 0x4000 is set, so such nodes never touch the
	 * definition's reference count.
	 */
	PieceCell itemDef;
	/**
	 * A non-null animation counts toward liveCount, and release must be called to take it off
	 * again.
	 */
	Animation anim;
	/** Link to left neighbor. */
	GridNode left;
	/** Link to right neighbor. */
	GridNode right;
	/** Flags bitfield. */
	short flags;
	/** Activation code. */
	short slot;
	/** Stamp of the last link check; the high bit is set when it passed. */
	int stamp;
	int mark;
	/** Sparkle timer; a sparkle shows while it is positive. */
	float timer;
	/** The node's copy in a NoteGroup (Stage.copyState), moved along with it. */
	GridNode copy;

	/** Phase for animation. */
	float phase;
	/** Jitter position X. */
	float jitterX;
	/** Jitter position Y. */
	float jitterY;
	float fuse;
	/** Link to up neighbor. */
	GridNode up;
	/** Link to down neighbor. */
	GridNode down;

	static int nextSerial = 0;
	static int idCounter = 0;
	/** Activation offset for pop animations. */
	static float popOffset = 0;
	/** Per-activation slot bitmask (static). */
	static int slotMask = 0;

	/**
	 * Follows left links only, so right-hand neighbours are not counted; a node with two nodes
	 * chained to its left returns 3.
	 */
	int chainLength ()
	{
		int count = 1;

		GridNode node = left;

		while (node != null)
		{
			node = node.left;
			count++;
		}

		return count;
	}

	/**
	 * Bit 0x8000 is set by propagate and also switches step into the fade-out branch.
	 */
	boolean isResolved ()
	{
		return ((flags & 0x8000) != 0);
	}

	/** Tolerance for floating point grid position comparison. */
	static float tolerance = 1.01f;

	/**
	 * The timer starts between -3 and -1, so the first sparkle shows after one to three seconds.
	 * Jitter stays within a quarter tile either way (about ±14.4 by ±7.2 for the unit tile).
	 */
	GridNode (PieceCell def, boolean flag)
	{
		cooldown = -1;
		phase = AppletState.nextFloat();

		// Must be set before setDef, which reads bit 0x4000 to decide whether to acquire the
		// definition.
		if (flag)
		{
			flags |= 0x4000;
		}

		setDef(def);
		offsetX = 0;
		timer = -1 - AppletState.nextFloatUpTo(2.0f);

		jitterX = -tileWidth * 0.25f + AppletState.nextFloatUpTo(tileWidth * 0.5f);
		jitterY = -tileHeight * 0.25f + AppletState.nextFloatUpTo(tileHeight * 0.5f);
	}

	/**
	 * Copies position, motion and state flags but not the links, board, fade or copy reference. It
	 * also draws a fresh phase, sparkle timer and jitter, so the clone sparkles independently.
	 */
	GridNode (GridNode source, boolean flag)
	{
		offsetX = source.offsetX;
		offsetY = source.offsetY;
		layoutX = source.layoutX;
		gridPos = source.gridPos;
		speed = source.speed;
		worldX = source.worldX;
		worldY = source.worldY;
		// setDef below replaces this with Listeners.defaultCallback when the source has a
		// definition.
		callback = source.callback;
		flags = source.flags;
		slot = source.slot;
		cooldown = source.cooldown;
		widgetId = source.widgetId;

		phase = AppletState.nextFloat();

		if (flag)
		{
			flags |= 0x4000;
		}

		// Runs after flags are copied, so a source with 0x4000, or flag true, leaves the
		// definition un-acquired.
		setDef(source.itemDef);

		timer = -1 - AppletState.nextFloatUpTo(2.0f);
		jitterX = -tileWidth * 0.25f + AppletState.nextFloatUpTo(tileWidth * 0.5f);
		jitterY = -tileHeight * 0.25f + AppletState.nextFloatUpTo(tileHeight * 0.5f);

		if (source.anim != null)
		{
			// The animation gets its own Animation and its own liveCount entry, which release
			// later removes.
			anim = new Animation(source.anim);
			liveCount++;
		}
	}

	/**
	Detaches this node: hands its position to its copy, drops the animation
	and releases the item definition.
	 */
	void release ()
	{
		// Hands the last world position to the copy before this node lets go.
		if (copy != null)
		{
			copy.worldX = worldX;
			copy.worldY = worldY;
		}

		// Balances the increment made when the animation was copied.
		if (anim != null)
		{
			liveCount--;
			anim = null;
		}

		// Releases the definition unless 0x4000 is set and leaves itemDef null.
		setDef(null);
	}

	GridNode duplicate (boolean flag)
	{
		return new GridNode(this, flag);
	}

	/**
	Advances internal animation state and the sparkle timer.
	dt: seconds since last call.
	 */
	void tick (float dt)
	{
		// tick runs even while the game is stopped, because step calls it before the stopped
		// check.
		if (anim != null)
		{
			anim.step(dt);
		}

		// The timer climbs from negative values; a sparkle shows while it is in (0, 1], and once
		// past 1 it restarts between -6 and -2, giving a 2 to 6 second gap.
		timer += dt;

		if (timer > 1.0f)
		{
			timer = -2 - AppletState.nextFloatUpTo(4.0f);
			jitterX = -tileWidth * 0.25f + AppletState.nextFloatUpTo(tileWidth * 0.5f);
			jitterY = -tileHeight * 0.25f + AppletState.nextFloatUpTo(tileHeight * 0.5f);
		}

		// Phase wraps in [0, 1] every 20 seconds. The loop handles large steps: dt 30 adds 1.5,
		// and one subtraction leaves 0.5 more than before.
		phase += dt * 0.05f;

		while (phase > 1)
		{
			phase -= 1;
		}
	}

	/**
	Main per-frame update for the node.
	dt: seconds since last call.
	Returns false if this node should be deleted.
	 */
	boolean step (float dt)
	{
		tick(dt);

		if (GameMode.stopped)
		{
			return true;
		}

		// A node at grid position 0 is held still.
		if (gridPos == 0)
		{
			speed = 0;
		}

		// The flash drains at 2 per second, so a cooldown of 1 lasts half a second.
		if (cooldown > 0)
		{
			cooldown -= dt * 2;
		}

		// Mirrors position onto the copy each frame and sets 0x200, which makes both render
		// methods skip it.
		if (copy != null)
		{
			copy.worldX = worldX;
			copy.worldY = worldY;
			copy.flags |= 0x200;
		}

		// Resolved nodes slide toward the target and fade. The target is layoutX scaled by
		// tileWidth/72 (layoutX 72 gives 57.6). Half the host gap is added when there is no up
		// rule and subtracted when there is no down rule, so the two cancel when both are missing.
		if ((flags & 0x8000) != 0)
		{
			float fadeRate = 2.0f;
			float targetX = layoutX * tileWidth / 72.0f;

			if (itemDef.upRule == null)
			{
				targetX += board.host.gap * 0.5f;
			}

			if (itemDef.downRule == null)
			{
				targetX -= board.host.gap * 0.5f;
			}

			float stepX = 64.0f;

			// Clamping stops overshoot: offset 10, target 0 and dt 0.5 would give -22, which is
			// clamped to 0.
			if (offsetX > targetX)
			{
				offsetX -= stepX * dt;

				if (offsetX < targetX)
				{
					offsetX = targetX;
				}
			}
			else if (offsetX < targetX)
			{
				offsetX += stepX * dt;

				if (offsetX > targetX)
				{
					offsetX = targetX;
				}
			}

			// At rate 2 the fade completes half a second after resolution.
			fade += dt * fadeRate;

			if (fade > 1)
			{
				fade = 1;
			}

			// Deletion is only requested for nodes with a board host and a callback; other
			// resolved nodes keep returning true at full fade.
			if ((board != null && board.host != null) && callback != null)
			{
				if (fade < 1)
				{
					return true;
				}

				return false;
			}
		}
		else if ((flags & 0x10) != 0)
		{
			float targetX = layoutX * tileWidth / 72.0f;

			if (itemDef.upRule == null)
			{
				targetX += board.host.gap * 0.5f;
			}

			if (itemDef.downRule == null)
			{
				targetX -= board.host.gap * 0.5f;
			}

			float stepX = 64.0f;

			if (offsetX > targetX)
			{
				offsetX -= stepX * dt;

				if (offsetX < targetX)
				{
					offsetX = targetX;
				}
			}
			else if (offsetX < targetX)
			{
				offsetX += stepX * dt;

				if (offsetX > targetX)
				{
					offsetX = targetX;
				}
			}
		}

		return true;
	}

	/** Spawns fragment particles for this node's icon. */
	void drawIcon (float dt)
	{
		// Spawns fragments rather than drawing. The area is the uv-trimmed tile, scaled by the
		// board scale or 1 without a board, and the fragments are centred on it above the node's
		// bottom-centre.
		float scale = board != null ? board.scale : 1;
		float areaW = tileWidth * scale;
		float areaH = tileHeight * scale;
		Rect area = new Rect();

		area.x = (int)(itemDef.uv.left * areaW);
		area.y = (int)(itemDef.uv.top * areaH);
		area.width = (int)((1 - itemDef.uv.left + itemDef.uv.right) * areaW);
		area.height = (int)((1 - itemDef.uv.top + itemDef.uv.bottom) * areaH);
		SpecialEffects.spawnFragments(itemDef.icon, worldX - areaW * 0.5f + area.width * 0.5f, worldY - areaH + area.height * 0.5f, area, itemDef.iconRect, dt, 1);
	}

	/**
	Draws this node's back layer: the linked widget with its glow, or the body.
	canvas: active drawing surface.
	camX, camY: camera offset.
	depth: rendering depth.
	 */
	void render (Canvas canvas, float camX, float camY, float depth)
	{
		// Nodes marked 0x200 are hidden because another node mirrors its position onto them.
		if ((flags & 0x200) != 0)
		{
			return;
		}

		float screenX = camX + worldX;
		float screenY = camY + worldY;
		float pulse = 0;
		float shift = 0;

		// Pulse rises and falls with the fade, with a peak of 0.1 at fade 0.5. The shift scales
		// tileHeight*pulse by the frames left: with cols 4, rows 2 and index 3, frame is 1, so the
		// factor is 2.
		if ((flags & 0x8000) != 0)
		{
			float fadeVal = fade;

			if (fadeVal > 0.5f)
			{
				fadeVal = 1 - fadeVal;
			}

			pulse = fadeVal * 2 * 0.1f;

			int frame = itemDef.index / itemDef.sheet.rows;
			shift = (itemDef.sheet.cols - frame - 1) * (tileHeight * (depth + pulse) - tileHeight * depth);
		}

		// This layer draws the upper half of the widget sprite, plus the lower half when the right
		// neighbour completes it; otherwise renderSimple draws that lower half.
		if (widgetId > 0)
		{
			float alphaMul = 1;
			Widget child = AppletLoader.assets.getWidget(widgetId);

			if (child != null && child.firstChild != null)
			{
				if ((flags & 0x8000) != 0)
				{
					// The widget fades out over the first half of the fade; at fade 0.5 alphaMul
					// reaches 0 and the method returns before drawing the glow.
					alphaMul = 1 - fade * 2;
				}

				// Written as a negated comparison, so a NaN alpha also returns.
				if (!(alphaMul > 0))
				{
					return;
				}

				Sprite sprite = (Sprite)child;
				int savedBlend = sprite.image.blendMode;
				Widget first = child.firstChild;

				// The original blend mode is saved and restored at the end, so the change does not
				// outlast this draw.
				sprite.image.blendMode = 12;

				// Places the sprite relative to the tile's left edge trimmed by uv, then offsets
				// it by the sprite's position relative to the first child.
				float cx = screenX - tileWidth * 0.5f + itemDef.uv.left * tileWidth;
				float cy = screenY - tileHeight + itemDef.uv.top * tileHeight;
				float sx = cx + (sprite.bounds.x - first.bounds.x);
				float sy = cy + (sprite.bounds.y - first.bounds.y);
				float midY = sy + sprite.bounds.height * 0.5f;
				float bottomY = sy + sprite.bounds.height;

				// Copies the upper half of the sprite's source region into the upper half of the
				// destination.
				canvas.drawImage(sprite.image, (int)sx, (int)sy, (int)(sx + sprite.bounds.width), (int)midY,
					sprite.region.x, sprite.region.y, sprite.region.x + sprite.region.width, (int)(sprite.region.y + sprite.region.height * 0.5f));

				// Matches by reference: the neighbour's definition must be the very object named
				// as this definition's right rule.
				if (right != null && right.itemDef == itemDef.rightRule)
				{
					canvas.setAlpha(alphaMul);
					canvas.drawImage(sprite.image, (int)sx, (int)midY, (int)(sx + sprite.bounds.width), (int)bottomY,
						sprite.region.x, (int)(sprite.region.y + sprite.region.height * 0.5f), sprite.region.x + sprite.region.width, sprite.region.y + sprite.region.height);
					canvas.setAlpha(255);
				}

				sprite.image.blendMode = savedBlend;
			}

			// The triangle wave on phase*3 keeps the fraction within [0, 0.5], so the glow alpha
			// is in [0.5, 1] times alphaMul; phase 0.25 gives 0.75.
			float tri = phase * 3.0f;
			float alpha = tri - (int)tri;

			if (alpha > 0.5f)
			{
				alpha = 1 - alpha;
			}

			alpha = (0.5f + alpha) * alphaMul;

			Texture glowTex = AppletLoader.assets.getImage(48);
			Rect glowRect = new Rect(0, 0, glowTex.width, glowTex.height);
			float baseX = screenX + (itemDef.uv.right - itemDef.uv.left) * 0.5f;
			float baseY = screenY - tileHeight * 0.5f + (itemDef.uv.bottom - itemDef.uv.top) * 0.5f;

			glowTex.blendMode = 12;

			// The first quad turns twice per phase cycle, and its half-size pulses between 48 and
			// 64 units eight times per cycle.
			float angle = phase * 4 * 3.1415927f;
			float cosA = Util.cos(angle);
			float sinA = Util.sin(angle);
			float spin = phase * 8.0f;
			float spinFrac = spin - (int)spin;

			if (spinFrac > 0.5f)
			{
				spinFrac = 1 - spinFrac;
			}

			float scaleQ = 0.75f + 0.25f * (spinFrac * 2);
			Vec2[] corners = new Vec2[4];
			corners[0] = new Vec2(-64.0f * scaleQ, -64.0f * scaleQ);
			corners[1] = new Vec2(64.0f * scaleQ, -64.0f * scaleQ);
			corners[2] = new Vec2(-64.0f * scaleQ, 64.0f * scaleQ);
			corners[3] = new Vec2(64.0f * scaleQ, 64.0f * scaleQ);
			Vec2[] rotated = new Vec2[4];

			for (int i = 0; i < 4; i++)
			{
				rotated[i] = new Vec2(corners[i].y * cosA + corners[i].x * sinA + baseX, corners[i].y * -sinA + corners[i].x * cosA + baseY);
			}

			canvas.setAlpha(alpha);
			canvas.drawQuad(glowTex, rotated[0], rotated[1], rotated[2], rotated[3], glowRect);
			canvas.setAlpha(255);

			// The second quad turns once per cycle the other way. Its alpha stays in [0.5, 0.75],
			// and its size pulses six times per cycle, with phase 0 giving full size 64.
			float spin2 = -phase * 2 * 3.1415927f;
			float alpha2 = phase * 3.0f;
			alpha2 = alpha2 - (int)alpha2;

			if (alpha2 > 0.5f)
			{
				alpha2 = 1 - alpha2;
			}

			alpha2 = (0.25f + 0.5f * (1 - alpha2)) * alphaMul;

			float cos2 = (float)Math.cos(spin2);
			float sin2 = (float)Math.sin(spin2);
			float spin3 = phase * 6.0f;
			float s3 = spin3 - (int)spin3;

			if (s3 > 0.5f)
			{
				s3 = 1 - s3;
			}

			s3 = 0.75f + 0.25f * (1 - s3 * 2);
			// Reuses the corner and rotated arrays from the first quad instead of allocating new
			// ones.
			corners[0].y = -64.0f * s3;
			corners[0].x = -64.0f * s3;
			corners[1].y = 64.0f * s3;
			corners[1].x = -64.0f * s3;
			corners[2].y = -64.0f * s3;
			corners[2].x = 64.0f * s3;
			corners[3].y = 64.0f * s3;
			corners[3].x = 64.0f * s3;

			for (int i = 0; i < 4; i++)
			{
				rotated[i].y = corners[i].y * cos2 + corners[i].x * sin2 + baseY;
				rotated[i].x = corners[i].y * -sin2 + corners[i].x * cos2 + baseX;
			}

			canvas.setAlpha(alpha2);
			canvas.drawQuad(glowTex, rotated[0], rotated[1], rotated[2], rotated[3], glowRect);
			canvas.setAlpha(255);
		}
		else
		{
			// Without a widget the back layer is the body, shifted down by the pulse shift, while
			// renderSimple shifts the main layer up by the same amount.
			itemDef.drawBody(canvas, screenX, screenY + shift, depth + pulse, new Color(0, 0, 0));
		}
	}

	/** Draws this node's main layer, its overlays and its sparkle. */
	void renderSimple (Canvas canvas, float camX, float camY, float depth)
	{
		if ((flags & 0x200) != 0)
		{
			return;
		}

		float screenX = camX + worldX;
		float screenY = camY + worldY;
		// Lower half of the linked widget, unless the right neighbour completes it
		if (widgetId > 0)
		{
			Widget child = AppletLoader.assets.getWidget(widgetId);

			if (child != null && child.firstChild != null)
			{
				float alphaMul = 1;

				if ((flags & 0x8000) != 0)
				{
					alphaMul = 1 - fade * 2;
				}

				if (alphaMul > 0)
				{
					Sprite sprite = (Sprite)child;
					Widget first = child.firstChild;
					float cx = screenX - tileWidth * 0.5f + itemDef.uv.left * tileWidth;
					float cy = screenY - tileHeight + itemDef.uv.top * tileHeight;
					float sx = cx + (sprite.bounds.x - first.bounds.x);
					float sy = cy + (sprite.bounds.y - first.bounds.y);
					float midY = sy + sprite.bounds.height * 0.5f;
					float bottomY = sy + sprite.bounds.height;

					// The complement of the test in render, so exactly one of the two methods
					// draws the lower half.
					if (right == null || (right != null && right.itemDef != itemDef.rightRule))
					{
						canvas.setAlpha(alphaMul);
						canvas.drawImage(sprite.image, (int)sx, (int)midY, (int)(sx + sprite.bounds.width), (int)bottomY,
							sprite.region.x, (int)(sprite.region.y + sprite.region.height * 0.5f), sprite.region.x + sprite.region.width, sprite.region.y + sprite.region.height);
						canvas.setAlpha(255);
					}
				}
			}
		}

		float pulse = 0;
		float shift = 0;

		if ((flags & 0x8000) != 0)
		{
			float fadeVal = fade;

			if (fadeVal > 0.5f)
			{
				fadeVal = 1 - fadeVal;
			}

			pulse = fadeVal * 2 * 0.1f;

			int frame = itemDef.index / itemDef.sheet.rows;
			shift = (itemDef.sheet.cols - frame - 1) * (tileHeight * (depth + pulse) - tileHeight * depth);
		}

		itemDef.drawMain(canvas, screenX, screenY - shift, depth + pulse, 1);

		// Bits 0xc00 request a 0.75 overlay; they are cleared below after every draw, so they last
		// one frame unless set again.
		if ((flags & 0xc00) != 0)
		{
			itemDef.drawOverlay(canvas, screenX, screenY - shift, depth + pulse, 0.75f);
		}

		// The flash overlay peaks at alpha 0.5 when cooldown is 0.5; cooldown 0.8 gives 0.2.
		if (cooldown > 0)
		{
			float cd = cooldown;

			if (cd > 0.5f)
			{
				cd = 1 - cd;
			}

			itemDef.drawOverlay(canvas, screenX, screenY - shift, depth + pulse, cd * 2 * 0.5f);
		}

		if ((flags & 0x8000) != 0)
		{
			float fadeVal = fade;

			if (fadeVal > 0.5f)
			{
				fadeVal = 1 - fadeVal;
			}

			// The fade overlay reaches full strength at fade 0.5, where the widget has just
			// vanished.
			itemDef.drawOverlay(canvas, screenX, screenY - shift, depth + pulse, fadeVal * 2);
		}

		flags &= ~0xc00;

		// Sparkle strength rises and falls over the visible window, with 1 at timer 0.5.
		if (timer > 0)
		{
			float tf = timer;

			if (tf > 0.5f)
			{
				tf = 1 - tf;
			}

			GameMode.addParticle(worldX + jitterX, worldY + jitterY, tf * 2);
		}

		if (anim != null)
		{
			anim.render(canvas, this, depth);
		}
	}

	/**
	Assigns an item definition, acquiring a reference.
	def: the new item definition to apply.
	 */
	void setDef (PieceCell def)
	{
		// The old definition is released before being replaced, and this is skipped for 0x4000
		// nodes, matching the skipped acquire.
		if (itemDef != null && (flags & 0x4000) == 0)
		{
			itemDef.release();
		}

		itemDef = def;

		// A null definition leaves callback, layoutX and bounds as they were.
		if (itemDef != null)
		{
			callback = Listeners.defaultCallback;
			layoutX = itemDef.layoutX;

			if ((flags & 0x4000) == 0)
			{
				itemDef.acquire();
			}

			// With zero uv, x is (int)-28.8 = -28, y is -28, width is (int)28.8 = 28 and height is
			// 0.
			bounds.x = (int)(itemDef.uv.left * tileWidth - tileWidth * 0.5f);
			bounds.y = (int)(itemDef.uv.top * tileHeight - tileHeight);
			bounds.width = (int)((1 + itemDef.uv.right) * tileWidth - tileWidth * 0.5f);
			bounds.height = (int)((1 + itemDef.uv.bottom) * tileHeight - tileHeight);
		}
	}

	/**
	Clears link flags of the given type and severs connections.
	mask: bitmask of chain types to clear.
	 */
	void clearFlags (int mask)
	{
		// Keeps the old bits so the tests below see which links existed before clearing. The
		// neighbour clears its reverse bit (1 with 2, 4 with 8) only while it still holds it, and
		// because this node's bits are already cleared the recursion stops instead of bouncing
		// back. Left and right must be non-null when their bits are set.
		short flags = this.flags;

		this.flags &= ~mask;

		if ((flags & mask & 1) != 0 && (left.flags & 2) != 0)
		{
			left.clearFlags(2);
		}

		if ((flags & mask & 2) != 0 && (right.flags & 1) != 0)
		{
			right.clearFlags(1);
		}

		// Vertical links are also cut by nulling up and down, while horizontal references stay in
		// place.
		if ((flags & mask & 4) != 0)
		{
			if ((up.flags & 8) != 0)
			{
				up.clearFlags(8);
			}

			up = null;
		}

		if ((flags & mask & 8) != 0)
		{
			if ((down.flags & 4) != 0)
			{
				down.clearFlags(4);
			}

			down = null;
		}
	}

	/**
	Static trigger for a node — called when player interacts.
	node: the activated node.
	stamp: stamp for this check pass.
	code: activation code stored in each reached node.
	instant: completes the fade at once.
	linked: sets link flags between reached nodes.
	notify: informs the callback and effects.
	Returns true on success.
	 */
	static boolean activate (GridNode node, int stamp, short code, boolean instant, boolean linked, boolean notify)
	{
		// One bit per slot, so slotCount 3 gives 0b111; checkLinks clears the bit of each passing
		// node's index.
		slotMask = (1 << node.itemDef.sheet.slotCount()) - 1;

		// A failed check leaves stamps behind but no flags, codes or effects.
		if (!checkLinks(node, stamp))
		{
			return false;
		}

		// A node with a linked widget always links and notifies, whatever the caller passed.
		if (node.widgetId != 0)
		{
			linked = true;
			notify = true;
		}

		if (notify && (node.board != null && node.board.host != null) && node.board.host.game != null)
		{
			node.board.host.game.clearSprites();
		}

		if (notify && node.callback != null)
		{
			if (!GameMode.started)
			{
				node.callback.newEntry(code);
			}
		}

		// Reset so the pop effects of this activation start at a delay of 1 second.
		GridNode.popOffset = 0;

		// propagate passes the stamp on but does not read it.
		propagate(node, stamp | 0x80000000, code, instant, linked, notify);

		if (notify && node.callback != null)
		{
			if (!GameMode.started)
			{
				node.callback.pushCurrent();
			}
		}

		if (!GameMode.started)
		{
			SoundLibrary.playSound(SoundLibrary.rainbow);
		}

		return true;
	}

	/** Marks this node as activated and propagates state to linked neighbors. */
	static void propagate (GridNode node, int stamp, short code, boolean instant, boolean linked, boolean notify)
	{
		// A node already resolved stops the walk, which ends recursion around linked cycles.
		if ((node.flags & 0x8000) != 0 && code != 65535)
		{
			return;
		}

		// Effects run only on a node's first resolution and never for 0x4000 nodes. At level posY
		// 0 a head spawns a ring on multi-slot sheets or else finishes its fade at once; non-head
		// animated nodes get pop effects delayed 1, 1.15, 1.3 and so on.
		if ((node.flags & (0x8000 | 0x4000)) == 0)
		{
			if (node.itemDef.isHead())
			{
				GameMode.onPieceActivated();

				if (GameMode.level.posY == 0)
				{
					if (node.itemDef.sheet.slotCount() > 1)
					{
						SpecialEffects.spawnRing(12, node.worldX, node.worldY, 256.0f, 256.0f, 8.0f, 24.0f, 1.0f, AppletState.nextIntUpTo(3), 3);
					}
					else
					{
						node.fade = 1;
					}
				}
			}
			else if (node.anim != null && !GameMode.started)
			{
				Effect effect = new PopEffect(node.worldX, node.worldY - 15, 74.0f, 510.0f, 32.0f, 32.0f);

				effect.delay = 1 + GridNode.popOffset;
				GridNode.popOffset += 0.15f;
				EffectLayers.addEffect(effect, 6, true);
			}
		}
		if (code != 65535)
		{
			node.flags |= 0x8000;
		}
		if (instant)
		{
			node.fade = 1;
		}
		node.slot = code;
		if (notify && node.callback != null)
		{
			if (!GameMode.started)
			{
				node.callback.copyState(node);
			}
		}
		// Relies on checkLinks having confirmed that the neighbours each rule names exist.
		if (node.itemDef.leftRule != null)
		{
			if (linked)
			{
				node.flags |= 1;
				node.left.flags |= 2;
			}

			propagate(node.left, stamp, code, instant, linked, notify);
		}
		if (node.itemDef.rightRule != null)
		{
			if (linked)
			{
				node.flags |= 2;
				node.right.flags |= 1;
			}

			propagate(node.right, stamp, code, instant, linked, notify);
		}
		if (node.itemDef.upRule != null)
		{
			if (node.up != null)
			{
				propagate(node.up, stamp, code, instant, linked, notify);
			}
			else
			{
				// Without an up link, the partner is found in the previous column at the same grid
				// position and, when linking, joined in both directions.
				GridNode other = node.board.previous.findNodeAtTime(node.gridPos);

				if (linked)
				{
					node.flags |= 4;
					other.flags |= 8;
					node.up = other;
					other.down = node;
				}

				propagate(other, stamp, code, instant, linked, notify);
			}
		}
		if (node.itemDef.downRule != null)
		{
			if (node.down != null)
			{
				propagate(node.down, stamp, code, instant, linked, notify);
			}
			else
			{
				GridNode other = node.board.next.findNodeAtTime(node.gridPos);
				if (linked)
				{
					node.flags |= 8;
					other.flags |= 4;
					node.down = other;
					other.up = node;
				}

				propagate(other, stamp, code, instant, linked, notify);
			}
		}
	}

	/**
	Recursively verifies referenced nodes; returns false if activation fails.
	 */
	static boolean checkLinks (GridNode node, int stamp)
	{
		// Comparing only the low 31 bits counts both in-progress and passed nodes as visited, so
		// with stamp 5 either 5 or 0x80000005 returns true and cycles end.
		if ((node.stamp & 0x7FFFFFFF) == stamp)
		{
			return true;
		}

		// Neighbours may be 2.01 grid units out of line at level posY 0, and 1.01 otherwise.
		float slack = 0;
		float tol = 1.01f;

		if (GameMode.level.posY == 0)
		{
			tol = 2.01f;
			slack = 0;
		}

		// Stamped before recursing, so a neighbour that leads back here stops at the visited
		// check.
		node.stamp = stamp;

		if (node.speed < slack)
		{
			return false;
		}

		if (node.itemDef.leftRule != null)
		{
			if (node.left == null)
			{
				return false;
			}

			// The left neighbour may sit at most tol above this node, and the right at most tol
			// below it.
			if (node.left.gridPos > node.gridPos + tol)
			{
				return false;
			}

			// An existing link bit skips the rule match, since the pair was accepted before.
			if ((node.flags & 1) == 0)
			{
				if (!node.itemDef.matchesLeft(node.left.itemDef))
				{
					return false;
				}
			}

			if (!checkLinks(node.left, stamp))
			{
				return false;
			}
		}

		if (node.itemDef.rightRule != null)
		{
			if (node.right == null)
			{
				return false;
			}

			if (node.right.gridPos < node.gridPos - tol)
			{
				return false;
			}

			if ((node.flags & 2) == 0)
			{
				if (!node.itemDef.matchesRight(node.right.itemDef))
				{
					return false;
				}
			}

			if (!checkLinks(node.right, stamp))
			{
				return false;
			}
		}

		if (node.itemDef.upRule != null)
		{
			if (node.up == null)
			{
				if (node.board.previous == null)
				{
					return false;
				}

				GridNode other = node.board.previous.findNodeAtTime(node.gridPos);

				if (other == null)
				{
					return false;
				}

				if (!node.itemDef.matchesUp(other.itemDef))
				{
					return false;
				}

				if (!checkLinks(other, stamp))
				{
					return false;
				}
			}
			else
			{
				if ((node.flags & 4) == 0)
				{
					if (!node.itemDef.matchesUp(node.up.itemDef))
					{
						return false;
					}
				}

				if (!checkLinks(node.up, stamp))
				{
					return false;
				}
			}
		}
		else if ((node.flags & 4) != 0)
		{
			if (!checkLinks(node.up, stamp))
			{
				return false;
			}
		}

		if (node.itemDef.downRule != null)
		{
			if (node.down == null)
			{
				if (node.board.next == null)
				{
					return false;
				}

				GridNode other = node.board.next.findNodeAtTime(node.gridPos);

				if (other == null)
				{
					return false;
				}

				if (!node.itemDef.matchesDown(other.itemDef))
				{
					return false;
				}

				if (!checkLinks(other, stamp))
				{
					return false;
				}
			}
			else
			{
				if ((node.flags & 8) == 0)
				{
					if (!node.itemDef.matchesDown(node.down.itemDef))
					{
						return false;
					}
				}

				if (!checkLinks(node.down, stamp))
				{
					return false;
				}
			}
		}
		else if ((node.flags & 8) != 0)
		{
			if (!checkLinks(node.down, stamp))
			{
				return false;
			}
		}

		// Reached only after every direction passed; this clears the slot bit and marks the node
		// as passed.
		slotMask &= ~(1 << node.itemDef.index);
		node.stamp |= 0x80000000;

		return true;
	}

	/**
	Links this node with its left neighbor.
	stamp: stamp for this pass.
	Returns true if a link was established.
	 */
	static boolean linkLeft (GridNode node, int stamp)
	{
		// Uses the static tolerance of 1.01 whatever the level. Link bits are set only on a fresh
		// match, and the call returns false when there is no left rule.
		if (node.itemDef.leftRule != null)
		{
			if (node.left == null)
			{
				return false;
			}

			if (node.left.gridPos > node.gridPos + tolerance)
			{
				return false;
			}

			if ((node.flags & 1) == 0)
			{
				if (!node.itemDef.matchesLeft(node.left.itemDef))
				{
					return false;
				}

				node.flags |= 1;
				node.left.flags |= 2;
			}

			if (!propagateLinks(node.left, stamp))
			{
				return false;
			}

			return true;
		}

		return false;
	}

	/**
	Links this node with its right neighbor.
	stamp: stamp for this pass.
	Returns true if a link was established.
	 */
	static boolean linkRight (GridNode node, int stamp)
	{
		if (node.itemDef.rightRule != null)
		{
			if (node.right == null)
			{
				return false;
			}

			if (node.right.gridPos < node.gridPos - tolerance)
			{
				return false;
			}

			if ((node.flags & 2) == 0)
			{
				if (!node.itemDef.matchesRight(node.right.itemDef))
				{
					return false;
				}

				node.flags |= 2;
				node.right.flags |= 1;
			}

			if (!propagateLinks(node.right, stamp))
			{
				return false;
			}

			return true;
		}

		return false;
	}

	/**
	Links this node with its up neighbor.
	stamp: stamp for this pass.
	Returns false if the link check fails.
	 */
	static boolean linkUp (GridNode node, int stamp)
	{
		// A new vertical link also needs a motionless partner, and sets 0x10 on both nodes so step
		// slides them into line.
		if (node.itemDef.upRule != null)
		{
			if (node.up == null)
			{
				if (node.board.previous == null)
				{
					return false;
				}

				GridNode other = node.board.previous.findNodeAtTime(node.gridPos);

				if (other == null)
				{
					return false;
				}

				if (!node.itemDef.matchesUp(other.itemDef))
				{
					return false;
				}

				if (other.speed != 0)
				{
					return false;
				}

				node.flags |= 4 | 0x10;
				other.flags |= 8 | 0x10;
				node.up = other;
				other.down = node;

				if (!propagateLinks(other, stamp))
				{
					return false;
				}
			}
			else
			{
				if ((node.flags & 4) == 0)
				{
					if (!node.itemDef.matchesUp(node.up.itemDef))
					{
						return false;
					}
				}

				if (!propagateLinks(node.up, stamp))
				{
					return false;
				}
			}
		}
		else if ((node.flags & 4) != 0)
		{
			if (!propagateLinks(node.up, stamp))
			{
				return false;
			}
		}

		return true;
	}

	/**
	Links this node with its down neighbor.
	stamp: stamp for this pass.
	Returns false if the link check fails.
	 */
	static boolean linkDown (GridNode node, int stamp)
	{
		if (node.itemDef.downRule != null)
		{
			if (node.down == null)
			{
				if (node.board.next == null)
				{
					return false;
				}

				GridNode other = node.board.next.findNodeAtTime(node.gridPos);

				if (other == null)
				{
					return false;
				}

				if (!node.itemDef.matchesDown(other.itemDef))
				{
					return false;
				}

				if (other.speed != 0)
				{
					return false;
				}

				node.flags |= 8 | 0x10;
				other.flags |= 4 | 0x10;
				node.down = other;
				other.up = node;

				if (!propagateLinks(other, stamp))
				{
					return false;
				}
			}
			else
			{
				if ((node.flags & 8) == 0)
				{
					if (!node.itemDef.matchesDown(node.down.itemDef))
					{
						return false;
					}
				}

				if (!propagateLinks(node.down, stamp))
				{
					return false;
				}
			}
		}
		else if ((node.flags & 8) != 0)
		{
			if (!propagateLinks(node.down, stamp))
			{
				return false;
			}
		}

		return true;
	}

	/**
	Recursively links all chain members reached in this pass and flags their neighbours.
	 */
	static boolean propagateLinks (GridNode node, int stamp)
	{
		// The node is marked passed before its own links are made. The four link results are not
		// checked, so one failed direction does not stop the others.
		if ((node.stamp & 0x7FFFFFFF) == stamp)
		{
			return true;
		}

		float slack = 0;
		float tol = 1.01f;

		if (GameMode.level.posY == 0)
		{
			tol = 2.01f;
			slack = 0;
		}

		node.stamp = stamp;

		if (node.speed < slack)
		{
			return false;
		}

		slotMask &= ~(1 << node.itemDef.index);
		node.stamp |= 0x80000000;
		linkLeft(node, stamp);
		linkRight(node, stamp);
		linkUp(node, stamp);
		linkDown(node, stamp);

		// Flags the horizontally linked neighbours of this node and of its vertical partner with
		// 0x10, so the whole block slides together.
		if (node.down != null)
		{
			GridNode down = node.down;

			if ((node.flags & 1) != 0 && node.left != null)
			{
				node.left.flags |= 0x10;
			}
			if ((node.flags & 2) != 0 && node.right != null)
			{
				node.right.flags |= 0x10;
			}
			if ((down.flags & 1) != 0 && down.left != null)
			{
				down.left.flags |= 0x10;
			}
			if ((down.flags & 2) != 0 && down.right != null)
			{
				down.right.flags |= 0x10;
			}
		}
		if (node.up != null)
		{
			GridNode up = node.up;

			if ((node.flags & 1) != 0 && node.left != null)
			{
				node.left.flags |= 0x10;
			}
			if ((node.flags & 2) != 0 && node.right != null)
			{
				node.right.flags |= 0x10;
			}
			if ((up.flags & 1) != 0 && up.left != null)
			{
				up.left.flags |= 0x10;
			}
			if ((up.flags & 2) != 0 && up.right != null)
			{
				up.right.flags |= 0x10;
			}
		}

		return true;
	}

	/**
	Returns the node in the vertical chain with the greatest grid position.
	 */
	GridNode topmost ()
	{
		// Walks the whole up chain, then the down chain. On equal positions the node found first
		// is kept, with this node first of all.
		float top = gridPos;
		GridNode best = this;

		for (GridNode upNode = this.up; upNode != null; upNode = upNode.up)
		{
			if (upNode.gridPos > top)
			{
				best = upNode;
				top = upNode.gridPos;
			}
		}

		for (GridNode downNode = this.down; downNode != null; downNode = downNode.down)
		{
			if (downNode.gridPos > top)
			{
				best = downNode;
				top = downNode.gridPos;
			}
		}

		return best;
	}

	// Fades the node out (alpha 0) or back in (alpha 1) through its fade.
	void setAlpha(float alpha) {
		// Alpha 1 gives fade 0 and alpha 0 gives fade 0.5, the point where the widget is gone and
		// the fade overlay peaks.
		fade = (1.0f - alpha) * 0.5f;
	}
}
