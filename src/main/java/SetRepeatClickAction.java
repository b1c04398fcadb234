/**
 * Reads the same data as SetClickAction, but apply sets repeatable to 1.
 */
class SetRepeatClickAction extends SetClickAction {

    void apply(ScriptRunner picker) {
        this.actor.repeatable = 1;
        this.actor.clickId = this.clickId;
    }
}
