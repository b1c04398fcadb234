/*
 * One key of a Track's list, read by Track.readEntry. At frame (in steps of 100 time units) the
 * track's widget stands at x, y with alpha; between two keys AnimationPlayer eases from the earlier
 * to the later one by the later key's easing (0 hold, 1 linear, 2 in, 3 out, 4 out-in, 5 in-out),
 * and scale applies to a Button. visibility 0 removes the widget, above 0 shows it, below 0 hides
 * it. event, when not -1, is the ScriptTable script run through ScriptRunner.runScript once the
 * key is reached.
 */
class Keyframe {
    short frame;
    short x;
    short y;
    short alpha;
    byte easing;
    byte visibility;
    int event = -1;
    float scale = 1.0f;
    Keyframe next;
}
