// Fixed set of effect layers addressed by index; indices past the end go to the last layer
public class SectionRouter {
  static EffectList[] sections = null;
  static int sectionCount = 0;
  static void register(int z, ObjectPool list) {
    if (z >= sectionCount) {
      z = sectionCount - 1;
    }
    sections[z].addNode(list);
  }

  static void dispatchPointer(Effect effect, int index, boolean tail) {
    if (index >= sectionCount) {
      index = sectionCount - 1;
    }
    if (tail) {
      sections[index].append(effect);
    } else {
      sections[index].prepend(effect);
    }
  }

  static void init(int count) {
    sectionCount = count;
    sections = new EffectList[sectionCount];
    int i = 0;
    while (i < count) {
      sections[i] = new EffectList();
      i++;
    }
    tickAll(0.0F);
  }

  static void updateAll() {
    int i = 0;
    while (i < sectionCount) {
      sections[i].clear();
      i++;
    }
  }

  static void tickAll(float elapsedMs) {
    int i = 0;
    while (i < sectionCount) {
      sections[i].update(elapsedMs);
      i++;
    }
  }

  static EffectList getSection(int index) {
    if (index < sectionCount) {
      return sections[index];
    }
    return null;
  }

  static void tickSection(float elapsedMs, int index) {
    if (index < sectionCount) {
      sections[index].update(elapsedMs);
    }
  }

  static void dispatchTo(Canvas canvas, int index) {
    if (index >= sectionCount) {
      index = sectionCount - 1;
    }
    sections[index].render(canvas);
  }
}
