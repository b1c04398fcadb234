/**
 * Links a tile index and an animation index to the objects loaded through AppletLoader.assets; the
 * no-argument form marks both as absent with -1 and null.
 */
class Cell
{
	int tileIndex;
	int animationIndex;
	Widget tile;
	AnimationPlayer animation;

	Cell()
	{
		this.tileIndex = -1;
		this.animationIndex = -1;
		this.tile = null;
		this.animation = null;
	}
	
	Cell(int tileIndex, int animationIndex)
	{
		this.tileIndex = tileIndex;
		this.animationIndex = animationIndex;
		this.tile = null;
		this.animation = null;
		this.tile = AppletLoader.assets.getWidget(tileIndex);
		this.animation = AppletLoader.assets.getAnimation(animationIndex);
	}	
}
