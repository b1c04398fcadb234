/*
 * Plays a keyframed widget animation. load reads tracks, each binding a widget from the asset
 * banks to an anchor mode and a linked list of keyframes, and derives the total length from the
 * latest keyframe. applyAt is then called with a playback position. For each track it finds the
 * keys on either side of that position and fires the event scripts of newly passed keys through
 * the listener. It then sets the widget's parent, visibility flag, position, alpha and, for
 * buttons, scale by easing between those keys. Each track's lastFrame carries over between calls,
 * and rewind is passed on to every track.
 */
import java.io.IOException;

public class AnimationPlayer {
    /**
     * One past the highest keyframe frame over all tracks, as computed by load; applyAt clamps
     * playback to it and reports the end against it.
     */
    short length;
    short trackCount;
    Track[] tracks;
    /**
     * Must be assigned before applyAt runs, which appends unparented widgets to queue.root and
     * detaches widgets hanging directly under it.
     */
    AnimationQueue queue;
    boolean ended;

    AnimationPlayer() {
        this.ended = false;
        this.length = 0;
        this.trackCount = 0;
        this.tracks = null;
    }

    /**
     * Walks only the first trackCount tracks, so with nothing loaded (count 0 or negative) the
     * loop does nothing.
     */
    void rewind() {
        for (int t = 0; t < this.trackCount; t++) {
            this.tracks[t].rewind();
        }
    }

    /**
     * Reads the track table: per track an id resolved through db.getWidget, an anchor byte, a key
     * count and that many entries read by Track.readEntry. An IOException returns false with
     * tracks possibly part filled. A count of zero or less returns true and leaves tracks as they
     * were.
     */
    boolean load(DataReader reader, AssetBanks db) {
        try {
            this.trackCount = reader.readShort();
            if (this.trackCount > 0) {
                this.tracks = new Track[this.trackCount];
                for (int t = 0; t < this.trackCount; t++) {
                    short trackId = reader.readShort();
                    // Masking to 0..255 keeps a byte above 127 from sign-extending into a negative
                    // anchor; only anchors 1..8 shift the widget in applyAt.
                    short anchor = (short) ((short) reader.readByte() & 0xFF);
                    short keyCount = reader.readShort();
                    this.tracks[t] = new Track(db.getWidget(trackId), anchor);
                    this.tracks[t].count = keyCount;
                    for (int k = 0; k < keyCount; k++) {
                        this.tracks[t].readEntry(reader, db);
                    }
                }
                // length is only raised here, never reset first, so it starts from its current
                // value (0 after construction); a last keyframe at frame 47 gives length 48.
                for (int t = 0; t < this.trackCount; t++) {
                    for (Keyframe key = this.tracks[t].head; key != null; key = key.next) {
                        if (key.frame >= this.length) {
                            this.length = (short) (key.frame + 1);
                        }
                    }
                }
                return true;
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Poses every track for playback position time+frac, firing each keyframe's non-negative event
     * through the listener as its frame is reached. Returns false once the end is reached.
     */
    boolean applyAt(int time, float frac, ScriptRunner listener) {
        // With length 48, time 48, or time 47 with frac 1, is clamped to 47 plus 1.0, which sums
        // to 48; the last keys are applied in full and the final return is false.
        if (time + frac >= this.length) {
            time = this.length - 1;
            frac = 1.0f;
        }
        for (int k = 0; k < this.trackCount; k++) {
            Track track = this.tracks[k];
            Widget widget = track.widget;
            Keyframe key = track.head;
            if (key != null) {
                // A track whose first key is still after time goes to the final else, where its
                // widget is detached or hidden.
                if (key.frame <= time) {
                    Keyframe prev = null;
                    // Walks past every key strictly before time+frac. Afterwards prev is the last
                    // such key and key is the first at or after it, or null once the track has run
                    // out. lastFrame fires each keyframe's event at most once while lastFrame
                    // stays at or above that frame.
                    while (key.frame < time + frac) {
                        if (key.frame > track.lastFrame) {
                            if (key.event >= 0) {
                                listener.runScript(key.event);
                            }
                            track.lastFrame = key.frame;
                        }
                        prev = key;
                        key = key.next;
                        if (key == null) {
                            break;
                        }
                    }
                    if (prev != null) {
                        boolean flag = true;
                        // key can only be at or before time here when frac is zero or negative, so
                        // the walk stopped exactly on a key at time, and that key's event is
                        // fired.
                        if (key != null && key.frame <= time) {
                            flag = false;
                            if (key.frame > track.lastFrame) {
                                if (key.event >= 0) {
                                    listener.runScript(key.event);
                                }
                                track.lastFrame = key.frame;
                            }
                        }
                        if (flag && prev.frame > track.lastFrame) {
                            if (prev.event >= 0) {
                                listener.runScript(prev.event);
                            }
                            track.lastFrame = prev.frame;
                        }
                    } else if (key.frame > track.lastFrame) {
                        if (key.event >= 0) {
                            listener.runScript(key.event);
                        }
                        track.lastFrame = key.frame;
                    }
                    // Past the last key, that key's visibility decides: 0 detaches the widget,
                    // negative clears flag bit 0, positive pins it to the key's position and
                    // alpha. prev can't be null here, since reaching a null key takes at least one
                    // step of the walk.
                    if (key == null) {
                        if (prev.visibility == 0) {
                            widget.detach();
                        } else if (prev.visibility < 0) {
                            widget.flags &= -2;
                        } else {
                            widget.bounds.x = prev.x;
                            widget.bounds.y = prev.y;
                            widget.alpha = prev.alpha;
                        }
                    } else {
                        // Between keys, a widget without a parent is reattached under queue.root
                        // and flag bit 0 is set before posing.
                        if (widget.parent == null) {
                            this.queue.root.appendChild(widget);
                        }
                        widget.flags |= 1;
                        if (prev == null) {
                            if (key.visibility == 0) {
                                widget.detach();
                            } else if (key.visibility < 0) {
                                widget.flags &= -2;
                            }
                            widget.bounds.x = key.x;
                            widget.bounds.y = key.y;
                            widget.alpha = key.alpha;
                        } else {
                            // The denominator is positive because prev.frame < time+frac <=
                            // key.frame. Example: prev at 10, key at 20, time 12 and frac 0.5 give
                            // 0.25.
                            float eased = (time + frac - prev.frame) / (key.frame - prev.frame);
                            // easing curve chosen by the keyframe
                            if (key.easing == 0) {
                                // Easing 0 holds the previous key's values until the next key is
                                // reached. Easing 1 or any unlisted value keeps the linear
                                // fraction. For 0.25, easing 2 gives 0.0625 and easing 3 gives
                                // 0.4375.
                                eased = 0.0f;
                            } else if (key.easing == 2) {
                                eased *= eased;
                            } else if (key.easing == 3) {
                                eased = 1.0f - (1.0f - eased) * (1.0f - eased);
                            } else if (key.easing == 4) {
                                // Easing 4 eases out over the first half and in over the second,
                                // passing 0.5 at the midpoint (0.25 becomes 0.375). Easing 5 does
                                // the reverse (0.25 becomes 0.125).
                                if (eased < 0.5f) {
                                    float half = eased * 2.0f;
                                    eased = 0.5f * (1.0f - (1.0f - half) * (1.0f - half));
                                } else {
                                    float half = (eased - 0.5f) * 2.0f;
                                    eased = half * half * 0.5f + 0.5f;
                                }
                            } else if (key.easing == 5) {
                                if (eased < 0.5f) {
                                    float half = eased * 2.0f;
                                    eased = 0.5f * half * half;
                                } else {
                                    float half = (eased - 0.5f) * 2.0f;
                                    eased = 0.5f + 0.5f * (1.0f - (1.0f - half) * (1.0f - half));
                                }
                            }
                            // Equal endpoints are copied directly, so truncating the float blend
                            // can't knock a constant value down by one. Otherwise the int cast
                            // truncates: x from 10 to 20 at 0.25 gives 12.
                            if (key.x == prev.x) {
                                widget.bounds.x = key.x;
                            } else {
                                widget.bounds.x = (int) (key.x * eased + prev.x * (1.0f - eased));
                            }
                            if (key.y == prev.y) {
                                widget.bounds.y = key.y;
                            } else {
                                widget.bounds.y = (int) (key.y * eased + prev.y * (1.0f - eased));
                            }
                            if (key.alpha == prev.alpha) {
                                widget.alpha = key.alpha;
                            } else {
                                widget.alpha = (int) (key.alpha * eased + prev.alpha * (1.0f - eased));
                            }
                            // Only Button widgets carry a scale, blended the same way but kept as
                            // a float.
                            if (widget instanceof Button) {
                                float value;
                                if (key.scale == prev.scale) {
                                    value = key.scale;
                                } else {
                                    value = key.scale * eased + prev.scale * (1.0f - eased);
                                }
                                ((Button) widget).scale = value;
                            }
                        }
                    }
                    // shift the widget by the track's anchor mode
                    switch (track.anchor) {
                        // Anchors 1..8 subtract half or all of the width and/or height from the
                        // position just set; anchor 1 with x 100 and width 50 gives 75. Anchor 0
                        // and values above 8 leave the position alone.
                        case 1:
                            Rect rect = widget.bounds;
                            rect.x = (int) (rect.x - widget.bounds.width * 0.5f);
                            break;
                        case 2:
                            widget.bounds.x -= widget.bounds.width;
                            break;
                        case 3:
                            Rect rect2 = widget.bounds;
                            rect2.y = (int) (rect2.y - widget.bounds.height * 0.5f);
                            break;
                        case 4:
                            Rect rect3 = widget.bounds;
                            rect3.x = (int) (rect3.x - widget.bounds.width * 0.5f);
                            Rect rect4 = widget.bounds;
                            rect4.y = (int) (rect4.y - widget.bounds.height * 0.5f);
                            break;
                        case 5:
                            widget.bounds.x -= widget.bounds.width;
                            Rect rect5 = widget.bounds;
                            rect5.y = (int) (rect5.y - widget.bounds.height * 0.5f);
                            break;
                        case 6:
                            widget.bounds.y -= widget.bounds.height;
                            break;
                        case 7:
                            Rect rect6 = widget.bounds;
                            rect6.x = (int) (rect6.x - widget.bounds.width * 0.5f);
                            widget.bounds.y -= widget.bounds.height;
                            break;
                        case 8:
                            widget.bounds.x -= widget.bounds.width;
                            widget.bounds.y -= widget.bounds.height;
                            break;
                    }
                } else if (widget.parent == this.queue.root) {
                    widget.detach();
                } else {
                    widget.flags &= -2;
                }
            }
        }
        return time + frac < this.length;
    }
}
