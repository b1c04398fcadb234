/**
 * Drives an award display: once clock rises past startTime, the actor widget is shown and fades in
 * with the excess, and every further second a rank award is granted until starsShown reaches tier.
 * setActive resets everything for a new round. clock is set outside this class, and update
 * must run each frame with the elapsed milliseconds.
 */
public class RankStars extends NullOverlay {

	Widget actor;
	float timer;
	float startTime;
	float clock;
	boolean won;
	int starsShown;
	int tier;
	boolean superStar = false;

	RankStars(Widget parent) {
		super(parent);
		startTime = 0.0f;
		clock = 0.0f;
		actor = AppletLoader.assets.findWidget(98, 979);
	}

	void update(int time) {
		float delta = time * 0.001f;
		if (clock > startTime) {
			float strength = clock - startTime;
			if (strength > 1.0f)
				strength = 1.0f;
			// The sound plays only on the frame when bit 1 of the actor's flags first turns on.
			if ((actor.flags & 1) == 0)
				SoundLibrary.playSound(SoundLibrary.powerups[4]);
			actor.flags |= 1;
			// Alpha follows the excess capped at 1, so a lead of 0.5 gives 127.
			actor.alpha = (int) (255.0f * strength);
			timer += delta;
			if (timer > 1.0f) {
				timer = 0.0f;
				if (starsShown < tier) {
					// Tile 105's sprite and label are filled in only while it is detached;
					// superStar overrides the tier, and a tier of 1, 2 or anything else chooses
					// the title.
					if (AppletLoader.assets.getWidget(105).parent == null) {
						Sprite sprite = (Sprite) AppletLoader.assets.findWidget(105, 1030);
						Label label = (Label) AppletLoader.assets.findWidget(105, 1031);
						if (superStar) {
							sprite.image = AppletLoader.assets.getImage(12);
							sprite.region = AppletLoader.assets.getRect(59).copy();
							label.setText("Super Star");
							label.font = AppletLoader.assets.getFont(1);
						} else if (tier == 1) {
							sprite.image = AppletLoader.assets.getImage(12);
							sprite.region = AppletLoader.assets.getRect(56).copy();
							label.setText("Junior Mixer");
							label.font = AppletLoader.assets.getFont(1);
						} else if (tier == 2) {
							sprite.image = AppletLoader.assets.getImage(12);
							sprite.region = AppletLoader.assets.getRect(57).copy();
							label.setText("Expert Mixer");
							label.font = AppletLoader.assets.getFont(1);
						} else {
							sprite.image = AppletLoader.assets.getImage(12);
							sprite.region = AppletLoader.assets.getRect(58).copy();
							label.setText("Master Mixer");
							label.font = AppletLoader.assets.getFont(1);
						}
					}
					starsShown++;
					if (starsShown == tier)
						Util.showLeft(16);
					// Each award turns on the next star overlay and sets bit 1 on the actor's
					// second, third or fourth child; awards past the third change nothing here.
					if (starsShown == 1) {
						Context.starOverlays[0].setActive(true);
						actor.firstChild.nextSibling.flags |= 1;
					} else if (starsShown == 2) {
						Context.starOverlays[1].setActive(true);
						actor.firstChild.nextSibling.nextSibling.flags |= 1;
					} else if (starsShown == 3) {
						Context.starOverlays[2].setActive(true);
						actor.firstChild.nextSibling.nextSibling.nextSibling.flags |= 1;
					}
				}
			}
		}
		super.update(time);
	}

	void setActive(boolean flag) {
		startTime = 4.0f;
		won = flag;
		((Label) AppletLoader.assets.findWidget(99, 988)).setText("Game Over!");
		// Starting clock 6 below startTime means it must gain more than 6 before the award display
		// appears.
		clock = -2.0f;
		timer = 0.0f;
		starsShown = 0;
		actor.flags &= ~1;
		actor.firstChild.nextSibling.flags &= ~1;
		actor.firstChild.nextSibling.nextSibling.flags &= ~1;
		actor.firstChild.nextSibling.nextSibling.nextSibling.flags &= ~1;
		Context.starOverlays[0].setActive(false);
		Context.starOverlays[1].setActive(false);
		Context.starOverlays[2].setActive(false);
		AppletLoader.assets.getWidget(105).detach();
	}
}
