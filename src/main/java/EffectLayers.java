// Fixed set of effect layers addressed by index; indices past the end go to the last layer
public class EffectLayers {
  /**
   * Null until init creates count layers, which has to happen before any other call here.
   */
  static EffectList[] layers = null;
  static int layerCount = 0;
  static void addPool(int layer, ObjectPool list) {
    // Indices at or past layerCount are sent to the last layer, e.g. 7 with three layers goes to
    // layer 2.
    if (layer >= layerCount) {
      layer = layerCount - 1;
    }
    layers[layer].addPool(list);
  }

  static void addEffect(Effect effect, int index, boolean tail) {
    if (index >= layerCount) {
      index = layerCount - 1;
    }
    if (tail) {
      layers[index].append(effect);
    } else {
      layers[index].prepend(effect);
    }
  }

  static void init(int count) {
    layerCount = count;
    layers = new EffectList[layerCount];
    int i = 0;
    while (i < count) {
      layers[i] = new EffectList();
      i++;
    }
    // Each new layer receives one update with zero elapsed time.
    tickAll(0.0F);
  }

  static void clearAll() {
    int i = 0;
    while (i < layerCount) {
      layers[i].clear();
      i++;
    }
  }

  static void tickAll(float elapsedMs) {
    int i = 0;
    while (i < layerCount) {
      layers[i].update(elapsedMs);
      i++;
    }
  }

  static EffectList getLayer(int index) {
    // Unlike addPool, addEffect and render, lookups past the end return null instead of using the
    // last layer, and tickLayer skips them.
    if (index < layerCount) {
      return layers[index];
    }
    return null;
  }

  static void tickLayer(float elapsedMs, int index) {
    if (index < layerCount) {
      layers[index].update(elapsedMs);
    }
  }

  static void render(Canvas canvas, int index) {
    if (index >= layerCount) {
      index = layerCount - 1;
    }
    layers[index].render(canvas);
  }
}
