/**
 * Overlays an upgrade button with hover feedback and draws that button's card and caption
 * according to the upgrade's state. It attaches itself as a child spanning its parent's size. Each
 * update checks whether the parent is hovered and clickable, plays a sound when it turns active,
 * and eases a glow and a one-second pulse. The draw step reads that state to set the alpha of the
 * sibling just before it, picks a recipe card to draw, and renders the caption with an extra glow
 * copy. The static field records the last highlight found hovered.
 */
public class SlotHighlight extends Widget {
    int upgrade;
    boolean active;
    float glow;
    float pulse;

    static SlotHighlight lastHighlighted = null;

    SlotHighlight(Widget widget, int flag) {
        super(new Rect(0, 0, widget.bounds.width, widget.bounds.height));

        upgrade = flag;
        active = false;
        glow = 0.0f;
        pulse = 0.0f;

        flags &= ~0x3;
        widget.appendChild(this);
    }

    void update(int deltaMs) {
        super.update(deltaMs);

        float seconds = deltaMs * 0.001f;

        // The parent counts as hovered when the widget found for the input's hover id is that
        // parent itself.
        boolean highlighted = AppletState.rootWidget.findById(AppletState.input.hoverId) == parent;

        if (highlighted) {
            lastHighlighted = this;
        }

        // Glow rises or falls at 4 per second, so it goes from 0 to 1 in a quarter of a second.
        float fadeSpeed = 20.0f / 5.0f;

        if (parent.clickId >= 0 && highlighted) {
            // The sound plays only on the change from inactive to active, not on every frame while
            // hovered.
            if (!active && highlighted) {
                pulse = 0.0f;
                SoundLibrary.playSound(SoundLibrary.powerupOn);
            }

            active = true;

            glow += fadeSpeed * seconds;

            if (glow > 1.0f) {
                glow = 1.0f;
            }

            // While active, pulse cycles from 0 up to 1 and wraps around each second. Once
            // inactive, it decays toward 0 at the same rate as glow.
            pulse += seconds;
            if (pulse > 1.0f) {
                pulse -= 1.0f;
            }
        } else {
            active = false;

            glow -= fadeSpeed * seconds;
            if (glow < 0.0f) {
                glow = 0.0f;
            }

            pulse -= fadeSpeed * seconds;
            if (pulse < 0.0f) {
                pulse = 0.0f;
            }
        }
    }

    void draw(Canvas canvas) {
        // The parent's alpha is an integer on a 0 to 256 scale, turned into a fraction here; for
        // example, 128 gives 0.5.
        float parentAlpha = parent.alpha / 256.0f;

        float left = position.x;
        float top = position.y;

        float width = bounds.width;
        float height = bounds.height;

        float centerX = left + width * 0.5f;
        float centerY = top + height * 0.5f;

        // The sibling placed just before this highlight is its background
        Widget background = parent.firstChild;
        // This walk needs another child of the parent to come before this highlight.
        while (background.nextSibling != this) {
            background = background.nextSibling;
        }

        if (active) {
        }

        // Folding the pulse makes a triangle wave that peaks at 0.5 mid-cycle. With full glow,
        // brightness then dips to 0.5, and the background alpha falls to 128.
        float blink = pulse;
        if (blink > 0.5F) {
            blink = 1.0F - blink;
        }

        boolean isMaxed = PlayScreen.isMaxed(upgrade);
        boolean supported = PlayScreen.isSupported(upgrade);
        boolean isAffordable = PlayScreen.canAfford(upgrade);

        float brightness = 1.0f - glow * blink;

        if (isMaxed) {
            background.alpha = 0;
        } else if (supported && isAffordable) {
            background.alpha = (int) (256.0f * brightness);
        } else {
            background.alpha = 128;
        }

        int textDrawYOffset = 0;
        // Upgrade values 2, 4, 8, 16 and 32 map to recipes 25 to 29. Any other value in 1 to 32
        // uses recipe 24.
        if (upgrade >= 1 && upgrade <= 32) {
            parentAlpha = parent.alpha / 256.0F;
            Recipe card = null;
            float cardScale = 1.0f;

            int templateIndex = 24;

            switch (upgrade) {
                case 2:
                    templateIndex = 25;
                    break;
                case 4:
                    templateIndex = 26;
                    break;
                case 8:
                    templateIndex = 27;
                    break;
                case 16:
                    templateIndex = 28;
                    break;
                case 32:
                    templateIndex = 29;
                    break;
            }

            card = PlayScreen.recipes[templateIndex];
            if (isMaxed) {
                AppletLoader.assets.getImage(29);
                Rect frame = AppletLoader.assets.getRect(218);

                float frameX = centerX - frame.width * 0.5f;
                float frameY = centerY - frame.height * 0.5f;

                float matchOffset = 64.0f * cardScale;
                Blender.drawRecipe(canvas, frameX + width * 0.5f, frameY + matchOffset, cardScale, 0.0f, 0.4F, card, 2);

                Font font = AppletLoader.assets.getFont(0);

                Vec2 nameSkew = new Vec2(1.0f, 0.05f);
                nameSkew.normalize();
                Vec2 nameSkewNormal = new Vec2(-nameSkew.x, nameSkew.y);

                float nameX = frameX + 12.0f * cardScale;
                float nameY = frameY + 19.2f * cardScale;

                canvas.setAlpha(255);
                font.drawSkewedText(canvas, card.getName(), 65, (int) nameX, (int) (nameY - 8.0f), 54, 12, nameSkew, nameSkewNormal, cardScale);

                canvas.setAlpha(255);

                float iconLeft = frameX + 16.0f * cardScale;
                float iconTop = frameY + 19.2f * cardScale;
                float iconSize = 12.8f * cardScale;

                // Up to two ingredient icons are drawn. An index past the card's size reuses the
                // first id if that slot's amount is positive, and otherwise the loop stops. Each
                // icon steps 16 right and 8 down from the last.
                for (int i = 0; i < 2; i++) {
                    int tileId;

                    if (i >= card.size) {
                        if (card.amounts[i] <= 0) {
                            break;
                        }

                        tileId = card.ids[0];
                    } else {
                        tileId = card.ids[i];
                    }

                    PieceType bitmap = PieceTypes.findById(tileId);

                    float iconX = iconLeft + iconSize;
                    float iconY = iconTop + 32.0f;

                    iconX -= bitmap.region.width * 0.5f * cardScale;
                    iconY -= bitmap.region.height * 0.5f * cardScale;

                    canvas.setAlpha(cardScale);

                    canvas.drawImage(bitmap.texture, (int) iconX, (int) iconY,
                            (int) (iconX + bitmap.region.width * cardScale),
                            (int) (iconY + bitmap.region.height * cardScale),
                            bitmap.region.x, bitmap.region.y, bitmap.region.x + bitmap.region.width, bitmap.region.y + bitmap.region.height);

                    canvas.setAlpha(255);

                    iconLeft += 16.0f * cardScale;
                    iconTop += 8.0f * cardScale;
                }
            } else {
                AppletLoader.assets.getImage(29);
                Rect frame = AppletLoader.assets.getRect(218);

                float frameX = centerX - frame.width * 0.5f;
                float frameY = centerY - frame.height * 0.5f;

                Font font = AppletLoader.assets.getFont(0);

                Vec2 nameSkew = new Vec2(1.0f, 0.05f);
                nameSkew.normalize();
                Vec2 nameSkewNormal = new Vec2(-nameSkew.x, nameSkew.y);

                float nameX = frameX + 12.0f * cardScale;
                float nameY = frameY + 19.2f * cardScale;

                canvas.setAlpha(0.75f * cardScale);

                float textScale = 1.0f;
                // If the upgrade is unsupported, a fixed asset string replaces the card name. Only
                // the supported case shifts the caption down by 12, to make room below the name.
                if (!supported) {
                    font.drawSkewedText(canvas, new String(AppletLoader.assets.getString(108)), 65, (int) nameX, (int) (nameY - 10.0f), 54, 12, nameSkew, nameSkewNormal, textScale);
                } else {
                    font.drawSkewedText(canvas, card.getName(), 65, (int) nameX, (int) (nameY - 10.0f), 54, 12, nameSkew, nameSkewNormal, textScale);
                    textDrawYOffset += 12;
                }

                canvas.setAlpha(255);
            }
        }

        if (!isMaxed) {
            // The caption label is found at a fixed place in the tree: the third child of the
            // parent's first child.
            Label caption = (Label) parent.firstChild.firstChild.nextSibling.nextSibling;

            Font font = AppletLoader.assets.getFont(1);
            // An unsupported or unaffordable upgrade draws its caption in font 4 in place of font
            // 1.
            if (!supported || !isAffordable) {
                font = AppletLoader.assets.getFont(4);
            }

            canvas.setAlpha(parentAlpha);

            // The caption grows with glow, up to a scale of 1.2 at full glow.
            font.drawText(canvas, caption.text, 5, position.x, position.y + textDrawYOffset, bounds.width, bounds.height, 1.0f + 0.2f * glow);

            canvas.setAlpha(255);

            if (supported && isAffordable) {
                // A second copy in font 1 is blended over the caption with alpha glow ×
                // parentAlpha, so it fades in as the glow rises.
                if (glow > 0.0f) {
                    Font glowFont = AppletLoader.assets.getFont(1);

                    canvas.setAlpha(glow * parentAlpha);

                    glowFont.drawText(canvas, caption.text, 5, position.x, position.y + textDrawYOffset, bounds.width, bounds.height, 1.0f + 0.2f * glow);

                    canvas.setAlpha(255);
                }
            }
        }
    }
}
