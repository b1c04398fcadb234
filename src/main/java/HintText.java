/**
 * Shows a line of text near the bottom of its bounds that fades in after each change and pulses on
 * a five-unit cycle, optionally with a small icon under it. update advances both timers and draw
 * reads them.
 */
public class HintText extends Widget {
	float fadeIn;
	float cycle;
	boolean showIcon;
	String text = "";

	HintText(Rect rect) {
		super(rect.copy());
		this.fadeIn = 0f;
		this.cycle = 0f;
	}

	void setText(byte[] bytes, boolean showIcon) {
		this.setText(new String(bytes), showIcon);
	}

	void setText(String text, boolean showIcon) {
		this.showIcon = showIcon;
		// A change in case only keeps the current fade and cycle.
		if (text.compareToIgnoreCase(this.text) != 0) {
			this.fadeIn = 0f;
			this.cycle = 0f;
		}
		this.text = text;
	}

	void update(int time) {
		// Both timers gain 0.002 per time unit, so fadeIn reaches 1 after 500 units and
		// cycle wraps every 2500.
		float delta = time * 0.001f * 2f;
		this.fadeIn += delta;
		if (this.fadeIn > 1f) {
			this.fadeIn = 1f;
		}

		this.cycle += delta;
		while (this.cycle > 5f) {
			this.cycle -= 5f;
		}

		super.update(time);
	}

	void draw(Canvas canvas) {
		float fade;
		// Fade eases from 0.75 to 1 in the first quarter unit, drops from 1 to 0 over the last
		// half unit, and flickers between 0.9 and 1 in between.
		if (this.cycle < 0.25f) {
			fade = 0.75f + this.cycle;

		} else if (this.cycle > 4.5f) {
			fade = (5f - this.cycle) * 2f;

		} else {
			fade = 0.9f + AppletState.nextFloatUpTo(0.1f);
		}

		float width = this.bounds.width;
		float localPosX = this.position.x;
		float localPosY = this.position.y + this.bounds.height - 40;
		Font font = AppletLoader.assets.getFont(3);
		// The first pass is jittered by up to one pixel each way; the second is drawn steady on
		// top of it.
		localPosX += -1f + AppletState.nextFloatUpTo(2f);
		localPosY += -1f + AppletState.nextFloatUpTo(2f);
		canvas.setAlpha(this.fadeIn * fade);
		font.drawText(canvas, this.text, 73, (int) localPosX, (int) (localPosY - 32f), (int) width, 32, 1f);
		localPosX = this.position.x;
		localPosY = this.position.y + this.bounds.height - 40;
		font.drawText(canvas, this.text, 73, (int) localPosX, (int) (localPosY - 32f), (int) width, 32, 1f);
		if (this.showIcon) {
			Texture texture = AppletLoader.assets.getImage(38);
			Rect rect = AppletLoader.assets.getRect(241);
			// The 32-pixel icon is centred horizontally at the text box's bottom edge, and its
			// source rows are swapped so it renders upside down.
			localPosX = localPosX + width * 0.5f - 16f;
			int offsetX = (int) (localPosX - 1f + AppletState.nextIntUpTo(2));
			int offsetY = (int) (localPosY - 1f + AppletState.nextIntUpTo(2));
			canvas.drawImage(texture, offsetX, offsetY, offsetX + 32, offsetY + 32, rect.x, rect.y + rect.height, rect.x + rect.width, rect.y);
			canvas.drawImage(texture, (int) localPosX, (int) localPosY, (int) localPosX + 32, (int) localPosY + 32, rect.x, rect.y + rect.height, rect.x + rect.width, rect.y);
		}

		canvas.setAlpha(255);
	}
}
