/**
 * Links a tile index and a model index to the objects loaded through AppletLoader.engine; the
 * no-argument form marks both as absent with -1 and null.
 */
class Cell
{
	int tileIndex;
	int modelIndex;
	Widget tile;
	AnimationPlayer model;

	Cell()
	{
		this.tileIndex = -1;
		this.modelIndex = -1;
		this.tile = null;
		this.model = null;
	}
	
	Cell(int tileIndex, int modelIndex)
	{
		this.tileIndex = tileIndex;
		this.modelIndex = modelIndex;
		this.tile = null;
		this.model = null;
		this.tile = AppletLoader.engine.getWidget(tileIndex);
		this.model = AppletLoader.engine.loadMap(modelIndex);
	}	
}
