/**
 * Groups ten short values as x and y pairs for min, max, offset, origin and size, and copy returns
 * a new instance holding the same values, copied field by field.
 */
class Attributes
{
	short minX;
	short minY;
	short maxX;
	short maxY;
	short offsetX;
	short offsetY;
	short originX;
	short originY;
	short sizeX;
	short sizeY;

	Attributes copy()
	{
		Attributes cpy = new Attributes();

		cpy.minX = this.minX;
		cpy.minY = this.minY;
		cpy.maxX = this.maxX;
		cpy.maxY = this.maxY;
		cpy.offsetX = this.offsetX;
		cpy.offsetY = this.offsetY;
		cpy.originX = this.originX;
		cpy.originY = this.originY;
		cpy.sizeX = this.sizeX;
		cpy.sizeY = this.sizeY;

		return cpy;
	}
}
