class SetRepeatClickAction extends SetClickAction {

    void apply(ItemListener picker) {
        this.actor.repeatable = 1;
        this.actor.clickId = this.clickId;
    }
}
