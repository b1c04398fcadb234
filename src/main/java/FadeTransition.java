/**
 * Renders a label whose highlight fades in while it is enabled and hovered, and whose enabled look
 * fades out when it is disabled. Each step, update moves fadeIn and fadeOut toward their targets,
 * and draw uses those two values as alpha to layer the text, the base image and the highlight. Bit
 * 2 of flags acts as the enabled bit, and hover tests also need bit 1.
 */
public class FadeTransition extends Widget {
	boolean looping;
	float direction;
	boolean active;
	float fadeIn = 0f;
	float fadeOut;

	FadeTransition(Widget widget) {
		super(new Rect(0, 0, widget.bounds.width, widget.bounds.height));
		this.active = false;
		this.looping = false;
		this.direction = 0f;
		this.fadeOut = 0f;
		widget.appendChild(this);
	}

	void update(int time) {
		super.update(time);
		if (GameMode.shopOpen || GameMode.introPhase && GameMode.tutorialStep < 10) {
			// The enabled bit is forced off while the shop is open and during the first ten
			// tutorial steps of the intro.
			this.flags &= -3;
		}

		float delta = time * 0.001f;
		float speed = 8f;
		boolean skip = false;

		// Looping makes fadeIn bounce between 0 and 1 at a quarter of the normal speed while
		// enabled, rising only while direction is positive.
		if (this.looping) {
			if (this.fadeIn == 0f) {
				this.direction = 1f;

			} else if (this.fadeIn == 1f) {
				this.direction = -1f;
			}

			skip = (this.flags & 2) != 0 && this.direction > 0f;
			speed = 2f;
		}

		boolean active = false;
		if (!GameMode.isEnded() && (this.flags & 3) == 3) {
			active = isNear(AppletState.input.mouse.x, AppletState.input.mouse.y);
		}

		if (skip || (this.flags & 2) != 0 && active) {
			// The sound plays only on the step where the highlight starts.
			if (!this.active && active) {
				SoundLibrary.playSound(SoundLibrary.powerupOn);
			}

			this.active = true;
			// At speed 8 and time 16, fadeIn gains 0.128 per step and reaches 1 in eight steps.
			this.fadeIn += speed * delta;
			if (this.fadeIn > 1f) {
				this.fadeIn = 1f;
			}

		} else {
			this.active = false;
			this.fadeIn -= speed * delta;
			if (this.fadeIn < 0f) {
				this.fadeIn = 0f;
			}
		}

		// fadeOut falls to 0 while enabled and rises to 1 while disabled, cross-fading between the
		// text-only look and the image-plus-text look.
		if ((this.flags & 2) != 0) {
			this.fadeOut -= speed * delta;
			if (this.fadeOut < 0f) {
				this.fadeOut = 0f;
			}
			return;

		} else {
			this.fadeOut += speed * delta;
			if (this.fadeOut > 1f) {
				this.fadeOut = 1f;
			}
		}
	}

	void draw(Canvas canvas) {
		Vec2 corner = new Vec2(1.25f, -0.1f);
		corner.normalize();
		Vec2 other = new Vec2(-corner.x, corner.y);

		Font fontOn = AppletLoader.assets.getFont(1);
		Font fontOff = AppletLoader.assets.getFont(1);

		Texture texture1 = AppletLoader.assets.getImage(42);
		Texture texture2 = AppletLoader.assets.getImage(31);

		if (this.fadeOut > 0f) {
			canvas.setAlpha(this.fadeOut);
			fontOn.drawSkewedText(canvas, new String(AppletLoader.assets.getString(105)), 5,
							this.position.x, this.position.y + 4,
							this.bounds.width, this.bounds.height,
							corner, other, 0.75f);
		}

		Rect rect;
		if (this.fadeOut < 1f) {
			canvas.setAlpha(1f - this.fadeOut);
			rect = AppletLoader.assets.getRect(195);
			canvas.drawImage(texture2,
							  this.position.x, this.position.y,
							  this.position.x + rect.width,
							  this.position.y + rect.height,
							  rect.x, rect.y,
							  rect.x + rect.width,
							  rect.y + rect.height);
		}

		if (this.fadeIn > 0f) {
			canvas.setAlpha(this.fadeIn);
			rect = AppletLoader.assets.getRect(285);
			canvas.drawImage(texture1,
							  this.position.x, this.position.y,
							  this.position.x + rect.width,
							  this.position.y + rect.height,
							  rect.x, rect.y,
							  rect.x + rect.width,
							  rect.y + rect.height);
		}

		if (this.fadeOut < 1f) {
			canvas.setAlpha(1f - this.fadeOut);
			fontOff.drawSkewedText(canvas, new String(AppletLoader.assets.getString(105)), 5,
							 this.position.x, this.position.y + 4,
							 this.bounds.width, this.bounds.height,
							 corner, other, 0.75f);
		}

		canvas.setAlpha(255);
	}
}
