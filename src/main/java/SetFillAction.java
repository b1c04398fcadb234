/*
 * Reads a tile id and an RGB colour; apply sets that colour as the fill only when the tile is a
 * ColorRect.
 */
import java.awt.Color;
import java.io.IOException;

// Script step 3: sets a ColorRect's fill
class SetFillAction extends WidgetAction
{
    boolean load(DataReader reader,AssetBanks itemCache)
	{
		try
		{
			short id=reader.readShort();
			// Masking maps a signed byte into 0 to 255, e.g. -1 to 255.
			int r=reader.readByte()&0xff;
			int g=reader.readByte()&0xff;
			int b=reader.readByte()&0xff;
			actor=itemCache.getWidget(id);
			color=new Color(r,g,b);
			return true;
		}
		catch(IOException e)
		{
			return false;
		}
	}

	void apply(ScriptRunner listener)
	{
		if(actor instanceof ColorRect)
		{
			ColorRect sprite=(ColorRect)actor;
			sprite.fill=color;
		}
	}

	Color color;
}
