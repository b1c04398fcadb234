/*
 * Reads the widget trees (tiles) from a DataReader. Each tree is built once, here, and getTile
 * hands out that same tree every time. Layout, little-endian:
 *   short tileCount, then tileCount nodes, the roots of tiles 0, 1, 2, ...
 *   node: short id, byte kind, short x, y, width, height (bounds, relative to the parent),
 *         short flags (1 visible, 2 selectable), short clickId (-1 none), short repeatable,
 *         the kind's fields,
 *         short childCount, then childCount nodes, kept in that order
 *   kind 0 Widget:       no fields
 *   kind 1 Sprite:       short imageId, short rectId (-1 none), byte flags3, float scaleX, scaleY
 *   kind 2 ColorRect:    int argb (the top byte becomes fillAlpha)
 *   kind 3 Label:        short fontId, short stringId (-1 none), byte align
 *   kind 4 Button:       no fields
 *   kind 5 Dialog:       no fields
 *   kind 6 OutlineShape: byte shape, byte lineWidth, byte flags2, int rgb
 * Images, rectangles, fonts and strings come from the banks AssetBanks read before. An unknown
 * kind or a short read makes readTiles return false.
 */
import java.awt.Color;
import java.io.IOException;

class TileBank {
    short count = 0;
    Widget[] tiles = null;

    boolean readTiles(DataReader data, AssetBanks db) {
        try {
            count = data.readShort();
            if (count > 0) {
                tiles = new Widget[count];
            }

            for (int i = 0; i < count; i++) {
                if (null == (tiles[i] = readNode(data, db))) {
                    return false;
                }
            }

            return true;
        } catch (IOException e) {
            return false;
        }
    }

    Widget readNode(DataReader data, AssetBanks db) throws IOException {
        short id = data.readShort();
        byte kind = data.readByte();
        Rect bounds = new Rect(data.readShort(), data.readShort(), data.readShort(), data.readShort());
        short flags = data.readShort();
        short itemId = data.readShort();
        short stackable = data.readShort();
        Widget node;

        switch (kind) {
            case 0:
                node = new Widget(bounds);
                break;
            case 1: {
                Texture image = db.getImage(data.readShort());
                Rect region = db.getRect(data.readShort());
                Sprite sprite = new Sprite(bounds, image, region != null ? region.copy() : null);
                sprite.flags3 = data.readByte();
                sprite.scaleX = data.readFloat();
                sprite.scaleY = data.readFloat();
                node = sprite;
                break;
            }
            case 2: {
                int argb = data.readInt();
                ColorRect tinted = new ColorRect(bounds, new Color(argb & 0xFFFFFF));
                tinted.fillAlpha = argb >>> 24;
                node = tinted;
                break;
            }
            case 3: {
                Label label = new Label(bounds, db.getFont(data.readShort()), 0);
                short stringId = data.readShort();
                label.align = data.readByte();
                if (stringId >= 0) {
                    label.setText(db.getString(stringId));
                }
                node = label;
                break;
            }
            case 4:
                node = new Button(bounds);
                break;
            case 5:
                node = new Dialog(bounds);
                break;
            case 6: {
                byte shape = data.readByte();
                byte lineWidth = data.readByte();
                byte flags2 = data.readByte();
                node = new OutlineShape(bounds, shape, lineWidth, flags2, new Color(data.readInt() & 0xFFFFFF));
                break;
            }
            default:
                return null;
        }

        node.id = id;
        node.flags = flags;
        node.clickId = itemId;
        node.repeatable = stackable;

        short childCount = data.readShort();
        for (int i = 0; i < childCount; i++) {
            Widget child = readNode(data, db);
            if (child == null) {
                return null;
            }

            node.appendChild(child);
        }

        return node;
    }

    Widget getTile(int index) {
        return index >= 0 && index < count ? tiles[index] : null;
    }
}
